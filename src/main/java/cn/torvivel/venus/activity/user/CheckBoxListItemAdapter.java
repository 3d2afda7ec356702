/*
 * List adapter showing a name and a checkbox for each CheckBoxListItem. The checkbox reflects only
 * the item's checked flag, so a toggle has to update the item and then refresh the list.
 * setItemList does not refresh on its own, so notifyDataSetChanged must follow.
 */
package cn.torvivel.venus.activity.user;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import cn.torvivel.venus.R;

import java.util.List;

/**
 * 单项勾选列表（星座、行业、化身原型、专区等）
 */
public class CheckBoxListItemAdapter extends BaseAdapter {
	public static final String TAG = "CheckBoxListItemAdapter";

	private List<CheckBoxListItem> mItemList = null;
	private Context mContext;

	public CheckBoxListItemAdapter(Context context) {
		this.mContext = context;
	}

	public void setItemList(List<CheckBoxListItem> itemList) {
		this.mItemList = itemList;
	}

	@Override
	public int getCount() {
		return (mItemList != null) ? mItemList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// Guards only a null list; a position out of range still throws.
		return (mItemList != null) ? mItemList.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh = null;
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.checkbox_list_item, null);
			vh = new ViewHolder();
			vh.name = (TextView) convertView.findViewById(R.id.checkbox_item_name);
			vh.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox_item_check);
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}

		// No null guard here: getView is only reached when getCount is above zero, which needs a
		// non-null list.
		CheckBoxListItem item = mItemList.get(position);
		vh.name.setText(item.getName());
		// Set on every bind so a recycled row does not keep another item's check state.
		vh.checkBox.setChecked(item.isChecked());

		return convertView;
	}

	static class ViewHolder {
		TextView name;
		CheckBox checkBox;
	}
}
