/*
 * Runs the instant-chat request screen: the user picks free-trial or paid mode, roles, duration,
 * fee range and coupon, then sends a request and waits in a modal dialog for a match. Free
 * requests go over HTTP through ServiceManager in AsyncTasks. Paid requests go through the bound
 * SocketClientService. Both are tagged with a millisecond sid that the cancel button reuses.
 * Outcomes arrive as broadcasts handled by responseBoradcast, which either records the matched
 * actor and message in the OrmLite database and opens ChatActivity, or dismisses the wait dialog
 * and shows the reason. The receiver and database helper live from onCreate to onDestroy, and the
 * service binding from onStart to onStop.
 */
package cn.torvivel.venus.activity.chatnow;

import android.app.Activity;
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
import android.os.IBinder;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.torvivel.venus.R;
import cn.torvivel.venus.activity.BackActivity;
import cn.torvivel.venus.activity.ChatActivity;
import cn.torvivel.venus.activity.SearchFriendsRoleActivity;
import cn.torvivel.venus.activity.user.RechargeActivity;
import cn.torvivel.venus.data.ServiceManager;
import cn.torvivel.venus.domain.Account;
import cn.torvivel.venus.domain.Actor;
import cn.torvivel.venus.domain.CouponsInfo;
import cn.torvivel.venus.domain.CouponsList;
import cn.torvivel.venus.domain.ServiceCallback;
import cn.torvivel.venus.domain.StringServiceCallback;
import cn.torvivel.venus.domain.UserInfo;
import cn.torvivel.venus.domain.WithActorMessageHistory;
import cn.torvivel.venus.io.ChatNowMsg;
import cn.torvivel.venus.pojo.Lover;
import cn.torvivel.venus.service.SocketClientService;
import cn.torvivel.venus.toolkit.DatabaseHelper;
import cn.torvivel.venus.util.PropUtils;
import cn.torvivel.venus.util.SessionContext;
import cn.torvivel.venus.view.MarqueeTextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.VolleySingleton;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.weldefen.framework.kit.FileKit;
import com.weldefen.framework.kit.PreferenceKit;
import com.weldefen.framework.kit.StringKit;
import com.weldefen.framework.log.Logger;
import com.weldefen.framework.view.MyToast;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class ChatNowActivity extends BackActivity implements
		ServiceConnection {
	private final String tag = getClass().getSimpleName();

	/**
	 * Wait dialog from showWaitChatDialog, which the broadcast handlers dismiss. It is never reset
	 * to null, so once a wait dialog has been created, later failures dismiss that instance
	 * instead of setting alreadyReceiveError.
	 */
	private AlertDialog dialog;

	private TextView mChatNowFreeText;
	private TextView mChatNowNotFreeText;

	private LinearLayout mChatNowNormalLayout;
	private TextView mChatNowFreeRemind;

	private LinearLayout mChatNowTime;
	private LinearLayout mChatNowMoneyLayout;
	private LinearLayout mChatNowCouponsLayout;

	private LinearLayout mChatNowRole;
	private TextView mChatNowRoleText;

	private TextView mChatNowTimeText;
	private TextView mChatNowMoneyText;
	private TextView mChatNowMoneyNameText;
	private TextView mChatNowCouponsText;

	private EditText mChatNowEdit;
	private Button mChatNowBtn;

	/**
	 * Request codes that let onActivityResult tell the role picker's result from the coupon
	 * picker's result.
	 */
	private int REQUEST_CODE_SEARCH_ROLE = 100;
	private int REQUEST_CODE_COUPONS = 101;

	/**
	 * timeText and timeId are parallel, so the dialog row index selects both the label shown and
	 * the minutes string sent as currentTime.
	 */
	private String[] timeText = { "30 分钟", "60 分钟", "90 分钟" };
	private String[] timeId = { "30", "60", "90" };

	/**
	 * Minutes string sent with a paid request. initViews sets it to the first entry, and the send
	 * path refuses to continue while it is empty.
	 */
	private String currentTime = "";
	
	/**
	 * fee is the upper bound of the chosen money range, and totalFee is that bound times the
	 * duration step. Both start at 30 to match the first range and the first duration.
	 */
	private float fee = 30;
	private float totalFee = 30;

	private int status = 0;
	/**
	 * Comma-separated role ids returned by SearchFriendsRoleActivity. Empty means no role filter,
	 * which the send path turns into a null list.
	 */
	private String role = "";
	
	private ImageView mChatNowMoneyArrow;
	
	/**
	 * Id of the chosen coupon, empty when none; it is sent with socket requests.
	 */
	private String couponsId = "";

	/**
	 * moneyText labels line up by index with moneyId1 (min) and moneyId2 (max); index 2, for
	 * example, is the label 10-20 with min 10 and max 20.
	 */
	private String[] moneyText = { "0-30", "0-10", "10-20", "20-30" };

	//最低价
	private float[] moneyId1 = { 0, 0, 10, 20 };
	//最高价
	private float[] moneyId2 = { 30, 10, 20, 30 };

	private float currentMoneyMin = 0;
	private float currentMoneyMax = 0;
	
	private String sid;
	
	/**
	 * 1 selects the free trial sent by HTTP and 2 the paid request sent through the socket
	 * service. The mode toggles, the send button and the cancel button all branch on it.
	 */
	private int freeType = 1;
	
	private DatabaseHelper databaseHelper;

	private SocketClientService socketClientService;
	
	/**
	 * Set when a no-respond broadcast arrives before any wait dialog exists, so PostFreeChatNow
	 * does not then open a wait dialog for a request that has already failed. It is cleared when
	 * consumed.
	 */
	private boolean alreadyReceiveError = false;
	
	private boolean isMember = false;
	
	/**
	 * Actor id from the launching intent, 0 when absent; it is only passed to the coupon query.
	 */
	private Long actorId;
	
	/**
	 * Lazily acquires the OrmLite helper through OpenHelperManager, which counts its users.
	 * onDestroy releases it once and nulls the field, which keeps that count balanced.
	 */
	private DatabaseHelper getHelper() {
		if (databaseHelper == null) {
			databaseHelper = OpenHelperManager.getHelper(this,
					DatabaseHelper.class);
		}
		return databaseHelper;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.chat_now_activity);
		setTitle("马上聊");

		actorId = getIntent().getLongExtra(".chatnow_1on1_actor_id", 0);
		
		// Membership comes from the user info cached on file under a key ending with the account
		// number. A missing file leaves isMember false, which blocks free trials.
		UserInfo myUserInfo = (UserInfo)FileKit.getObject(this, "preference_local_userinfo"+SessionContext.getInstance(this).getAccountNO());
		if(myUserInfo != null && myUserInfo.isMember()){
			isMember = true;
		}
		
		// Views are bound before the helper and receiver exist, and initViews also starts the
		// coupon and free-time lookups.
		initViews();

		// The helper is opened here, ahead of receiver registration, so the response handler finds
		// it ready.
		getHelper();

		IntentFilter filter = new IntentFilter();
		filter.addAction("cn.torvivel.venus.intent.action.RECEIVE_CHATNOW_RESPONSE_MESSAGE");
		filter.addAction("cn.torvivel.venus.intent.action.RECEIVE_CHATNOW_NO_RESPOND_MESSAGE");
		filter.addAction("cn.torvivel.venus.intent.action.RECEIVE_CHATNOW_NO_RESPOND_MONEY_MESSAGE");
		filter.addAction("cn.torvivel.venus.intent.action.RECEIVE_CHATNOW_NO_RESPOND_MESSAGE_OTHER");
		// From Android 13 a runtime receiver must declare whether it is exported.
		// RECEIVER_NOT_EXPORTED limits these four actions to broadcasts sent from inside the app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(responseBoradcast, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(responseBoradcast, filter);
		}
	}

	/**
	 * Starts in free mode, with the normal layout hidden and the free reminder shown, and
	 * preselects the first duration and money range before the background lookups run.
	 */
	private void initViews() {
		
		mChatNowRole = (LinearLayout) findViewById(R.id.chat_now_role_layout);
		mChatNowFreeText = (TextView) findViewById(R.id.chat_now_free_text);
		mChatNowNotFreeText = (TextView) findViewById(R.id.chat_now_not_free_text);
	
		mChatNowNormalLayout = (LinearLayout) findViewById(R.id.chat_now_normal_layout);
		mChatNowFreeRemind = (TextView) findViewById(R.id.chat_now_free_remind);
		mChatNowFreeRemind.setVisibility(View.VISIBLE);
		mChatNowNormalLayout.setVisibility(View.GONE);

		mChatNowTime = (LinearLayout) findViewById(R.id.chat_now_time_layout);
		mChatNowRoleText = (TextView) findViewById(R.id.chat_now_role_text);
		mChatNowTimeText = (TextView) findViewById(R.id.chat_now_time_text);

		mChatNowMoneyLayout = (LinearLayout) findViewById(R.id.chat_now_money_layout);
		mChatNowMoneyText = (TextView) findViewById(R.id.chat_now_money_text);
		mChatNowMoneyNameText = (TextView) findViewById(R.id.chat_now_money_name_text);
		mChatNowMoneyArrow = (ImageView) findViewById(R.id.chat_now_money_arrow);
		
		mChatNowCouponsLayout = (LinearLayout) findViewById(R.id.chat_now_coupons_layout);
		mChatNowCouponsText = (TextView) findViewById(R.id.chat_now_coupons_text);

		mChatNowEdit = (EditText) findViewById(R.id.chat_now_edit);
		mChatNowBtn = (Button) findViewById(R.id.chat_now_button);
		// Non-members only get a disabled-looking background. The button stays clickable, and the
		// click handler explains the refusal.
		if(!isMember){
			mChatNowBtn.setBackgroundResource(R.drawable.btn_orange_disable);
		}
		

		mChatNowMoneyArrow.setVisibility(View.VISIBLE);
		mChatNowMoneyNameText.setText("费用区间");

		mChatNowFreeText.setOnClickListener(onClickListener);
		mChatNowNotFreeText.setOnClickListener(onClickListener);
		mChatNowBtn.setOnClickListener(onClickListener);

		mChatNowRole.setOnClickListener(onClickListener);
		mChatNowMoneyLayout.setOnClickListener(onClickListener);
		mChatNowCouponsLayout.setOnClickListener(onClickListener);

		mChatNowTime.setOnClickListener(onClickListener);
		mChatNowTime.setOnClickListener(onClickListener);

		// The span colors all but the last two characters: for "30 分钟" (length 5) it covers
		// indexes 0 to 2, the number and the space, and leaves the unit plain.
		SpannableString ss = new SpannableString(timeText[0]);
		ss.setSpan(
				new ForegroundColorSpan(getResources().getColor(
						R.color.text_orange)), 0, ss.length() - 2,
				Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		mChatNowTimeText.setText(ss);

		currentTime = timeId[0];

		mChatNowMoneyText.setText(moneyText[0]);

		currentMoneyMin = moneyId1[0];
		currentMoneyMax = moneyId2[0];
		
		new GetCouponsListTask().execute();
		new GetFreeChatTimeTask().execute();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Both results are applied only with RESULT_OK; any other result code leaves the current
		// role or coupon unchanged.
		if (requestCode == REQUEST_CODE_SEARCH_ROLE) {
			if (resultCode == RESULT_OK) {
				Bundle bundle = data.getExtras();
				if (bundle != null) {
					// The role string is kept as returned, comma-separated, and is split only when
					// a request is sent.
					role = bundle.getString(".search_role_type");
					String roleText = bundle.getString(".search_role_type_name");

					if(StringKit.isNotEmpty(roleText)){
						mChatNowRoleText.setText(roleText);
					} else {
						mChatNowRoleText.setText("");
					}
				}
			}
		} else if (requestCode == REQUEST_CODE_COUPONS) {
			if (resultCode == RESULT_OK) {
				Bundle bundle = data.getExtras();
				if (bundle != null) {

					couponsId = bundle.getString(".use_coupons_id");
					String couponsName = bundle.getString(".use_coupons_name");

					// A coupon without a name is treated as no coupon, so its id is cleared along
					// with the label.
					if(StringKit.isNotEmpty(couponsName)){
						mChatNowCouponsText.setText(couponsName);
					} else {
						mChatNowCouponsText.setText("");
						couponsId = "";
					}

				}
			}
		}
	}

	/**
	 * Lists the durations centered in a custom row layout. Picking one updates the label, the
	 * minutes sent and totalFee.
	 */
	private void showTimeDialog() {
		new AlertDialog.Builder(this)
				.setAdapter(
						new ArrayAdapter<String>(this,
								R.layout.select_dialog_item_cus, R.id.text1,
								timeText) {
							@Override
							public View getView(int position, View convertView,
									ViewGroup parent) {
								View view = super.getView(position,
										convertView, parent);
								TextView textView = (TextView) view
										.findViewById(R.id.text1);
								textView.setText(timeText[position]);
								textView.setGravity(Gravity.CENTER);
								return view;
							}
						}, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								SpannableString ss = new SpannableString(
										timeText[which]);
								ss.setSpan(
										new ForegroundColorSpan(getResources()
												.getColor(R.color.text_orange)),
										0,
										ss.length() - 2,
										Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
								mChatNowTimeText.setText(ss);

								currentTime = timeId[which];
								
								// totalFee scales fee by the row position: with fee 20 and the
								// 90-minute row (which 2) it becomes 60. It uses the fee in effect
								// when the duration is picked.
								totalFee = fee * (which + 1);
							}
						}).show();
	}

	/**
	 * Lists the fee ranges; picking one sets the min and max sent with paid requests.
	 */
	private void showMoneyDialog() {
		new AlertDialog.Builder(this)
				.setAdapter(
						new ArrayAdapter<String>(this,
								R.layout.select_dialog_item_cus, R.id.text1,
								moneyText) {
							@Override
							public View getView(int position, View convertView,
									ViewGroup parent) {
								View view = super.getView(position,
										convertView, parent);
								TextView textView = (TextView) view
										.findViewById(R.id.text1);
								textView.setText(moneyText[position]);
								textView.setGravity(Gravity.CENTER);
								return view;
							}
						}, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								mChatNowMoneyText.setText(moneyText[which]);
								currentMoneyMin = moneyId1[which];
								currentMoneyMax = moneyId2[which];
								
								// fee follows the range's upper bound, for example 10 for 0-10.
								fee = moneyId2[which];
							}
						}).show();
	}

	/**
	 * Routes every click on the screen by view id. The send branch also enforces membership and a
	 * 20-second gap between requests.
	 */
	View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			int id = view.getId();
			switch (id) {
				case R.id.chat_now_free_text:
					// Acts only when switching from paid, so repeated taps on the selected mode do
					// nothing. It restores the free-mode look and the disabled-looking button for
					// non-members.
					if(freeType == 2){
						mChatNowNormalLayout.setVisibility(View.GONE);
						mChatNowFreeRemind.setVisibility(View.VISIBLE);
						mChatNowFreeText.setTextColor(getResources().getColor(R.color.venus_main_color));
						mChatNowNotFreeText.setTextColor(getResources().getColor(R.color.text_gray_time));
						mChatNowFreeText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.chatnow_free_check, 0, 0, 0);
						mChatNowNotFreeText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.chatnow_free_no_check, 0, 0, 0);
						freeType = 1;
						
						if(!isMember){
							mChatNowBtn.setBackgroundResource(R.drawable.btn_orange_disable);
						}
					}
					break;
				case R.id.chat_now_not_free_text:
					// Switching to paid shows the role, time, money and coupon rows and gives
					// every user the enabled button background.
					if(freeType == 1){
						mChatNowNormalLayout.setVisibility(View.VISIBLE);
						mChatNowFreeRemind.setVisibility(View.GONE);
						mChatNowFreeText.setTextColor(getResources().getColor(R.color.text_gray_time));
						mChatNowNotFreeText.setTextColor(getResources().getColor(R.color.venus_main_color));
						mChatNowFreeText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.chatnow_free_no_check, 0, 0, 0);
						mChatNowNotFreeText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.chatnow_free_check, 0, 0, 0);
						freeType = 2;
						mChatNowBtn.setBackgroundResource(R.drawable.btn_bottom_orange);
					}
					break;
				case R.id.chat_now_role_layout:
					Intent intent = new Intent(
									ChatNowActivity.this,
									SearchFriendsRoleActivity.class);
					// The current role string is passed so the picker can show the existing
					// selection.
					intent.putExtra(".search_role_type", role);
					startActivityForResult(intent, REQUEST_CODE_SEARCH_ROLE);
					break;
				case R.id.chat_now_time_layout:
					showTimeDialog();
					break;
				case R.id.chat_now_money_layout:
					showMoneyDialog();
					break;
				case R.id.chat_now_coupons_layout:
					Intent intent1 = new Intent(ChatNowActivity.this, CouponsListFragmentActivity.class);
					// Type 1 is passed to the coupon list, and the chosen coupon comes back in
					// onActivityResult.
					intent1.putExtra(".use_coupons_type", 1);
					startActivityForResult(intent1, REQUEST_CODE_COUPONS);
					break;
				case R.id.chat_now_button:

					Date now = new Date();
					// The last send time is kept in preferences, so the 20-second gap also holds
					// across reopenings of this screen; 0 means no earlier send.
					long lastTime = PreferenceKit.getLong(ChatNowActivity.this, "preference_last_chatnow_date",0);
					if(lastTime == 0){
						long nowLong = now.getTime();
						
						// An empty role gives a null list, while "2,5" becomes the list of "2" and
						// "5".
						List<String> roleList = null;
						if(StringKit.isNotEmpty(role)){
							String[] roles = role.split(",");
							roleList = Arrays.asList(roles);
						}
						
						if(StringKit.isEmpty(currentTime)){
							MyToast.show("请先选择时间");
							break;
						}						
						
						// The timestamp is stored before the request goes out, so a send that
						// later fails for lack of the service still counts toward the 20-second
						// gap.
						PreferenceKit.putLong(ChatNowActivity.this, "preference_last_chatnow_date", nowLong);
						
						String edit = mChatNowEdit.getText().toString().trim();
						// A fresh millisecond sid tags this request, and the cancel button sends
						// the same value on either path.
						sid=String.valueOf(System.currentTimeMillis());
						if(freeType == 1){
							// A non-member in free mode is refused, and the stored time is reset
							// to 0 so the refusal does not start the 20-second wait.
							if(!isMember){
								MyToast.show("您还不是会员，开通会员才能享受免费试聊");
								PreferenceKit.putLong(ChatNowActivity.this, "preference_last_chatnow_date", 0);
								break;
							}
							MobclickAgent.onEvent(ChatNowActivity.this, "chat_request_xp");
							// The free trial is posted over HTTP, and PostFreeChatNow decides
							// whether to show the wait dialog.
							new PostFreeChatNow(edit).execute();
							return;
						} else {
							MobclickAgent.onEvent(ChatNowActivity.this, "chat_request");
							// The service field is set only in onServiceConnected, so a tap before
							// binding completes reports a network failure instead of sending.
							if (socketClientService == null) {
								MyToast.show(R.string.msg_network_fail);
								return;
							}
							socketClientService.sendChatRequest(roleList, currentTime, edit, sid, currentMoneyMin, currentMoneyMax, couponsId);
							showWaitChatDialog();
						}
						return;
					}
					
					long nowLong = now.getTime();
					// Example: a last send at 1,000,000 ms and a tap at 1,015,000 ms give 15,000,
					// which is under 20,000, so the user is told to wait; a tap at 1,020,000 goes
					// ahead. This branch repeats the steps of the first-send branch above.
					if((nowLong - lastTime) >= 20*1000){
						List<String> roleList = null;
						if(StringKit.isNotEmpty(role)){
							String[] roles = role.split(",");
							roleList = Arrays.asList(roles);
						}
						
						if(StringKit.isEmpty(currentTime)){
							MyToast.show("请先选择时间");
							break;
						}						
						
						PreferenceKit.putLong(ChatNowActivity.this, "preference_last_chatnow_date", nowLong);
						
						sid=String.valueOf(System.currentTimeMillis());
						
						String edit = mChatNowEdit.getText().toString().trim();
						if(freeType == 1){
							if(!isMember){
								MyToast.show("您还不是会员，开通会员才能享受免费试聊");
								PreferenceKit.putLong(ChatNowActivity.this, "preference_last_chatnow_date", 0);
								break;
							}
							MobclickAgent.onEvent(ChatNowActivity.this, "chat_request_xp");
							new PostFreeChatNow(edit).execute();
							return;
						} else {
							MobclickAgent.onEvent(ChatNowActivity.this, "chat_request");
							if (socketClientService == null) {
								MyToast.show(R.string.msg_network_fail);
								return;
							}
							socketClientService.sendChatRequest(roleList, currentTime, edit, sid, currentMoneyMin, currentMoneyMax, couponsId);
							showWaitChatDialog();
						}
						return;
					} else {
						MyToast.show("两次马上聊发起时间间隔不得少于20秒，请稍后再试");
					}
					
					break;
			}
		}
	};

	/**
	 * Handles the four request outcomes. A match opens the chat, while the three failure actions
	 * close the wait dialog and report the outcome in different ways.
	 */
	BroadcastReceiver responseBoradcast = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			Log.d(tag, "action=" + action);
			if("cn.torvivel.venus.intent.action.RECEIVE_CHATNOW_RESPONSE_MESSAGE".equals(action)){
				// For a match, the serialized ChatNowMsg under "obj" supplies the actor's id,
				// name, head, character and status, plus the hint and the request id.
				ChatNowMsg chatNowMsg = (ChatNowMsg) intent.getExtras()
						.getSerializable("obj");

				// The hint is stored as a message with type 1 and chat type 3, marked read and
				// owned by the current account.
				WithActorMessageHistory msg = new WithActorMessageHistory();
				msg.setType(1);
				msg.setUnread(false);
				msg.setChat_type(3);
				
				Account account = (Account) getHelper()
						.getAccountDao().queryForId(
								SessionContext.getInstance(context)
										.getAccountNO());
				msg.setAccount(account);

				Actor actor = getHelper().getActorDao()
						.queryForId(chatNowMsg.getAvatar_id());
				// An actor missing from the database, or stored with id 0, is built from the
				// message, added to the friends list cached on file for this account, and saved
				// with createOrUpdate before the message refers to it.
				if (actor == null || actor.getId() == 0) {
					actor = new Actor();
					actor.setId(chatNowMsg.getAvatar_id());
					actor.setName(chatNowMsg.getName());
					actor.setHead(chatNowMsg.getHead());
					actor.setCharacter(chatNowMsg.getCharacter());
					actor.setStatus(chatNowMsg.getStatusCode());
					actor.setAccount(account);
					
					// A missing cached list starts empty; the new entry is appended without
					// checking whether the list already holds this id.
					List<Lover> loverList = (List<Lover>)FileKit.getObject(context, "friends_actor_"+account.getAccountno());
					if(loverList == null){
						loverList = new ArrayList<Lover>();
					}
					
					Lover temp = new Lover();
					temp.type = 2;
					temp.status = actor.getStatus();
					temp.head = actor.getHead();
					temp.id = actor.getId();
					temp.name = actor.getName();
					temp.gender = actor.getGender();
					temp.character = actor.getCharacter();
					loverList.add(temp);
					
					FileKit.save(context, loverList, "friends_actor_"+account.getAccountno());
					
					getHelper().getActorDao().createOrUpdate(actor);
				}
				msg.setActor(actor);

				Date time = new Date();
				msg.setCreateTime(time);
				msg.setContent(chatNowMsg.getHint());
				getHelper().getWithActorMessageHistoryDao().create(msg);
				
				// The request id is saved under a key that joins the account number and the actor
				// id, so account 88 and actor 12 give ".chat_now_last_req_id_8812".
				PreferenceKit.putInt(ChatNowActivity.this, ".chat_now_last_req_id_"+account.getAccountno()+chatNowMsg.getAvatar_id(), chatNowMsg.getRequestId());

				// ChatActivity opens for the matched actor with flag 2 and chat_now_flag set. The
				// wait dialog is then closed, and this screen finishes.
				Intent intent2 = new Intent(ChatNowActivity.this, ChatActivity.class);
				intent2.putExtra("target_id",
						chatNowMsg.getAvatar_id());
				intent2.putExtra("flag", 2);
				intent2.putExtra("chat_now_flag", true);
				startActivity(intent2);
				
				if(dialog != null){
					dialog.dismiss();
				}
				
				finish();
				
			} else if("cn.torvivel.venus.intent.action.RECEIVE_CHATNOW_NO_RESPOND_MESSAGE".equals(action)){
				
				// If no wait dialog exists yet, the flag tells a pending PostFreeChatNow not to
				// open one. The hint is shown in an OK-only dialog.
				if(dialog != null){
					dialog.dismiss();
				} else {
					alreadyReceiveError = true;
				}
				
				String hint = intent.getStringExtra("hint");
				new AlertDialog.Builder(ChatNowActivity.this).setTitle(
						R.string.dialog_prompt).setMessage(hint).setPositiveButton(
						android.R.string.ok, null).show();
				
			} else if("cn.torvivel.venus.intent.action.RECEIVE_CHATNOW_NO_RESPOND_MONEY_MESSAGE".equals(action)){
				if(dialog != null){
					dialog.dismiss();
				} else {
					alreadyReceiveError = true;
				}
				
				String hint = intent.getStringExtra("hint");
				// Shows a fixed low-balance message; OK opens RechargeActivity, and cancel only
				// closes the dialog.
				String message = "您的TA币余额不足以支付本次订单，是否立即充值？";
				new AlertDialog.Builder(ChatNowActivity.this).setTitle(
						R.string.dialog_prompt).setMessage(message).setPositiveButton(
						android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent(ChatNowActivity.this, RechargeActivity.class);
								startActivity(intent);
							}
						}
						).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								
							}
						}).show();
				
			} else if("cn.torvivel.venus.intent.action.RECEIVE_CHATNOW_NO_RESPOND_MESSAGE_OTHER".equals(action)){
				if(dialog != null){
					dialog.dismiss();
				} else {
					alreadyReceiveError = true;
				}
				
				String hint = intent.getStringExtra("hint");
				// Other failures are reported as a toast carrying the broadcast's hint.
				MyToast.show(hint);
				
			}

		}

	};

	/**
	 * Unregisters the receiver from onCreate and releases the database helper before the
	 * superclass teardown.
	 */
	@Override
	protected void onDestroy() {

		unregisterReceiver(responseBoradcast);

		if (databaseHelper != null) {
			OpenHelperManager.releaseHelper();
			databaseHelper = null;
		}
		
		super.onDestroy();

	}

	/**
	 * Fetches usable coupons for actorId off the main thread; any exception is logged and treated
	 * as no coupons.
	 */
	class GetCouponsListTask extends AsyncTask<String, Integer, CouponsList> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected CouponsList doInBackground(String... params) {

			CouponsList mList = null;
			try {
				mList = ServiceManager.getUseCouponsList(ChatNowActivity.this, 1, 0, 10,actorId);
			} catch (Exception e) {
				Logger.e("", e.getMessage(), e);
			}
			return mList;
		}

		@Override
		protected void onPostExecute(CouponsList result) {
			super.onPostExecute(result);

			// A non-empty list preselects its first coupon, overwriting any couponsId chosen
			// before the task finished. An empty or failed result leaves the row unchanged.
			if (result != null && result.getCouponsInfoList() != null
					&& result.getCouponsInfoList().size() != 0) {{
					CouponsInfo item = result.getCouponsInfoList().get(0);
					couponsId = item.getId();
					mChatNowCouponsText.setText(item.getName());
				}

			}

		}

	}
	
	/**
	 * Loads the free-trial length behind the progress indicator and writes it into the free
	 * reminder.
	 */
	class GetFreeChatTimeTask extends AsyncTask<Void, Void, StringServiceCallback>{

		@Override
		protected StringServiceCallback doInBackground(Void... params) {
			StringServiceCallback result = null;
			try {
				result = ServiceManager.getFreeChatNowTime(ChatNowActivity.this);
			} catch (Exception e) {
				Logger.e(BackActivity.TAG, e.getMessage(), e);
			}
			return result;
		}
		
		@Override
		protected void onPreExecute() {
			showProgress();
		}
		
		@Override
		protected void onPostExecute(StringServiceCallback result) {
			hideProgress();
			if (result != null && result.isSuccess()) {
				String minutes = result.getMinutes();
				if(StringKit.isNotEmpty(minutes)){
					SpannableString ssRemind = new SpannableString("免费试聊时长为"+minutes+"分钟");
					// The prefix is 7 characters, so the span runs from the minutes to just before
					// the 2-character unit; for minutes "15" it covers indexes 7 and 8.
					ssRemind.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_orange)), 7, ssRemind.length()-2, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
					mChatNowFreeRemind.setText(ssRemind);
				}
			}
		}
		
	}

	class CalculationFeeTask extends
			AsyncTask<Void, Void, StringServiceCallback> {

		private String minutes;

		public CalculationFeeTask(String minutes) {
			this.minutes = minutes;
		}

		@Override
		protected StringServiceCallback doInBackground(Void... params) {
			StringServiceCallback result = null;
			try {
				result = ServiceManager.calculationChatnowFee(
						ChatNowActivity.this, this.minutes);
			} catch (Exception e) {
				Logger.e(BackActivity.TAG, e.getMessage(), e);
			}
			return result;
		}

		@Override
		protected void onPreExecute() {
			showProgress();
		}

		@Override
		protected void onPostExecute(StringServiceCallback result) {

			hideProgress();

			if (result != null) {
				if (result.isSuccess()) {
					mChatNowMoneyText.setText(String.valueOf(fee));
				} else {
					String message = result.getMessage();
					MyToast.show(result.getMessage());
				}
			} else {
				MyToast.show(R.string.msg_network_fail);
			}

		}

	}
	
	/**
	 * The socket service is bound while the activity is visible and is created if not running;
	 * onStop unbinds it.
	 */
	protected void onStart() {		
		super.onStart();
		Intent service = new Intent(this, SocketClientService.class);
		bindService(service, this, Activity.BIND_AUTO_CREATE);
	};
	
	protected void onStop() {
		unbindService(this);
		super.onStop();

	};

	/**
	 * Casts the binder to the service's own binder type to get the instance used for paid sends
	 * and cancels.
	 */
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		SocketClientService.ClientSocketServiceBinder binder = (SocketClientService.ClientSocketServiceBinder) service;
		socketClientService = binder.getService();
		
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		
	}

	/**
	 * Posts the free-trial request with the current sid, message text and role string, behind a
	 * progress dialog.
	 */
	class PostFreeChatNow extends AsyncTask<Void, Void, ServiceCallback>{
		
		private String edit;
		
		public PostFreeChatNow(String edit){
			this.edit = edit;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialog();
			
			
		}
		@Override
		protected ServiceCallback doInBackground(Void... params) {
			ServiceCallback result = null;
			try {
				result = ServiceManager.postFreeChatNow(ChatNowActivity.this, 1, sid, edit, role, null);
			} catch (Exception e) {
				Logger.e(BackActivity.TAG, e.toString());
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(ServiceCallback result) {
			super.onPostExecute(result);
			
			hideProgressDialog();
			
			// On success the wait dialog opens, unless a failure broadcast already arrived, in
			// which case the flag is cleared instead. Otherwise the server message, or a generic
			// failure text, is toasted.
			if(result != null && result.isSuccess()){
				
				if (alreadyReceiveError) {
					alreadyReceiveError = false;
				} else {
					showWaitChatDialog();
				}
				
			} else if(result != null && StringKit.isNotEmpty(result.getMessage())){
				MyToast.show(result.getMessage());
			} else {
				MyToast.show("免费试聊请求发送失败");
			}
			
		}
		
	}
	
	/**
	 * Cancels the free-trial request identified by the current sid; the result is not shown to the
	 * user.
	 */
	class CancelFreeChatNow extends AsyncTask<Void, Void, ServiceCallback>{
		
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		@Override
		protected ServiceCallback doInBackground(Void... params) {
			ServiceCallback result = null;
			try {
				result = ServiceManager.cancelFreeChatNow(ChatNowActivity.this, sid);
			} catch (Exception e) {
				Logger.e(BackActivity.TAG, e.toString());
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(ServiceCallback result) {
			super.onPostExecute(result);
			
			if(result != null && result.isSuccess()){
				
			}
			
		}
		
	}
	
	/**
	 * Builds the modal wait dialog and stores it in dialog for the receiver to dismiss. The
	 * waiting animation starts once the dialog is shown.
	 */
	public void showWaitChatDialog(){
		
		LayoutInflater layoutInflater = LayoutInflater.from(ChatNowActivity.this);
		View view = layoutInflater.inflate(R.layout.chat_wait_dialog, null);
		
		final ImageView waitView = (ImageView)view.findViewById(R.id.wait_chat_anim);
		MarqueeTextView waitText = (MarqueeTextView)view.findViewById(R.id.wait_chat_text);
		
		Button btnCancel = (Button)view.findViewById(R.id.wait_taxi_cancel);
		
		waitText.setText("你在冥冥注定中寻TA...TA在茫茫人海中等你...寻找小伙伴中，请稍等...");
		
		final Animation anim = AnimationUtils.loadAnimation(ChatNowActivity.this, R.anim.chat_wait_progress);
		
		dialog = new AlertDialog.Builder(this).setView(view).create();
		
		btnCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				MobclickAgent.onEvent(ChatNowActivity.this, "chat_request_cancel");
				
				// The cancel goes the way the request went: HTTP for free mode and the socket for
				// paid, both keyed by the sid of the last send.
				if(freeType == 1){
					new CancelFreeChatNow().execute();
				} else {
					socketClientService.sendCancelChatRequest(sid);
				}
				
				dialog.dismiss();
				
			}
		});
		
		// Back cannot close the dialog, so it ends only through the cancel button or a broadcast.
		dialog.setCancelable(false);
		dialog.setOnShowListener(new DialogInterface.OnShowListener(){

			@Override
			public void onShow(DialogInterface dialog) {

				if(anim != null){
					waitView.startAnimation(anim);
				}
				
			}
			
		});
		
		
		dialog.show();

	}
	
	private void getMyTaMoneyTask(final List<String> roleList) {
		String url = PropUtils.getApiHost(this) + "/v2/users/wallets?token="
				+ SessionContext.getInstance(this).getToken();
		
		 showProgressDialog();
		 
		 JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url, null,new Response.Listener<JSONObject>() {

			 @Override
			 public void onResponse(JSONObject json) {
				 
				 hideProgressDialog();
				 
				 String edit = mChatNowEdit.getText().toString().trim();
				 sid=String.valueOf(System.currentTimeMillis());
				 socketClientService.sendChatRequest(roleList, currentTime, edit, sid, currentMoneyMin, currentMoneyMax, couponsId);
				 showWaitChatDialog();
			 }
				
			 },
			 new Response.ErrorListener() {

				 @Override
				 public void onErrorResponse(VolleyError error) {
				 Log.e(tag, "VolleyError", error);
				 
				 hideProgressDialog();
				 
				 MyToast.show(R.string.msg_network_fail);
				 
				 }
				
			 });
		 
		 req.setTag(this).setRetryPolicy(
				 new DefaultRetryPolicy(5000, 0,
				 DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		 req.setShouldCache(false);
		 VolleySingleton.getInstance(this).addToRequestQueue(req);
		 
	 }

}
