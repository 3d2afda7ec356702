/*
 * Shows Lover records in a ListView grouped by sort letter, and implements SectionIndexer to mark
 * where each group starts. getView shows a letter header on the first row of each group and a
 * divider line on every other row. The row's content is bound the same way as in the other avatar
 * lists. updateListView swaps the list and refreshes, while setList only swaps. The grouping
 * assumes the list is already ordered so that items sharing a first sort character are next to
 * each other.
 */
package cn.torvivel.venus.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import cn.torvivel.venus.R;
import cn.torvivel.venus.pojo.Lover;

import com.weldefen.framework.kit.StringKit;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

/**
 * ListView adapter for friends grouped by sort letter.
 */
public class FriendSortAdapter extends BaseAdapter implements SectionIndexer {
	/**
	 * While null, getCount reports zero, so the section lookups and getView are never reached.
	 */
	private List<Lover> list = null;
	private Context mContext;

	public FriendSortAdapter(Context mContext) {
		this.mContext = mContext;
	}

	public FriendSortAdapter(Context mContext, List<Lover> list) {
		this.mContext = mContext;
		this.list = list;
	}

	/**
	 * Unlike updateListView, this does not notify the ListView, so the caller must refresh it
	 * separately.
	 */
	public void setList(List<Lover> list) {
		this.list = list;
	}

	/**
	 * Returns the item at the given position.
	 * 
	 */
	public Lover get(int position) {
		return (Lover) getItem(position);
	}

	/**
	 * Replaces the data and refreshes the ListView.
	 * 
	 */
	public void updateListView(List<Lover> list) {
		this.list = list;
		notifyDataSetChanged();
	}

	public int getCount() {
		return this.list != null ? this.list.size() : 0;
	}

	public Object getItem(int position) {
		return this.list != null ? this.list.get(position) : null;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View view, ViewGroup arg0) {
		// Safe to index directly because getView is only called for positions below getCount.
		final Lover mContent = list.get(position);
		ViewHolder viewHolder = null;
		if (view == null) {
			viewHolder = new ViewHolder();
			view = View.inflate(mContext, R.layout.friend_sort_item, null);
			viewHolder.letter = (TextView) view.findViewById(R.id.friend_sort_catalog);
			viewHolder.line = (ImageView) view.findViewById(R.id.friend_sort_line);
			viewHolder.nicknameView = (TextView) view.findViewById(R.id.nicknameView);
			viewHolder.statusView = (ImageView) view.findViewById(R.id.statusView);
			viewHolder.robotView = (ImageView) view.findViewById(R.id.robot_img);
			viewHolder.characterView = (TextView) view.findViewById(R.id.characterView);
			viewHolder.typeView = (ImageView) view.findViewById(R.id.type);
			viewHolder.headView = (CircleImageView) view.findViewById(R.id.headView);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}

		// The section is the first character of the item's sort letters
		int section = getSectionForPosition(position);
		// Show the letter header only on the first item of its section
		if (position == getPositionForSection(section)) {
			viewHolder.letter.setVisibility(View.VISIBLE);
			viewHolder.line.setVisibility(View.GONE);
			// The header shows the whole sort-letters string, not just the first character used
			// for grouping.
			viewHolder.letter.setText(mContent.getSortLetters());
		} else {
			viewHolder.letter.setVisibility(View.GONE);
			viewHolder.line.setVisibility(View.VISIBLE);
		}

		// The row may be recycled, so the avatar is reset to the default before the new image is
		// requested.
		viewHolder.headView.setImageResource(R.drawable.default_nor_avatar);
		if (StringKit.isNotEmpty(mContent.head)) {
			ImageLoader.getInstance().displayImage(mContent.head, viewHolder.headView);
		} else {
			// Cancels any load still tied to this view so an earlier request cannot replace the
			// default image.
			ImageLoader.getInstance().cancelDisplayTask(viewHolder.headView);
			viewHolder.headView.setImageResource(R.drawable.default_nor_avatar);
		}

		viewHolder.nicknameView.setText(mContent.name);
		// 在线
		if (mContent.status == 5 || mContent.status == 4) {
			// Status 4 or 5 gets the offline icon; 1 and all other values get the online icon.
			viewHolder.statusView.setImageResource(R.drawable.friend_icon_not_online);
		} else {
			if (mContent.status == 1) {
				viewHolder.statusView.setImageResource(R.drawable.friend_icon_online);
			} else {
				// 默认显示在线
				viewHolder.statusView.setImageResource(R.drawable.friend_icon_online);
			}
		}
		viewHolder.characterView.setText(mContent.character);

		// Type 2 hides the robot badge and type 1 shows it, with the same gender-to-icon mapping
		// and friend_ic_wenhao as the fallback. Other types set neither view, so recycled rows
		// keep their previous icons.
		if (mContent.getType() == 2) {
			if ("男".equals(mContent.gender)) {
				viewHolder.typeView.setImageResource(R.drawable.find_ic_avatar);
			} else if ("女".equalsIgnoreCase(mContent.gender)) {
				viewHolder.typeView.setImageResource(R.drawable.find_ic_avatar_women);
			} else {
				viewHolder.typeView.setImageResource(R.drawable.friend_ic_wenhao);
			}
			viewHolder.robotView.setVisibility(View.GONE);
		} else if (mContent.getType() == 1) {
			viewHolder.robotView.setVisibility(View.VISIBLE);
			viewHolder.robotView.setImageResource(R.drawable.find_ic_robot);

			if ("男".equals(mContent.gender)) {
				viewHolder.typeView.setImageResource(R.drawable.find_ic_avatar);
			} else if ("女".equalsIgnoreCase(mContent.gender)) {
				viewHolder.typeView.setImageResource(R.drawable.find_ic_avatar_women);
			} else {
				viewHolder.typeView.setImageResource(R.drawable.friend_ic_wenhao);
			}

		}

		return view;

	}

	final class ViewHolder {

		TextView letter;

		ImageView line;

		TextView nicknameView;
		ImageView statusView;
		TextView characterView;
		ImageView typeView;
		ImageView robotView;
		CircleImageView headView;
	}

	/**
	 * Returns the character value of the first sort letter at the position.
	 * 
	 */
	public int getSectionForPosition(int position) {
		// Returns the char code of the first sort character as stored, e.g. 'B' gives 66. Each
		// item's sort letters must be non-null and non-empty, or charAt throws.
		return list.get(position).getSortLetters().charAt(0);
	}

	/**
	 * Returns the first position whose upper-cased sort letter matches the
	 * section, or -1 if none does.
	 * 
	 */
	public int getPositionForSection(int section) {
		// A linear scan from the start on every call, so binding one row can walk the whole list.
		// Each item's first character is upper-cased before it is compared with the section.
		for (int i = 0; i < getCount(); i++) {
			String sortStr = list.get(i).getSortLetters();
			char firstChar = sortStr.toUpperCase().charAt(0);
			if (firstChar == section) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Returns the upper-cased first character of the string, or "#" if it is
	 * not a letter A-Z.
	 * 
	 */
	private String getAlpha(String str) {
		// Trims first, so " bob" gives "B" and "3x" gives "#". A string that is empty after
		// trimming makes substring throw.
		String  sortStr = str.trim().substring(0, 1).toUpperCase();
		if (sortStr.matches("[A-Z]")) {
			return sortStr;
		} else {
			return "#";
		}
	}

	@Override
	public Object[] getSections() {
		// No section objects are supplied; sections are known only by the char codes that the two
		// lookups above return.
		return null;
	}
}
