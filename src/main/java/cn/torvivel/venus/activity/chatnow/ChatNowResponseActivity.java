/*
 * Shows an incoming chat-now request, lets the user accept it with one of their active avatars or
 * ignore it, and waits for the server's outcome. The request is read from the intent in onCreate.
 * The avatar list is built from the local database joined with the request's price list. Accepting
 * sends the response through the bound socket service and starts a 15-second timeout. The result
 * arrives as one of three local broadcasts. On success the activity writes a chat history row and
 * a preference entry, then hands off to the chat screen; cancel, taken-order and failure results
 * leave a centred confirm button instead.
 */
package cn.torvivel.venus.activity.chatnow;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.torvivel.venus.R;
import cn.torvivel.venus.activity.BackActivity;
import cn.torvivel.venus.activity.ChatActivity;
import cn.torvivel.venus.activity.EmotionBrowserActivity;
import cn.torvivel.venus.adapter.AvatarPriceListAdapter;
import cn.torvivel.venus.data.ServiceManager;
import cn.torvivel.venus.domain.Account;
import cn.torvivel.venus.domain.CouponsInfo;
import cn.torvivel.venus.domain.MyAvatar;
import cn.torvivel.venus.domain.Player;
import cn.torvivel.venus.domain.WithPlayerMessageHistory;
import cn.torvivel.venus.io.ChatNowMsg;
import cn.torvivel.venus.pojo.Lover;
import cn.torvivel.venus.service.SocketClientService;
import cn.torvivel.venus.toolkit.DatabaseHelper;
import cn.torvivel.venus.toolkit.NewMessageNotification;
import cn.torvivel.venus.util.PropUtils;
import cn.torvivel.venus.util.SessionContext;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.VolleySingleton;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.weldefen.framework.kit.FileKit;
import com.weldefen.framework.kit.PreferenceKit;
import com.weldefen.framework.kit.StringKit;
import com.weldefen.framework.log.Logger;
import com.weldefen.framework.view.MyToast;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ChatNowResponseActivity extends BackActivity implements ServiceConnection {
	private final String tag = getClass().getSimpleName();

	public List<Lover> avatarDataItems = new ArrayList<Lover>();// 化身

	public AvatarPriceListAdapter avatarListAdapter;// 自定义的列表适配器，用于显示

	private ChatNowMsg mChatNowMsg;
	private ImageView mResponseHead;
	private TextView mResponseName;
	private TextView mResponseHint;
	private TextView mResponseNote;
	private TextView mResponseTime;
	private TextView mResponseMoney;
	private TextView mResponseCoupons;
	private LinearLayout mResponseCouponsLayout;
	private Button mAcceptBtn;
	private Button mIgnoreBtn;

	private DatabaseHelper databaseHelper;

	/**
	 * Lazily acquires the ORMLite helper on first use; every acquisition here must be matched by
	 * the releaseHelper call in onDestroy, so the field is the single owner of that reference.
	 */
	private DatabaseHelper getHelper() {
		if (databaseHelper == null) {
			databaseHelper = OpenHelperManager.getHelper(this,
					DatabaseHelper.class);
		}
		return databaseHelper;
	}

	/**
	 * Ignore records two analytics events and closes the screen without telling the server
	 * anything; accept only opens the avatar picker, and the actual response is sent from the
	 * picker's item click.
	 */
	View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int id = v.getId();
			switch (id) {
			case R.id.response_ignore_btn:
				MobclickAgent.onEvent(ChatNowResponseActivity.this,
						"chat_response");
				MobclickAgent.onEvent(ChatNowResponseActivity.this,
						"chat_response_disagree");
				finish();
				break;
			case R.id.response_accept_btn:
				showChooseAvatarDialog();
				break;
			}
		}
	};
	// 响应请求的超时计时
	private CountDownTimer mTimer = new CountDownTimer(15000L, 1000L) {

		@Override
		public void onTick(long millisUntilFinished) {
		}

		// Fires 15 seconds after an avatar is chosen unless the success broadcast cancels it
		// first; onTick is empty because only the deadline matters, and it only clears the
		// progress dialog and shows a timeout toast without closing the screen.
		@Override
		public void onFinish() {
			hideProgressDialog();
			MyToast.show("请求超时，请检查网络");
		}
	};
	/**
	 * Set when an avatar is picked and read back later by the success broadcast to look up the
	 * avatar, build the preference key and open the chat, so it must be assigned before the
	 * response is sent.
	 */
	private long chooseAvatarId;
	/**
	 * Assigned only in onServiceConnected; until the bind started in onStart completes it stays
	 * null.
	 */
	private SocketClientService socketClientService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_now_response_activity);
		mChatNowMsg = (ChatNowMsg) getIntent().getSerializableExtra(
				".chat_now_msg");

		if (mChatNowMsg.isFreeChat()) {
			setTitle("免费试聊请求");
		} else
			setTitle("马上聊请求");
		if (mChatNowMsg != null) {
			try {
				NewMessageNotification.cancel(this,
						mChatNowMsg.getRequestId());
				String accountNo = String.valueOf(SessionContext
						.getInstance(this).getAccountNO());
				// The unread list is stored per account under a key suffixed with the account
				// number, so each account keeps its own set of pending request ids.
				List<Integer> currentChatNowUnreadList = (List<Integer>) FileKit
						.getObject(
								this,
								"preference_current_chatnow_unread"
										+ accountNo);
				if (currentChatNowUnreadList != null
						&& currentChatNowUnreadList.size() != 0) {
					// Integer.valueOf forces List.remove(Object), removing the request id by
					// value; passing the raw int would remove by index instead.
					currentChatNowUnreadList.remove(Integer
							.valueOf(mChatNowMsg.getRequestId()));
				}
				// Written back even when nothing was removed; any failure in this block is
				// swallowed so the screen still opens.
				FileKit.save(this, currentChatNowUnreadList,
						"preference_current_chatnow_unread" + accountNo);
			} catch (Exception e) {
			}
		}
		initViews();
		getHelper();
		// The avatar picker stays empty when the request carries no price list, because
		// loadActorsAvatars is the only place that fills the adapter.
		if (mChatNowMsg.getAvatarPriceList() != null)
			loadActorsAvatars(mChatNowMsg.getAvatarPriceList());

		IntentFilter filter = new IntentFilter();
		filter.addAction("cn.torvivel.venus.intent.action.RECEIVE_CHATNOW_CANCEL_MESSAGE");
		filter.addAction("cn.torvivel.venus.intent.action.RECEIVE_CHATNOW_QIANGDAN_MESSAGE");
		filter.addAction("cn.torvivel.venus.intent.action.RECEIVE_CHATNOW_SUCCESS_MESSAGE");
		// From Android 13 a runtime receiver must declare its export state; these actions are only
		// expected from inside the app, so it is registered as not exported.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(responseBoradcast, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(responseBoradcast, filter);
		}
	}

	private void initViews() {
		mResponseHead = (ImageView) findViewById(R.id.response_head_pic);
		mResponseName = (TextView) findViewById(R.id.response_name_text);
		mResponseHint = (TextView) findViewById(R.id.response_hint_text);
		mResponseNote = (TextView) findViewById(R.id.response_note_text);
		mResponseTime = (TextView) findViewById(R.id.response_time_text);
		mResponseMoney = (TextView) findViewById(R.id.response_money_text);
		mResponseCoupons = (TextView) findViewById(R.id.response_coupons_text);
		mResponseCouponsLayout = (LinearLayout) findViewById(R.id.response_coupons_layout);
		mAcceptBtn = (Button) findViewById(R.id.response_accept_btn);
		mIgnoreBtn = (Button) findViewById(R.id.response_ignore_btn);
		mAcceptBtn.setOnClickListener(onClickListener);
		mIgnoreBtn.setOnClickListener(onClickListener);
		if (mChatNowMsg != null) {
			ImageLoader mImageLoader = VolleySingleton.getInstance(this)
					.getImageLoader();
			if (StringKit.isNotEmpty(mChatNowMsg.getHead())) {
				mImageLoader.get(
						mChatNowMsg.getHead(),
						ImageLoader.getImageListener(mResponseHead,
								R.drawable.default_nor_avatar,
								R.drawable.default_nor_avatar));
			}
			mResponseName.setText(mChatNowMsg.getName());
			mResponseHint.setText(mChatNowMsg.getHint());
			mResponseNote.setText(mChatNowMsg.getNote());
			mResponseTime.setText(mChatNowMsg.getMinutes() + "分钟");
			mResponseMoney.setText(mChatNowMsg.getQuantity() + "TA币");

			// 获取优惠券信息
			new GetCouponsInfoTask(mChatNowMsg.getCouponId()).execute();

			// The coupon row is only clickable when the request names a coupon; the coupon lookup
			// task above still runs either way.
			if (StringKit.isNotEmpty(mChatNowMsg.getCouponId())) {
				mResponseCouponsLayout.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						// The page address is the configured web host plus a fixed path and the
						// coupon id, e.g. coupon id 42 gives host +
						// "/activity/couponToActivity/42".
						String url = PropUtils
								.getWebHost(ChatNowResponseActivity.this)
								+ "/activity/couponToActivity/"
								+ mChatNowMsg.getCouponId();
						Intent intent = new Intent(
								ChatNowResponseActivity.this,
								EmotionBrowserActivity.class);
						intent.putExtra("url", url);
						intent.putExtra(".emotion_title", "优惠活动");
						intent.putExtra(".web_no_title", true);
						startActivity(intent);
					}
				});
			}
		}
		// Created with no items; loadActorsAvatars, called right after initViews, supplies the
		// list through setItems.
		avatarListAdapter = new AvatarPriceListAdapter(this, null, null);
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registration in onCreate; the helper is released and nulled so a later
		// getHelper would reacquire instead of reusing a released instance.
		unregisterReceiver(responseBoradcast);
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
		// Bound on every start and unbound on every stop, so the service reference is only usable
		// while the screen is visible.
		bindService(service, this, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onStop() {
		unbindService(this);
		super.onStop();
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		SocketClientService.ClientSocketServiceBinder binder = (SocketClientService.ClientSocketServiceBinder) service;
		socketClientService = binder.getService();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
	}

	/**
	 * The dialog's only button just closes it; choosing an item is what sends the response.
	 */
	private void showChooseAvatarDialog() {
		View view = View.inflate(this, R.layout.list_dialog, null);
		ListView lv = (ListView) view.findViewById(R.id.dialog_lv);
		lv.setAdapter(avatarListAdapter);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final AlertDialog dialog = builder.setView(view).setTitle("请选择化身")
				.setPositiveButton("取消", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).show();

		// A null item sends nothing; any exception, including one from calling the socket service
		// before it is connected, is logged, and the dialog is dismissed in every case.
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				try {
					Lover item = (Lover) parent.getItemAtPosition(position);
					if (item != null) {
						chooseAvatarId = item.getId();
						socketClientService.sendResponseChatRequest(
								mChatNowMsg.getRequestId(), chooseAvatarId);
						showProgressDialog();
						// The timer runs until a success broadcast cancels it or it expires after
						// 15 seconds.
						mTimer.start();
						MobclickAgent.onEvent(ChatNowResponseActivity.this,
								"chat_response");
						MobclickAgent.onEvent(ChatNowResponseActivity.this,
								"chat_response_agree");
					}
				} catch (Exception e) {
					Logger.e(TAG, e.getMessage(), e);
				}
				dialog.dismiss();
			}

		});

	}

	/**
	 * 我的化身 列表
	 */
	public void loadActorsAvatars(List<AvatarPrice> avatarPriceList) {
		// Only avatars that are active for this account and also appear in the request's price
		// list are offered. For example, with local avatars 5 and 7 and a price list holding only
		// avatar 7 at 30, the list shows avatar 7 priced 30, and avatar 5 is dropped.
		Long accountNo = SessionContext.getInstance(this).getAccountNO();
		try {
			avatarDataItems.clear();
			RuntimeExceptionDao<MyAvatar, Long> dao = getHelper().getMyAvatarDao();
			// 只查找有效的
			QueryBuilder<MyAvatar, Long> qb = dao.queryBuilder();
			PreparedQuery<MyAvatar> pq = qb.where().eq("account_id", accountNo)
					.and().eq("active", true).prepare();
			List<MyAvatar> myAvatars = dao.query(pq);

			for (MyAvatar myAvatar : myAvatars) {
				Lover item = new Lover();
				item.type = 2;
				item.status = myAvatar.getStatus();
				item.head = myAvatar.getHead();
				item.id = myAvatar.getId();
				item.name = myAvatar.getName();
				item.gender = myAvatar.getGender();
				item.character = myAvatar.getCharacter();
				// Stops at the first price entry with a matching avatar id, so a duplicate entry
				// for the same avatar never adds the avatar twice.
				for (int i = 0; i < avatarPriceList.size(); i++) {
					AvatarPrice priceItem = avatarPriceList.get(i);
					if (myAvatar.getId().equals(priceItem.getMyAvatarId())) {
						item.setPrice(priceItem.getPrice());
						avatarDataItems.add(item);
						break;
					}
				}
			}

			// The adapter is refreshed only when the whole build succeeds; a database error is
			// logged and the adapter keeps its previous items.
			avatarListAdapter.setItems(avatarDataItems);
			avatarListAdapter.notifyDataSetChanged();

		} catch (Exception e) {
			Log.e(tag, "SQLException", e);
		}
	}

	/**
	 * 获取优惠卷信息的异步类
	 */
	class GetCouponsInfoTask extends AsyncTask<Void, Void, CouponsInfo> {
		private String id;

		public GetCouponsInfoTask(String id) {
			this.id = id;
		}

		/**
		 * Returns null when the service call throws, and onPostExecute then leaves the coupon text
		 * unchanged and shows nothing.
		 */
		protected CouponsInfo doInBackground(Void... params) {
			CouponsInfo result = null;
			try {
				result = ServiceManager.getCouponsInfo(
						ChatNowResponseActivity.this, id);

			} catch (Exception e) {
				Logger.e(TAG, e.getMessage(), e);
			}
			return result;

		}

		protected void onPreExecute() {
			// 显示一个等待框。
			showProgress();

		}

		/**
		 * On success only the coupon name is shown; a failed result shows its message as a toast
		 * unless the message is empty.
		 */
		protected void onPostExecute(CouponsInfo result) {
			hideProgress();
			if (result != null) {
				if (result.isSuccess()) {
					mResponseCoupons.setText(result.getName());
				} else {
					String message = result.getMessage();
					if (StringKit.isNotEmpty(message)) {
						MyToast.show(result.getMessage());
					}
				}
			}
		}
	}

	/**
	 * Cancel and taken-order broadcasts disable accepting by hiding that button and centring the
	 * ignore button as a confirm button. Only the success action touches the timer and progress
	 * dialog.
	 */
	BroadcastReceiver responseBoradcast = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.d(tag, "action=" + action);
			if ("cn.torvivel.venus.intent.action.RECEIVE_CHATNOW_CANCEL_MESSAGE"
					.equals(action)) {
				mResponseHint.setText("该用户已经取消订单");
				mResponseHint.setVisibility(View.VISIBLE);
				mAcceptBtn.setVisibility(View.GONE);
				mIgnoreBtn.setText("确定");
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				lp.gravity = Gravity.CENTER;
				mIgnoreBtn.setLayoutParams(lp);
			} else if ("cn.torvivel.venus.intent.action.RECEIVE_CHATNOW_QIANGDAN_MESSAGE"
					.equals(action)) {
				mResponseHint.setText("您的订单已经被抢了");
				mResponseHint.setVisibility(View.VISIBLE);
				mAcceptBtn.setVisibility(View.GONE);
				mIgnoreBtn.setText("确定");
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				lp.gravity = Gravity.CENTER;
				mIgnoreBtn.setLayoutParams(lp);
			} else if ("cn.torvivel.venus.intent.action.RECEIVE_CHATNOW_SUCCESS_MESSAGE"
					.equals(action)) {
				hideProgressDialog();
				if (mTimer != null)
					mTimer.cancel();
				// A missing code defaults to 1, so only an explicit 0 counts as accepted; any
				// other value is shown as a refusal using the hint text.
				int code = intent.getIntExtra(
						".chat_now_response_callback", 1);
				String hintResponse = intent
						.getStringExtra(".chat_now_hint");

				if (code == 0) {

					WithPlayerMessageHistory msg = new WithPlayerMessageHistory();
					msg.setType(1);
					msg.setUnread(true);
					msg.setChat_type(3);
					Account account = getHelper()
							.getAccountDao()
							.queryForId(
									SessionContext.getInstance(context)
											.getAccountNO());
					msg.setAccount(account);
					Player player = getHelper().getPlayerDao()
							.queryForId(mChatNowMsg.getPlayer_id());
					MyAvatar myAvatar = getHelper().getMyAvatarDao()
							.queryForId(chooseAvatarId);

					// When the requester is not yet stored locally, a player row is built from the
					// request's fields and saved, so the history message and the chat screen can
					// resolve it.
					if (player == null) {
						player = new Player();
						player.setId(mChatNowMsg.getPlayer_id());
						player.setName(mChatNowMsg.getName());
						player.setHead(mChatNowMsg.getHead());
						player.setCharacter(mChatNowMsg.getCharacter());
						player.setStatus(mChatNowMsg.getStatusCode());
						player.setAccount(account);
						getHelper().getPlayerDao().createOrUpdate(player);
					}
					msg.setPlayer(player);
					msg.setMyAvatar(myAvatar);
					Date datetime = new Date();
					msg.setCreateTime(datetime);
					msg.setContent(hintResponse);
					getHelper().getWithPlayerMessageHistoryDao().create(msg);

					// Remembers the request id per account, player and avatar by concatenating
					// them into the key. For example, account 100, player 25 and avatar 7 give the
					// suffix "100257".
					PreferenceKit
							.putInt(context,
									".chat_now_with_player_last_req_id_"
											+ account.getAccountno()
											+ mChatNowMsg.getPlayer_id()
											+ chooseAvatarId,
									mChatNowMsg.getRequestId());

					// Flag 3 matches the chat_type 3 written to the history row; the activity
					// finishes so going back from the chat does not return to the answered
					// request.
					Intent intent2 = new Intent(
							ChatNowResponseActivity.this,
							ChatActivity.class);
					intent2.putExtra("target_id",
							mChatNowMsg.getPlayer_id());
					intent2.putExtra(
							".avatar_friends_target_id",
							chooseAvatarId);
					intent2.putExtra("flag", 3);
					intent2.putExtra("chat_now_flag", true);
					startActivity(intent2);
					finish();
				} else {
					mResponseHint.setText(hintResponse);
					mResponseHint.setVisibility(View.VISIBLE);
					mAcceptBtn.setVisibility(View.GONE);
					mIgnoreBtn.setText("确定");
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					lp.gravity = Gravity.CENTER;
					mIgnoreBtn.setLayoutParams(lp);
				}
			}
		}
	};

}
