/*
 * Fills a list with UserInfo rows, each showing the user's name and an icon whose image depends on
 * one mode flag shared by all rows. The list and the mode are set from outside and only show up
 * once the list view rebuilds its rows, for example after notifyDataSetChanged. Rows are recycled
 * through a ViewHolder kept in each inflated view's tag.
 */
package cn.torvivel.venus.activity.localarea;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.torvivel.venus.R;
import cn.torvivel.venus.domain.UserInfo;

import java.util.List;

public class RenzhengCharacterAdapter extends BaseAdapter {
	
	public static final String TAG = "RenzhengCharacterAdapter";
	
	private Context mContext;
	
	private List<UserInfo> mCharacterList = null;
	
	/**
	 * Only the value 1 selects the "get" icon; every other value, not just 0, shows the "get_no"
	 * icon.
	 */
	private int type = 0; // 0 未取证状态 1 取证状态
	
	public RenzhengCharacterAdapter(Context context) {
		mContext = context;
	}
	
	public void setmCharacterList(List<UserInfo> mCharacterList) {
		this.mCharacterList = mCharacterList;
	}
	
	/**
	 * @param type 0 未取证状态 1 取证状态
	 */
	public void setType(int type) {
		this.type = type;
	}

	@Override
	public int getCount() {
		// With no list set the count is zero, so the list view asks for no rows at all.
		return mCharacterList != null ? mCharacterList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return mCharacterList != null ? mCharacterList.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder vh;

		if (convertView == null) {

			convertView = View.inflate(mContext, R.layout.renzheng_character_item, null);

			vh = new ViewHolder();

			vh.name = (TextView) convertView.findViewById(R.id.renzheng_character_name);
			vh.icon = (ImageView) convertView.findViewById(R.id.renzheng_character_icon);
			
			// Keeping the holder in the tag lets a recycled convertView reuse its child views
			// without calling findViewById again.
			convertView.setTag(vh);

		} else {

			vh = (ViewHolder) convertView.getTag();

		}
		
		UserInfo userInfo = mCharacterList.get(position);
		
		// A null entry is skipped, so the row keeps whatever text and image the recycled view
		// already showed.
		if (userInfo != null) {
			vh.name.setText(userInfo.getName());
			if (type == 1) { // 取证状态
				vh.icon.setImageResource(R.drawable.renzheng_character_get);
			} else {
				vh.icon.setImageResource(R.drawable.renzheng_character_get_no);
			}
		}

		return convertView;
	}

	static class ViewHolder {
		TextView name;
		ImageView icon;
	}
}
