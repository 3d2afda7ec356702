/*
 * Shows a list of ChatNowMsg entries, one row each with an avatar, name, duration or free-trial
 * label, optional note and hint. Rows are recycled through a ViewHolder kept in the row's tag, so
 * views are looked up only once per inflated row.
 */
package cn.torvivel.venus.activity.chatnow;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.torvivel.venus.R;
import cn.torvivel.venus.io.ChatNowMsg;

import com.weldefen.framework.kit.StringKit;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * 马上聊提醒列表：玩家头像、昵称、时长、留言、提示
 */
public class CurrentChatNowListAdapter extends BaseAdapter {

	private Context context;

	private List<ChatNowMsg> items;

	public CurrentChatNowListAdapter(Context context) {
		super();
		this.context = context;
	}

	/**
	 * Only the reference is stored and nothing is notified, so the list redraws only after the
	 * caller calls notifyDataSetChanged. A null list makes the adapter report zero rows.
	 */
	public void setItems(List<ChatNowMsg> items) {
		this.items = items;
	}

	@Override
	public int getCount() {
		return items != null ? items.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// Returns null when no list is set, and getView skips binding in that case.
		return items != null ? items.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh = null;
		// A new row is inflated and its child views are cached in a ViewHolder tag. Recycled rows
		// read the holder back from the tag.
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.current_chatnow_list_item, null);
			vh = new ViewHolder();
			vh.headView = (ImageView) convertView.findViewById(R.id.chatnow_item_head);
			vh.nameView = (TextView) convertView.findViewById(R.id.chatnow_item_name);
			vh.minutesView = (TextView) convertView.findViewById(R.id.chatnow_item_minutes);
			vh.noteView = (TextView) convertView.findViewById(R.id.chatnow_item_note);
			vh.hintView = (TextView) convertView.findViewById(R.id.chatnow_item_hint);
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}

		ChatNowMsg item = (ChatNowMsg) getItem(position);
		if (item != null) {
			if (StringKit.isNotEmpty(item.getHead())) {
				ImageLoader.getInstance().displayImage(item.getHead(), vh.headView);
			} else {
				// Cancelling first stops an image load started for an earlier item in this
				// recycled row from later replacing the default avatar.
				ImageLoader.getInstance().cancelDisplayTask(vh.headView);
				vh.headView.setImageResource(R.drawable.default_nor_avatar);
			}
			vh.nameView.setText(item.getName());
			// A free chat ignores the minutes; otherwise 30 minutes shows as "30分钟".
			if (item.isFreeChat()) {
				vh.minutesView.setText("免费试聊");
			} else {
				vh.minutesView.setText(item.getMinutes() + "分钟");
			}
			if (StringKit.isNotEmpty(item.getNote())) {
				vh.noteView.setText(item.getNote());
				vh.noteView.setVisibility(View.VISIBLE);
			} else {
				// The note is hidden when empty, so a recycled row never keeps an earlier item's
				// note.
				vh.noteView.setVisibility(View.GONE);
			}
			vh.hintView.setText(item.getHint());
		}
		return convertView;
	}

	static class ViewHolder {
		ImageView headView;
		TextView nameView;
		TextView minutesView;
		TextView noteView;
		TextView hintView;
	}
}
