/*
 * Feeds a guide pager with one page per file found in the wizard/pics asset folder, each pairing
 * that image with the intro sentence at the same index. The constructor lists the asset folder
 * once and keeps the names, then initIntroWords adds the five sentences. getView reuses
 * convertView when given, opens the asset by name, decodes it into a Drawable and sets both the
 * image and the sentence.
 */
package cn.torvivel.venus.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.torvivel.venus.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WizardAdapter extends BaseAdapter {
	private static final String PATH = "wizard/pics";

	private LayoutInflater inflater;
	private final List<String> items;
	private AssetManager manager;
	private List<String> introwords;

	public WizardAdapter(Context context) throws IOException {
		inflater = LayoutInflater.from(context);
		manager = context.getAssets();
		// AssetManager.list can throw IOException, which the constructor passes to its caller; the
		// names are kept in the order the list call returns them.
		String[] path = context.getAssets().list(PATH);
		items = new ArrayList<String>(Arrays.asList(path));
		initIntroWords();
	}

	/**
	 * initialize the welcome word
	 */
	private void initIntroWords() {
		// The sentence at each index goes with the asset file at the same index in items.
		introwords = new ArrayList<String>();
		introwords.add("人再完美，精神也需要知音。心再坚强，情感也需要慰藉。若有人能陪,就是莫大的满足；若有心能明，便是最好的心语倾诉。");
		introwords.add("人之相处在于真，情之相守在于心。情是一天一天换回来的，心是一点一点处出来的。人生也是一页一页真实的翻过来的。");
		introwords.add("一辈子并不长，下辈子未必会遇见，请好好把握和珍惜你现在身边的人。错过了也许这辈子就是永远的遗憾了。");
		introwords.add("缘不贵多，心诚则行；情不论久，心惜则浓。真心对一个人好，无所谓有所回报；默默付出一份情，只在乎重不重要。");
		introwords.add("誓言再美，也比不上一颗融入生命的心；承诺再多，也比不了一直心疼你的人。");

	}

	@Override
	public int getCount() {
		// The page count follows the number of asset files, while getView looks up a sentence at
		// the same position, so the folder must hold at most five files or introwords.get throws
		// IndexOutOfBoundsException.
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("NewApi")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.guide_item, null);
		}
		String srcName = items.get(position);
		String fileName = items.get(position);
		try {
			// The asset path is the folder plus File.separator plus the listed file name, e.g.
			// "wizard/pics/" followed by the name.
			InputStream is = manager.open(PATH + File.separator + fileName);
			Drawable drawable = Drawable.createFromStream(is, srcName);

			ImageView imageView = (ImageView) convertView
					.findViewById(R.id.wizard_image);
			imageView.setImageDrawable(drawable);
			TextView wordView = (TextView) convertView
					.findViewById(R.id.wizard_intro);
			wordView.setText(introwords.get(position));

		} catch (IOException e) {
			e.printStackTrace();
		}
		return convertView;
	}

}
