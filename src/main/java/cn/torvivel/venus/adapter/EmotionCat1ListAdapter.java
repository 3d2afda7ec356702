/*
 * Provides a fixed, built-in list of ten labelled entries to an Android list view. The constructor
 * fills the list, and it never changes afterwards. Each row uses the platform's activity_list_item
 * layout with the ic_android icon and the entry's label.
 */
package cn.torvivel.venus.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.torvivel.venus.R;

import java.util.ArrayList;
import java.util.List;

public class EmotionCat1ListAdapter extends BaseAdapter {

	private LayoutInflater inflater;

	/**
	 * Filled once in the constructor; every position from 0 to 9 maps to the entry added in that
	 * order.
	 */
	private List<EmotionCat1Item> items = new ArrayList<EmotionCat1Item>();

	public EmotionCat1ListAdapter(Context context) {
		super();
		inflater = LayoutInflater.from(context);

		// All entries share cat1 "101", and their cat2 codes run from 101001 to 101010 in
		// insertion order.
		items.add(new EmotionCat1Item("101","101001","网恋"));
		items.add(new EmotionCat1Item("101","101002","单身部落"));
		items.add(new EmotionCat1Item("101","101003","爱情心语"));
		items.add(new EmotionCat1Item("101","101004","萌妹子"));
		items.add(new EmotionCat1Item("101","101005","失恋"));
		items.add(new EmotionCat1Item("101","101006","搭讪"));
		items.add(new EmotionCat1Item("101","101007","触不到的恋人"));
		items.add(new EmotionCat1Item("101","101008","爱情心理学"));
		items.add(new EmotionCat1Item("101","101009","表白"));
		items.add(new EmotionCat1Item("101","101010","爱情"));
	}

	/**
	 * A non-static inner class, so creating one needs an enclosing adapter instance.
	 */
	public class EmotionCat1Item {

		public EmotionCat1Item(String cat1,String cat2,String what) {
			super();
			this.cat1 = cat1;
			this.cat2 = cat2;
			this.what = what;
		}
		private String cat1;
		private String cat2;
		private String what;
		public String getCat1() {
			return cat1;
		}
		public String getCat2() {
			return cat2;
		}
		public String getWhat() {
			return what;
		}
	}

	public int getCount() {
		return items.size();
	}

	public Object getItem(int position) {
		return items.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated on every call instead of reusing convertView, so no state from an
		// earlier row carries over.
		View view = inflater.inflate(
				android.R.layout.activity_list_item, null, false);

		ImageView icon = (ImageView) view.findViewById(android.R.id.icon);
		icon.setImageResource(R.drawable.ic_android);

		TextView text1 = (TextView) view.findViewById(android.R.id.text1);
		// Reads the private field directly, which the outer class may do because the item type is
		// its inner class.
		text1.setText(get(position).what);

		return view;
	}

	/**
	 * Casts getItem; a position outside 0 to 9 throws from List.get.
	 */
	public EmotionCat1Item get(int position) {
		return (EmotionCat1Item) getItem(position);
	}

}
