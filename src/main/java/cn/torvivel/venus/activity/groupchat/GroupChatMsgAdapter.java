/*
 * Turns a list of chat messages into group-chat rows for a ListView. Each message maps to one of
 * eleven row layouts, chosen from its type and, for text, voice, image and video, from whether it
 * is incoming. getView creates or reuses a view holder for that type, then fills in content,
 * avatars and a time header through displayTime. Taps on rows go to this adapter's onClick, which
 * plays voice through one shared MediaService or opens the picture or video screen. Long presses
 * open the copy/delete popup from showPopupWindow, and the caller learns of delete, resend and
 * speech actions through listeners set with the setters.
 */
package cn.torvivel.venus.activity.groupchat;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore.Video.Thumbnails;
import android.text.SpannableString;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.torvivel.venus.R;
import cn.torvivel.venus.VenusApplication;
import cn.torvivel.venus.activity.ShowPictureActivity;
import cn.torvivel.venus.domain.LectureUser;
import cn.torvivel.venus.emoji.FaceConversionUtil;
import cn.torvivel.venus.image.Bimp;
import cn.torvivel.venus.media.VideoPlayerActivity;
import cn.torvivel.venus.pojo.ChatMsg;
import cn.torvivel.venus.pojo.Lover;
import cn.torvivel.venus.pojo.TextMsg;
import cn.torvivel.venus.toolkit.MediaService;
import cn.torvivel.venus.util.Utils;
import cn.torvivel.venus.view.LinkMovementClickMethod;

import com.weldefen.framework.Config;
import com.weldefen.framework.kit.StringKit;
import com.weldefen.framework.view.MyToast;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.List;

/**
 * The adapter is its own OnClickListener, so one handler serves avatar, voice, image and video
 * taps in every row. It switches on the tapped view's id and reads the media id or image id that
 * getView stored in that view's tag.
 */
public class GroupChatMsgAdapter extends BaseAdapter implements OnClickListener {

	/**
	 * getCount and getItem read this list, and so do displayTime and the auto-play check. The
	 * adapter keeps the caller's list reference as given.
	 */
	private List<ChatMsg> list;
	private LayoutInflater inflater;
	private Context context;

	/**
	 * These hold the voice icons that are animating right now, one for outgoing and one for
	 * incoming voice. When a new voice row is tapped, onClick uses them to reset the old row's
	 * icon first.
	 */
	private ImageView myVoiceImageView;
	private ImageView yourVoiceImageView;

	/**
	 * Created on the first voice tap and then shared by outgoing and incoming voice. stopPlayVoice
	 * stops it.
	 */
	private MediaService mediaService;

	private String myHeadPicUrl;/** 头像url路径 **/
	private String myName;/** 我的昵称 **/
	/**
	 * May stay null. Incoming rows from non-user senders then fall back to the default avatar and
	 * keep the sender name.
	 */
	private LectureUser myLecture;/** 讲课信息 **/
	private FaceConversionUtil mUtil;/** 表情处理类 **/

	/**
	 * Holds the popup shown most recently. Each long press replaces it, and its own button handler
	 * dismisses it.
	 */
	private PopupWindow mChatPop;

	/**
	 * Each drawable is paired with the matching voice icon field above. Both are replaced together
	 * in onClick.
	 */
	private AnimationDrawable animationMyDrawable;
	private AnimationDrawable animationYourDrawable;

	/**
	 * Used only once. The first incoming voice row bound after this is set clears it. It
	 * auto-plays only if that row is the last in the list.
	 */
	private boolean receiveVoice = false;/** true表示收到语音消息，播放语音消息 **/
	private boolean receiveVideo = false;/** true表示收到视频消息 **/

	/**
	 * Row type ids. They must stay in the range 0..getViewTypeCount()-1, because ListView uses
	 * them as indexes into its recycling pools.
	 */
	static final int VIEW_TYPE_MY_TEXT = 0;/** 自己发送的文本消息 **/
	static final int VIEW_TYPE_MY_VOICE = 1;/** 自己发送的语音消息 **/
	static final int VIEW_TYPE_YOUR_TEXT = 2;/** 对方发送过来的文本消息 **/
	static final int VIEW_TYPE_YOUR_VOICE = 3;/** 对方发送过来的语音消息 **/
	static final int VIEW_TYPE_SYSTEM_HINT = 4;/** 系统提示 **/
	static final int VIEW_TYPE_YOUR_IMAGE = 5;/** 对方发送过来的图片消息 **/
	static final int VIEW_TYPE_MY_IMAGE = 6;/** 自己发送的图片消息 **/
	static final int VIEW_TYPE_YOUR_GIFT = 7;/** 对方发送过来的礼物信息 **/
	static final int VIEW_TYPE_MY_GIFT = 8;/** 自己发送的礼物信息 **/
	static final int VIEW_TYPE_YOUR_VIDEO = 9;/** 对方发送过来的视频消息 **/
	static final int VIEW_TYPE_MY_VIDEO = 10;/** 自己发送的视频消息 **/

