/*
 * Runs a lecture's group chat, with a message list read page by page from local storage, an input
 * bar, and broadcast handling. Sending goes through abstract hooks the subclass routes to its
 * listener: text is pushed directly, while voice, image and video are first uploaded on a worker
 * thread, and UploadCallback posts the push back through mHandler. After each push the newest
 * local record id is stored in pendingMsgs under a nanoTime sendFlagId. An ack broadcast removes
 * it, but if it is still there after SEND_TIMEOUT the id moves to failedIds, and markSendFlag
 * writes those flags onto every reloaded list. onAttach must bind mListener and onCreate must read
 * the arguments before onCreateView builds views and registers the receiver, which onDestroyView
 * unregisters.
 */
package cn.torvivel.venus.activity.groupchat;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.torvivel.venus.R;
import cn.torvivel.venus.data.ServiceManagerGroup;
import cn.torvivel.venus.domain.Account;
import cn.torvivel.venus.domain.StringServiceCallback;
import cn.torvivel.venus.domain.UserInfo;
import cn.torvivel.venus.emoji.EmojiGridItemAdapter;
import cn.torvivel.venus.emoji.FaceConversionUtil;
import cn.torvivel.venus.image.Bimp;
import cn.torvivel.venus.io.FromGroupChatMsg;
import cn.torvivel.venus.pojo.ChatMsg;
import cn.torvivel.venus.pojo.TextMsg;
import cn.torvivel.venus.toolkit.HttpFileUploader;
import cn.torvivel.venus.toolkit.MediaService;
import cn.torvivel.venus.util.PropUtils;
import cn.torvivel.venus.util.SessionContext;

import com.weldefen.framework.Config;
import com.weldefen.framework.kit.FileKit;
import com.weldefen.framework.kit.PreferenceKit;
import com.weldefen.framework.kit.StringKit;
import com.weldefen.framework.log.Logger;
import com.weldefen.framework.view.MyToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 讲座群聊（主讲人 GroupChatHostFragment、听众 GroupChatPlayerFragment 共用）：消息列表、输入栏（文字、表情、语音、
 * 图片、视频）、讲座的禁言状态。L 是讲座（LectureHost 或 LectureUser），T 是子类的 OnChatFragmentInteractionListener
 * （GroupChatActivity 实现），与它的往来由子类完成
 */
