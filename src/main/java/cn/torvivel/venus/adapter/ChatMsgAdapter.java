/*
 * Renders a chat conversation as list rows. Each ChatMsg gets one of fourteen row layouts, chosen
 * by its type and, for text, voice, image and video, by whether it is incoming. getItemViewType
 * maps a message to a view type, and getView inflates or reuses a row for that type, keeps its
 * subviews in a holder stored as the row tag, then fills in content, avatars, a time separator and
 * click handlers. Taps on avatars, media and chat-now boxes go to the adapter's own onClick, which
 * opens activities or plays voice through a MediaService created on first use; long presses open a
 * copy/delete popup. Voice playback keeps one animated indicator per side in fields shared by all
 * rows, and resend, delete, speech and chat-now actions go to listeners the host sets.
 */
package cn.torvivel.venus.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.torvivel.venus.R;
import cn.torvivel.venus.VenusApplication;
import cn.torvivel.venus.activity.ShowPictureActivity;
import cn.torvivel.venus.activity.chatnow.ChatNowResponseP2PActivity;
import cn.torvivel.venus.activity.user.AvatarInfoNewActivity;
import cn.torvivel.venus.activity.user.UserInfoNewActivity;
import cn.torvivel.venus.activity.user.UserInfoRobotActivity;
import cn.torvivel.venus.domain.Actor;
import cn.torvivel.venus.domain.MyAvatar;
import cn.torvivel.venus.domain.Player;
import cn.torvivel.venus.domain.Robot;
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
 * Acts as its own OnClickListener, so every view given "this" is told apart in onClick only by its
 * resource id; a new clickable view needs a new branch there.
 */
public class ChatMsgAdapter extends BaseAdapter implements OnClickListener {

	/**
	 * View-type ids run from 0 to 13 with no gaps. getViewTypeCount returns 14, and BaseAdapter
	 * needs every id from getItemViewType to be below that count, so adding a type means adding a
	 * constant and raising the count.
	 */
	static final int VIEW_TYPE_MY_TEXT = 0;

	static final int VIEW_TYPE_YOUR_TEXT = 1;

	static final int VIEW_TYPE_YOUR_NEWS = 2;

	static final int VIEW_TYPE_YOUR_VOICE = 3;

	static final int VIEW_TYPE_MY_VOICE = 4;

	static final int VIEW_TYPE_SYSTEM_HINT = 5;

	static final int VIEW_TYPE_YOUR_IMAGE = 6;

	static final int VIEW_TYPE_MY_IMAGE = 7;

	static final int VIEW_TYPE_YOUR_CHATNOW = 8;

	static final int VIEW_TYPE_MY_CHATNOW = 9;
	
	static final int VIEW_TYPE_YOUR_GIFT = 10;
	
	static final int VIEW_TYPE_MY_GIFT =11;

	static final int VIEW_TYPE_YOUR_VIDEO = 12;

	static final int VIEW_TYPE_MY_VIDEO = 13;
	
	private LayoutInflater inflater;

	private List<ChatMsg> list;

	/**
	 * Animation of the incoming-voice indicator that last started playing. onClick stops it and
	 * replaces it when another incoming voice row is tapped.
	 */
	private AnimationDrawable animationYourDrawable; 
	
	private AnimationDrawable animationMyDrawable; 
	
	/**
	 * The view whose drawable is animationYourDrawable. It is reset to its static icon when
	 * playback moves to a different incoming voice row.
	 */
	private ImageView yourVoiceImageView;
	
	private ImageView myVoiceImageView;

	/**
	 * The host fills in these four listeners through the setters below; each one is called
	 * directly when its action fires in a row or popup.
	 */
	OnReSendClickListener onReSendClickListener;
	
	OnDeleteClickListener onDeleteClickListener;
	
	OnChatNowClickListener onChatNowClickListener;
	
	OnSpeechClickListener onSpeechClickListener;

	/**
	 * Avatar URLs for the local side and the other side. A null or empty value makes every row
	 * show the default avatar resource instead.
	 */
	private String myHeadPicUrl;
	
	private String yourHeadPicUrl;
	
	/**
	 * The most recent long-press popup. It is replaced on each long press and dismissed after copy
	 * or delete is chosen.
	 */
	private PopupWindow mChatPop;
	
	/**
	 * Shared emoji converter. Its emoji list is initialised in the constructor before any row is
	 * bound.
	 */
	private FaceConversionUtil mUtil;
	
	private Context context;

	/**
	 * robot, actor and player are checked in that order when the left avatar is tapped, and the
	 * first non-null one decides which profile screen opens. player also supplies the name shown
	 * in incoming chat-now boxes.
	 */
	private Actor actor;
	
	private Robot robot;
	
	private Player player;
	
	/**
	 * When null, tapping the right avatar opens UserInfoNewActivity; otherwise it opens
	 * AvatarInfoNewActivity for this avatar.
	 */
	private MyAvatar myAvatar;
	
	private String myName;
	
	/**
	 * Created on the first voice tap and reused after that; stopPlayVoice does nothing until then.
	 */
	private MediaService mediaService;
	
	/**
	 * One-shot flag. The next binding of an incoming voice row clears it, and that binding
	 * auto-plays only if the row is the last in the list.
	 */
	private boolean receiveVoice = false;
	
	private boolean receiveVideo = false;
	
	private int chatOrContinue = 0;
	
