/*
 * Shows one instant-chat request identified by the .chat_now_req_id extra, in one of two modes.
 * Without the .chat_now_req_from_player flag, the avatar owner sees the player's name, head, hint
 * and note, assembled from the local message history, the ChatNowMsg extra and the Player and
 * MyAvatar tables, and can accept or refuse. Free-trial requests are answered through
 * HandleFreeChatTask; others go over the bound SocketClientService, and the accept outcome arrives
 * later as a broadcast handled by responseBoradcast, with a 15-second timer bounding the wait.
 * With the flag set, the screen only displays the user's own outgoing request with no buttons. A
 * successful accept goes through onAccepted, which opens ChatActivity.
 */
package cn.torvivel.venus.activity.chatnow;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.torvivel.venus.R;
import cn.torvivel.venus.activity.BackActivity;
import cn.torvivel.venus.activity.ChatActivity;
import cn.torvivel.venus.data.ServiceManager;
import cn.torvivel.venus.domain.Account;
import cn.torvivel.venus.domain.Actor;
import cn.torvivel.venus.domain.MyAvatar;
import cn.torvivel.venus.domain.Player;
import cn.torvivel.venus.domain.ServiceCallback;
import cn.torvivel.venus.domain.WithActorMessageHistory;
import cn.torvivel.venus.domain.WithPlayerMessageHistory;
import cn.torvivel.venus.io.ChatNowMsg;
import cn.torvivel.venus.service.SocketClientService;
import cn.torvivel.venus.toolkit.DatabaseHelper;
import cn.torvivel.venus.toolkit.NewMessageNotification;
import cn.torvivel.venus.util.SessionContext;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.weldefen.framework.kit.PreferenceKit;
import com.weldefen.framework.kit.StringKit;
import com.weldefen.framework.log.Logger;
import com.weldefen.framework.view.MyToast;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Date;

/**
 * 一对一马上聊请求：化身主人接受或拒绝；玩家查看自己发出的请求
 */
public class ChatNowResponseP2PActivity extends BackActivity implements ServiceConnection {
	private final String tag = getClass().getSimpleName();

	/** p2p_chat_response 的 act：接受 / 拒绝 **/
	private static final int ACT_ACCEPT = 1;
	/**
	 * These values are sent as given both over the socket and to actorHandleFreeChatNow.
	 */
	private static final int ACT_REFUSE = 0;

	/**
	 * 0 when the extra is missing; showPlayerRequest then reports the request as missing and hides
	 * the buttons.
	 */
	private int reqId;
	/**
	 * True when the current user sent the request; selects showMyRequest and its read-only layout.
	 */
	private boolean fromPlayer;
	/**
	 * Only displayed, in showMyRequest.
	 */
	private String sid;
	/** 请求内容（可选） **/
	private ChatNowMsg mChatNowMsg;
	/**
	 * Taken from mChatNowMsg; without that extra the request is handled as a regular socket
	 * request.
	 */
	private boolean isFreeChat = false;

	/**
	 * Filled in showPlayerRequest from the history row first, then from mChatNowMsg if still null;
	 * onAccepted needs both ids to open the chat.
	 */
	private Long playerId;
	private Long avatarId;
	private String playerName;
	private String playerHead;

	private ImageView mHeadPic;
	private TextView mNameText;
	private TextView mHintText;
	private TextView mNoteText;
	private TextView mAvatarText;
	private LinearLayout mBottomLayout;
	private Button mAcceptBtn;
	private Button mRefuseBtn;

	/**
	 * Separate from BaseActivity's helper; opened lazily by getHelper and released in this class's
	 * onDestroy.
	 */
	private DatabaseHelper databaseHelper;
	/**
	 * Non-null only while bound between onStart and onStop; when null, the buttons for non-free
	 * requests show a network-failure toast.
	 */
	private SocketClientService socketClientService;

	private DatabaseHelper getHelper() {
		if (databaseHelper == null) {
			databaseHelper = OpenHelperManager.getHelper(this,
					DatabaseHelper.class);
		}
		return databaseHelper;
	}

	// 响应请求的超时计时
	private CountDownTimer mTimer = new CountDownTimer(15000L, 1000L) {

		@Override
		public void onTick(long millisUntilFinished) {
		}

		// Runs if no response broadcast arrives within 15 seconds of an accept; it only hides the
		// dialog and warns, leaving the buttons for another try.
		@Override
		public void onFinish() {
			hideProgressDialog();
			MyToast.show("请求超时，请检查网络");
		}
	};