public abstract class BaseGroupChatFragment<L extends Serializable, T> extends Fragment implements View.OnClickListener,
		GroupChatMsgAdapter.OnDeleteClickListener, GroupChatMsgAdapter.OnReSendClickListener,
		GroupChatMsgAdapter.OnSpeechClickListener {

	/**
	 * The runtime subclass name, so log lines show which subclass (host or player) logged them.
	 */
	private final String TAG = getClass().getSimpleName();

	/**
	 * loadMore treats fewer than currentPage * PAGE_SIZE loaded messages as proof that the oldest
	 * page is already shown.
	 */
	private static final int PAGE_SIZE = 15;
	/**
	 * These request codes tell the image picker result apart from the video picker result in
	 * onActivityResult.
	 */
	private static final int REQUEST_IMAGE = 1;
	private static final int REQUEST_VIDEO = 2;
	/** 等待服务器确认的时间，超时算发送失败 **/
	private static final long SEND_TIMEOUT = 15000L;

	/** 参数中讲座的键，消息广播动作的后缀（_MESSAGE_GROUP_HOST 或 _MESSAGE_GROUP_PLAYER） **/
	private final String lectureKey;
	private final String actionSuffix;
	/**
	 * T is erased at runtime, so onAttach needs this Class object to make a checked cast of the
	 * activity.
	 */
	private final Class<T> listenerType;

	/**
	 * This is null before onAttach and after onDetach, and the receiver and sendMedia check it
	 * before calling any hook.
	 */
	protected T mListener;

	protected Account account;
	protected L lecture;

	private ListView mListView;
	protected GroupChatMsgAdapter adapter;
	/**
	 * Each load call replaces this list with the list it returns; only onDeleteClick removes items
	 * from it in place. setMsgList hands the current list to the adapter.
	 */
	private List<ChatMsg> messages = new ArrayList<ChatMsg>();
	/**
	 * Counts the pages loaded so far, starting at 1; reloadMessages reads pages 1 to currentPage
	 * again.
	 */
	private int currentPage = 1;

	private TextView mTitleText;
	private TextView mHintText;
	private TextView mRecordingText;
	private LinearLayout mInputLayout;
	private Button mSwitchBtn;
	private EditText mEditText;
	private Button mVoiceBtn;
	private Button mEmojiBtn;
	private Button mMoreBtn;
	private Button mSendBtn;
	private GridView mEmojiGrid;
	private LinearLayout mMoreLayout;

	/**
	 * Bound to the looper of the thread that creates the fragment. It carries send timeouts and
	 * upload results, and onDestroyView clears all of them.
	 */
	private Handler mHandler = new Handler();
	private MediaService mediaService = new MediaService();
	/**
	 * Set on ACTION_DOWN and read on ACTION_UP or ACTION_CANCEL; recordStart gives the press
	 * length.
	 */
	private File voiceFile;
	private long recordStart;

	/** 全员禁言 **/
	protected boolean controlled = false;
	/** 讲座已结束 **/
	protected boolean finished = false;
	/**
	 * Stops onDestroyView from unregistering when onCreateView returned early and never registered
	 * the receiver.
	 */
	private boolean receiverRegistered = false;

	/** 等待服务器确认的消息：sendFlagId -> 消息记录id **/
	private HashMap<Long, Long> pendingMsgs = new HashMap<Long, Long>();
	/** 发送失败的消息记录id **/
	private Set<Long> failedIds = new HashSet<Long>();

	/**
	 * Subclasses pass the argument key for the lecture, the suffix of their message broadcasts and
	 * their listener interface.
	 */
	protected BaseGroupChatFragment(String lectureKey, String actionSuffix, Class<T> listenerType) {
		this.lectureKey = lectureKey;
		this.actionSuffix = actionSuffix;
		this.listenerType = listenerType;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mListener = listenerType.cast(activity);
		} catch (ClassCastException e) {
			// The cast fails when the activity does not implement T, and the rethrown exception
			// names the required interface.
			throw new ClassCastException(activity.toString()
					+ " must implement OnChatFragmentInteractionListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// With the listener cleared, a broadcast or upload result that arrives after detaching
		// does nothing.
		mListener = null;
	}

	/** 讲座的编号、名称、进度 **/
	protected abstract Long getLectureId();

	protected abstract String getLectureName();

	protected abstract String getLectureProcess();

	/** 以下交给 mListener：退出、读取本地记录、发送、删除、已读 **/
	protected abstract void leaveChat();

	/**
	 * Gets the current list (null on the first pass of reloadMessages) and a page number, and
	 * returns the list that replaces messages.
	 */
	protected abstract List<ChatMsg> loadLocalCacheMessages(List<ChatMsg> currentMsgs, int page);

	/**
	 * isReSend is true only when onReSendClick calls it.
	 */
	protected abstract void pushText(String content, Long sendFlagId, boolean isReSend);

	/** chatType：2 语音、4 图片、7 视频 **/
	protected abstract void pushMedia(int chatType, String mediaId, Long sendFlagId);

	protected abstract void deleteChatMeg(Long id);

	protected abstract void updateUnRead();

	/** 本讲座最后一条本地消息记录的id **/
	protected abstract Long queryLastMessageId() throws Exception;

	/** 禁言状态变了 **/
	protected abstract void updateControlView();

	/** 自己是否被禁言 **/
	protected boolean isMuted() {
		return false;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			account = (Account) args.getSerializable("account");
			// This cast is unchecked, so the object's real type is whatever the caller stored
			// under lectureKey.
			lecture = (L) args.getSerializable(lectureKey);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.group_chat_fragment, container, false);
		// Without a lecture or an account the method leaves before initViews, so the views and
		// adapter stay null and no receiver is registered.
		if (lecture == null || account == null) {
			MyToast.show("数据异常");
			leaveChat();
			return view;
		}
		initViews(view);

		// Both a finished and a cancelled lecture count as finished and lock the input.
		finished = "finished".equals(getLectureProcess())
				|| "cancelled".equals(getLectureProcess());
		updateInputState();
		updateTitle();

		// This must come after initViews, because the adapter used just below is created there.
		messages = loadLocalCacheMessages(messages, currentPage);
		adapter.setMsgList(messages);
		adapter.notifyDataSetChanged();
		scrollToBottom();

		IntentFilter filter = new IntentFilter();
		filter.addAction("fragment.RECEIVE_TEXT" + actionSuffix);
		filter.addAction("fragment.RECEIVE_VOICE" + actionSuffix);
		filter.addAction("fragment.RECEIVE_IMAGE" + actionSuffix);
		filter.addAction("fragment.RECEIVE_VIDEO" + actionSuffix);
		filter.addAction("fragment.RECEIVE_GROUP_START_SONN");
		filter.addAction("fragment.RECEIVE_GROUP_STARTED");
		filter.addAction("fragment.RECEIVE_GROUP_FINISHED");
		filter.addAction("fragment.RECEIVE_GROUP_CONTROL_CHANGE");
		filter.addAction("fragment.FRAGMENT_RECEIVE_GROUP_LIST_UPDATE");
		filter.addAction("fragment.RECEIVE_SEND_FLAG_ID");
		getActivity().registerReceiver(receiver, filter);
		receiverRegistered = true;

		// The mute state is fetched in the background, and updateControlView runs once the result
		// arrives.
		new GetControlInfoTask().execute();
		return view;
	}

	protected void initViews(View view) {
		view.findViewById(R.id.group_chat_back).setOnClickListener(this);
		view.findViewById(R.id.group_chat_members).setOnClickListener(this);
		mTitleText = (TextView) view.findViewById(R.id.group_chat_title);
		mHintText = (TextView) view.findViewById(R.id.group_chat_hint);
		mRecordingText = (TextView) view.findViewById(R.id.group_chat_recording);

		mListView = (ListView) view.findViewById(R.id.group_chat_list);
		String myHead = account.getHeadIcon();
		adapter = new GroupChatMsgAdapter(getActivity(), messages, myHead);
		adapter.setMyName(account.getNickname());
		adapter.setOnDeleteClickListener(this);
		adapter.setOnReSendClickListener(this);
		adapter.setOnSpeechClickListener(this);
		mListView.setAdapter(adapter);
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// 滑到顶部时加载更早的消息
				if (scrollState == SCROLL_STATE_IDLE && view.getFirstVisiblePosition() == 0) {
					loadMore();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});

		mInputLayout = (LinearLayout) view.findViewById(R.id.group_chat_input_layout);
		mSwitchBtn = (Button) view.findViewById(R.id.group_chat_voice_switch);
		mEditText = (EditText) view.findViewById(R.id.group_chat_edit);
		mVoiceBtn = (Button) view.findViewById(R.id.group_chat_voice_btn);
		mEmojiBtn = (Button) view.findViewById(R.id.group_chat_emoji_btn);
		mMoreBtn = (Button) view.findViewById(R.id.group_chat_more_btn);
		mSendBtn = (Button) view.findViewById(R.id.group_chat_send_btn);
		mEmojiGrid = (GridView) view.findViewById(R.id.group_chat_emoji_grid);
		mMoreLayout = (LinearLayout) view.findViewById(R.id.group_chat_more_layout);
		mSwitchBtn.setOnClickListener(this);
		mEmojiBtn.setOnClickListener(this);
		mMoreBtn.setOnClickListener(this);
		mSendBtn.setOnClickListener(this);
		mEditText.setOnClickListener(this);
		view.findViewById(R.id.group_chat_pick_image).setOnClickListener(this);
		view.findViewById(R.id.group_chat_pick_video).setOnClickListener(this);

		// 表情
		final String[] codes = FaceConversionUtil.getInstace().getEmojiCodes();
		mEmojiGrid.setAdapter(new EmojiGridItemAdapter(getActivity(), codes, 0, codes.length));
		mEmojiGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String code = (String) parent.getItemAtPosition(position);
				// "[删除]" is the grid's delete key, not an emoji to insert.
				if ("[删除]".equals(code)) {
					deleteEmoji();
				} else {
					// getSelectionStart can return -1 when there is no cursor, and clamping it to
					// 0 inserts at the start instead of throwing.
					int start = Math.max(mEditText.getSelectionStart(), 0);
					mEditText.getText().insert(start, code);
				}
			}
		});

		// 按住说话
		mVoiceBtn.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// The cache file is named by the current time in milliseconds; UploadCallback
					// renames it to the media id once the upload succeeds.
					voiceFile = new File(Config.getCacheVoicePath(), System.currentTimeMillis() + ".amr");
					recordStart = System.currentTimeMillis();
					mediaService.startRecord(voiceFile);
					mVoiceBtn.setText("松开 发送");
					mRecordingText.setVisibility(View.VISIBLE);
					// Returning true for ACTION_DOWN is what makes the button receive the later
					// ACTION_UP or ACTION_CANCEL.
					return true;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					mediaService.stopRecord();
					mVoiceBtn.setText("按住 说话");
					mRecordingText.setVisibility(View.GONE);
					if (voiceFile != null) {
						// A cancelled gesture discards the file, and so does a press under 1000
						// ms, with a toast; an 800 ms press is too short, while 1200 ms is
						// uploaded.
						if (event.getAction() == MotionEvent.ACTION_CANCEL) {
							voiceFile.delete();
						} else if (System.currentTimeMillis() - recordStart < 1000) {
							MyToast.show("录音时间太短");
							voiceFile.delete();
						} else {
							uploadVoice(voiceFile);
						}
						// Clearing the file makes a second release without a new press do nothing.
						voiceFile = null;
					}
					return true;
				default:
					return false;
				}
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// A null lecture means onCreateView stopped early, so no unread update is attempted.
		if (lecture != null && mListener != null) {
			updateUnRead();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (adapter != null) {
			// Stops any voice clip the adapter is playing, so audio does not keep going after the
			// fragment is paused.
			adapter.stopPlayVoice();
		}
	}

	@Override
	public void onDestroyView() {
		if (receiverRegistered) {
			// This pairs with the registration in onCreateView, so a recreated view registers the
			// receiver again.
			getActivity().unregisterReceiver(receiver);
			receiverRegistered = false;
		}
		// Drops pending send timeouts and posted upload results so they do not touch destroyed
		// views; messages still waiting for an ack are then never marked failed.
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroyView();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.group_chat_back:
			leaveChat();
			break;
		case R.id.group_chat_members:
			Intent intent = new Intent(getActivity(), GroupMemberListActivity.class);
			intent.putExtra(".group_lecture_id", String.valueOf(getLectureId()));
			startActivity(intent);
			break;
		case R.id.group_chat_voice_switch:
			// Switches between the hold-to-talk button and the text field, and the switch label
			// names the other mode.
			if (mVoiceBtn.getVisibility() == View.VISIBLE) {
				mVoiceBtn.setVisibility(View.GONE);
				mEditText.setVisibility(View.VISIBLE);
				mSwitchBtn.setText("语音");
			} else {
				mVoiceBtn.setVisibility(View.VISIBLE);
				mEditText.setVisibility(View.GONE);
				mSwitchBtn.setText("键盘");
			}
			mEmojiGrid.setVisibility(View.GONE);
			mMoreLayout.setVisibility(View.GONE);
			break;
		case R.id.group_chat_edit:
			mEmojiGrid.setVisibility(View.GONE);
			mMoreLayout.setVisibility(View.GONE);
			break;
		case R.id.group_chat_emoji_btn:
			mMoreLayout.setVisibility(View.GONE);
			mEmojiGrid.setVisibility(mEmojiGrid.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
			break;
		case R.id.group_chat_more_btn:
			mEmojiGrid.setVisibility(View.GONE);
			mMoreLayout.setVisibility(mMoreLayout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
			break;
		case R.id.group_chat_send_btn:
			String content = mEditText.getText().toString();
			// Text of only whitespace is rejected, but the untrimmed text is sent. The field is
			// cleared only when the push did not throw.
			if (StringKit.isEmpty(content.trim())) {
				MyToast.show("请输入内容");
			} else if (sendText(content)) {
				mEditText.setText("");
			}
			break;
		case R.id.group_chat_pick_image:
			mMoreLayout.setVisibility(View.GONE);
			Intent imageIntent = new Intent(Intent.ACTION_PICK,
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(imageIntent, REQUEST_IMAGE);
			break;
		case R.id.group_chat_pick_video:
			mMoreLayout.setVisibility(View.GONE);
			Intent videoIntent = new Intent(Intent.ACTION_GET_CONTENT);
			videoIntent.setType("video/*");
			startActivityForResult(videoIntent, REQUEST_VIDEO);
			break;
		default:
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled picker or a result without a URI ends here with no message to the user.
		if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
			return;
		}
		String path = getPath(data.getData());
		if (StringKit.isEmpty(path) || !new File(path).exists()) {
			MyToast.show("无法读取所选文件");
			return;
		}
		if (requestCode == REQUEST_IMAGE) {
			uploadImage(path);
		} else if (requestCode == REQUEST_VIDEO) {
			uploadVideo(path);
		}
	}

	private String getPath(Uri uri) {
		// A file URI already holds the path; other URIs are looked up in the media DATA column,
		// and the result stays null if there is no row or the query throws.
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		String path = null;
		Cursor cursor = null;
		try {
			cursor = getActivity().getContentResolver().query(uri,
					new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				path = cursor.getString(0);
			}
		} catch (Exception e) {
			Logger.e(TAG, e.getMessage(), e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return path;
	}

	/**
	 * 删除输入框中光标前的一个表情或字符
	 */
	private void deleteEmoji() {
		// If the text before the cursor ends with "]" and the part from the last "[" is a known
		// emoji code, the whole code is removed; otherwise one character is removed. With
		// "hi[abc]" and the cursor at 7, a known "[abc]" deletes 2 to 7, while an unknown one
		// deletes only "]".
		int end = mEditText.getSelectionStart();
		if (end <= 0) {
			return;
		}
		String text = mEditText.getText().toString().substring(0, end);
		int start = end - 1;
		if (text.endsWith("]")) {
			int i = text.lastIndexOf("[");
			if (i >= 0 && FaceConversionUtil.getInstace().getEmojiObjs().containsKey(text.substring(i))) {
				start = i;
			}
		}
		mEditText.getText().delete(start, end);
	}

	/**************************** 发送 ****************************/

	private boolean sendText(String content) {
		// The nanoTime value is the id that the later RECEIVE_SEND_FLAG_ID broadcast is matched
		// against.
		Long sendFlagId = System.nanoTime();
		try {
			pushText(content, sendFlagId, false);
		} catch (Exception e) {
			Logger.e(TAG, e.getMessage(), e);
			MyToast.show("发送失败，请稍后重试");
			return false;
		}
		afterSend(sendFlagId);
		return true;
	}

	private void sendMedia(int chatType, String mediaId) {
		// The upload callback can arrive after the fragment has been detached, so it is dropped
		// then.
		if (!isAdded() || mListener == null) {
			return;
		}
		Long sendFlagId = System.nanoTime();
		try {
			pushMedia(chatType, mediaId, sendFlagId);
		} catch (Exception e) {
			Logger.e(TAG, e.getMessage(), e);
			MyToast.show("发送失败，请稍后重试");
			return;
		}
		afterSend(sendFlagId);
	}

	private void afterSend(Long sendFlagId) {
		// The pending entry is recorded first, then the list reloads so the new message shows with
		// current flags, then the list scrolls to it.
		watchSend(sendFlagId, lastMessageId());
		reloadMessages();
		scrollToBottom();
	}

	@Override
	public void onReSendClick(TextMsg msg, int position) {
		Long sendFlagId = System.nanoTime();
		try {
			pushText(msg.getContent(), sendFlagId, true);
		} catch (Exception e) {
			Logger.e(TAG, e.getMessage(), e);
			MyToast.show("发送失败，请稍后重试");
			return;
		}
		// Clearing the failure, setting flag 0 and redrawing shows the message as sending again,
		// and the new sendFlagId starts a fresh timeout.
		failedIds.remove(msg.getId());
		msg.setSendFlag(0);
		adapter.notifyDataSetChanged();
		watchSend(sendFlagId, msg.getId());
	}

	/**
	 * 等待服务器确认，超时则标记为发送失败
	 */
	private void watchSend(final Long sendFlagId, Long msgId) {
		// Without a record id nothing is tracked, so this message can never be marked failed.
		if (msgId == null) {
			return;
		}
		pendingMsgs.put(sendFlagId, msgId);
		// If no ack has removed the entry within SEND_TIMEOUT, its id joins failedIds and the
		// flags are reapplied.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				Long id = pendingMsgs.remove(sendFlagId);
				if (id != null) {
					failedIds.add(id);
					markSendFlag();
					adapter.notifyDataSetChanged();
				}
			}
		}, SEND_TIMEOUT);
	}

	private void onSendAck(long sendFlagId) {
		// An ack after the timeout finds no entry here, so the later failedIds check never runs
		// and the message stays failed. A redraw happens only when a still-pending id was also in
		// failedIds.
		Long id = pendingMsgs.remove(sendFlagId);
		if (id != null && failedIds.remove(id)) {
			markSendFlag();
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Errors are logged and give null, which makes watchSend skip tracking.
	 */
	private Long lastMessageId() {
		try {
			return queryLastMessageId();
		} catch (Exception e) {
			Logger.e(TAG, e.getMessage(), e);
		}
		return null;
	}

	/**************************** 上传 ****************************/

	private void uploadVoice(final File file) {
		// The session token goes in the query string, and the upload runs on a new thread.
		final String url = PropUtils.getApiHost(getActivity()) + "/v2/medias/voices/upload?token="
				+ SessionContext.getInstance(getActivity()).getToken();
		new Thread(new Runnable() {
			@Override
			public void run() {
				new HttpFileUploader().uploadSpeechSound(url, file, new UploadCallback(file));
			}
		}).start();
	}

	private void uploadImage(final String path) {
		// The application context is taken here on the calling thread, because getActivity may
		// return null by the time the worker runs.
		final Context context = getActivity().getApplicationContext();
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The picked image is resized and rotated into a new cache file, and that copy is
				// what gets uploaded.
				File file = new File(Config.getCacheImagePath(), System.currentTimeMillis() + ".jpg");
				try {
					Bitmap bitmap = Bimp.revitionImageSize(path);
					Bimp.saveBitmapFile(Bimp.rotateBitmap(bitmap, path), file.getAbsolutePath());
				} catch (Exception e) {
					Logger.e(TAG, e.getMessage(), e);
					showFail("图片发送失败");
					return;
				}
				new HttpFileUploader().uploadChatImage(context, file, new UploadCallback(file));
			}
		}).start();
	}

	private void uploadVideo(final String path) {
		final Context context = getActivity().getApplicationContext();
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The video is copied into the cache with a .3gp name whatever its source format,
				// and the copy is uploaded.
				File file = new File(Config.getCacheVideoPath(), System.currentTimeMillis() + ".3gp");
				try {
					copyFile(new File(path), file);
				} catch (Exception e) {
					Logger.e(TAG, e.getMessage(), e);
					showFail("视频发送失败");
					return;
				}
				new HttpFileUploader().uploadChatVideo(context, file, new UploadCallback(file));
			}
		}).start();
	}

	/**
	 * Copies in 8192-byte chunks until read returns 0 or less, and closes both streams in finally.
	 */
	private static void copyFile(File from, File to) throws Exception {
		InputStream in = new FileInputStream(from);
		OutputStream out = new FileOutputStream(to);
		try {
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) > 0) {
				out.write(buffer, 0, len);
			}
		} finally {
			in.close();
			out.close();
		}
	}

	/**
	 * Callers run on worker threads, so the toast is posted to mHandler.
	 */
	private void showFail(final String msg) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				MyToast.show(msg);
			}
		});
	}

	/**
	 * 上传完成后以媒体编号命名缓存文件（列表按编号找文件），再发到讲座
	 */
	private class UploadCallback implements HttpFileUploader.MediaUploadCallback {
		/**
		 * The cache file for this one upload, renamed once the upload succeeds.
		 */
		private File file;

		UploadCallback(File file) {
			this.file = file;
		}

		@Override
		public void onVoiceUploadSuccess(final String mediaId) {
			// Renaming the file to the media id lets the list find the cached voice by id.
			file.renameTo(new File(Config.getCacheVoicePath(), mediaId + ".amr"));
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					sendMedia(2, mediaId);
				}
			});
		}

		@Override
		public void onImageUploadSuccess(final String mediaId) {
			file.renameTo(new File(Config.getCacheImagePath(), mediaId + ".jpg"));
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					sendMedia(4, mediaId);
				}
			});
		}

		@Override
		public void onVideoUploadSuccess(final String mediaId) {
			// Unlike voice and image, the video cache file keeps its timestamp name.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					sendMedia(7, mediaId);
				}
			});
		}

		@Override
		public void onVoiceUploadError(String error) {
			showFail("语音发送失败");
		}

		@Override
		public void onImageUploadError(String error) {
			showFail("图片发送失败");
		}

		@Override
		public void onVideoUploadError(String error) {
			showFail("视频发送失败");
		}
	}

	/**************************** 列表 ****************************/

	/**
	 * 从本地记录重新读取已加载的各页
	 */
	private void reloadMessages() {
		// Starts from null and feeds each page's result into the next call, so pages 1 to
		// currentPage are read again; with currentPage 2 that makes two calls.
		List<ChatMsg> list = null;
		for (int page = 1; page <= currentPage; page++) {
			list = loadLocalCacheMessages(list, page);
		}
		messages = list;
		// Freshly loaded messages carry no failure state of their own, so the flags are rebuilt
		// from failedIds.
		markSendFlag();
		adapter.setMsgList(messages);
		adapter.notifyDataSetChanged();
	}

	/**
	 * 加载更早的一页
	 */
	private void loadMore() {
		// With 12 messages on page 1, 12 < 15 means there is nothing older; with 15, page 2 is
		// requested.
		if (messages.size() < currentPage * PAGE_SIZE) {
			return;
		}
		int oldCount = messages.size();
		currentPage++;
		messages = loadLocalCacheMessages(messages, currentPage);
		int added = messages.size() - oldCount;
		if (added <= 0) {
			// The page count is restored when the older page held nothing, so the next scroll to
			// the top tries the same page again.
			currentPage--;
			return;
		}
		markSendFlag();
		adapter.setMsgList(messages);
		adapter.notifyDataSetChanged();
		// Selects index added, which is where the previously first message now sits if the older
		// page was placed in front.
		mListView.setSelection(added);
	}

	private void markSendFlag() {
		for (ChatMsg msg : messages) {
			// Only outgoing messages with a record id are touched: flag 2 marks a failed send, and
			// 0 clears it.
			if (!msg.isIncomming() && msg.getId() != null) {
				msg.setSendFlag(failedIds.contains(msg.getId()) ? 2 : 0);
			}
		}
	}

	private void scrollToBottom() {
		// An empty list has no last row to select.
		if (adapter.getCount() > 0) {
			mListView.setSelection(adapter.getCount() - 1);
		}
	}

	@Override
	public void onDeleteClick(TextMsg msg, int position) {
		// The local record is deleted only when the message has an id, and a position outside the
		// list is ignored.
		if (msg.getId() != null) {
			deleteChatMeg(msg.getId());
		}
		if (position >= 0 && position < messages.size()) {
			messages.remove(position);
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onSpeechClick(String content, boolean flag) {
		// 没有语音合成引擎，点击文字不朗读
	}

	private void updateTitle() {
		// A member list cached under "group_user_list" plus the lecture id adds a count, so "X"
		// with 30 members shows "X(30人)".
		String title = getLectureName() != null ? getLectureName() : "";
		List<UserInfo> members = (List<UserInfo>) FileKit.getObject(getActivity(),
				"group_user_list" + getLectureId());
		if (members != null) {
			title = title + "(" + members.size() + "人)";
		}
		mTitleText.setText(title);
	}

	protected void updateInputState() {
		// Input is enabled only when the lecture is not finished and the user is not muted; when
		// both hold, the finished hint wins.
		boolean enabled = !finished && !isMuted();
		mEditText.setEnabled(enabled);
		mSwitchBtn.setEnabled(enabled);
		mVoiceBtn.setEnabled(enabled);
		mEmojiBtn.setEnabled(enabled);
		mMoreBtn.setEnabled(enabled);
		mSendBtn.setEnabled(enabled);
		mInputLayout.setVisibility(enabled ? View.VISIBLE : View.GONE);
		if (!enabled) {
			mEmojiGrid.setVisibility(View.GONE);
			mMoreLayout.setVisibility(View.GONE);
			mHintText.setText(finished ? "讲座已结束" : "主讲人已开启全员禁言");
			mHintText.setVisibility(View.VISIBLE);
		} else {
			mHintText.setVisibility(View.GONE);
		}
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts that arrive while detached are ignored.
			if (mListener == null || action == null) {
				return;
			}
			if ("fragment.RECEIVE_SEND_FLAG_ID".equals(action)) {
				// A missing extra is read as 0.
				onSendAck(intent.getLongExtra(".send_flag_id", 0L));
			} else if (action.endsWith(actionSuffix)) {
				FromGroupChatMsg obj = (FromGroupChatMsg) intent.getSerializableExtra("obj");
				if (obj != null && getLectureId().equals(obj.getLectureId())) {
					// Auto-play is on unless the preference is turned off, and in that case the
					// adapter is told to play the received voice.
					if (("fragment.RECEIVE_VOICE" + actionSuffix).equals(action)
							&& PreferenceKit.getBoolean(context, "preference_auto_voice_play", true)) {
						adapter.setReceiveVoice(true);
					}
					reloadMessages();
					scrollToBottom();
					updateUnRead();
				}
			} else if ("fragment.RECEIVE_GROUP_START_SONN".equals(action)
					|| "fragment.RECEIVE_GROUP_STARTED".equals(action)
					|| "fragment.RECEIVE_GROUP_FINISHED".equals(action)) {
				// A missing lectureId extra is read as 0.
				long lectureId = intent.getLongExtra("lectureId", 0L);
				if (lectureId == getLectureId()) {
					if ("fragment.RECEIVE_GROUP_FINISHED".equals(action)) {
						finished = true;
						updateInputState();
					}
					reloadMessages();
					scrollToBottom();
					updateUnRead();
				}
			} else if ("fragment.RECEIVE_GROUP_CONTROL_CHANGE".equals(action)) {
				long lectureId = intent.getLongExtra("lectureId", 0L);
				if (lectureId == getLectureId()) {
					// The broadcast value replaces the current mute state, and the subclass
					// redraws its control.
					controlled = intent.getBooleanExtra("controlled", false);
					updateControlView();
				}
			} else if ("fragment.FRAGMENT_RECEIVE_GROUP_LIST_UPDATE".equals(action)) {
				// A member list update refreshes the member count in the title and reloads the
				// messages.
				updateTitle();
				reloadMessages();
			}
		}
	};

	/**
	 * 取讲座的禁言状态
	 */
	class GetControlInfoTask extends AsyncTask<Void, Void, StringServiceCallback> {
		/**
		 * The context is captured when the task is created, before the background work starts.
		 */
		private Context context = getActivity().getApplicationContext();

		@Override
		protected StringServiceCallback doInBackground(Void... params) {
			StringServiceCallback result = null;
			try {
				// A failure is logged and gives null, so onPostExecute keeps the previous state
				// but still calls updateControlView.
				result = ServiceManagerGroup.getLectureControlInfo(context, String.valueOf(getLectureId()));
			} catch (Exception e) {
				Logger.e(TAG, e.getMessage(), e);
			}
			return result;
		}

		@Override
		protected void onPostExecute(StringServiceCallback result) {
			// A result that comes back after the fragment was removed is dropped.
			if (!isAdded()) {
				return;
			}
			if (result != null && result.isSuccess()) {
				controlled = result.isControlInfo();
			}
			updateControlView();
		}
	}
}