	/**
	 * Gets the shared emoji converter and loads its emoji list here, so the first text row can
	 * already turn expression codes into images. The name and lecture info are set later through
	 * setters.
	 */
	public GroupChatMsgAdapter(Context context, List<ChatMsg> list,
			String myHeadPicUrl) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.list = list;
		this.myHeadPicUrl = myHeadPicUrl;
		mUtil = FaceConversionUtil.getInstace();
		mUtil.initEmojiObjList(context);
	}

	public void setReceiveVoice(boolean receiveVoice) {
		this.receiveVoice = receiveVoice;
	}

	public void setReceiveVideo(boolean receiveVideo) {
		this.receiveVideo = receiveVideo;
	}

	/**
	 * This only swaps the reference and does not refresh anything. The ListView shows the new list
	 * after notifyDataSetChanged is called on this adapter.
	 */
	public void setMsgList(List<ChatMsg> list) {
		this.list = list;
	}

	public void setLectureUser(LectureUser lectureUser) {
		this.myLecture = lectureUser;
	}

	public void setMyName(String myName) {
		this.myName = myName;
	}

	@Override
	public int getCount() {
		// A null list gives an empty ListView rather than an error.
		return list != null ? list.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// position must be within the list, or list.get throws.
		return list != null ? list.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * 消息对象类型
	 */
	@Override
	public int getItemViewType(int position) {
		// Stays 0 for any type not matched below, so an unknown message type is drawn with the
		// outgoing text layout.
		int type = 0;
		ChatMsg entity = (ChatMsg) this.getItem(position);
		ChatMsg.Type uType = entity.getType();
		// Text, voice, image and video entries are cast to TextMsg here. Those messages must be
		// TextMsg instances, and isIncomming chooses between the incoming and outgoing layout.
		if (uType == ChatMsg.Type.text) {
			TextMsg msg = (TextMsg) entity;
			type = msg.isIncomming() ? VIEW_TYPE_YOUR_TEXT : VIEW_TYPE_MY_TEXT;
		} else if (uType == ChatMsg.Type.voice) {
			TextMsg msg = (TextMsg) entity;
			type = msg.isIncomming() ? VIEW_TYPE_YOUR_VOICE
					: VIEW_TYPE_MY_VOICE;
		} else if (uType == ChatMsg.Type.image) {
			TextMsg msg = (TextMsg) entity;
			type = msg.isIncomming() ? VIEW_TYPE_YOUR_IMAGE : VIEW_TYPE_MY_IMAGE;
		} else if (uType == ChatMsg.Type.video) {
			TextMsg msg = (TextMsg) entity;
			type = msg.isIncomming() ? VIEW_TYPE_YOUR_VIDEO : VIEW_TYPE_MY_VIDEO;
		} else if (uType == ChatMsg.Type.system) {
			type = VIEW_TYPE_SYSTEM_HINT;
		} else if (uType == ChatMsg.Type.gift_my) {
			type = VIEW_TYPE_MY_GIFT;
		} else if (uType == ChatMsg.Type.gift_your) {
			type = VIEW_TYPE_YOUR_GIFT;
		}
		return type;
	}

	/**
	 * 消息视图类型
	 */
	@Override
	public int getViewTypeCount() {
		// 11 covers type ids 0..10. A new VIEW_TYPE constant needs this count raised, or the
		// ListView fails when it recycles a row with the new id.
		return 11;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Only the holder for this row's type gets a value. All the others stay null, so each
		// binding case below must touch only its own holder.
		ViewHolderTextMy viewHolderTextMy = null;
		ViewHolderTextYour viewHolderTextYour = null;
		ViewHolderVoiceMy viewHolderVoiceMy = null;
		ViewHolderVoiceYour viewHolderVoiceYour = null;
		ViewHolderImageMy viewHolderImageMy = null;
		ViewHolderImageYour viewHolderImageYour = null;
		ViewHolderVideoMy viewHolderVideoMy = null;
		ViewHolderVideoYour viewHolderVideoYour = null;
		ViewHolderHint viewHolderHint = null;
		ViewHolderGiftMy viewHolderGiftMy = null;
		ViewHolderGiftYour viewHolderGiftYour = null;

		int type = getItemViewType(position);
		// New row: inflate the layout for its type. Passing parent with attach=false gives the row
		// the list's layout params without adding it to the parent. The holder is stored as the
		// tag so the row can be reused.
		if (convertView == null) {
			switch (type) {
			case VIEW_TYPE_MY_TEXT:
				viewHolderTextMy = new ViewHolderTextMy();
				convertView = inflater.inflate(R.layout.chat_msg_to_text,
						parent, false);
				viewHolderTextMy.textViewDate = (TextView) convertView
						.findViewById(R.id.chat_date);
				// 表情 动态表情  解析预览Html语言：将.d转换成表情，解析非表情字符串中的超链接
				viewHolderTextMy.textViewContent = (TextView) convertView
						.findViewById(R.id.chat_content);
				viewHolderTextMy.headPicMy = (ImageView) convertView
						.findViewById(R.id.chat_right_head);
				// 发送失败
				viewHolderTextMy.reSendView = (ImageView) convertView
						.findViewById(R.id.chat_send_fail);
				viewHolderTextMy.dateLayout = (LinearLayout) convertView
						.findViewById(R.id.chat_date_layout);
				convertView.setTag(viewHolderTextMy);
				break;
			case VIEW_TYPE_MY_VOICE:
				viewHolderVoiceMy = new ViewHolderVoiceMy();
				convertView = inflater.inflate(R.layout.chat_msg_to_voice,
						parent, false);
				viewHolderVoiceMy.textViewDate = (TextView) convertView
						.findViewById(R.id.chat_date);
				viewHolderVoiceMy.voiceViewMy = (ImageView) convertView
						.findViewById(R.id.chat_voice_my);
				viewHolderVoiceMy.headPicMy = (ImageView) convertView
						.findViewById(R.id.chat_right_head);
				viewHolderVoiceMy.dateLayout = (LinearLayout) convertView
						.findViewById(R.id.chat_date_layout);
				convertView.setTag(viewHolderVoiceMy);
				break;
			case VIEW_TYPE_YOUR_TEXT:
				convertView = inflater.inflate(R.layout.chat_msg_from_text_group,
						parent, false);
				viewHolderTextYour = new ViewHolderTextYour();
				viewHolderTextYour.textViewDate = (TextView) convertView
						.findViewById(R.id.chat_date);
				viewHolderTextYour.textViewContent = (TextView) convertView
						.findViewById(R.id.chat_content);
				viewHolderTextYour.textViewYourName = (TextView) convertView
						.findViewById(R.id.chat_name);
				viewHolderTextYour.headPicYour = (ImageView) convertView
						.findViewById(R.id.chat_left_head);
				viewHolderTextYour.dateLayout = (LinearLayout) convertView
						.findViewById(R.id.chat_date_layout);
				convertView.setTag(viewHolderTextYour);
				break;
			case VIEW_TYPE_YOUR_VOICE:
				viewHolderVoiceYour = new ViewHolderVoiceYour();
				convertView = inflater.inflate(R.layout.chat_msg_from_voice_group,
						parent, false);
				viewHolderVoiceYour.textViewDate = (TextView) convertView
						.findViewById(R.id.chat_date);
				viewHolderVoiceYour.textViewYourName = (TextView) convertView
						.findViewById(R.id.chat_name);
				viewHolderVoiceYour.voiceViewYour = (ImageView) convertView
						.findViewById(R.id.chat_voice_your);
				viewHolderVoiceYour.headPicYour = (ImageView) convertView
						.findViewById(R.id.chat_left_head);
				viewHolderVoiceYour.dateLayout = (LinearLayout) convertView
						.findViewById(R.id.chat_date_layout);
				convertView.setTag(viewHolderVoiceYour);
				break;
			case VIEW_TYPE_SYSTEM_HINT:
				viewHolderHint = new ViewHolderHint();
				convertView = inflater.inflate(R.layout.chat_msg_system_text,
						parent, false);
				viewHolderHint.textViewDate = (TextView) convertView
						.findViewById(R.id.chat_date);
				viewHolderHint.textViewHint = (TextView) convertView
						.findViewById(R.id.chat_content);
				viewHolderHint.dateLayout = (LinearLayout) convertView
						.findViewById(R.id.chat_date_layout);
				convertView.setTag(viewHolderHint);
				break;
			case VIEW_TYPE_YOUR_IMAGE:
				viewHolderImageYour = new ViewHolderImageYour();
				// 对方发送的图片消息
				convertView = inflater.inflate(R.layout.chat_msg_from_image_group,
						parent, false);
				viewHolderImageYour.textViewDate = (TextView) convertView
						.findViewById(R.id.chat_date);
				viewHolderImageYour.textViewYourName = (TextView) convertView
						.findViewById(R.id.chat_name);
				viewHolderImageYour.imageViewYour = (ImageView) convertView
						.findViewById(R.id.chat_left_image);
				viewHolderImageYour.headPicYour = (ImageView) convertView
						.findViewById(R.id.chat_left_head);
				viewHolderImageYour.dateLayout = (LinearLayout) convertView
						.findViewById(R.id.chat_date_layout);
				convertView.setTag(viewHolderImageYour);
				break;
			case VIEW_TYPE_MY_IMAGE:
				// 自己发送的图片消息
				viewHolderImageMy = new ViewHolderImageMy();
				convertView = inflater.inflate(R.layout.chat_msg_to_image,
						parent, false);
				viewHolderImageMy.textViewDate = (TextView) convertView
						.findViewById(R.id.chat_date);
				viewHolderImageMy.imageViewMy = (ImageView) convertView
						.findViewById(R.id.chat_right_image);
				viewHolderImageMy.headPicMy = (ImageView) convertView
						.findViewById(R.id.chat_right_head);
				viewHolderImageMy.dateLayout = (LinearLayout) convertView
						.findViewById(R.id.chat_date_layout);
				convertView.setTag(viewHolderImageMy);
				break;
			case VIEW_TYPE_YOUR_GIFT:
				viewHolderGiftYour = new ViewHolderGiftYour();
				// 对方发送过来的礼物信息
				convertView = inflater.inflate(R.layout.chat_msg_from_gift,
						parent, false);
				viewHolderGiftYour.textViewDate = (TextView) convertView
						.findViewById(R.id.chat_date);
				viewHolderGiftYour.headPicYour = (ImageView) convertView
						.findViewById(R.id.chat_left_head);
				viewHolderGiftYour.giftImgYour = (ImageView) convertView
						.findViewById(R.id.chat_left_image_gift);
				viewHolderGiftYour.giftContentYour = (TextView) convertView
						.findViewById(R.id.chat_gift_content);
				viewHolderGiftYour.dateLayout = (LinearLayout) convertView
						.findViewById(R.id.chat_date_layout);
				convertView.setTag(viewHolderGiftYour);
				break;
			case VIEW_TYPE_MY_GIFT:
				viewHolderGiftMy = new ViewHolderGiftMy();
				convertView = inflater.inflate(R.layout.chat_msg_to_gift, parent,
						false);
				viewHolderGiftMy.textViewDate = (TextView) convertView
						.findViewById(R.id.chat_date);
				viewHolderGiftMy.headPicMy = (ImageView) convertView
						.findViewById(R.id.chat_right_head);
				viewHolderGiftMy.giftImgMy = (ImageView) convertView
						.findViewById(R.id.chat_right_image_gift);
				viewHolderGiftMy.giftContentMy = (TextView) convertView
						.findViewById(R.id.chat_gift_content);
				viewHolderGiftMy.dateLayout = (LinearLayout) convertView
						.findViewById(R.id.chat_date_layout);
				convertView.setTag(viewHolderGiftMy);
				break;
			case VIEW_TYPE_YOUR_VIDEO:
				viewHolderVideoYour = new ViewHolderVideoYour();
				// 对方发送的视频消息
				convertView = inflater.inflate(R.layout.chat_msg_from_video, parent,
						false);
				viewHolderVideoYour.textViewDate = (TextView) convertView
						.findViewById(R.id.chat_date);
				viewHolderVideoYour.videoViewYour1 = (ImageView) convertView
						.findViewById(R.id.chat_left_video);// 截取视频的第一帧作为缩略图
				viewHolderVideoYour.videoViewYour2 = (ImageView) convertView
						.findViewById(R.id.chat_video_your);
				viewHolderVideoYour.headPicYour = (ImageView) convertView
						.findViewById(R.id.chat_left_head);
				viewHolderVideoYour.dateLayout = (LinearLayout) convertView
						.findViewById(R.id.chat_date_layout);
				convertView.setTag(viewHolderVideoYour);
				break;
			case VIEW_TYPE_MY_VIDEO:
				// 自己发送的视频消息
				viewHolderVideoMy = new ViewHolderVideoMy();
				convertView = inflater.inflate(R.layout.chat_msg_to_video, parent,
						false);
				viewHolderVideoMy.textViewDate = (TextView) convertView
						.findViewById(R.id.chat_date);
				viewHolderVideoMy.videoViewMy1 = (ImageView) convertView
						.findViewById(R.id.chat_right_video);// 截取视频的第一帧作为缩略图
				viewHolderVideoMy.videoViewMy2 = (ImageView) convertView
						.findViewById(R.id.chat_video_my);
				viewHolderVideoMy.headPicMy = (ImageView) convertView
						.findViewById(R.id.chat_right_head);
				viewHolderVideoMy.dateLayout = (LinearLayout) convertView
						.findViewById(R.id.chat_date_layout);
				convertView.setTag(viewHolderVideoMy);
				break;

			default:
				break;
			}
		} else {
			// Reused row: ListView only passes back a view created for the same item view type, so
			// its tag is this type's holder. The instanceof checks guard each cast.
			switch (type) {
			case VIEW_TYPE_MY_TEXT:
				if (convertView.getTag() instanceof ViewHolderTextMy)
					viewHolderTextMy = (ViewHolderTextMy) convertView.getTag();
				break;
			case VIEW_TYPE_MY_VOICE:
				if (convertView.getTag() instanceof ViewHolderVoiceMy)
					viewHolderVoiceMy = (ViewHolderVoiceMy) convertView.getTag();
				break;
			case VIEW_TYPE_YOUR_TEXT:
				if (convertView.getTag() instanceof ViewHolderTextYour)
					viewHolderTextYour = (ViewHolderTextYour) convertView.getTag();
				break;
			case VIEW_TYPE_YOUR_VOICE:
				if (convertView.getTag() instanceof ViewHolderVoiceYour)
					viewHolderVoiceYour = (ViewHolderVoiceYour) convertView.getTag();
				break;
			case VIEW_TYPE_SYSTEM_HINT:
				if (convertView.getTag() instanceof ViewHolderHint)
					viewHolderHint = (ViewHolderHint) convertView.getTag();
				break;
			case VIEW_TYPE_YOUR_IMAGE:
				if (convertView.getTag() instanceof ViewHolderImageYour)
					viewHolderImageYour = (ViewHolderImageYour) convertView
							.getTag();
				break;
			case VIEW_TYPE_MY_IMAGE:
				if (convertView.getTag() instanceof ViewHolderImageMy)
					viewHolderImageMy = (ViewHolderImageMy) convertView.getTag();
				break;
			case VIEW_TYPE_YOUR_GIFT:
				if (convertView.getTag() instanceof ViewHolderGiftYour)
					viewHolderGiftYour = (ViewHolderGiftYour) convertView.getTag();
				break;
			case VIEW_TYPE_MY_GIFT:
				if (convertView.getTag() instanceof ViewHolderGiftMy)
					viewHolderGiftMy = (ViewHolderGiftMy) convertView.getTag();
				break;
			case VIEW_TYPE_YOUR_VIDEO:
				if (convertView.getTag() instanceof ViewHolderVideoYour)
					viewHolderVideoYour = (ViewHolderVideoYour) convertView
							.getTag();
				break;
			case VIEW_TYPE_MY_VIDEO:
				if (convertView.getTag() instanceof ViewHolderVideoMy)
					viewHolderVideoMy = (ViewHolderVideoMy) convertView.getTag();
				break;
			default:
				break;
			}
		}
		// null only when the list is null. The row is then returned without data.
		ChatMsg entity = (ChatMsg) getItem(position);
		if (entity == null) {
			return convertView;
		}
		// Every item is treated as a TextMsg from here on, including system and gift rows.
		final TextMsg real = (TextMsg) entity;
		if (real == null) {
			return convertView;
		}

		switch (type) {
		case VIEW_TYPE_MY_TEXT:
			// The time header is decided before the content for every row type, so a reused row
			// never keeps an old header visibility.
			this.displayTime(position, viewHolderTextMy.dateLayout,
					viewHolderTextMy.textViewDate);
			// 如果是自己发送的文本消息
			// 解析所有的超链接成可点击的link
			SpannableString linkStr1 = Utils.covertLink(context,
					real.getContent());
			Paint.FontMetrics fm1 = viewHolderTextMy.textViewContent.getPaint()
					.getFontMetrics();
			// The line height of the text view's font, rounded up. For example, ascent -38.2 and
			// descent 10.1 give ceil(48.3) = 49. Emoji images are scaled to this height so they
			// fit the line.
			float fFontHeight1 = (float) Math.ceil(fm1.descent - fm1.ascent);
			// 表情处理类转换超链接后的内容
			linkStr1 = mUtil.getGifExpressionStringForSpan(context,
					real.getContent(), linkStr1, fFontHeight1,
					viewHolderTextMy.textViewContent);
			viewHolderTextMy.textViewContent.setText(linkStr1);
			// Without a movement method, the link spans show but do not react to taps.
			viewHolderTextMy.textViewContent
					.setMovementMethod(LinkMovementClickMethod.getInstance());
			// The avatar is set on every bind because this row may be a reused view that still
			// shows another message's image.
			if (StringKit.isNotEmpty(myHeadPicUrl)) {
				ImageLoader.getInstance().displayImage(myHeadPicUrl,
						viewHolderTextMy.headPicMy);
			} else {
				viewHolderTextMy.headPicMy
						.setImageResource(R.drawable.default_nor_avatar);
			}
			viewHolderTextMy.headPicMy.setOnClickListener(this);

			// 长按复制删除
			viewHolderTextMy.textViewContent
					.setOnLongClickListener(new OnLongClickListener() {
						@Override
						public boolean onLongClick(View v) {
							showPopupWindow(0, 1, v, 15, real, position, null);
							return true;
						}
					});

			// Visibility is set in both branches so a reused row never keeps a resend icon from an
			// earlier message. onReSendClickListener must be set before this icon is tapped.
			if (real.getSendFlag() == 2) {
				// 如果message的SendFlag为2则说明消息发送失败
				viewHolderTextMy.reSendView.setVisibility(android.view.View.VISIBLE);
				viewHolderTextMy.reSendView.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						onReSendClickListener.onReSendClick(real, position);
					}
				});
			} else {
				viewHolderTextMy.reSendView.setVisibility(android.view.View.GONE);
			}
			break;
		case VIEW_TYPE_MY_VOICE:
			// 如果是自己发送的语音消息
			this.displayTime(position, viewHolderVoiceMy.dateLayout,
					viewHolderVoiceMy.textViewDate);

			if (StringKit.isNotEmpty(myHeadPicUrl)) {
				ImageLoader.getInstance().displayImage(myHeadPicUrl,
						viewHolderVoiceMy.headPicMy);
			} else {
				viewHolderVoiceMy.headPicMy
						.setImageResource(R.drawable.default_nor_avatar);
			}
			viewHolderVoiceMy.headPicMy.setOnClickListener(this);

			// The media id is stored in the icon's tag. onClick builds the cached .amr path from
			// it.
			viewHolderVoiceMy.voiceViewMy.setTag(real.getMedia_id());
			viewHolderVoiceMy.voiceViewMy.setOnClickListener(this);
			viewHolderVoiceMy.voiceViewMy
					.setOnLongClickListener(new OnLongClickListener() {

						// The popup gets a new TextMsg that has only the id. Type 1 hides copy, so
						// only delete can use it.
						@Override
						public boolean onLongClick(View v) {
							TextMsg myTextMsg = new TextMsg();
							myTextMsg.setId(real.getId());
							showPopupWindow(1, 1, v, 15, myTextMsg, position,
									null);
							return true;
						}
					});
			break;
		case VIEW_TYPE_YOUR_TEXT:
			// 如果是对方发过来的文本消息
			this.displayTime(position, viewHolderTextYour.dateLayout,
					viewHolderTextYour.textViewDate);
			// 解析所有的超链接成可点击的link
			SpannableString linkStr2 = Utils.covertLink(context,
					real.getContent());
			Paint.FontMetrics fm2 = viewHolderTextYour.textViewContent.getPaint()
					.getFontMetrics();
			float fFontHeight2 = (float) Math.ceil(fm2.descent - fm2.ascent);
			// 表情处理类转换超链接后的内容
			linkStr2 = mUtil.getGifExpressionStringForSpan(context,
					real.getContent(), linkStr2, fFontHeight2,
					viewHolderTextYour.textViewContent);
			viewHolderTextYour.textViewContent.setText(linkStr2);
			viewHolderTextYour.textViewContent
					.setMovementMethod(LinkMovementClickMethod.getInstance());
			// 显示名字
			viewHolderTextYour.textViewYourName.setText(real.getSenderName());
			if (real.getChatNowFlag() == 1) {
				viewHolderTextYour.textViewContent
						.setBackgroundResource(R.drawable.chat_left_white);
			} else {
				viewHolderTextYour.textViewContent
						.setBackgroundResource(R.drawable.chat_left_white);
			}
			// 头像待更换
			if (real.getSendUserType() == 2) {// 发送者为用户
				if (StringKit.isNotEmpty(real.getSenderHeadPic())) {
					ImageLoader.getInstance().displayImage(
							real.getSenderHeadPic(), viewHolderTextYour.headPicYour);
				} else {
					viewHolderTextYour.headPicYour
							.setImageResource(R.drawable.default_nor_avatar);
				}
			} else {
				if (myLecture != null
						&& StringKit.isNotEmpty(myLecture.getHostHead())) {
					ImageLoader.getInstance().displayImage(myLecture.getHostHead(),
							viewHolderTextYour.headPicYour);
				} else {
					viewHolderTextYour.headPicYour
							.setImageResource(R.drawable.default_nor_avatar);
				}
				if (myLecture != null) {
					viewHolderTextYour.textViewYourName.setText(myLecture.getHostName());
				}
			}
			viewHolderTextYour.headPicYour.setOnClickListener(this);
			// 听语音
			viewHolderTextYour.textViewContent.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (animationMyDrawable != null && animationMyDrawable.isRunning()
							&& myVoiceImageView != null) {
						myVoiceImageView.setImageResource(R.drawable.input_switch_knob_audio_right_icon3);
						animationMyDrawable.stop();
					}
					// 点击听语音按钮，调用语音合成
					String content = real.getContent();
					content = FaceConversionUtil.replaceExpressionString(content);
					onSpeechClickListener.onSpeechClick(content, false);
				}
			});
			// 长按复制删除
			viewHolderTextYour.textViewContent
					.setOnLongClickListener(new OnLongClickListener() {

						@Override
						public boolean onLongClick(View v) {
							showPopupWindow(0, 0, v, 15, real, position, null);
							return true;
						}
					});
			break;
		case VIEW_TYPE_YOUR_VOICE:
			// 如果是对方发过来的语音消息
			this.displayTime(position, viewHolderVoiceYour.dateLayout,
					viewHolderVoiceYour.textViewDate);

			// Forced visible on every bind, since this view is reused across incoming voice rows.
			viewHolderVoiceYour.textViewYourName.setVisibility(View.VISIBLE);
			viewHolderVoiceYour.textViewYourName.setText(real.getSenderName());
			// 头像待更换
			if (real.getSendUserType() == 2) {
				if (StringKit.isNotEmpty(real.getSenderHeadPic())) {
					ImageLoader.getInstance().displayImage(
							real.getSenderHeadPic(), viewHolderVoiceYour.headPicYour);
				} else {
					viewHolderVoiceYour.headPicYour
							.setImageResource(R.drawable.default_nor_avatar);
				}
			} else {
				if (myLecture != null
						&& StringKit.isNotEmpty(myLecture.getHostHead())) {
					ImageLoader.getInstance().displayImage(myLecture.getHostHead(),
							viewHolderVoiceYour.headPicYour);
				} else {
					viewHolderVoiceYour.headPicYour
							.setImageResource(R.drawable.default_nor_avatar);
				}
				if (myLecture != null) {
					viewHolderVoiceYour.textViewYourName.setText(myLecture.getHostName());
				}
			}
			viewHolderVoiceYour.headPicYour.setOnClickListener(this);
			// 点击听语音
			viewHolderVoiceYour.voiceViewYour.setTag(real.getMedia_id());
			viewHolderVoiceYour.voiceViewYour.setOnClickListener(this);
			// 长按删除
			viewHolderVoiceYour.voiceViewYour
					.setOnLongClickListener(new OnLongClickListener() {

						@Override
						public boolean onLongClick(View v) {
							TextMsg myTextMsg = new TextMsg();
							myTextMsg.setId(real.getId());
							showPopupWindow(1, 0, v, 15, myTextMsg, position,
									null);
							return true;
						}
					});

			// performClick runs onClick just like a real tap, so the newest incoming voice plays
			// by itself. The flag is cleared even when this row is not the last one.
			if (receiveVoice) {
				if (position == list.size() - 1) {// 如果是最新消息
					viewHolderVoiceYour.voiceViewYour.performClick();
				}
				receiveVoice = false;
			}

			break;
		case VIEW_TYPE_SYSTEM_HINT:
			// 如果是系统提示消息
			this.displayTime(position, viewHolderHint.dateLayout,
					viewHolderHint.textViewDate);
			// System hints are set as plain text, with no link or emoji conversion.
			viewHolderHint.textViewHint.setText(real.getContent());
			break;
		case VIEW_TYPE_YOUR_IMAGE:
			// 如果是对方发送图片消息
			this.displayTime(position, viewHolderImageYour.dateLayout,
					viewHolderImageYour.textViewDate);
			viewHolderImageYour.textViewYourName.setText(real.getSenderName());
			// 头像待更换
			if (real.getSendUserType() == 2) {
				if (StringKit.isNotEmpty(real.getSenderHeadPic())) {
					ImageLoader.getInstance().displayImage(
							real.getSenderHeadPic(), viewHolderImageYour.headPicYour);
				} else {
					viewHolderImageYour.headPicYour
							.setImageResource(R.drawable.default_nor_avatar);
				}
			} else {
				if (myLecture != null
						&& StringKit.isNotEmpty(myLecture.getHostHead())) {
					ImageLoader.getInstance().displayImage(myLecture.getHostHead(),
							viewHolderImageYour.headPicYour);
				} else {
					viewHolderImageYour.headPicYour
							.setImageResource(R.drawable.default_nor_avatar);
				}
				if (myLecture != null) {
					viewHolderImageYour.textViewYourName.setText(myLecture.getHostName());
				}
			}
			try {
				// The image is limited to half the screen width and a third of its height, keeping
				// its aspect ratio. For example, on a 1080x1920 screen the box is 540x640. A
				// 400x300 bitmap becomes 540x405 (300*540/400). A 300x900 bitmap would be 1620
				// tall, so it is capped to 640 tall and 213 wide (300*640/900, integer division).
				int widthResult = VenusApplication.getDisplayMetrics().widthPixels / 2;
				int heightResult = VenusApplication.getDisplayMetrics().heightPixels / 3;
				// Loads the cached file named by the image id plus .jpg. A null result shows the
				// load-fail icon. An IOException is caught with no action, so the view keeps
				// whatever image it already had.
				Bitmap imageBitmap = Bimp
						.revitionImageSize(Config.getCacheImagePath()
								+ real.getImageId() + ".jpg");
				if (imageBitmap != null) {
					int width = widthResult;
					int height = imageBitmap.getHeight() * width
							/ imageBitmap.getWidth();
					if (height > heightResult) {
						height = heightResult;
						width = imageBitmap.getWidth() * height
								/ imageBitmap.getHeight();
					}
					LayoutParams para = viewHolderImageYour.imageViewYour
							.getLayoutParams();
					para.width = width;
					para.height = height;
					viewHolderImageYour.imageViewYour.setLayoutParams(para);
					viewHolderImageYour.imageViewYour.setImageBitmap(imageBitmap);
				} else {
					viewHolderImageYour.imageViewYour
							.setImageResource(R.drawable.icon_img_load_fail);
				}
			} catch (IOException e) {
			}

			viewHolderImageYour.headPicYour.setOnClickListener(this);
			// The image id in the tag lets onClick open the picture screen for this file. Long
			// press deletes only.
			viewHolderImageYour.imageViewYour.setTag(real.getImageId());
			viewHolderImageYour.imageViewYour.setOnClickListener(this);
			// 长按删除
			viewHolderImageYour.imageViewYour
					.setOnLongClickListener(new OnLongClickListener() {

						@Override
						public boolean onLongClick(View v) {
							TextMsg myTextMsg = new TextMsg();
							myTextMsg.setId(real.getId());
							showPopupWindow(1, 0, v, 15, myTextMsg, position,
									null);
							return true;
						}
					});
			break;
		case VIEW_TYPE_MY_IMAGE:
			// 如果是自己发送的图片消息
			this.displayTime(position, viewHolderImageMy.dateLayout,
					viewHolderImageMy.textViewDate);
			// Outgoing image rows always show the user's own avatar and have no name view.
			if (StringKit.isNotEmpty(myHeadPicUrl)) {
				ImageLoader.getInstance().displayImage(myHeadPicUrl,
						viewHolderImageMy.headPicMy);
			} else {
				viewHolderImageMy.headPicMy
						.setImageResource(R.drawable.default_nor_avatar);
			}
			try {
				int widthResult = VenusApplication.getDisplayMetrics().widthPixels / 2;
				int heightResult = VenusApplication.getDisplayMetrics().heightPixels / 3;
				Bitmap imageBitmap = Bimp.revitionImageSize(Config
						.getCacheImagePath() + real.getImageId() + ".jpg");
				if (imageBitmap != null) {
					int width = widthResult;
					int height = imageBitmap.getHeight() * width
							/ imageBitmap.getWidth();
					if (height > heightResult) {
						height = heightResult;
						width = imageBitmap.getWidth() * height
								/ imageBitmap.getHeight();
					}
					LayoutParams para = viewHolderImageMy.imageViewMy
							.getLayoutParams();
					para.width = width;
					para.height = height;
					viewHolderImageMy.imageViewMy.setLayoutParams(para);
					viewHolderImageMy.imageViewMy.setImageBitmap(imageBitmap);
				} else {
					viewHolderImageMy.imageViewMy
							.setImageResource(R.drawable.icon_img_load_fail);
				}
			} catch (IOException e) {
			}

			viewHolderImageMy.headPicMy.setOnClickListener(this);
			viewHolderImageMy.imageViewMy.setTag(real.getImageId());
			viewHolderImageMy.imageViewMy.setOnClickListener(this);
			// 长按删除
			viewHolderImageMy.imageViewMy
					.setOnLongClickListener(new OnLongClickListener() {

						@Override
						public boolean onLongClick(View v) {
							TextMsg myTextMsg = new TextMsg();
							myTextMsg.setId(real.getId());
							showPopupWindow(1, 1, v, 15, myTextMsg, position,
									null);
							return true;
						}
					});
			break;
		case VIEW_TYPE_YOUR_GIFT:
			// 如果是对方发送的礼物消息
			this.displayTime(position, viewHolderGiftYour.dateLayout,
					viewHolderGiftYour.textViewDate);
			// This case tests for sender type 1, where the other incoming cases test for 2. When
			// the test fails, the lecture host's avatar is shown. The gift layout has no name
			// view.
			if (real.getSendUserType() == 1) {
				if (StringKit.isNotEmpty(real.getSenderHeadPic())) {
					ImageLoader.getInstance().displayImage(
							real.getSenderHeadPic(), viewHolderGiftYour.headPicYour);
				} else {
					viewHolderGiftYour.headPicYour
							.setImageResource(R.drawable.default_nor_avatar);
				}
			} else {
				if (myLecture != null
						&& StringKit.isNotEmpty(myLecture.getHostHead())) {
					ImageLoader.getInstance().displayImage(myLecture.getHostHead(),
							viewHolderGiftYour.headPicYour);
				} else {
					viewHolderGiftYour.headPicYour
							.setImageResource(R.drawable.default_nor_avatar);
				}
			}
			// Here the image id is given to ImageLoader directly as the URL, unlike image
			// messages, where it names a cached file.
			if (StringKit.isNotEmpty(real.getImageId())) {
				ImageLoader.getInstance().displayImage(real.getImageId(),
						viewHolderGiftYour.giftImgYour);
			} else {
				viewHolderGiftYour.giftImgYour
						.setImageResource(R.drawable.icon_gift_fail);
			}
			// Gift rows get no click or long-press listeners, so tapping them does nothing in this
			// adapter.
			viewHolderGiftYour.giftContentYour.setText(real.getContent());
			break;
		case VIEW_TYPE_MY_GIFT:
			// 如果是自己发送的 礼物消息
			this.displayTime(position, viewHolderGiftMy.dateLayout,
					viewHolderGiftMy.textViewDate);
			if (StringKit.isNotEmpty(myHeadPicUrl)) {
				ImageLoader.getInstance().displayImage(myHeadPicUrl,
						viewHolderGiftMy.headPicMy);
			} else {
				viewHolderGiftMy.headPicMy
						.setImageResource(R.drawable.default_nor_avatar);
			}

			if (StringKit.isNotEmpty(real.getImageId())) {
				ImageLoader.getInstance().displayImage(real.getImageId(),
						viewHolderGiftMy.giftImgMy);
			} else {
				viewHolderGiftMy.giftImgMy
						.setImageResource(R.drawable.icon_gift_fail);
			}
			viewHolderGiftMy.giftContentMy.setText(real.getContent());
			break;
		case VIEW_TYPE_YOUR_VIDEO:
			// 如果是自对方发送的视频消息
			this.displayTime(position, viewHolderVideoYour.dateLayout,
					viewHolderVideoYour.textViewDate);
			// 头像待更换
			if (real.getSendUserType() == 2) {
				if (StringKit.isNotEmpty(real.getSenderHeadPic())) {
					ImageLoader.getInstance().displayImage(
							real.getSenderHeadPic(), viewHolderVideoYour.headPicYour);
				} else {
					viewHolderVideoYour.headPicYour
							.setImageResource(R.drawable.default_nor_avatar);
				}
			} else {
				if (myLecture != null
						&& StringKit.isNotEmpty(myLecture.getHostHead())) {
					ImageLoader.getInstance().displayImage(myLecture.getHostHead(),
							viewHolderVideoYour.headPicYour);
				} else {
					viewHolderVideoYour.headPicYour
							.setImageResource(R.drawable.default_nor_avatar);
				}
			}

			// 缩略图（取视频的第一帧）
			try {
				// Gets the thumbnail from the cached media id plus .3gp, passing 480, 320 and
				// MINI_KIND to Utils.getVideoThumbnail. Any exception is caught with no action, so
				// a reused view keeps its old picture.
				Bitmap imageBitmap = Utils.getVideoThumbnail(Config
						.getCacheVideoPath() + real.getMedia_id() + ".3gp",
						480, 320, Thumbnails.MINI_KIND);
				if (imageBitmap != null) {
					viewHolderVideoYour.videoViewYour1.setImageBitmap(imageBitmap);
				} else {
					viewHolderVideoYour.videoViewYour1
							.setImageResource(R.drawable.icon_img_load_fail);
				}
			} catch (Exception e) {
			}

			viewHolderVideoYour.headPicYour.setOnClickListener(this);
			// The play icon and the thumbnail both carry the media id and both go to onClick, so
			// tapping either one opens the player. Only the play icon has the long-press delete.
			viewHolderVideoYour.videoViewYour2.setTag(real.getMedia_id());
			viewHolderVideoYour.videoViewYour2.setOnClickListener(this);
			viewHolderVideoYour.videoViewYour1.setTag(real.getMedia_id());
			viewHolderVideoYour.videoViewYour1.setOnClickListener(this);
			// 长按删除
			viewHolderVideoYour.videoViewYour2
					.setOnLongClickListener(new OnLongClickListener() {

						@Override
						public boolean onLongClick(View v) {
							TextMsg myTextMsg = new TextMsg();
							myTextMsg.setId(real.getId());
							showPopupWindow(1, 0, v, 15, myTextMsg, position,
									null);
							return true;
						}
					});
			break;
		case VIEW_TYPE_MY_VIDEO:
			// 如果是自己发送的视频消息
			this.displayTime(position, viewHolderVideoMy.dateLayout,
					viewHolderVideoMy.textViewDate);
			// Same binding as an incoming video, but with the user's own avatar and the popup
			// anchored to the right.
			if (StringKit.isNotEmpty(myHeadPicUrl)) {
				ImageLoader.getInstance().displayImage(myHeadPicUrl,
						viewHolderVideoMy.headPicMy);
			} else {
				viewHolderVideoMy.headPicMy
						.setImageResource(R.drawable.default_nor_avatar);
			}

			// 缩略图（取视频的第一帧）
			try {
				Bitmap imageBitmap = Utils.getVideoThumbnail(Config
						.getCacheVideoPath() + real.getMedia_id() + ".3gp",
						480, 320, Thumbnails.MINI_KIND);
				if (imageBitmap != null) {
					viewHolderVideoMy.videoViewMy1.setImageBitmap(imageBitmap);
				} else {
					viewHolderVideoMy.videoViewMy1
							.setImageResource(R.drawable.icon_img_load_fail);
				}
			} catch (Exception e) {
			}

			viewHolderVideoMy.headPicMy.setOnClickListener(this);
			viewHolderVideoMy.videoViewMy2.setTag(real.getMedia_id());
			viewHolderVideoMy.videoViewMy2.setOnClickListener(this);
			viewHolderVideoMy.videoViewMy1.setTag(real.getMedia_id());
			viewHolderVideoMy.videoViewMy1.setOnClickListener(this);
			// 长按删除
			viewHolderVideoMy.videoViewMy2
					.setOnLongClickListener(new OnLongClickListener() {

						@Override
						public boolean onLongClick(View v) {
							TextMsg myTextMsg = new TextMsg();
							myTextMsg.setId(real.getId());
							showPopupWindow(1, 1, v, 15, myTextMsg, position,
									null);
							return true;
						}
					});
			break;
		default:
			break;
		}

		return convertView;
	}

	/**
	 * 是否显示时间
	 * 
	 * @param position
	 * @param timeLine
	 * @param timeTV
	 */
	private void displayTime(int position, LinearLayout timeLine, TextView timeTV) {

		// Shows the time header only when this message is at least five minutes after the one
		// before it. Both times are parsed from "yyyy-MM-dd HH:mm:ss" strings. Any exception, such
		// as a parse failure or null date, is caught with no action, and the header keeps the
		// visibility it already had.
		try {
			/** 处理时间显示，与前一条消息相差5分钟及以上时显示时间 **/
			SimpleDateFormat sDateFormat = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			Long currentTime = sDateFormat.parse(
					list.get(position).getDateAsString()).getTime();// 当前时间
			Long previewTime = null;
			String previewTimeString = null;
			// The first row has no earlier message. The string "0" makes the earlier time 0 ms, so
			// the gap is the whole epoch time and row 0 always shows its date.
			if ((position - 1) >= 0) {
				previewTimeString = list.get(position - 1).getDateAsString();
			} else {
				previewTimeString = "0";
			}
			if (previewTimeString.equals("0")) {
				previewTime = Long.parseLong("0");
			} else {
				previewTime = sDateFormat.parse(previewTimeString).getTime();// 前一条消息的发送时间
			}
			// 300000 ms. For example, 10:00:00 then 10:04:59 is 299000 ms apart, so the header is
			// hidden. 10:00:00 then 10:05:00 is 300000 ms, which is not less than the limit, so it
			// is shown.
			int timeBoundary = 5 * 60 * 1000;// 5分钟
			if ((currentTime - previewTime) >= timeBoundary) {
				timeLine.setVisibility(android.view.View.VISIBLE);

				// Only the current message's time is formatted, using Utils.getMDStr4.
				String date = Utils.getMDStr4(currentTime);
				timeTV.setText(date);
			} else {
				timeLine.setVisibility(android.view.View.GONE);
			}
		}catch(Exception e){}
	}

	@Override
	public void onClick(View v) {
		Intent intent = null;
		switch (v.getId()) {
		// Incoming voice tap. The speech listener is called first with an empty string and true,
		// so any playback it runs can react before this voice starts.
		case R.id.chat_voice_your:
			onSpeechClickListener.onSpeechClick("", true);
			// If another incoming voice is animating, its icon goes back to the still image and
			// that animation stops. The new view then takes over the shared field.
			if (animationYourDrawable != null && animationYourDrawable.isRunning()
					&& yourVoiceImageView != null) {
				yourVoiceImageView
						.setImageResource(R.drawable.input_switch_knob_audio_left_icon3);
				yourVoiceImageView = (ImageView) v;
				yourVoiceImageView
						.setImageResource(R.drawable.input_switch_knob_audio_left);
				animationYourDrawable.stop();
				// The cast requires input_switch_knob_audio_left to be an animation-list drawable.
				// getDrawable returns the drawable that setImageResource just loaded.
				animationYourDrawable = (AnimationDrawable) yourVoiceImageView
						.getDrawable();
				animationYourDrawable.start();
			} else {
				yourVoiceImageView = (ImageView) v;
				yourVoiceImageView
						.setImageResource(R.drawable.input_switch_knob_audio_left);
				animationYourDrawable = (AnimationDrawable) yourVoiceImageView
						.getDrawable();
				animationYourDrawable.start();
			}

			// The media id that getView stored in the voice icon's tag.
			String media_id2 = (String) v.getTag();// 语音路径
			if (mediaService == null) {
				mediaService = new MediaService();
			}
			// Plays the cached .amr file for this id. The animation and icon are passed along with
			// the value 2, where outgoing voice passes 1.
			File file2 = new File(Config.getCacheVoicePath(), media_id2
					+ ".amr");
			mediaService.startPlay(file2, animationYourDrawable, yourVoiceImageView,
					2);
			break;
		case R.id.chat_voice_my:// 自己发送的语音
			onSpeechClickListener.onSpeechClick("", true);
			// Outgoing voice follows the same steps as incoming voice, using the right-side icons
			// and its own animation fields.
			if (animationMyDrawable != null && animationMyDrawable.isRunning()
					&& myVoiceImageView != null) {
				myVoiceImageView
						.setImageResource(R.drawable.input_switch_knob_audio_right_icon3);
				myVoiceImageView = (ImageView) v;
				myVoiceImageView
						.setImageResource(R.drawable.input_switch_knob_audio_right);
				animationMyDrawable.stop();
				animationMyDrawable = (AnimationDrawable) myVoiceImageView
						.getDrawable();
				animationMyDrawable.start();
			} else {
				myVoiceImageView = (ImageView) v;
				myVoiceImageView
						.setImageResource(R.drawable.input_switch_knob_audio_right);
				animationMyDrawable = (AnimationDrawable) myVoiceImageView
						.getDrawable();
				animationMyDrawable.start();
			}

			String media_id1 = (String) v.getTag();// 语音路径
			if (mediaService == null) {
				mediaService = new MediaService();
			}

			File file = new File(Config.getCacheVoicePath(), media_id1
					+ ".amr");
			mediaService.startPlay(file, animationMyDrawable, myVoiceImageView,
					1);
			break;
		case R.id.chat_right_head:// 自己发送的头像
			break;
		case R.id.chat_left_head:// 对方发送的头像
			Lover lover = new Lover();
			if (intent != null) {
				context.startActivity(intent);
			}
			break;
		// Both image ids lead here. The image id from the tag is turned back into the cached .jpg
		// path and opened in ShowPictureActivity with mode 3.
		case R.id.chat_right_image:// 自己发送的图片消息
		case R.id.chat_left_image:// 对方发送的图片消息
			ImageView imgView = (ImageView) v;
			String image_id = (String) v.getTag();// 图片路径

			String picPath = Config.getCacheImagePath() + image_id
					+ ".jpg";
			Intent in = new Intent(context, ShowPictureActivity.class);
			in.putExtra(".picture_path", picPath);
			in.putExtra(".picture_mode", 3);
			context.startActivity(in);
			break;
		// The thumbnail and play icon of both directions all land here. The player gets the cached
		// .3gp file as a File extra named MEDIA_FILE.
		case R.id.chat_video_my:// 自己发送的视频
		case R.id.chat_video_your:// 对方发送的视频
		case R.id.chat_right_video:
		case R.id.chat_left_video:
			String media_id = (String) v.getTag();// 视频路径
			intent = new Intent();
			intent.setClass(v.getContext(), VideoPlayerActivity.class);
			intent.putExtra("MEDIA_FILE", new File(Config.getCacheVideoPath()
					+ media_id + ".3gp"));
			v.getContext().startActivity(intent);
			break;
		default:
			break;
		}
	}

	/***
	 * 停止播放语音
	 */
	public void stopPlayVoice() {
		// Does nothing until some voice message has been played, since mediaService is created
		// lazily.
		if (mediaService != null) {
			mediaService.stopPlay();
		}
	}

	/**
	 * 显示popuwin
	 * 
	 * @param view
	 *            事件控件
	 * @param y
	 *            y方向的偏移量
	 * @param msg
	 *            被点击的消息
	 * @param type
	 *            如果是文本消息则为0，如果是语音消息则为1.不同的消息对应不同功能
	 */
	private void showPopupWindow(int type, int direction, View view, int y,
			final TextMsg msg, final int position, View convertView) {
		// A new popup view is inflated for every long press. The arrow side and visible buttons
		// are set up for each call.
		View popupView = LayoutInflater.from(context).inflate(
				R.layout.chat_action_popup, null);
		TextView mTvCopy = (TextView) popupView.findViewById(R.id.chat_popup_copy);
		TextView mTvDelete = (TextView) popupView.findViewById(R.id.chat_popup_delete);
		ImageView mIvCopyLine = (ImageView) popupView
				.findViewById(R.id.chat_popup_copy_line);
		ImageView mIvLeftArrow = (ImageView) popupView
				.findViewById(R.id.chat_popup_arrow_left);
		ImageView mIvRightArrow = (ImageView) popupView
				.findViewById(R.id.chat_popup_arrow_right);

		// Direction 0 is used by incoming rows and shows the left arrow. Any other value shows the
		// right arrow.
		if (direction == 0) {
			mIvLeftArrow.setVisibility(View.VISIBLE);
			mIvRightArrow.setVisibility(View.GONE);
		} else {
			mIvLeftArrow.setVisibility(View.GONE);
			mIvRightArrow.setVisibility(View.VISIBLE);
		}

		// The number of buttons, which sets the popup width. Type 0 keeps copy and delete (2).
		// Type 1 hides copy and its divider (1). Any other type leaves 0, which gives a width of
		// 0.
		int chooseCount = 0;
		// 长按文本消息
		switch (type) {
		case 0:
			chooseCount = 2;
			break;
		case 1:
			mTvCopy.setVisibility(View.GONE);
			mIvCopyLine.setVisibility(View.GONE);
			chooseCount = 1;
			break;

		default:
			break;
		}
		mChatPop = new PopupWindow(context);
		// With a background drawable set, the outside-touchable and focusable settings let a tap
		// outside or the back key close the popup.
		mChatPop.setBackgroundDrawable(new BitmapDrawable());
		// Integer division is done first. For example, on a 1080px-wide screen, 1080/5 = 216, so
		// the width is 432 with two buttons and 216 with one.
		mChatPop.setWidth(VenusApplication.getDisplayMetrics().widthPixels / 5 * chooseCount);
		mChatPop.setHeight(Utils.dip2px(context, 50));
		mChatPop.setOutsideTouchable(true);
		mChatPop.setFocusable(true);
		mChatPop.setContentView(popupView);
		mChatPop.setAnimationStyle(R.style.AnimationPreview);

		// One handler serves both buttons. Copy reads the message content, which is only filled in
		// for text long presses. Delete passes the message and position to onDeleteClickListener,
		// which must be set. The popup closes after either button.
		OnClickListener onPopClick = new OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.chat_popup_copy:
					String content = msg.getContent();
					Utils.copy(content, context);
					MyToast.show(context, R.string.msg_copy_succeed);
					break;
				case R.id.chat_popup_delete:
					onDeleteClickListener.onDeleteClick(msg, position);
					break;

				default:
					break;
				}
				if (mChatPop != null) {
					mChatPop.dismiss();
				}
			}
		};
		mTvCopy.setOnClickListener(onPopClick);
		mTvDelete.setOnClickListener(onPopClick);
		// The popup is placed above the pressed view: y = the view's screen top - 46dp - y. For
		// example, at density 2 with top 800px and y 15, that gives 800 - 92 - 15 = 693. x is
		// 60dp, measured from the left edge for direction 0 and from the right edge otherwise.
		int location[] = new int[2];
		view.getLocationOnScreen(location);
		if (direction == 0) {
			mChatPop.showAtLocation(view, Gravity.TOP | Gravity.LEFT, Utils.dip2px(
					context, 60), location[1] - Utils.dip2px(context, 46) - y);
		} else {
			mChatPop.showAtLocation(view, Gravity.TOP | Gravity.RIGHT, Utils.dip2px(
					context, 60), location[1] - Utils.dip2px(context, 46) - y);
		}
	}

	/**
	 * Each holder caches the findViewById results for one row layout, so a reused row can be
	 * filled again without searching its views.
	 */
	private class ViewHolderGiftYour {
		ImageView headPicYour;// 头像
		ImageView giftImgYour;// 礼物图片
		TextView textViewDate;// 消息显示时间
		TextView giftContentYour;// 礼物名称
		LinearLayout dateLayout;
	}

	private class ViewHolderGiftMy {
		ImageView headPicMy;// 头像
		ImageView giftImgMy;// 礼物图片
		TextView textViewDate;// 消息显示时间
		TextView giftContentMy;// 礼物名称
		LinearLayout dateLayout;
	}

	private class ViewHolderHint {
		TextView textViewDate;// 消息显示时间
		TextView textViewHint;// 系统提示消息内容
		LinearLayout dateLayout;
	}

	private class ViewHolderVideoYour {
		ImageView headPicYour;// 头像
		ImageView videoViewYour1;// 视频缩略图
		ImageView videoViewYour2;// 视频播放按钮
		TextView textViewDate;// 消息显示时间
		LinearLayout dateLayout;
	}

	private class ViewHolderVideoMy {
		ImageView headPicMy;// 头像
		ImageView videoViewMy1;// 视频缩略图
		ImageView videoViewMy2;// 视频播放按钮
		TextView textViewDate;// 消息显示时间
		LinearLayout dateLayout;
	}

	private class ViewHolderImageYour {
		ImageView headPicYour;// 头像
		ImageView imageViewYour;// 图片
		TextView textViewDate;// 消息显示时间
		TextView textViewYourName;// 对方名称
		LinearLayout dateLayout;
	}

	private class ViewHolderImageMy {
		ImageView headPicMy;// 头像
		ImageView imageViewMy;// 图片
		TextView textViewDate;// 消息显示时间
		LinearLayout dateLayout;
	}

	/**
	 * The voice icon inside this holder is the view whose tag carries the media id for playback.
	 */
	private class ViewHolderVoiceYour {
		ImageView headPicYour;// 头像
		ImageView voiceViewYour;// 语音按钮
		TextView textViewDate;// 消息显示时间
		TextView textViewYourName;// 对方名称
		LinearLayout dateLayout;
	}

	private class ViewHolderVoiceMy {
		ImageView headPicMy;// 头像
		ImageView voiceViewMy;// 语音按钮
		TextView textViewDate;// 消息显示时间
		LinearLayout dateLayout;
	}

	private class ViewHolderTextYour {
		ImageView headPicYour;// 头像
		TextView textViewDate;// 消息显示时间
		TextView textViewYourName;// 对方名称
		TextView textViewContent;// 消息内容
		LinearLayout dateLayout;
	}

	/**
	 * reSendView is shown only while the message's send flag is 2. getView sets its visibility on
	 * every bind.
	 */
	private class ViewHolderTextMy {
		ImageView headPicMy;// 头像
		TextView textViewDate;// 消息显示时间
		ImageView reSendView;// 重新发送失败消息
		TextView textViewContent;// 消息内容
		LinearLayout dateLayout;
	}

	/** 删除按钮点击监听 **/
	OnDeleteClickListener onDeleteClickListener;
	/** 重新发送失败消息监听 **/
	OnReSendClickListener onReSendClickListener;

	/***********************************************************************************
	 ************************ 事件监听器，供对象调用 *******************************
	 ***********************************************************************************/

	/** 免费定制点击监听器 **/
	OnChatNowClickListener onChatNowClickListener;
	/** 语音播放点击监听器 **/
	OnSpeechClickListener onSpeechClickListener;

	/**
	 * Called from the popup's delete button with the row position. For voice, image and video
	 * rows, msg has only its id set.
	 */
	public interface OnDeleteClickListener {
		public void onDeleteClick(TextMsg msg, int position);
	}

	/**
	 * Called when the resend icon of an outgoing text row is tapped, with that message and its
	 * position.
	 */
	public interface OnReSendClickListener {
		public void onReSendClick(TextMsg msg, int position);
	}

	public interface OnChatNowClickListener {
		public void onChatNowClick(int orderNumber, int position);
	}

	/**
	 * For incoming text taps, content is the message with expression codes removed and flag is
	 * false. For voice taps, content is empty and flag is true.
	 */
	public interface OnSpeechClickListener {
		public void onSpeechClick(String content, boolean flag);
	}

	/**
	 * Set these listeners before rows can be tapped. The adapter calls them without null checks.
	 */
	public void setOnDeleteClickListener(
			OnDeleteClickListener onDeleteClickListener) {
		this.onDeleteClickListener = onDeleteClickListener;
	}

	public void setOnReSendClickListener(
			OnReSendClickListener onReSendClickListener) {
		this.onReSendClickListener = onReSendClickListener;
	}

	public void setOnChatNowClickListener(
			OnChatNowClickListener onChatNowClickListener) {
		this.onChatNowClickListener = onChatNowClickListener;
	}

	public void setOnSpeechClickListener(
			OnSpeechClickListener onSpeechClickListener) {
		this.onSpeechClickListener = onSpeechClickListener;
	}

}
