/*
 * Shows a list of users with avatar, black nickname, online icon, character text, gender icon and
 * a robot marker. setItems swaps the list, and getView binds each row through a recycled
 * ViewHolder, with the avatar fetched through Volley's shared image loader.
 */
package cn.torvivel.venus.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.torvivel.venus.R;
import cn.torvivel.venus.domain.UserInfo;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.VolleySingleton;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class PlayerListAdapter extends BaseAdapter {
	private Context context;
	private List<UserInfo> items;

	public PlayerListAdapter(Context context) {
		this.context = context;
	}

	/**
	 * Only stores the reference; the caller must call notifyDataSetChanged for the list to
	 * refresh.
	 */
	public void setItems(List<UserInfo> items) {
		this.items = items;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so getView is not reached while items is null.
		return items != null ? items.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return items != null ? items.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh = null;
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.player_list_item, null);
			vh = new ViewHolder();
			vh.headView = (CircleImageView) convertView
					.findViewById(R.id.headView);
			vh.nicknameView = (TextView) convertView
					.findViewById(R.id.nicknameView);
			vh.statusView = (ImageView) convertView
					.findViewById(R.id.statusView);
			vh.robotView = (ImageView) convertView.findViewById(R.id.robot_img);
			vh.characterView = (TextView) convertView
					.findViewById(R.id.characterView);
			vh.typeView = (ImageView) convertView.findViewById(R.id.type);
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}
		UserInfo item = items.get(position);
		if (item != null) {
			ImageLoader  mImageLoader = VolleySingleton.getInstance(
					context).getImageLoader();
			// Volley's image listener shows the default avatar while the image loads and also when
			// the load fails.
			mImageLoader.get(item.getHeadIcon(),
					ImageLoader.getImageListener(vh.headView,
							R.drawable.default_nor_avatar,
							R.drawable.default_nor_avatar));
			vh.nicknameView.setText(item.getName());
			vh.nicknameView.setTextColor(context.getResources().getColor(R.color.black));
			// Statuses 4 and 5 show the offline icon; every other status, including 1, shows the
			// online icon, because both inner branches set the same image.
			if (item.getStatus() == 5 || item.getStatus() == 4) {
				vh.statusView
						.setImageResource(R.drawable.friend_icon_not_online);
			} else {
				if (item.getStatus() == 1) {
					vh.statusView.setImageResource(R.drawable.friend_icon_online);
				} else {
					vh.statusView
							.setImageResource(R.drawable.friend_icon_online);
				}
			}
			UserInfo.BaseUserInfo base = item.getBaseUserInfo();
			// The character text is set only when base user info is present, although the text
			// itself comes from item.getCharacter.
			if (base != null) {
				vh.characterView.setText(item.getCharacter());
			}
			// A role type of exactly "1" shows the robot marker; the gender icon is chosen by the
			// same three-way rule in both branches.
			if ("1".equals(item.getRoleType())) {
				vh.robotView.setVisibility(View.VISIBLE);
				vh.robotView.setImageResource(R.drawable.find_ic_robot);
				
				if ("男".equals(item.getGender())) {
					vh.typeView.setImageResource(R.drawable.find_ic_avatar);
				} else if ("女".equalsIgnoreCase(item.getGender())) {
					vh.typeView
							.setImageResource(R.drawable.find_ic_avatar_women);
				} else {// 如果没有设置性别
					vh.typeView.setImageResource(R.drawable.friend_ic_wenhao);
				}
			} else {
				if ("男".equals(item.getGender())) {
					vh.typeView.setImageResource(R.drawable.find_ic_avatar);
				} else if ("女".equalsIgnoreCase(item.getGender())) {
					vh.typeView
							.setImageResource(R.drawable.find_ic_avatar_women);
				} else {// 如果没有设置性别
					vh.typeView.setImageResource(R.drawable.friend_ic_wenhao);
				}
				vh.robotView.setVisibility(View.GONE);
			}
		}
		return convertView;
	}

	static class ViewHolder {
		CircleImageView headView;
		TextView nicknameView;
		ImageView statusView;
		TextView characterView;
		ImageView typeView;
		ImageView robotView;
	}
}
