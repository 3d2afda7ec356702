/*
 * Renders pushed messages as rows, each with a formatted push date and a content area rebuilt on
 * every bind. Text-type items become one text view with clickable links and emoji spans. Other
 * items become a picture header built from the first PushMsgInfo, followed by one text-and-image
 * row for each later entry. Tapping a picture row that has a URL opens EmotionBrowserActivity with
 * that URL and the adapter's title.
 */
package cn.torvivel.venus.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.text.SpannableString;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.torvivel.venus.R;
import cn.torvivel.venus.activity.EmotionBrowserActivity;
import cn.torvivel.venus.domain.PushMsgInfo;
import cn.torvivel.venus.domain.PushMsgList;
import cn.torvivel.venus.emoji.FaceConversionUtil;
import cn.torvivel.venus.util.Utils;
import cn.torvivel.venus.view.LinkMovementClickMethod;

import com.weldefen.framework.kit.StringKit;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.List;

public class PushMsgListAdapter extends BaseAdapter {
	private Context context;
	private List<PushMsgList.PushInsideList> items;
	private FaceConversionUtil mUtil;
	private String title;
	public PushMsgListAdapter(Context context) {
		this.context = context;
		// The emoji table is loaded through the shared instance when the adapter is built, before
		// any text row needs emoji spans.
		mUtil = FaceConversionUtil.getInstace();
		mUtil.initEmojiObjList(context);
	}

	public void setItems(List<PushMsgList.PushInsideList> items) {
		this.items = items;
	}
	
	/**
	 * The title is read only when a row is tapped, so a later setTitle changes what the browser
	 * receives even for rows already shown.
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	@Override
	public int getCount() {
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
			convertView = View.inflate(context, R.layout.push_msg_list_item, null);
			vh = new ViewHolder();
			vh.msgLayout = (LinearLayout) convertView.findViewById(R.id.push_content_layout);
			vh.msgDate = (TextView) convertView.findViewById(R.id.push_date);
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}
		PushMsgList.PushInsideList item = items.get(position);
		if (item != null) {
			//处理日期
			try{
			// The push time must match this pattern; if parsing or formatting throws, the
			// exception is caught and the date text is not set for this bind.
			SimpleDateFormat sDateFormat    =   new    SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Long currentTime = sDateFormat.parse(item.getPushTime()).getTime();
			String date = Utils.getMDStr4(currentTime);
			vh.msgDate.setText(date);
			}catch (Exception e) {
			}
			//处理内容
			if("text".equals(item.getType())){
				// The content layout is cleared before new views are added, because a recycled row
				// still holds the previous message's views.
				vh.msgLayout.removeAllViews();	
				vh.msgLayout.addView(getFromTextView(0,item));
			}else{
				List<PushMsgInfo> pushMsgInfoList = item.getPushMsgInfoList();
				vh.msgLayout.removeAllViews();					
				if(pushMsgInfoList != null && pushMsgInfoList.size() > 0){				
					// The first entry always becomes the picture header and each later entry
					// becomes a text-and-image row in order, so a list of three gives one header
					// and two rows. An empty or null list leaves the area blank.
					if(pushMsgInfoList.size() == 1){
						vh.msgLayout.addView(getTopPicView(0,pushMsgInfoList.get(0)));
					}else{
						vh.msgLayout.addView(getTopPicView(0,pushMsgInfoList.get(0)));
						for(int i=1;i < pushMsgInfoList.size();i++){
							final PushMsgInfo mPushMsgInfo = pushMsgInfoList.get(i);	
							vh.msgLayout.addView(getTextImgView(i,mPushMsgInfo));
						}
					}
				}
			}
		}
		return convertView;
	}

	static class ViewHolder {
		LinearLayout msgLayout;
		TextView msgDate;
	}
	
	private View getTopPicView(int postion, final PushMsgInfo pushMsgInfo) {
		View view = null;	
		if (pushMsgInfo != null) {
			view = View.inflate(context, R.layout.push_item_top_img, null);
			ImageView image = (ImageView) view.findViewById(R.id.push_top_img);
			TextView text = (TextView) view.findViewById(R.id.push_top_text);			
			if (StringKit.isNotEmpty(pushMsgInfo.getPicUrl())) {				
				ImageLoader.getInstance().displayImage(pushMsgInfo.getPicUrl(), image);
			}
			text.setText(pushMsgInfo.getTitle());	
			
			
			// The tap does something only when the entry has a non-empty URL. It passes the URL,
			// the adapter title and a flag set to true under the ".web_no_title" key.
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (StringKit.isNotEmpty(pushMsgInfo.getUrl())) {						
						Intent intent = new Intent(context, EmotionBrowserActivity.class);
						intent.putExtra("url", pushMsgInfo.getUrl());
						intent.putExtra(".emotion_title", title);
						intent.putExtra(".web_no_title", true);						
						context.startActivity(intent);
					}
				}
			});
		}
		return view;
	}

	private View getTextImgView(int position, final PushMsgInfo pushMsgInfo) {
		View view = null;
		if (pushMsgInfo != null) {
			view = View.inflate(context, R.layout.push_item_text_img, null);
			ImageView image = (ImageView) view.findViewById(R.id.push_text_img);
			TextView text = (TextView) view.findViewById(R.id.push_text_text);
			if (StringKit.isNotEmpty(pushMsgInfo.getPicUrl())) {
				ImageLoader.getInstance().displayImage(pushMsgInfo.getPicUrl(), image);
			}
			text.setText(pushMsgInfo.getTitle());
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (StringKit.isNotEmpty(pushMsgInfo.getUrl())) {						
						Intent intent = new Intent(context, EmotionBrowserActivity.class);
						intent.putExtra("url", pushMsgInfo.getUrl());
						intent.putExtra(".emotion_title", title);
						intent.putExtra(".web_no_title", true);
						context.startActivity(intent);
					}
				}
			});
		}
		return view;
	}
	
	private View getFromTextView(int position, PushMsgList.PushInsideList pushMsgInfoList) {
		View view = null;
		if (pushMsgInfoList != null) {
			view = View.inflate(context, R.layout.push_msg_from_text, null);
			TextView text = (TextView) view.findViewById(R.id.push_from_content);
			// Spans are layered in order: link spans first, then the chat-now conversion, then
			// emoji images added over the same text.
			SpannableString linkStr = Utils.covertLink(
					context, pushMsgInfoList.getContent());
			linkStr = Utils.covertChatNow(linkStr);
			Paint paint = text.getPaint();
			Paint.FontMetrics fm = paint.getFontMetrics();
			// Font height is descent minus the negative ascent, rounded up; for example, ascent
			// -20.5 and descent 5.2 give ceil(25.7) = 26, and this value sizes the emoji images.
			float fFontHeight = (float) Math
					.ceil(fm.descent - fm.ascent);
			linkStr = mUtil.getGifExpressionStringForSpan(context,
					pushMsgInfoList.getContent(), linkStr, fFontHeight, text);
			text.setText(linkStr);
			// A movement method is needed for the link spans in the text to react to taps.
			text.setMovementMethod(LinkMovementClickMethod.getInstance());
		}
		return view;
	}
}
