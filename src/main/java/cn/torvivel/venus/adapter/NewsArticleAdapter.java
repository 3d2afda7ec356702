/*
 * Binds a list of articles to rows that show the article title and a picture loaded over the
 * network through Volley's shared image loader. Views are reused through a Holder kept as the
 * row's tag.
 */
package cn.torvivel.venus.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.torvivel.venus.R;
import cn.torvivel.venus.pojo.Article;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.VolleySingleton;

import java.util.List;

public class NewsArticleAdapter extends BaseAdapter {

	/**
	 * The list passed to the constructor is used directly, and count and items are read from it on
	 * every call.
	 */
	private List<Article> articles;
	
	class ValueHolder {
		String url;
	}
	
	class ViewHolder {
		TextView text;
		NetworkImageView networkImage;
	}
	
	/**
	 * Groups the row's view references with a per-row value slot; one Holder is created per
	 * inflated row and stored as its tag.
	 */
	class Holder {
		ValueHolder value = new ValueHolder();
		ViewHolder view = new ViewHolder();
	}
	
	public NewsArticleAdapter(List<Article> articles) {
		super();
		this.articles = articles;
	}
	
	@Override
	public int getCount() {
		return articles.size();
	}

	@Override
	public Object getItem(int position) {
		return articles.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		Holder holder;
		LayoutInflater inflater = (LayoutInflater) parent.getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		Article article = (Article) getItem(position);
		
		if (convertView == null) {
			// Inflating with the parent and false gives the row the parent's layout params without
			// attaching it yet.
			convertView = inflater.inflate(R.layout.chat_msg_from_news_article, parent, false);
			TextView textView= (TextView)convertView.findViewById(R.id.news_article_text);
			NetworkImageView networkImageView = (NetworkImageView)convertView.findViewById(R.id.news_article_image);
			holder = new Holder();
			holder.view.text = textView;
			holder.view.networkImage = networkImageView;
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		
		holder.view.text.setText(article.getTitle());
		holder.value.url = article.getUrl(); 
		// NetworkImageView handles the load through the shared image loader, and giving a reused
		// view a new URL replaces its earlier request.
		ImageLoader mImageLoader = VolleySingleton.getInstance(parent.getContext()).getImageLoader();
		holder.view.networkImage.setImageUrl(article.getPicUrl(), mImageLoader);
		
		return convertView;
	}
	
}
