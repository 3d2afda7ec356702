/*
 * List adapter for the articles of one category, backed by the list reference given to the
 * constructor. After that list changes, notifyDataSetChanged shows the update. Each row binds
 * title, time, summary and the comment and like counts, and shows the picture only when a URL is
 * present. EmotionCat2Item is a plain holder whose fields, the counts included, are all strings.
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

import com.weldefen.framework.kit.StringKit;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * 情感动态某一分类下的文章列表
 */
public class EmotionCat2ListAdapter extends BaseAdapter {

	private LayoutInflater inflater;

	private List<EmotionCat2Item> items;

	public EmotionCat2ListAdapter(Context context, List<EmotionCat2Item> items) {
		super();
		inflater = LayoutInflater.from(context);
		this.items = items;
	}

	/**
	 * Counts are kept as text and shown unchanged; id and url are not used by this adapter.
	 */
	public static class EmotionCat2Item {
		private String id;
		private String time;
		private String title;
		private String pic;
		private String content;
		private String commentCount;
		private String likeCount;
		private String url;

		public String getId() {
			return id;
		}
		public void setId(String id) {
			this.id = id;
		}
		public String getTime() {
			return time;
		}
		public void setTime(String time) {
			this.time = time;
		}
		public String getTitle() {
			return title;
		}
		public void setTitle(String title) {
			this.title = title;
		}
		public String getPic() {
			return pic;
		}
		public void setPic(String pic) {
			this.pic = pic;
		}
		public String getContent() {
			return content;
		}
		public void setContent(String content) {
			this.content = content;
		}
		public String getCommentCount() {
			return commentCount;
		}
		public void setCommentCount(String commentCount) {
			this.commentCount = commentCount;
		}
		public String getLikeCount() {
			return likeCount;
		}
		public void setLikeCount(String likeCount) {
			this.likeCount = likeCount;
		}
		public String getUrl() {
			return url;
		}
		public void setUrl(String url) {
			this.url = url;
		}
	}

	public int getCount() {
		// A null list gives zero rows, so getItem and getView are never called for it.
		return items != null ? items.size() : 0;
	}

	public Object getItem(int position) {
		// No guard: only valid for positions below getCount.
		return items.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			// Inflating with the parent but false applies the row's layout params without
			// attaching it; the list attaches the row itself.
			convertView = inflater.inflate(R.layout.emotion_cat2_list_item, parent, false);
			holder = new ViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.emotion_item_title);
			holder.time = (TextView) convertView.findViewById(R.id.emotion_item_time);
			holder.content = (TextView) convertView.findViewById(R.id.emotion_item_content);
			holder.pic = (ImageView) convertView.findViewById(R.id.emotion_item_pic);
			holder.commentCount = (TextView) convertView.findViewById(R.id.emotion_item_comment_count);
			holder.likeCount = (TextView) convertView.findViewById(R.id.emotion_item_like_count);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		EmotionCat2Item item = get(position);
		holder.title.setText(item.getTitle());
		holder.time.setText(item.getTime());
		holder.content.setText(item.getContent());
		holder.commentCount.setText(item.getCommentCount());
		holder.likeCount.setText(item.getLikeCount());
		// Visibility is set on both branches so a recycled row never shows the previous article's
		// picture.
		if (StringKit.isNotEmpty(item.getPic())) {
			holder.pic.setVisibility(View.VISIBLE);
			ImageLoader.getInstance().displayImage(item.getPic(), holder.pic);
		} else {
			holder.pic.setVisibility(View.GONE);
		}

		return convertView;
	}

	/**
	 * Typed accessor over getItem, with the same range rule.
	 */
	public EmotionCat2Item get(int position) {
		return (EmotionCat2Item) getItem(position);
	}

	static class ViewHolder {
		TextView title;
		TextView time;
		TextView content;
		ImageView pic;
		TextView commentCount;
		TextView likeCount;
	}

}