	/**
	 * list may be null, in which case getCount reports 0 rows and getItem returns null.
	 */
	public ChatMsgAdapter(Context context, List<ChatMsg> list,
			String myHeadPicUrl,String yourHeadPicUrl) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.list = list;
		this.myHeadPicUrl = myHeadPicUrl;
		this.yourHeadPicUrl = yourHeadPicUrl;
		mUtil = FaceConversionUtil.getInstace();
		mUtil.initEmojiObjList(context);
	}

	public void setReceiveVoice(boolean receiveVoice){
		this.receiveVoice = receiveVoice;
	}
	
	public void setReceiveVideo(boolean receiveVideo){
		this.receiveVideo = receiveVideo;
	}
	
	/**
	 * Only swaps the reference. Rows show the new data after notifyDataSetChanged is called on
	 * this adapter.
	 */
	public void setMsgList(List<ChatMsg> list) {
		this.list = list;
	}

	public void setActor(Actor actor) {
		this.actor = actor;
	}
	
	public void setRobot(Robot robot) {
		this.robot = robot;
	}

	public void setPlayer(Player player) {
		this.player = player;
	}

	public void setMyAvatar(MyAvatar myAvatar) {
		this.myAvatar = myAvatar;
	}

	public void setMyName(String myName) {
		this.myName = myName;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the list view asks for no rows.
		return list != null ? list.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// position must be within the list; list.get throws for any index outside 0..size-1.
		return list != null ? list.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// The id is the position itself, so ids shift when messages are inserted or removed above
		// a row.
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// Must equal the number of VIEW_TYPE constants so the list view keeps a separate recycle
		// pool for each layout.
		return 14;
	}

	@Override
	public int getItemViewType(int position) {
		// Starts at 0, so a message whose type matches no branch is given the outgoing-text row.
		int type = 0;
		ChatMsg entity = (ChatMsg) this.getItem(position);
		ChatMsg.Type itemType = entity.getType();
		// Text, voice, image and video messages are cast to TextMsg and split by isIncomming into
		// "your" (incoming) and "my" (outgoing) types. The other types map straight to one
		// constant each.
		if (itemType == ChatMsg.Type.text) {
			TextMsg myTextMsg = (TextMsg) entity;
			if (myTextMsg.isIncomming()) {
				type = VIEW_TYPE_YOUR_TEXT;
			} else {
				type = VIEW_TYPE_MY_TEXT;
			}
		} else if (itemType == ChatMsg.Type.voice) {
			TextMsg myTextMsg = (TextMsg) entity;
			if (myTextMsg.isIncomming()) {
				type = VIEW_TYPE_YOUR_VOICE;
			} else {
				type = VIEW_TYPE_MY_VOICE;
			}
		} else if (itemType == ChatMsg.Type.image) {
			TextMsg myTextMsg = (TextMsg) entity;
			if (myTextMsg.isIncomming()) {
				type = VIEW_TYPE_YOUR_IMAGE;
			} else {
				type = VIEW_TYPE_MY_IMAGE;
			}
		} else if (itemType == ChatMsg.Type.video) {
			TextMsg myTextMsg = (TextMsg) entity;
			if (myTextMsg.isIncomming()) {
				type = VIEW_TYPE_YOUR_VIDEO;
			} else {
				type = VIEW_TYPE_MY_VIDEO;
			}
		} else if (itemType == ChatMsg.Type.news) {
			type = VIEW_TYPE_YOUR_NEWS;
		} else if (itemType == ChatMsg.Type.system) {
			type = VIEW_TYPE_SYSTEM_HINT;
		} else if (itemType == ChatMsg.Type.chatnow_my) {
			type = VIEW_TYPE_MY_CHATNOW;
		} else if (itemType == ChatMsg.Type.chatnow_your) {
			type = VIEW_TYPE_YOUR_CHATNOW;
		} else if (itemType == ChatMsg.Type.gift_my) {
			type = VIEW_TYPE_MY_GIFT;
		} else if (itemType == ChatMsg.Type.gift_your) {
			type = VIEW_TYPE_YOUR_GIFT;
		}

		return type;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// One holder variable per row type; only the one matching type is filled in below, and the
		// others stay null.
		ViewHolderTextMy viewHolderTextMy = null;
		ViewHolderTextYour viewHolderTextYour = null;
		ViewHolderVoiceMy viewHolderVoiceMy = null;
		ViewHolderVoiceYour viewHolderVoiceYour = null;
		ViewHolderImageMy viewHolderImageMy = null;
		ViewHolderImageYour viewHolderImageYour = null;
		ViewHolderVideoMy viewHolderVideoMy = null;
		ViewHolderVideoYour viewHolderVideoYour = null;
		ViewHolderHint viewHolderHint = null;
		ViewHolderChatNowMy viewHolderChatNowMy = null;
		ViewHolderChatNowYour viewHolderChatNowYour = null;
		ViewHolderGiftMy viewHolderGiftMy = null;
		ViewHolderGiftYour viewHolderGiftYour = null;
		int type = getItemViewType(position);
		// A fresh row is inflated with attachToRoot false because the list view adds the row to
		// the parent itself. Subviews are looked up once and the holder is stored as the tag, so
		// recycled rows skip findViewById.
		if (convertView == null) {
			switch (type) {
			case VIEW_TYPE_MY_TEXT:
				viewHolderTextMy = new ViewHolderTextMy();
				convertView = inflater.inflate(R.layout.chat_msg_to_text,
						parent, false);
				viewHolderTextMy.textViewDate = (TextView) convertView
						.findViewById(R.id.chat_date);
				viewHolderTextMy.textViewContent = (TextView) convertView
						.findViewById(R.id.chat_content);
				viewHolderTextMy.headPicMy = (ImageView) convertView
						.findViewById(R.id.chat_right_head);
				viewHolderTextMy.reSendView = (ImageView) convertView
						.findViewById(R.id.chat_send_fail);
				viewHolderTextMy.dateLayout = (LinearLayout) convertView
						.findViewById(R.id.chat_date_layout);
				convertView.setTag(viewHolderTextMy);
				break;
			case VIEW_TYPE_YOUR_TEXT:
				viewHolderTextYour = new ViewHolderTextYour();
				convertView = inflater.inflate(R.layout.chat_msg_from_text,
						parent, false);
				viewHolderTextYour.textViewDate = (TextView) convertView
						.findViewById(R.id.chat_date);
				viewHolderTextYour.textViewContent = (TextView) convertView
						.findViewById(R.id.chat_content);
				viewHolderTextYour.headPicYour = (ImageView) convertView
						.findViewById(R.id.chat_left_head);
				viewHolderTextYour.dateLayout = (LinearLayout) convertView
						.findViewById(R.id.chat_date_layout);
				convertView.setTag(viewHolderTextYour);
				break;
			case VIEW_TYPE_YOUR_VOICE:
				viewHolderVoiceYour = new ViewHolderVoiceYour();
				convertView = inflater.inflate(R.layout.chat_msg_from_voice,
						parent, false);
				viewHolderVoiceYour.textViewDate = (TextView) convertView
						.findViewById(R.id.chat_date);
				viewHolderVoiceYour.voiceViewYour = (ImageView) convertView
						.findViewById(R.id.chat_voice_your);
				viewHolderVoiceYour.headPicYour = (ImageView) convertView
						.findViewById(R.id.chat_left_head);
				viewHolderVoiceYour.dateLayout = (LinearLayout) convertView
						.findViewById(R.id.chat_date_layout);
				convertView.setTag(viewHolderVoiceYour);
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
				convertView = inflater.inflate(R.layout.chat_msg_from_image,
						parent, false);
				viewHolderImageYour.textViewDate = (TextView) convertView
						.findViewById(R.id.chat_date);
				viewHolderImageYour.imageViewYour = (ImageView) convertView
						.findViewById(R.id.chat_left_image);
				viewHolderImageYour.headPicYour = (ImageView) convertView
						.findViewById(R.id.chat_left_head);
				viewHolderImageYour.dateLayout = (LinearLayout) convertView
						.findViewById(R.id.chat_date_layout);
				convertView.setTag(viewHolderImageYour);
				break;
			case VIEW_TYPE_MY_IMAGE:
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
			case VIEW_TYPE_YOUR_VIDEO:
				viewHolderVideoYour = new ViewHolderVideoYour();
				convertView = inflater.inflate(R.layout.chat_msg_from_video,
						parent, false);
				viewHolderVideoYour.textViewDate = (TextView) convertView
						.findViewById(R.id.chat_date);
				viewHolderVideoYour.videoViewYour1 = (ImageView) convertView
						.findViewById(R.id.chat_left_video);
				viewHolderVideoYour.videoViewYour2 = (ImageView) convertView
						.findViewById(R.id.chat_video_your);
				viewHolderVideoYour.headPicYour = (ImageView) convertView
						.findViewById(R.id.chat_left_head);
				viewHolderVideoYour.dateLayout = (LinearLayout) convertView
						.findViewById(R.id.chat_date_layout);
				convertView.setTag(viewHolderVideoYour);
				break;
			case VIEW_TYPE_MY_VIDEO:
				viewHolderVideoMy = new ViewHolderVideoMy();
				convertView = inflater.inflate(R.layout.chat_msg_to_video,
						parent, false);
				viewHolderVideoMy.textViewDate = (TextView) convertView
						.findViewById(R.id.chat_date);
				viewHolderVideoMy.videoViewMy1 = (ImageView) convertView
						.findViewById(R.id.chat_right_video);
				viewHolderVideoMy.videoViewMy2 = (ImageView) convertView
						.findViewById(R.id.chat_video_my);
				viewHolderVideoMy.headPicMy = (ImageView) convertView
						.findViewById(R.id.chat_right_head);
				viewHolderVideoMy.dateLayout = (LinearLayout) convertView
						.findViewById(R.id.chat_date_layout);
				convertView.setTag(viewHolderVideoMy);
				break;
			case VIEW_TYPE_YOUR_CHATNOW:
				viewHolderChatNowYour = new ViewHolderChatNowYour();
				convertView = inflater.inflate(R.layout.chat_msg_from_chatnow,
						parent, false);
				viewHolderChatNowYour.textViewDate = (TextView) convertView
						.findViewById(R.id.chat_date);
				viewHolderChatNowYour.chatnowLayoutYour = (LinearLayout) convertView
						.findViewById(R.id.chat_left_chatnow);
				viewHolderChatNowYour.chatnowHeadYour = (ImageView) convertView
						.findViewById(R.id.chat_now_left_box_head);
				viewHolderChatNowYour.chatnowNameYour = (TextView) convertView
						.findViewById(R.id.chat_now_left_box_name);
				viewHolderChatNowYour.headPicYour = (ImageView) convertView
						.findViewById(R.id.chat_left_head);
				viewHolderChatNowYour.dateLayout = (LinearLayout) convertView
						.findViewById(R.id.chat_date_layout);
				convertView.setTag(viewHolderChatNowYour);
				break;
			case VIEW_TYPE_MY_CHATNOW:
				viewHolderChatNowMy = new ViewHolderChatNowMy();
				convertView = inflater.inflate(R.layout.chat_msg_to_chatnow,
						parent, false);
				viewHolderChatNowMy.textViewDate = (TextView) convertView
						.findViewById(R.id.chat_date);
				viewHolderChatNowMy.headPicMy = (ImageView) convertView
						.findViewById(R.id.chat_right_head);
				viewHolderChatNowMy.chatnowLayoutMy = (LinearLayout) convertView
						.findViewById(R.id.chat_right_chatnow);
				viewHolderChatNowMy.chatnowHeadMy = (ImageView) convertView
						.findViewById(R.id.chat_now_right_box_head);
				viewHolderChatNowMy.chatnowNameMy = (TextView) convertView
						.findViewById(R.id.chat_now_right_box_name);
				viewHolderChatNowMy.dateLayout = (LinearLayout) convertView
						.findViewById(R.id.chat_date_layout);
				convertView.setTag(viewHolderChatNowMy);
				break;
			case VIEW_TYPE_YOUR_GIFT:
				viewHolderGiftYour = new ViewHolderGiftYour();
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
				convertView = inflater.inflate(R.layout.chat_msg_to_gift,
						parent, false);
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
			default:
				break;
			}
		} else {
			// The list view only hands back a convertView from the same view-type pool, so the tag
			// should be that type's holder. The instanceof check leaves the holder null when it is
			// not.
			switch (type) {
			case VIEW_TYPE_MY_TEXT:
				if (convertView.getTag() instanceof ViewHolderTextMy) {
					viewHolderTextMy = (ViewHolderTextMy) convertView.getTag();
				}
				break;
			case VIEW_TYPE_YOUR_TEXT:
				if (convertView.getTag() instanceof ViewHolderTextYour) {
					viewHolderTextYour = (ViewHolderTextYour) convertView
							.getTag();
				}
				break;
			case VIEW_TYPE_YOUR_VOICE:
				if (convertView.getTag() instanceof ViewHolderVoiceYour) {
					viewHolderVoiceYour = (ViewHolderVoiceYour) convertView
							.getTag();
				}
				break;
			case VIEW_TYPE_MY_VOICE:
				if (convertView.getTag() instanceof ViewHolderVoiceMy) {
					viewHolderVoiceMy = (ViewHolderVoiceMy) convertView
							.getTag();
				}
				break;
			case VIEW_TYPE_SYSTEM_HINT:
				if (convertView.getTag() instanceof ViewHolderHint) {
					viewHolderHint = (ViewHolderHint) convertView.getTag();
				}
				break;
			case VIEW_TYPE_YOUR_IMAGE:
				if (convertView.getTag() instanceof ViewHolderImageYour) {
					viewHolderImageYour = (ViewHolderImageYour) convertView
							.getTag();
				}
				break;
			case VIEW_TYPE_MY_IMAGE:
				if (convertView.getTag() instanceof ViewHolderImageMy) {
					viewHolderImageMy = (ViewHolderImageMy) convertView
							.getTag();
				}
				break;
			case VIEW_TYPE_YOUR_VIDEO:
				if (convertView.getTag() instanceof ViewHolderVideoYour) {
					viewHolderVideoYour = (ViewHolderVideoYour) convertView
							.getTag();
				}
				break;
			case VIEW_TYPE_MY_VIDEO:
				if (convertView.getTag() instanceof ViewHolderVideoMy) {
					viewHolderVideoMy = (ViewHolderVideoMy) convertView
							.getTag();
				}
				break;
			case VIEW_TYPE_YOUR_CHATNOW:
				if (convertView.getTag() instanceof ViewHolderChatNowYour) {
					viewHolderChatNowYour = (ViewHolderChatNowYour) convertView
							.getTag();
				}
				break;
			case VIEW_TYPE_MY_CHATNOW:
				if (convertView.getTag() instanceof ViewHolderChatNowMy) {
					viewHolderChatNowMy = (ViewHolderChatNowMy) convertView
							.getTag();
				}
				break;
			case VIEW_TYPE_YOUR_GIFT:
				if (convertView.getTag() instanceof ViewHolderGiftYour) {
					viewHolderGiftYour = (ViewHolderGiftYour) convertView
							.getTag();
				}
				break;
			case VIEW_TYPE_MY_GIFT:
				if (convertView.getTag() instanceof ViewHolderGiftMy) {
					viewHolderGiftMy = (ViewHolderGiftMy) convertView.getTag();
				}
				break;
			default:
				break;
			}

		}
		
		// Every row is bound through a TextMsg cast. real is final so the click and long-click
		// listeners created below can capture it.
		final TextMsg real;
		final ChatMsg entity = (ChatMsg) this.getItem(position);
		if (entity != null) {
			real = (TextMsg) entity;
		}else{
			return convertView;
		}
		if(real == null){
			return convertView;
		}
		switch (type) {
		// Outgoing text: separator, link and emoji spans, own avatar, a long-press popup, and a
		// resend icon controlled by sendFlag.
		case VIEW_TYPE_MY_TEXT: {
			displayTime(position, viewHolderTextMy.dateLayout,
					viewHolderTextMy.textViewDate);
			// Link spans are built first, and that spannable is passed into the emoji pass, so the
			// final text has both links and emoji.
			SpannableString linkStr = Utils.covertLink(context,
					real.getContent());

			Paint.FontMetrics fm = viewHolderTextMy.textViewContent.getPaint()
					.getFontMetrics();
			// Line height in pixels, from the font metrics where ascent is negative. For example,
			// ascent -28.5 and descent 7.5 give ceil(36.0) = 36, which is passed as the size
			// argument to the emoji conversion.
			float textSize = (float) Math.ceil(fm.descent - fm.ascent);
			linkStr = mUtil.getGifExpressionStringForSpan(context, real.getContent(),
					linkStr, textSize, viewHolderTextMy.textViewContent);
			
			viewHolderTextMy.textViewContent.setText(linkStr); // 解析表情
			// Link spans react to taps only when the TextView has a movement method.
			viewHolderTextMy.textViewContent
					.setMovementMethod(LinkMovementClickMethod.getInstance());
			if (StringKit.isNotEmpty(myHeadPicUrl)) {
				ImageLoader.getInstance().displayImage(myHeadPicUrl,
						viewHolderTextMy.headPicMy);
			} else {
				viewHolderTextMy.headPicMy
				.setImageResource(R.drawable.default_nor_avatar);
			}
			// The avatar's id, chat_right_head, sends this tap to the right-avatar branch of
			// onClick.
			viewHolderTextMy.headPicMy.setOnClickListener(this);
			// Long press opens the popup with type 0 (copy and delete) and direction 1 (right
			// arrow), raised 15 px. The full message is passed so copy has its content.
			viewHolderTextMy.textViewContent
					.setOnLongClickListener(new OnLongClickListener() {
						@Override
						public boolean onLongClick(View arg0) {
							showPopupWindow(0, 1, arg0, 15, real, position, null);
							return true;
						}
					});
			// A sendFlag of 2 shows the resend icon, and any other value hides it. The hide is
			// needed because a recycled row may still show the icon from a failed message it
			// displayed earlier.
			if (real.getSendFlag() == 2) {
				viewHolderTextMy.reSendView.setVisibility(View.VISIBLE);
				viewHolderTextMy.reSendView
						.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								onReSendClickListener.onReSendClick(real,
										position);
							}
						});
			} else {
				viewHolderTextMy.reSendView.setVisibility(View.GONE);
			}
			break;
		}
		// Incoming text: the same span building as outgoing text, plus tap-to-speak and a
		// left-arrow popup.
		case VIEW_TYPE_YOUR_TEXT: {
			displayTime(position, viewHolderTextYour.dateLayout,
					viewHolderTextYour.textViewDate);
			SpannableString linkStr = Utils.covertLink(context,
					real.getContent());

			Paint.FontMetrics fm = viewHolderTextYour.textViewContent.getPaint()
					.getFontMetrics();
			float textSize = (float) Math.ceil(fm.descent - fm.ascent);
			linkStr = mUtil.getGifExpressionStringForSpan(context, real.getContent(),
					linkStr, textSize, viewHolderTextYour.textViewContent);

			viewHolderTextYour.textViewContent.setText(linkStr);
			viewHolderTextYour.textViewContent
					.setMovementMethod(LinkMovementClickMethod.getInstance());
			if (real.getChatNowFlag() == 1) {
				viewHolderTextYour.textViewContent
						.setBackgroundResource(R.drawable.chat_left_white);
			} else {
				viewHolderTextYour.textViewContent
						.setBackgroundResource(R.drawable.chat_left_white);
			}
			if (StringKit.isNotEmpty(yourHeadPicUrl)) {
				ImageLoader.getInstance().displayImage(yourHeadPicUrl,
						viewHolderTextYour.headPicYour);
			} else {
				viewHolderTextYour.headPicYour
						.setImageResource(R.drawable.default_nor_avatar);
			}
			viewHolderTextYour.headPicYour.setOnClickListener(this);
			// tapping a received text reads it aloud
			viewHolderTextYour.textViewContent
					.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// If an outgoing voice indicator is animating, its image is set to the
							// static icon and then back to the animation list. The old animation
							// is stopped and the view's new drawable is started, so
							// animationMyDrawable again matches what the view shows.
							if (animationMyDrawable != null && animationMyDrawable.isRunning() && myVoiceImageView != null) {
								myVoiceImageView.setImageResource(R.drawable.input_switch_knob_audio_right_icon3);
								myVoiceImageView.setImageResource(R.drawable.input_switch_knob_audio_right);
								animationMyDrawable.stop();
								animationMyDrawable = (AnimationDrawable) myVoiceImageView.getDrawable();
								animationMyDrawable.start();
							}
							String content = real.getContent();
							// Emoji codes are replaced in the text before it goes to the speech
							// listener with isYour false.
							content = FaceConversionUtil.replaceExpressionString(content);
							onSpeechClickListener.onSpeechClick(content, false);
						}
					});
			viewHolderTextYour.textViewContent
					.setOnLongClickListener(new OnLongClickListener() {
						@Override
						public boolean onLongClick(View arg0) {
							showPopupWindow(0, 0, arg0, 15, real, position, null);
							return true;
						}
					});
			break;
		}
		// Incoming voice: the media id is stored as the indicator's tag, and onClick turns it into
		// the .amr file path.
		case VIEW_TYPE_YOUR_VOICE:
			displayTime(position, viewHolderVoiceYour.dateLayout,
					viewHolderVoiceYour.textViewDate);
			if (StringKit.isNotEmpty(yourHeadPicUrl)) {
				ImageLoader.getInstance().displayImage(yourHeadPicUrl,
						viewHolderVoiceYour.headPicYour);
			} else {
				viewHolderVoiceYour.headPicYour
						.setImageResource(R.drawable.default_nor_avatar);
			}
			viewHolderVoiceYour.headPicYour.setOnClickListener(this);
			viewHolderVoiceYour.voiceViewYour.setTag(real.getMedia_id());
			viewHolderVoiceYour.voiceViewYour.setOnClickListener(this);
			// Media long presses pass a new TextMsg carrying only the id, and use popup type 1,
			// which hides copy; the delete listener then receives only that id-bearing message.
			viewHolderVoiceYour.voiceViewYour
					.setOnLongClickListener(new OnLongClickListener() {
						@Override
						public boolean onLongClick(View arg0) {
							TextMsg myTextMsg = new TextMsg();
							myTextMsg.setId(real.getId());
							showPopupWindow(1, 0, arg0, 15, myTextMsg, position, null);
							return true;
						}
					});
			// Auto-play happens only when the flag is set and this is the newest row. The flag is
			// cleared either way, so a later rebind or scroll does not replay.
			if (receiveVoice) {
				if (position == list.size() - 1) {
					// performClick goes through this adapter's onClick, so auto-play uses the same
					// animation and MediaService path as a user tap.
					viewHolderVoiceYour.voiceViewYour.performClick();
				}
				receiveVoice = false;
			}
			break;
		// Outgoing voice: the same binding as incoming voice, with the right-side indicator and a
		// right-arrow popup.
		case VIEW_TYPE_MY_VOICE:
			displayTime(position, viewHolderVoiceMy.dateLayout,
					viewHolderVoiceMy.textViewDate);
			if (StringKit.isNotEmpty(myHeadPicUrl)) {
				ImageLoader.getInstance().displayImage(myHeadPicUrl,
						viewHolderVoiceMy.headPicMy);
			} else {
				viewHolderVoiceMy.headPicMy
						.setImageResource(R.drawable.default_nor_avatar);
			}
			viewHolderVoiceMy.headPicMy.setOnClickListener(this);
			viewHolderVoiceMy.voiceViewMy.setTag(real.getMedia_id());
			viewHolderVoiceMy.voiceViewMy.setOnClickListener(this);
			viewHolderVoiceMy.voiceViewMy
					.setOnLongClickListener(new OnLongClickListener() {
						@Override
						public boolean onLongClick(View arg0) {
							TextMsg myTextMsg = new TextMsg();
							myTextMsg.setId(real.getId());
							showPopupWindow(1, 1, arg0, 15, myTextMsg, position, null);
							return true;
						}
					});
			break;
		// System hints show only the time separator and the text, with no click handlers.
		case VIEW_TYPE_SYSTEM_HINT:
			displayTime(position, viewHolderHint.dateLayout,
					viewHolderHint.textViewDate);
			viewHolderHint.textViewHint.setText(real.getContent());
			break;
		// Incoming image: the picture is loaded from the local image cache and fitted to a box
		// before display.
		case VIEW_TYPE_YOUR_IMAGE:
			displayTime(position, viewHolderImageYour.dateLayout,
					viewHolderImageYour.textViewDate);
			if (StringKit.isNotEmpty(yourHeadPicUrl)) {
				ImageLoader.getInstance().displayImage(yourHeadPicUrl,
						viewHolderImageYour.headPicYour);
			} else {
				viewHolderImageYour.headPicYour
						.setImageResource(R.drawable.default_nor_avatar);
			}

			try {
				// The box is half the screen width by a third of its height. With a 1080x1920
				// screen and an 800x600 bitmap: height = 540*600/800 = 405 and width = 540. With a
				// 600x1200 bitmap: height = 1080, which exceeds 640, so height becomes 640 and
				// width = 640*600/1200 = 320. Integer division truncates.
				int originWidth = VenusApplication.getDisplayMetrics().widthPixels / 2;
				int originHeight = VenusApplication.getDisplayMetrics().heightPixels / 3;
				// The cache file name is the message's imageId plus ".jpg" inside the configured
				// cache image directory.
				Bitmap imageBitmap = Bimp.revitionImageSize(Config
						.getCacheImagePath() + real.getImageId() + ".jpg");
				if (imageBitmap != null) {
					int width = originWidth;
					int height = originWidth * imageBitmap.getHeight()
							/ imageBitmap.getWidth();
					if (height > originHeight) {
						height = originHeight;
						width = originHeight * imageBitmap.getWidth()
								/ imageBitmap.getHeight();
					}
					ViewGroup.LayoutParams para;
					// The existing layout params are changed and set back, so the view asks for a
					// new layout at the computed size.
					para = viewHolderImageYour.imageViewYour
							.getLayoutParams();
					para.width = width;
					para.height = height;
					viewHolderImageYour.imageViewYour
							.setLayoutParams(para);
					viewHolderImageYour.imageViewYour
							.setImageBitmap(imageBitmap);
				} else {
					viewHolderImageYour.imageViewYour
							.setImageResource(R.drawable.icon_img_load_fail);
				}
			} catch (IOException e) {

			}
			viewHolderImageYour.headPicYour.setOnClickListener(this);
			// The imageId tag lets onClick rebuild the same cache path for the full-screen viewer.
			viewHolderImageYour.imageViewYour.setTag(real.getImageId());
			viewHolderImageYour.imageViewYour.setOnClickListener(this);
			viewHolderImageYour.imageViewYour
					.setOnLongClickListener(new OnLongClickListener() {
						@Override
						public boolean onLongClick(View arg0) {
							TextMsg myTextMsg = new TextMsg();
							myTextMsg.setId(real.getId());
							showPopupWindow(1, 0, arg0, 15, myTextMsg, position, null);
							return true;
						}
					});
			break;
		// Outgoing image: the same sizing and tagging as incoming images, with the right-side view
		// and arrow.
		case VIEW_TYPE_MY_IMAGE:
			displayTime(position, viewHolderImageMy.dateLayout,
					viewHolderImageMy.textViewDate);
			if (StringKit.isNotEmpty(myHeadPicUrl)) {
				ImageLoader.getInstance().displayImage(myHeadPicUrl,
						viewHolderImageMy.headPicMy);
			} else {
				viewHolderImageMy.headPicMy
						.setImageResource(R.drawable.default_nor_avatar);
			}

			try {
				// The same half-width by third-height box as incoming images; the aspect ratio is
				// kept and the height is capped when the scaled height would exceed the box.
				int originWidth = VenusApplication.getDisplayMetrics().widthPixels / 2;
				int originHeight = VenusApplication.getDisplayMetrics().heightPixels / 3;
				Bitmap imageBitmap = Bimp.revitionImageSize(Config
						.getCacheImagePath() + real.getImageId() + ".jpg");
				if (imageBitmap != null) {
					int width = originWidth;
					int height = originWidth * imageBitmap.getHeight()
							/ imageBitmap.getWidth();
					if (height > originHeight) {
						height = originHeight;
						width = originHeight * imageBitmap.getWidth()
								/ imageBitmap.getHeight();
					}
					ViewGroup.LayoutParams para;
					para = viewHolderImageMy.imageViewMy.getLayoutParams();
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
			viewHolderImageMy.imageViewMy
					.setOnLongClickListener(new OnLongClickListener() {
						@Override
						public boolean onLongClick(View arg0) {
							TextMsg myTextMsg = new TextMsg();
							myTextMsg.setId(real.getId());
							showPopupWindow(1, 1, arg0, 15, myTextMsg, position, null);
							return true;
						}
					});
			break;
		// Incoming chat-now box: the other side's avatar URL fills both the row avatar and the box
		// avatar. With no URL, only the row avatar gets the default image.
		case VIEW_TYPE_YOUR_CHATNOW:
			displayTime(position, viewHolderChatNowYour.dateLayout,
					viewHolderChatNowYour.textViewDate);
			if (StringKit.isNotEmpty(yourHeadPicUrl)) {
				ImageLoader.getInstance().displayImage(yourHeadPicUrl,
						viewHolderChatNowYour.headPicYour);
				ImageLoader.getInstance().displayImage(yourHeadPicUrl,
						viewHolderChatNowYour.chatnowHeadYour);
			} else {
				viewHolderChatNowYour.headPicYour
						.setImageResource(R.drawable.default_nor_avatar);
			}
			// The box name is set only when a player is known; otherwise the text view keeps what
			// it had.
			if (player != null) {
				viewHolderChatNowYour.chatnowNameYour.setText(player.getName());
			}
			// The keyed tag holds chatNowFlag and the default tag holds the request id. onClick
			// unboxes both with Integer casts and passes them to onChatNowClick.
			viewHolderChatNowYour.chatnowLayoutYour.setTag(R.id.chat_left_chatnow, real.getChatNowFlag());
			viewHolderChatNowYour.chatnowLayoutYour.setTag(real.getRequestId());
			viewHolderChatNowYour.chatnowLayoutYour.setOnClickListener(this);
			break;
		// Outgoing chat-now box: the message content is used as the session id, and the media id
		// holds the request id as a string.
		case VIEW_TYPE_MY_CHATNOW:
			displayTime(position, viewHolderChatNowMy.dateLayout,
					viewHolderChatNowMy.textViewDate);
			if (StringKit.isNotEmpty(myHeadPicUrl)) {
				ImageLoader.getInstance().displayImage(myHeadPicUrl,
						viewHolderChatNowMy.headPicMy);
				ImageLoader.getInstance().displayImage(myHeadPicUrl,
						viewHolderChatNowMy.chatnowHeadMy);
			} else {
				viewHolderChatNowMy.headPicMy
						.setImageResource(R.drawable.default_nor_avatar);
			}
			viewHolderChatNowMy.chatnowNameMy.setText(myName);
			final String sid = real.getContent();
			final String req_id = real.getMedia_id();
			viewHolderChatNowMy.chatnowLayoutMy
					.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								// The request id is parsed at tap time. A parse or start failure
								// is caught, and nothing opens.
								int req_id_int = Integer.parseInt(req_id);
								Intent intent = new Intent(context,
										ChatNowResponseP2PActivity.class);
								intent.putExtra(
										".chat_now_req_from_player", true);
								intent.putExtra(".chat_now_req_id",
										req_id_int);
								intent.putExtra(".chat_now_sid", sid);
								context.startActivity(intent);
							} catch (Exception e) {

							}
						}
					});			
			break;
		// Gift rows pass imageId to ImageLoader as a URL, unlike image rows, where it is a cache
		// file name. An empty imageId shows the gift-failure icon.
		case VIEW_TYPE_YOUR_GIFT:
			displayTime(position, viewHolderGiftYour.dateLayout,
					viewHolderGiftYour.textViewDate);
			if (StringKit.isNotEmpty(yourHeadPicUrl)) {
				ImageLoader.getInstance().displayImage(yourHeadPicUrl,
						viewHolderGiftYour.headPicYour);
			} else {
				viewHolderGiftYour.headPicYour
						.setImageResource(R.drawable.default_nor_avatar);
			}	
			if (StringKit.isNotEmpty(real.getImageId())) {
				ImageLoader.getInstance().displayImage(real.getImageId(),
						viewHolderGiftYour.giftImgYour);
			} else {
				viewHolderGiftYour.giftImgYour
						.setImageResource(R.drawable.icon_gift_fail);
			}
			viewHolderGiftYour.giftContentYour.setText(real.getContent());
			break;
		case VIEW_TYPE_MY_GIFT:
			displayTime(position, viewHolderGiftMy.dateLayout,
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
		// Incoming video: a MINI_KIND thumbnail is made from the cached .3gp file, with 480 and
		// 320 passed as size arguments. Any exception leaves the thumbnail view as it was.
		case VIEW_TYPE_YOUR_VIDEO:
			displayTime(position, viewHolderVideoYour.dateLayout,
					viewHolderVideoYour.textViewDate);
			if (StringKit.isNotEmpty(yourHeadPicUrl)) {
				ImageLoader.getInstance().displayImage(yourHeadPicUrl,
						viewHolderVideoYour.headPicYour);
			} else {
				viewHolderVideoYour.headPicYour
						.setImageResource(R.drawable.default_nor_avatar);
			}
			try {
				Bitmap imageBitmap = Utils.getVideoThumbnail(
						Config.getCacheVideoPath() + real.getMedia_id()
								+ ".3gp", 480, 320,
						MediaStore.Video.Thumbnails.MINI_KIND);
				if (imageBitmap != null) {
					viewHolderVideoYour.videoViewYour1
							.setImageBitmap(imageBitmap);
				} else {
					viewHolderVideoYour.videoViewYour1
							.setImageResource(R.drawable.icon_img_load_fail);
				}
			} catch (Exception e) {

			}
			viewHolderVideoYour.headPicYour.setOnClickListener(this);
			// Both video views carry the media id and open the player through onClick; only the
			// second one also has the long-press popup.
			viewHolderVideoYour.videoViewYour1.setTag(real.getMedia_id());
			viewHolderVideoYour.videoViewYour1.setOnClickListener(this);
			viewHolderVideoYour.videoViewYour2.setTag(real.getMedia_id());
			viewHolderVideoYour.videoViewYour2.setOnClickListener(this);
			viewHolderVideoYour.videoViewYour2
					.setOnLongClickListener(new OnLongClickListener() {
						@Override
						public boolean onLongClick(View arg0) {
							TextMsg myTextMsg = new TextMsg();
							myTextMsg.setId(real.getId());
							showPopupWindow(1, 0, arg0, 15, myTextMsg, position, null);
							return true;
						}
					});
			break;
		// Outgoing video: the same thumbnail, tags and click handling as incoming video, with the
		// right-side views and arrow.
		case VIEW_TYPE_MY_VIDEO:
			displayTime(position, viewHolderVideoMy.dateLayout,
					viewHolderVideoMy.textViewDate);
			if (StringKit.isNotEmpty(myHeadPicUrl)) {
				ImageLoader.getInstance().displayImage(myHeadPicUrl,
						viewHolderVideoMy.headPicMy);
			} else {
				viewHolderVideoMy.headPicMy
						.setImageResource(R.drawable.default_nor_avatar);
			}
			try {
				Bitmap imageBitmap = Utils.getVideoThumbnail(
						Config.getCacheVideoPath() + real.getMedia_id()
								+ ".3gp", 480, 320,
						MediaStore.Video.Thumbnails.MINI_KIND);
				if (imageBitmap != null) {
					viewHolderVideoMy.videoViewMy1.setImageBitmap(imageBitmap);
				} else {
					viewHolderVideoMy.videoViewMy1
							.setImageResource(R.drawable.icon_img_load_fail);
				}
			} catch (Exception e) {
			}
			viewHolderVideoMy.headPicMy.setOnClickListener(this);
			viewHolderVideoMy.videoViewMy1.setTag(real.getMedia_id());
			viewHolderVideoMy.videoViewMy1.setOnClickListener(this);
			viewHolderVideoMy.videoViewMy2.setTag(real.getMedia_id());
			viewHolderVideoMy.videoViewMy2.setOnClickListener(this);
			viewHolderVideoMy.videoViewMy2
					.setOnLongClickListener(new OnLongClickListener() {
						@Override
						public boolean onLongClick(View arg0) {
							TextMsg myTextMsg = new TextMsg();
							myTextMsg.setId(real.getId());
							showPopupWindow(1, 1, arg0, 15, myTextMsg, position, null);
							return true;
						}
					});
			break;
		}

		return convertView;
	}

	/**
	 * Shows the separator only when this message is at least five minutes (300,000 ms) after the
	 * previous one. For example, 10:00:00 then 10:04:59 is 299,000 ms, so it is hidden; 10:00:00
	 * then 10:05:00 shows it.
	 */
	private void displayTime(int position,
			LinearLayout timeLine, TextView timeTV) {
		try {
			SimpleDateFormat sDateFormat = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			Long currentTime = sDateFormat.parse(
					list.get(position).getDateAsString()).getTime();
			Long previewTime;
			String previewTimeString;
			// The first row has no previous message, so its previous time is 0 (the epoch) and its
			// separator shows for any later timestamp.
			if (position - 1 >= 0)
				previewTimeString = list.get(position - 1).getDateAsString();
			else
				previewTimeString = "0";
			if (previewTimeString.equals("0"))
				previewTime = Long.parseLong("0");
			else
				previewTime = sDateFormat.parse(previewTimeString).getTime();
			// The visible separator text comes from the current message time formatted by
			// Utils.getMDStr4.
			if ((currentTime - previewTime) >= 1000 * 60 * 5) {
				timeLine.setVisibility(View.VISIBLE);
				String date = Utils.getMDStr4(currentTime);
				timeTV.setText(date);
			} else {
				timeLine.setVisibility(View.GONE);
			}
		} catch (Exception e) {

		}
	}

	@Override
	public void onClick(final View v) {
		// Dispatches on the tapped view's resource id: voice indicators, video views, the two
		// avatar kinds, image views and the incoming chat-now box.
		int res_id = v.getId();
		if (res_id == R.id.chat_voice_your) {
			// The speech listener is called with empty text and true before playback starts.
			onSpeechClickListener.onSpeechClick("", true);
			// If another incoming voice is animating, the old view is set to its static icon
			// before yourVoiceImageView moves to the tapped view. The tapped view is given the
			// animation-list resource so getDrawable can be cast to AnimationDrawable and started.
			if (animationYourDrawable != null && animationYourDrawable.isRunning() && yourVoiceImageView != null) {
				yourVoiceImageView.setImageResource(R.drawable.input_switch_knob_audio_left_icon3);
				yourVoiceImageView = (ImageView)v;
				yourVoiceImageView.setImageResource(R.drawable.input_switch_knob_audio_left);
				animationYourDrawable.stop();
				animationYourDrawable = (AnimationDrawable) yourVoiceImageView.getDrawable();
				animationYourDrawable.start();
			}else{
				yourVoiceImageView = (ImageView)v;
				yourVoiceImageView.setImageResource(R.drawable.input_switch_knob_audio_left);
				animationYourDrawable = (AnimationDrawable) yourVoiceImageView.getDrawable();
				animationYourDrawable.start();
			}
			String media_id = (String) v.getTag();
			if(mediaService == null){
				mediaService = new MediaService();
			}
			// The voice file is the tag's media id plus ".amr" in the cache voice directory. The
			// last startPlay argument is 2 for incoming and 1 for outgoing voice.
			File file = new File(Config.getCacheVoicePath(), media_id+".amr");
			mediaService.startPlay(file,animationYourDrawable,yourVoiceImageView,2);
		} else if (res_id == R.id.chat_voice_my) {
			onSpeechClickListener.onSpeechClick("", true);
			// The same hand-over as incoming voice, using the right-side icons and the my-side
			// animation fields.
			if (animationMyDrawable != null && animationMyDrawable.isRunning() && myVoiceImageView != null) {
				myVoiceImageView.setImageResource(R.drawable.input_switch_knob_audio_right_icon3);
				myVoiceImageView = (ImageView)v;
				myVoiceImageView.setImageResource(R.drawable.input_switch_knob_audio_right);
				animationMyDrawable.stop();
				animationMyDrawable = (AnimationDrawable) myVoiceImageView.getDrawable();
				animationMyDrawable.start();
			}else{
				myVoiceImageView = (ImageView)v;
				myVoiceImageView.setImageResource(R.drawable.input_switch_knob_audio_right);
				animationMyDrawable = (AnimationDrawable) myVoiceImageView.getDrawable();
				animationMyDrawable.start();
			}
			String media_id = (String) v.getTag();
			if(mediaService == null){
				mediaService = new MediaService();
			}
			File file = new File(Config.getCacheVoicePath(), media_id+".amr");
			mediaService.startPlay(file,animationMyDrawable,myVoiceImageView,1);
		} else if (res_id == R.id.chat_video_my || res_id == R.id.chat_video_your || res_id == R.id.chat_right_video || res_id == R.id.chat_left_video) {
			String media_id = (String) v.getTag();
			Intent intent = new Intent();
			intent.setClass(v.getContext(), VideoPlayerActivity.class);
			intent.putExtra("MEDIA_FILE",
					new File(Config.getCacheVideoPath() + media_id + ".3gp"));
			v.getContext().startActivity(intent);
		} else if (res_id == R.id.chat_right_head) {
			// Both branches pass visited_type 3. Only the avatar branch also sends a Lover of type
			// 2 and the avatar id as a string.
			if (myAvatar == null) {
				Intent intent = new Intent(context,
						UserInfoNewActivity.class);
				intent.putExtra(".visited_type", 3);
				context.startActivity(intent);
			} else {
				Intent intent = new Intent(context,
						AvatarInfoNewActivity.class);
				Lover lover = new Lover();
				lover.type = 2;
				lover.id = myAvatar.getId();
				lover.name = myAvatar.getName();
				intent.putExtra(".visited_lover", lover);
				intent.putExtra(".visited_type", 3);
				intent.putExtra(".visited_user_id",
						String.valueOf(myAvatar.getId()));
				context.startActivity(intent);
			}
		} else if (res_id == R.id.chat_left_head) {
			Intent intent = null;
			Lover lover = new Lover();
			// The Lover type is 1 for robot, 2 for actor and 3 for player. If none is set, intent
			// stays null and nothing starts.
			if (robot != null) {
				intent = new Intent(context,
						UserInfoRobotActivity.class);
				lover.type = 1;
				lover.id = robot.getId();
				lover.name = robot.getName();
				intent.putExtra(".visited_lover", lover);
				intent.putExtra(".visited_type", 3);
				intent.putExtra(".visited_user_id",
						String.valueOf(robot.getId()));
			} else if (actor != null) {
				intent = new Intent(context,
						AvatarInfoNewActivity.class);
				lover.type = 2;
				lover.id = actor.getId();
				lover.name = actor.getName();
				intent.putExtra(".visited_lover", lover);
				intent.putExtra(".visited_type", 3);
				intent.putExtra(".visited_user_id",
						String.valueOf(actor.getId()));
			} else if (player != null) {
				intent = new Intent(context, UserInfoNewActivity.class);
				lover.type = 3;
				lover.id = player.getId();
				lover.name = player.getName();
				intent.putExtra(".visited_lover", lover);
				intent.putExtra(".visited_type", 3);
				intent.putExtra(".visited_user_id",
						String.valueOf(player.getId()));
			}
			if (intent != null) {
				context.startActivity(intent);
			}
		} else if (res_id == R.id.chat_right_image || res_id == R.id.chat_left_image) {
			ImageView view = (ImageView) v;
			String media_id = (String) v.getTag();
			// The full-size image path is rebuilt the same way as in getView and opened with
			// picture mode 3.
			String path = Config.getCacheImagePath() + media_id + ".jpg";
			Intent intent = new Intent(context, ShowPictureActivity.class);
			intent.putExtra(".picture_path", path);
			intent.putExtra(".picture_mode", 3);
			context.startActivity(intent);
		}else if(res_id == R.id.chat_left_chatnow) {
			// The request id comes from the default tag and the chat-now flag from the keyed tag,
			// both set when the row was bound.
			int req_id = (Integer) v.getTag();
			onChatNowClickListener.onChatNowClick(req_id, (Integer) v.getTag(R.id.chat_left_chatnow));
		}
	}

	/**
	 * Does nothing when no voice has been played, because mediaService is still null.
	 */
	public void stopPlayVoice() {
		if (mediaService != null) {
			mediaService.stopPlay();
		}
	}
	
	/**
	 * type 0 shows copy and delete, and type 1 shows delete only. direction 0 shows the left arrow
	 * and anchors to the screen's left edge; any other value uses the right arrow and edge. y
	 * lifts the popup further up in pixels.
	 */
	private void showPopupWindow(int type, int direction, View view, int y,
			final TextMsg msg, final int position, View convertView) {
		View popupView = LayoutInflater.from(context).inflate(
				R.layout.chat_action_popup, null);
		TextView mTvCopy = (TextView) popupView
				.findViewById(R.id.chat_popup_copy);
		TextView mTvDelete = (TextView) popupView
				.findViewById(R.id.chat_popup_delete);
		ImageView mIvCopyLine = (ImageView) popupView
				.findViewById(R.id.chat_popup_copy_line);
		ImageView mIvLeftArrow = (ImageView) popupView
				.findViewById(R.id.chat_popup_arrow_left);
		ImageView mIvRightArrow = (ImageView) popupView
				.findViewById(R.id.chat_popup_arrow_right);
		if (direction == 0) {
			mIvLeftArrow.setVisibility(View.VISIBLE);
			mIvRightArrow.setVisibility(View.GONE);
		} else {
			mIvLeftArrow.setVisibility(View.GONE);
			mIvRightArrow.setVisibility(View.VISIBLE);
		}

		// The width is one fifth of the screen per visible option. On a 1080 px screen that is 216
		// per option: 432 for type 0 and 216 for type 1.
		int chooseCount = 0;
		switch (type) {
		case 0:
			chooseCount = 2;
			break;
		case 1:
			mTvCopy.setVisibility(View.GONE);
			mIvCopyLine.setVisibility(View.GONE);
			chooseCount = 1;
			break;
		}
		mChatPop = new PopupWindow(context);
		// PopupWindow dismisses on outside touches only when it has a background drawable, hence
		// the empty BitmapDrawable.
		mChatPop.setBackgroundDrawable(new BitmapDrawable());
		mChatPop.setWidth(VenusApplication.getDisplayMetrics().widthPixels / 5
				* chooseCount);
		mChatPop.setHeight(Utils.dip2px(context, 50));
		mChatPop.setOutsideTouchable(true);
		mChatPop.setFocusable(true);
		mChatPop.setContentView(popupView);
		mChatPop.setAnimationStyle(R.style.AnimationPreview);

		// One listener serves both buttons. Copy puts the message content on the clipboard and
		// shows a toast; delete hands the message and its row position to the delete listener. The
		// popup is dismissed after either.
		OnClickListener onPopClick = new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				switch (arg0.getId()) {
				case R.id.chat_popup_copy:
					String content = msg.getContent();
					Utils.copy(content, context);
					MyToast.show(context, R.string.msg_copy_succeed);
					break;
				case R.id.chat_popup_delete:
					onDeleteClickListener.onDeleteClick(msg, position);
					break;
				}
				if (mChatPop != null) {
					mChatPop.dismiss();
				}
			}
		};
		mTvCopy.setOnClickListener(onPopClick);
		mTvDelete.setOnClickListener(onPopClick);

		// The popup sits 46 dp plus y above the anchor's top edge and 60 dp in from the chosen
		// screen edge. At 3x density, with the anchor at 800 px: 800 - 138 - 15 = 647 px.
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		if (direction == 0) {
			mChatPop.showAtLocation(view, Gravity.LEFT | Gravity.TOP,
					Utils.dip2px(context, 60), location[1]
							- Utils.dip2px(context, 46) - y);
		} else {
			mChatPop.showAtLocation(view, Gravity.RIGHT | Gravity.TOP,
					Utils.dip2px(context, 60), location[1]
							- Utils.dip2px(context, 46) - y);
		}
	}

	/**
	 * Called with the failed outgoing text message and its row position when the resend icon is
	 * tapped.
	 */
	public static interface OnReSendClickListener {
		public void onReSendClick(TextMsg msg, int position);
	}
	
	/**
	 * Receives the full message for text rows, but only an id-bearing TextMsg for voice, image and
	 * video rows.
	 */
	public static interface OnDeleteClickListener {
		public void onDeleteClick(TextMsg msg, int position);
	}
	
	/**
	 * The second argument receives the row's chatNowFlag read from the keyed tag.
	 */
	public static interface OnChatNowClickListener {
		public void onChatNowClick(int requestId, int chatOrContinue);
	}
	
	/**
	 * Text taps pass the emoji-stripped content with false; voice taps pass empty text with true.
	 */
	public static interface OnSpeechClickListener {
		public void onSpeechClick(String text, boolean isYour);
	}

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
	
	/**
	 * Holders cache each row's subviews; they are filled once at inflation and reused whenever the
	 * row is recycled.
	 */
	private class ViewHolderTextMy {
		protected TextView textViewContent;

		protected TextView textViewDate;

		protected ImageView headPicMy;

		protected ImageView reSendView;

		protected LinearLayout dateLayout;
	}

	private class ViewHolderTextYour {

		protected TextView textViewContent;

		protected TextView textViewDate;

		protected ImageView headPicYour;

		protected LinearLayout dateLayout;
	}

	private class ViewHolderHint {
		protected TextView textViewHint;

		protected TextView textViewDate;

		protected LinearLayout dateLayout;
	}

	private class ViewHolderVoiceMy {
		protected TextView textViewDate;

		protected ImageView voiceViewMy;

		protected ImageView headPicMy;

		protected LinearLayout dateLayout;
	}

	private class ViewHolderVoiceYour {
		protected TextView textViewDate;

		protected ImageView voiceViewYour;

		protected ImageView headPicYour;

		protected LinearLayout dateLayout;
	}

	private class ViewHolderImageMy {
		protected ImageView imageViewMy;

		protected TextView textViewDate;

		protected ImageView headPicMy;

		protected LinearLayout dateLayout;
	}

	private class ViewHolderImageYour {
		protected TextView textViewDate;

		protected ImageView imageViewYour;

		protected ImageView headPicYour;

		protected LinearLayout dateLayout;
	}

	/**
	 * videoViewMy1 shows the thumbnail; videoViewMy2 is the second tap target and carries the
	 * long-press popup.
	 */
	private class ViewHolderVideoMy {
		protected ImageView videoViewMy1;

		protected ImageView videoViewMy2;

		protected TextView textViewDate;

		protected ImageView headPicMy;

		protected LinearLayout dateLayout;
	}

	/**
	 * videoViewYour1 shows the thumbnail; videoViewYour2 is the second tap target and carries the
	 * long-press popup.
	 */
	private class ViewHolderVideoYour {
		protected TextView textViewDate;

		protected ImageView videoViewYour1;

		protected ImageView videoViewYour2;

		protected ImageView headPicYour;

		protected LinearLayout dateLayout;
	}

	private class ViewHolderChatNowMy {
		protected LinearLayout chatnowLayoutMy;

		protected ImageView chatnowHeadMy;

		protected TextView chatnowNameMy;

		protected TextView textViewDate;

		protected ImageView headPicMy;

		protected LinearLayout dateLayout;
	}

	/**
	 * chatnowLayoutYour is the tappable box; its two tags carry the request id and the chat-now
	 * flag to onClick.
	 */
	private class ViewHolderChatNowYour {
		protected TextView textViewDate;

		protected LinearLayout chatnowLayoutYour;

		protected ImageView chatnowHeadYour;

		protected TextView chatnowNameYour;

		protected ImageView headPicYour;

		protected LinearLayout dateLayout;
	}	
		
	private class ViewHolderGiftMy {
		protected TextView textViewDate;

		protected ImageView headPicMy;

		protected ImageView giftImgMy;
		
		protected TextView giftContentMy;
		
		protected LinearLayout dateLayout;
	}
	
	/**
	 * The gift image is loaded from imageId as a URL, and giftContentYour shows the message text.
	 */
	private class ViewHolderGiftYour {
		protected TextView textViewDate;

		protected ImageView headPicYour;

		protected ImageView giftImgYour;
		
		protected TextView giftContentYour;
		
		protected LinearLayout dateLayout;
	}		
	
}