	View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.p2p_accept_btn:
				// Free-trial requests bypass the socket entirely.
				if (isFreeChat) {
					new HandleFreeChatTask(ACT_ACCEPT).execute();
				} else if (socketClientService != null) {
					// Accept waits for the server: the outcome comes back as a broadcast, and the
					// timer bounds the wait.
					socketClientService.sendResponseP2pChatRequest(reqId, ACT_ACCEPT);
					showProgressDialog();
					mTimer.start();
				} else {
					MyToast.show(R.string.msg_network_fail);
				}
				break;
			case R.id.p2p_refuse_btn:
				if (isFreeChat) {
					new HandleFreeChatTask(ACT_REFUSE).execute();
				} else if (socketClientService != null) {
					// Refusal is sent without waiting for a reply and the screen closes at once.
					socketClientService.sendResponseP2pChatRequest(reqId, ACT_REFUSE);
					MyToast.show("已拒绝该请求");
					finish();
				} else {
					MyToast.show(R.string.msg_network_fail);
				}
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_now_response_p2p_activity);

		reqId = getIntent().getIntExtra(".chat_now_req_id", 0);
		fromPlayer = getIntent().getBooleanExtra(".chat_now_req_from_player", false);
		sid = getIntent().getStringExtra(".chat_now_sid");
		// Optional; when present it supplies the free-trial flag and the request details.
		mChatNowMsg = (ChatNowMsg) getIntent().getSerializableExtra(".chat_now_msg");
		if (mChatNowMsg != null) {
			isFreeChat = mChatNowMsg.isFreeChat();
		}

		initViews();
		if (fromPlayer) {
			setTitle("我的马上聊请求");
			showMyRequest();
		} else {
			setTitle(isFreeChat ? "免费试聊请求" : "马上聊请求");
			// Cancels the notification posted under this request id now that the request is being
			// viewed.
			NewMessageNotification.cancel(this, reqId);
			showPlayerRequest();
		}

		// Registered for the whole life of the screen and unregistered in onDestroy.
		IntentFilter filter = new IntentFilter();
		filter.addAction("cn.torvivel.venus.intent.action.RECEIVE_CHATNOW_P2P_SUCCESS_MESSAGE");
		registerReceiver(responseBoradcast, filter);
	}

	private void initViews() {
		mHeadPic = (ImageView) findViewById(R.id.p2p_head_pic);
		mNameText = (TextView) findViewById(R.id.p2p_name_text);
		mHintText = (TextView) findViewById(R.id.p2p_hint_text);
		mNoteText = (TextView) findViewById(R.id.p2p_note_text);
		mAvatarText = (TextView) findViewById(R.id.p2p_avatar_text);
		mBottomLayout = (LinearLayout) findViewById(R.id.p2p_bottom_layout);
		mAcceptBtn = (Button) findViewById(R.id.p2p_accept_btn);
		mRefuseBtn = (Button) findViewById(R.id.p2p_refuse_btn);
		mAcceptBtn.setOnClickListener(onClickListener);
		mRefuseBtn.setOnClickListener(onClickListener);
	}

	/**
	 * 化身主人：显示玩家的请求（本地记录 + 请求内容）
	 */
	private void showPlayerRequest() {
		// A value of 1 selects the continue-chat hint below; any other value the new-chat hint.
		int chatOrContinue = 0;
		String note = null;
		try {
			Long accountNo = SessionContext.getInstance(this).getAccountNO();
			// Newest matching history row for this account with chat_type 5 and this request id;
			// descending id order makes queryForFirst return the latest.
			WithPlayerMessageHistory history = getHelper().getWithPlayerMessageHistoryDao()
					.queryBuilder().orderBy("id", false).where().eq("account_id", accountNo)
					.and().eq("chat_type", 5).and().eq("requestId", reqId).queryForFirst();
			if (history != null) {
				chatOrContinue = history.getChatNowFlag();
				note = history.getContent();
				if (history.getPlayer() != null) {
					playerId = history.getPlayer().getId();
				}
				if (history.getMyAvatar() != null) {
					avatarId = history.getMyAvatar().getId();
				}
			}
		} catch (Exception e) {
			// A failed query leaves the defaults, and the message extra below still applies.
			Log.e(tag, "SQLException", e);
		}
		// The extra overrides history for flag, name, head and note but only fills ids history
		// left null; history playerId 7 with extra id 9 keeps 7.
		if (mChatNowMsg != null) {
			if (playerId == null) {
				playerId = mChatNowMsg.getPlayer_id();
			}
			if (avatarId == null) {
				avatarId = mChatNowMsg.getAvatar_id();
			}
			chatOrContinue = mChatNowMsg.getChatOrContinue();
			playerName = mChatNowMsg.getName();
			playerHead = mChatNowMsg.getHead();
			note = mChatNowMsg.getNote();
		}

		// A stored Player's name and head take priority over those in the extra.
		if (playerId != null) {
			Player player = getHelper().getPlayerDao().queryForId(playerId);
			if (player != null) {
				playerName = player.getName();
				playerHead = player.getHead();
			}
		}
		// The avatar line keeps its layout default when the avatar is not stored locally.
		if (avatarId != null) {
			MyAvatar myAvatar = getHelper().getMyAvatarDao().queryForId(avatarId);
			if (myAvatar != null) {
				mAvatarText.setText("请求的化身：" + myAvatar.getName());
			}
		}

		showHead(playerHead);
		mNameText.setText(StringKit.isNotEmpty(playerName) ? playerName : "用户");
		// A server-supplied hint wins; otherwise one is chosen from chatOrContinue.
		String hint = mChatNowMsg != null ? mChatNowMsg.getHint() : null;
		if (StringKit.isEmpty(hint)) {
			hint = chatOrContinue == 1 ? "请求与您续聊" : "请求与您马上聊";
		}
		mHintText.setText(hint);
		if (StringKit.isNotEmpty(note)) {
			mNoteText.setText("留言：" + note);
			mNoteText.setVisibility(View.VISIBLE);
		}
		// Checked last so it overrides any hint set above.
		if (reqId == 0) {
			mHintText.setText("请求不存在");
			mBottomLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * 玩家：查看自己发出的请求
	 */
	private void showMyRequest() {
		// The sender cannot accept or refuse its own request.
		mBottomLayout.setVisibility(View.GONE);
		Actor actor = null;
		try {
			Long accountNo = SessionContext.getInstance(this).getAccountNO();
			// media_id is matched as text, so reqId 42 is compared as "42".
			WithActorMessageHistory history = getHelper().getWithActorMessageHistoryDao()
					.queryBuilder().orderBy("id", false).where().eq("account_id", accountNo)
					.and().eq("chat_type", 5).and().eq("media_id", String.valueOf(reqId)).queryForFirst();
			// The actor is reloaded by id from the Actor table for its head and name.
			if (history != null && history.getActor() != null) {
				actor = getHelper().getActorDao().queryForId(history.getActor().getId());
			}
		} catch (Exception e) {
			Log.e(tag, "SQLException", e);
		}
		if (actor != null) {
			showHead(actor.getHead());
			mNameText.setText(actor.getName());
		}
		mHintText.setText("您已向TA发起马上聊请求，请等待TA的回应");
		mNoteText.setText("请求编号：" + reqId);
		mNoteText.setVisibility(View.VISIBLE);
		if (StringKit.isNotEmpty(sid)) {
			mAvatarText.setText("流水号：" + sid);
		}
	}

	private void showHead(String head) {
		// An empty head URL shows the default avatar.
		if (StringKit.isNotEmpty(head)) {
			ImageLoader.getInstance().displayImage(head, mHeadPic);
		} else {
			mHeadPic.setImageResource(R.drawable.default_nor_avatar);
		}
	}

	/**
	 * 接受成功：记录提示，打开与玩家的聊天
	 */
	private void onAccepted(String hint) {
		// Without both ids the chat cannot be opened, so any hint is shown and the screen closes.
		if (playerId == null || avatarId == null) {
			if (StringKit.isNotEmpty(hint)) {
				MyToast.show(hint);
			}
			finish();
			return;
		}
		// The account may be null; the player and message are then saved without one and the
		// last-request preference is skipped.
		Account account = getHelper().getAccountDao().queryForId(
				SessionContext.getInstance(this).getAccountNO());
		Player player = getHelper().getPlayerDao().queryForId(playerId);
		// Inserted from the request's name and head when the player is not stored yet.
		if (player == null) {
			player = new Player();
			player.setId(playerId);
			player.setName(playerName);
			player.setHead(playerHead);
			player.setAccount(account);
			getHelper().getPlayerDao().createOrUpdate(player);
		}
		// On the broadcast path the hint is saved as an unread chat_type 3 message; the free-trial
		// path passes null and saves nothing.
		if (StringKit.isNotEmpty(hint)) {
			WithPlayerMessageHistory msg = new WithPlayerMessageHistory();
			msg.setType(1);
			msg.setUnread(true);
			msg.setChat_type(3);
			msg.setAccount(account);
			msg.setPlayer(player);
			msg.setMyAvatar(getHelper().getMyAvatarDao().queryForId(avatarId));
			msg.setCreateTime(new Date());
			msg.setContent(hint);
			getHelper().getWithPlayerMessageHistoryDao().create(msg);
		}
		if (account != null) {
			// The key joins account number, player id and avatar id with no separator, so account
			// 12, player 34 and avatar 5 give the suffix 12345.
			PreferenceKit.putInt(this, ".chat_now_with_player_last_req_id_"
					+ account.getAccountno() + playerId + avatarId, reqId);
		}

		Intent intent = new Intent(this, ChatActivity.class);
		intent.putExtra("target_id", playerId);
		intent.putExtra(".avatar_friends_target_id", avatarId);
		intent.putExtra("flag", 3);
		intent.putExtra("chat_now_flag", true);
		startActivity(intent);
		finish();
	}

	private void showResult(String hint) {
		// A failure without a hint shows a generic text; the buttons are hidden, so the outcome is
		// final for this screen.
		mHintText.setText(StringKit.isNotEmpty(hint) ? hint : "操作失败");
		mBottomLayout.setVisibility(View.GONE);
	}

	@Override
	protected void onDestroy() {
		// Cancelled so onFinish cannot run against a destroyed screen.
		mTimer.cancel();
		unregisterReceiver(responseBoradcast);
		// Releases only what getHelper acquired, balancing the manager's count.
		if (databaseHelper != null) {
			OpenHelperManager.releaseHelper();
			databaseHelper = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
		Intent service = new Intent(this, SocketClientService.class);
		// Bound on every start and unbound on every stop, so socketClientService is usable only
		// between them.
		bindService(service, this, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onStop() {
		unbindService(this);
		super.onStop();
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		// The cast expects the binder that SocketClientService returns for a bind in this process.
		SocketClientService.ClientSocketServiceBinder binder = (SocketClientService.ClientSocketServiceBinder) service;
		socketClientService = binder.getService();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		socketClientService = null;
	}

	BroadcastReceiver responseBoradcast = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.d(tag, "action=" + action);
			if ("cn.torvivel.venus.intent.action.RECEIVE_CHATNOW_P2P_SUCCESS_MESSAGE".equals(action)) {
				hideProgressDialog();
				mTimer.cancel();
				// Defaults to 1 when missing, which counts as failure; only 0 opens the chat.
				int code = intent.getIntExtra(".chat_now_response_callback", 1);
				String hint = intent.getStringExtra(".chat_now_hint");
				if (code == 0) {
					onAccepted(hint);
				} else {
					showResult(hint);
				}
			}
		}
	};

	/**
	 * 免费试聊请求：通过接口接受或拒绝
	 */
	class HandleFreeChatTask extends AsyncTask<Void, Void, ServiceCallback> {
		private int act;

		public HandleFreeChatTask(int act) {
			this.act = act;
		}

		@Override
		protected void onPreExecute() {
			showProgressDialog();
		}

		@Override
		protected ServiceCallback doInBackground(Void... params) {
			ServiceCallback result = null;
			try {
				// act is ACT_ACCEPT or ACT_REFUSE; avatarId is still null if neither history nor
				// the extra supplied it.
				result = ServiceManager.actorHandleFreeChatNow(ChatNowResponseP2PActivity.this,
						reqId, 2, act, avatarId);
			} catch (Exception e) {
				Logger.e(TAG, e.getMessage(), e);
			}
			return result;
		}

		@Override
		protected void onPostExecute(ServiceCallback result) {
			hideProgressDialog();
			// On accept, onAccepted(null) opens the chat without saving a hint message.
			if (result != null && result.isSuccess()) {
				if (act == ACT_ACCEPT) {
					onAccepted(null);
				} else {
					MyToast.show("已拒绝该请求");
					finish();
				}
			} else if (result != null && StringKit.isNotEmpty(result.getMessage())) {
				// The server's message replaces the hint and hides the buttons, as for a failed
				// socket response.
				showResult(result.getMessage());
			} else {
				MyToast.show(R.string.msg_network_fail);
			}
		}
	}

}
