/*
 * Shows a list of Lover records as rows of avatar_free_list_item_new in an Android ListView. Each
 * row's views are looked up once and cached in a ViewHolder stored in the row's tag. The caller
 * supplies the data through setItems. getView then fills in the avatar, name, status icon,
 * character, gender and robot icons, and signature for each position. setItems does not refresh
 * the list, so a caller that replaces the data must notify the ListView itself.
 */
package cn.torvivel.venus.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.torvivel.venus.R;
import cn.torvivel.venus.pojo.Lover;

import com.weldefen.framework.kit.StringKit;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class AvatarFreeListAdapter extends BaseAdapter {

	private Context context;

	private List<Lover> items;

	public AvatarFreeListAdapter(Context context) {
		super();
		this.context = context;
	}

	public void setItems(List<Lover> items) {
		this.items = items;
	}

	@Override
	public int getCount() {
		// If no list has been set, the adapter reports zero rows instead of failing.
		return items != null ? items.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		Object o = null;
		// Any exception from the lookup, such as a position past the end, is swallowed and the
		// method returns null; getView then leaves that row's views as they were.
		try {
			if (items != null) o = items.get(position);
		} catch (Exception e) {
		}
		return o;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh = null;
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.avatar_free_list_item_new, null);
			vh = new ViewHolder();

			vh.nicknameView = (TextView) convertView
					.findViewById(R.id.nicknameView);

			vh.statusView = (ImageView) convertView.findViewById(R.id.statusView);
			vh.characterView = (TextView) convertView
					.findViewById(R.id.characterView);
			vh.signatureView = (TextView) convertView
					.findViewById(R.id.signature_text);
			vh.typeView = (ImageView) convertView.findViewById(R.id.type);
			vh.robotView = (ImageView) convertView.findViewById(R.id.robot_img);
			vh.headView = (CircleImageView) convertView
					.findViewById(R.id.headView);

			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();

		}

		Lover item = get(position);
		if (item != null) {
			 // A recycled row may still show the previous user's picture, so the avatar is reset
			 // to the default before the new image loads.
			 vh.headView.setImageResource(R.drawable.default_nor_avatar);
			if(StringKit.isNotEmpty(item.head)){
				ImageLoader.getInstance().displayImage(item.head,vh.headView);
			}else{
				// Cancelling any load still pending for this reused view stops an earlier, slower
				// request from covering the default image.
				ImageLoader.getInstance().cancelDisplayTask(vh.headView);
				vh.headView.setImageResource(R.drawable.default_nor_avatar);
			}
			vh.nicknameView.setText(item.name);
			// 在线
			if (item.status == 5 || item.status == 4) {
				// Status 4 or 5 gets the offline icon; 1 and every other value, for example 0 or
				// 3, get the online icon.
				vh.statusView.setImageResource(R.drawable.friend_icon_not_online);
			} else {
				if (item.status == 1) {
					vh.statusView.setImageResource(R.drawable.friend_icon_online);
				}else{
					// 默认显示在线
					vh.statusView.setImageResource(R.drawable.friend_icon_online);
				}
			}
			vh.characterView.setText(item.character);
			
			// Type 2 hides the robot badge and type 1 shows it. Both pick the gender icon the same
			// way, and a null or unmatched gender gets friend_ic_wenhao. Any other type sets
			// neither view, so a recycled row keeps the icons it showed last.
			if (item.getType() == 2) {
				if ("男".equals(item.gender)) {
					vh.typeView.setImageResource(R.drawable.find_ic_avatar);
				} else if ("女".equalsIgnoreCase(item.gender)) {
					vh.typeView.setImageResource(R.drawable.find_ic_avatar_women);
				} else {
					vh.typeView.setImageResource(R.drawable.friend_ic_wenhao);
				}
				vh.robotView.setVisibility(View.GONE);
			}else if(item.getType() == 1){
				vh.robotView.setVisibility(View.VISIBLE);
				vh.robotView.setImageResource(R.drawable.find_ic_robot);
				
				if ("男".equals(item.gender)) {
					vh.typeView.setImageResource(R.drawable.find_ic_avatar);
				} else if ("女".equalsIgnoreCase(item.gender)) {
					vh.typeView.setImageResource(R.drawable.find_ic_avatar_women);
				} else {
					vh.typeView.setImageResource(R.drawable.friend_ic_wenhao);
				}
				
			}
			
			String selfDesc = item.getSelfDesc();
			// The literal text "null" is treated like an empty description, and the field is
			// cleared so a reused row does not keep the old signature.
			if(StringKit.isNotEmpty(selfDesc) && !"null".equals(selfDesc)){
				vh.signatureView.setText(item.getSelfDesc());
			} else {
				vh.signatureView.setText("");
			}
		}


		return convertView;
	}

	/**
	 * Casts getItem's result, so this returns null for an unset list or a bad position.
	 */
	public Lover get(int position) {
		return (Lover) getItem(position);
	}

	static class ViewHolder {

		TextView nicknameView;
		ImageView statusView;
		TextView characterView;
		TextView signatureView;
		ImageView typeView;
		ImageView robotView;
		CircleImageView headView;
	}
}
