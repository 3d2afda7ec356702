/*
 * Lets the user renew a running one-on-one chat. On start it reads the actor id, the request id
 * and a cancel flag from the launching intent, then runs background tasks that fetch the remaining
 * time, the actor's price and the usable coupons, each filling in its own view. The user picks a
 * duration from a dialog and may pick a coupon on a separate screen. The continue button sends a
 * renewal request with a fresh sid, the chosen duration code and couponsId. On success a
 * message-history row is written through the ORMLite helper and the screen finishes with
 * RESULT_OK; while the cancel flag is set, the button stays disabled until a matching broadcast
 * arrives.
 */
package cn.torvivel.venus.activity.chatnow;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.torvivel.venus.R;
import cn.torvivel.venus.activity.BackActivity;
import cn.torvivel.venus.activity.user.RechargeActivity;
import cn.torvivel.venus.data.ServiceManager;
import cn.torvivel.venus.domain.Account;
import cn.torvivel.venus.domain.Actor;
import cn.torvivel.venus.domain.CouponsInfo;
import cn.torvivel.venus.domain.CouponsList;
import cn.torvivel.venus.domain.ServiceCallback;
import cn.torvivel.venus.domain.StringServiceCallback;
import cn.torvivel.venus.domain.WithActorMessageHistory;
import cn.torvivel.venus.toolkit.DatabaseHelper;
import cn.torvivel.venus.util.SessionContext;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.weldefen.framework.kit.PreferenceKit;
import com.weldefen.framework.kit.StringKit;
import com.weldefen.framework.log.Logger;
import com.weldefen.framework.view.MyToast;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class ChatNowContinueActivity extends BackActivity {

	private final String tag = getClass().getSimpleName();
	
	/**
	 * Both ids come from intent extras and default to 0 when missing; a reqId of 0 skips the
	 * remaining-time request.
	 */
	private Long actorId;
	private int reqId;
	
	/**
	 * When true the continue button starts disabled, and only MessageBroadcastReceiver enables it
	 * again.
	 */
	private boolean canCancel = false;
	
	private Button mChatNowContinueBtn;
	private TextView mChatNowCountDownText;
	private LinearLayout mChatNowTime;
	private TextView mChatNowTimeText;
	private TextView mChatNowMoneyText;
	private TextView mChatNowMoneyNameText;
	private ImageView mChatNowMoneyArrow;
	
	private LinearLayout mChatNowCouponsLayout;
	private TextView mChatNowCouponsText;
	private int REQUEST_CODE_COUPONS = 101;
	
	/**
	 * timeText and timeId are parallel arrays: index i is shown as timeText[i], sent as timeId[i],
	 * and also multiplies the price as i+1.
	 */
	private String[] timeText = {"30 分钟","60 分钟","90 分钟"};
	private String[] timeId = {"30","60","90"};
	/**
	 * Starts empty, but initViews sets it to timeId[0], so the "choose a time first" toast only
	 * shows if that step is skipped.
	 */
	private String currentTime = "";
	/**
	 * fee is the per-unit price parsed from the server string; totalFee is fee times the chosen
	 * index plus one.
	 */
	private float fee = 0;
	private float totalFee = 0;
	private String sid;	// 该请求的唯一标识
	private int status = 0;	// 临时变量
	/**
	 * An empty string means no coupon; it is filled by the coupon preselection or by the coupon
	 * picker's result, and passed to the renewal call as is.
	 */
	private String couponsId = "";
	private MessageBroadcastReceiver receiver;
	/**
	 * The time zone is set to GMT in onCreate, so a Date built from a millisecond duration formats
	 * as that duration itself, for example 300000 ms as 00:05:00.
	 */
	private SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss",
			Locale.CHINA);

	private DatabaseHelper databaseHelper;
	/**
	 * Opens the ORMLite helper lazily and caches it; onDestroy releases it and clears the field.
	 */
	private DatabaseHelper getHelper(){
		 if(databaseHelper == null){
			 databaseHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
		 }
		 return databaseHelper;
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_now_continue_activity);
		setTitle("对话时钟");
		// Intent extras that are absent give 0, 0 and false.
		actorId = getIntent().getLongExtra(".chatnow_1on1_actor_id", 0);
		reqId = getIntent().getIntExtra(".chatnow_request_id", 0);
		canCancel= getIntent().getBooleanExtra(".chatnow_can_cancel", false);
		formatter.setTimeZone(TimeZone.getTimeZone("GMT"));

		
		initViews();
		
		// The helper is opened here because ContinueChatNowTask reads the databaseHelper field
		// directly rather than calling getHelper().
		getHelper();
		
		// 注册广播
		receiver = new MessageBroadcastReceiver();
		// Listens for the broadcast that may re-enable the continue button; the highest priority
		// lets this receiver run ahead of others for ordered broadcasts. It must be unregistered
		// in onDestroy.
		IntentFilter filter = new IntentFilter();
		filter.addAction("fragment.RECEIVE_NO_CANCEL_CHATNOW_MESSAGE");
		filter.setPriority(Integer.MAX_VALUE);
		registerReceiver(receiver, filter);
	}
	
	private void initViews(){
		mChatNowCountDownText = (TextView) findViewById(R.id.chat_now_count_down_text);
		mChatNowTime = (LinearLayout) findViewById(R.id.chat_now_time_layout);
		mChatNowTimeText = (TextView) findViewById(R.id.chat_now_time_text);
		mChatNowMoneyText = (TextView) findViewById(R.id.chat_now_money_text);
		mChatNowMoneyNameText = (TextView) findViewById(R.id.chat_now_money_name_text);
		
		mChatNowMoneyArrow = (ImageView) findViewById(R.id.chat_now_money_arrow);
		mChatNowCouponsLayout = (LinearLayout) findViewById(R.id.chat_now_coupons_layout);
		mChatNowCouponsText = (TextView) findViewById(R.id.chat_now_coupons_text);		
		mChatNowContinueBtn = (Button) findViewById(R.id.chat_now_continue_button);		
		
		// With the cancel flag set, the user cannot renew until the matching broadcast arrives.
		if(canCancel){
			mChatNowContinueBtn.setEnabled(false);
		}
		mChatNowMoneyArrow.setVisibility(View.INVISIBLE);
		mChatNowMoneyNameText.setText("服务定价");
		
		mChatNowContinueBtn.setOnClickListener(onClickListener);
		mChatNowTime.setOnClickListener(onClickListener);
		mChatNowCouponsLayout.setOnClickListener(onClickListener);
		
		// The span runs from 0 to length-2, so for "30 分钟" (5 chars) it colours "30 " and leaves
		// the two-character unit plain.
		SpannableString ss = new SpannableString(timeText[0]);
		ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_orange)), 0, ss.length() - 2, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		mChatNowTimeText.setText(ss);
		// Preselects the first option, "30", matching the text set just above.
		currentTime = timeId[0];
		// 获取倒计时
		if(reqId != 0)
			new GetTimeRestTask().execute();
		// 获取定价
		new GetActorPriceTask().execute();
		// Price and coupons are always fetched; these tasks run without waiting for one another.
		new GetCouponsListTask().execute();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful return from the coupon picker is handled; a cancelled pick keeps the
		// current coupon.
		if (requestCode == REQUEST_CODE_COUPONS && resultCode == Activity.RESULT_OK) {
			Bundle bundle = data.getExtras();
			if (bundle != null) {
				couponsId = bundle.getString(".use_coupons_id");
				String couponsName = bundle.getString(".use_coupons_name");
				// An empty name clears both the label and couponsId, so the renewal is sent
				// without a coupon.
				if(StringKit.isNotEmpty(couponsName)){
					mChatNowCouponsText.setText(couponsName);
				}else{
					mChatNowCouponsText.setText("");
					couponsId = "";
				}
			}
		}
	}

	View.OnClickListener onClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			int id = v.getId();
			switch (id) {
			case R.id.chat_now_time_layout:
				showTimeDialog();
				break;
			case R.id.chat_now_coupons_layout:
				// Opens the coupon list with use type 2 and the actor id; the pick comes back in
				// onActivityResult.
				Intent intent1 = new Intent(ChatNowContinueActivity.this,CouponsListFragmentActivity.class);
				intent1.putExtra(".use_coupons_type", 2);
				intent1.putExtra(".coupons_actor_id", actorId);
				startActivityForResult(intent1, REQUEST_CODE_COUPONS);
				break;
			case R.id.chat_now_continue_button:
				if (StringKit.isEmpty(currentTime)) {
					MyToast.show("请先选择时间");
				}  else {
					// Each tap creates a new sid from the current millisecond time, which
					// identifies this renewal request.
					sid = String.valueOf(System.currentTimeMillis());
					MobclickAgent.onEvent(ChatNowContinueActivity.this, "chat_request_renew");
					new ContinueChatNowTask("").execute();
				}
				break;
			default:
				break;
			}
		}
	};
	
	private void showTimeDialog() {
		// The adapter centres each row and sets its text from timeText by position.
		new AlertDialog.Builder(ChatNowContinueActivity.this).setAdapter(new ArrayAdapter<String>(this, R.layout.select_dialog_item_cus, R.id.text1, timeText){
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				TextView tv = (TextView) v.findViewById(R.id.text1);
				tv.setText(timeText[position]);
				tv.setGravity(Gravity.CENTER);
				return v;
			}
		}, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				SpannableString ss = new SpannableString(timeText[which]);
				ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_orange)), 0, ss.length() - 2, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
				mChatNowTimeText.setText(ss);
				// Choosing index 1 sends "60" and, with fee 10, sets totalFee to 10 × 2 = 20.
				currentTime = timeId[which];
				totalFee = fee * (which+1);
			}
		}).show();
	}
	
	@Override
	protected void onDestroy() {
		// The receiver was registered in onCreate, so it has to be removed here before the
		// activity goes away.
		unregisterReceiver(receiver);//这里需要清除掉广播接受器否则会报错
		if (databaseHelper != null) {
			OpenHelperManager.releaseHelper();
			databaseHelper = null;
		}
		super.onDestroy();
	} 
	
	class ContinueChatNowTask extends AsyncTask<Void, Void, ServiceCallback> {

		private String edit;
		
		public ContinueChatNowTask(String edit) {
			this.edit = edit;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialog();
		}

		@Override
		protected ServiceCallback doInBackground(Void... arg0) {
			// A thrown exception is logged and yields null, which onPostExecute reports as a
			// failed send.
			ServiceCallback callback = null;
			try {
				callback = ServiceManager.continueMyChatNow(ChatNowContinueActivity.this, sid, reqId, currentTime, edit, couponsId);
			} catch (Exception e) {
				Logger.e(TAG, e.toString());
			}
			return callback;
		}

		@Override
		protected void onPostExecute(ServiceCallback result) {
			super.onPostExecute(result);
			hideProgressDialog();
			if (result != null && result.isSuccess()) {
				// 添加一条续聊请求消息
				try {
					WithActorMessageHistory msg = new WithActorMessageHistory();
					// Writes a read, local message noting that the renewal was sent; type 1 and
					// chat_type 3 are the fixed values this record uses.
					msg.setType(1);
					msg.setUnread(false);
					msg.setChat_type(3);
					// The account is looked up by the session's account number and the actor by
					// actorId; either lookup may find nothing, and the message is still created.
					Account account = databaseHelper.getAccountDao().queryForId(SessionContext.getInstance(ChatNowContinueActivity.this).getAccountNO());
					msg.setAccount(account);
					Actor actor = (Actor) databaseHelper.getActorDao().queryForId(actorId);
					msg.setActor(actor);
					Date datetime = new Date();
					msg.setCreateTime(datetime);
					msg.setContent("您的续聊请求发送成功，请等待对方处理。");
					databaseHelper.getWithActorMessageHistoryDao().create(msg);
					// The result is set before finish so the calling screen receives RESULT_OK.
					setResult(RESULT_OK);
					finish();
				} catch (Exception e) {
				
				}
			} else if(result != null){
				// Code "1" means the balance is too low; the dialog offers to open
				// RechargeActivity, and cancel just closes it.
				if("1".equals(result.getCode())){
					String message = "您的TA币余额不足以支付本次续聊订单，是否立即充值？";
					new AlertDialog.Builder(ChatNowContinueActivity.this)
					.setTitle(R.string.dialog_prompt)
					.setMessage(message)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					
						public void onClick(DialogInterface dialog, int which) {
							Intent intent=new Intent(ChatNowContinueActivity.this,RechargeActivity.class);
							startActivity(intent);									
						}
					})
					.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						
						public void onClick(DialogInterface dialog, int which) {
						
						}
					}).show();
				}else{
					// Any other failure code shows the server's message in a plain dialog.
					String hint = result.getMessage();
					new AlertDialog.Builder(ChatNowContinueActivity.this).setTitle(R.string.dialog_prompt).setMessage(hint)
					.setPositiveButton(android.R.string.ok, null).show();
				}
			}else{
				// A null result means the call threw or returned nothing.
				MyToast.show("续聊请求发送失败");
			}
		}
	}
	
	class GetCouponsListTask extends AsyncTask<String, Integer, CouponsList> { 
    	@Override
    	protected void onPreExecute() {
    		super.onPreExecute();
    	}
        @Override
        protected CouponsList doInBackground(String... params) { 
        	CouponsList mList = null;
            try {
            	// 优惠券使用类型 2，与选择优惠券页面传入的类型一致
            	mList = ServiceManager.getUseCouponsList(ChatNowContinueActivity.this, 2, 0 ,10, actorId);
            } catch (Exception e) { 
            	Logger.e("", e.getMessage(),e);
            } 
            return mList;
        } 
        
        @Override
        protected void onPostExecute(CouponsList result) {
            super.onPostExecute(result);
            // Preselects the first usable coupon, if any, so it is applied unless the user picks
            // another.
            if(result != null && result.getCouponsInfoList() != null && result.getCouponsInfoList().size() != 0){
         	   CouponsInfo item = result.getCouponsInfoList().get(0);
         	   couponsId = item.getId();
         	   mChatNowCouponsText.setText(item.getName());
            }
        }  
	}
	
	class GetActorPriceTask extends AsyncTask<Void, Void, StringServiceCallback> {

		@Override
		protected void onPreExecute() {
			showProgress();
		}
		
		@Override
		protected StringServiceCallback doInBackground(Void... params) {
			StringServiceCallback callback = null;
			try {
				callback = ServiceManager.getActorChatNowPrice(ChatNowContinueActivity.this, actorId);
			} catch (Exception e) {
				Logger.e(TAG, e.getMessage(), e);
			}
			return callback;
		}

		@Override
		protected void onPostExecute(StringServiceCallback result) {
			hideProgress();
			if (result != null) {
				if(result.isSuccess()){
					String price = result.getPrice();
					// An empty price leaves the text, fee and totalFee unchanged.
					if(StringKit.isNotEmpty(price)){
						mChatNowMoneyText.setText(price);
						// Resets totalFee to a single unit of fee.
						fee = Float.parseFloat(price);
						totalFee = fee;
					}
				}else{
					result.getMessage();
					MyToast.show(result.getMessage());
				}
			}
		}
	}
	
	class GetTimeRestTask extends AsyncTask<Void, Void, StringServiceCallback> {

		@Override
		protected void onPreExecute() {
			showProgress();
		}
		
		@Override
		protected StringServiceCallback doInBackground(Void... params) {
			StringServiceCallback callback = null;
			try {
				callback = ServiceManager.getChatNowRestTime(ChatNowContinueActivity.this, reqId);
			} catch (Exception e) {
				Logger.e(TAG, e.getMessage(), e);
			}
			return callback;
		}

		@Override
		protected void onPostExecute(StringServiceCallback result) {
			hideProgress();
			if (result != null) {
				if(result.isSuccess()){
					// The remaining time is in minutes, and 0 leaves the countdown text untouched.
					int rest = result.getRestTime();
					if(rest !=0){
						// Minutes become milliseconds, for example 5 becomes 300000 and shows as
						// 00:05:00.
						Date date = new Date(rest*1000*60);
						mChatNowCountDownText.setText(formatter.format(date));
						@SuppressWarnings("unused")
						CountDownTimer timer = new CountDownTimer(rest*1000*60, 1000) {
					           @Override
					           public void onTick(long millisUntilFinished) {
					        	   Date date = new Date(millisUntilFinished);
					        	   mChatNowCountDownText.setText(formatter.format(date));
					           }
					           @Override
					           public void onFinish() {

					           }
					       }.start();
					}
				}else{
					result.getMessage();
					MyToast.show(result.getMessage());
				}
			}
		}
	}
	
	private class MessageBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.d(tag, "action="+action);
			if("fragment.RECEIVE_NO_CANCEL_CHATNOW_MESSAGE".equals(action)){
				// The button is enabled only if the broadcast's request id equals the last request
				// id stored in preferences under a key made from the account number and the actor
				// id.
				int requestid = intent.getIntExtra("requestid",0);
				int currentRequestid = PreferenceKit.getInt(ChatNowContinueActivity.this, ".chat_now_last_req_id_" + SessionContext.getInstance(ChatNowContinueActivity.this).getAccountNO() + String.valueOf(actorId), 0);
				if (requestid == currentRequestid) {
					mChatNowContinueBtn.setEnabled(true);
				}
			}
		}
	 
	}

}
