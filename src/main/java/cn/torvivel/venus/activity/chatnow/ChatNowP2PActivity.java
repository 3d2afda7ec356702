/*
 * Lets the user invite one actor, whose id comes from the launching intent, to an immediate
 * one-on-one chat, either as a free trial or as a paid timed session. Creating the screen starts
 * background tasks that load the price, pick the first usable coupon and ask whether a free trial
 * is allowed; their results set the shared fields and switch between the free and normal layouts.
 * Pressing the button sends the request through a server call (free) or the bound socket service
 * (paid), then shows a progress dialog and starts a ten-second timer. A broadcast receiver ends
 * the wait: on success it either stores a local history row and opens the chat, or hands requestid
 * and sid back to the caller; on failure it just finishes.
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
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.torvivel.venus.R;
import cn.torvivel.venus.activity.BackActivity;
import cn.torvivel.venus.activity.ChatActivity;
import cn.torvivel.venus.data.ServiceManager;
import cn.torvivel.venus.domain.Account;
import cn.torvivel.venus.domain.Actor;
import cn.torvivel.venus.domain.CouponsInfo;
import cn.torvivel.venus.domain.CouponsList;
import cn.torvivel.venus.domain.ServiceCallback;
import cn.torvivel.venus.domain.StringServiceCallback;
import cn.torvivel.venus.domain.WithActorMessageHistory;
import cn.torvivel.venus.pojo.Lover;
import cn.torvivel.venus.service.SocketClientService;
import cn.torvivel.venus.toolkit.DatabaseHelper;
import cn.torvivel.venus.util.PropUtils;
import cn.torvivel.venus.util.SessionContext;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.VolleySingleton;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.weldefen.framework.kit.StringKit;
import com.weldefen.framework.log.Logger;
import com.weldefen.framework.view.MyToast;
import com.umeng.analytics.MobclickAgent;

import java.util.Date;

import org.json.JSONObject;

/**
 * 想要马上聊
 */
public class ChatNowP2PActivity extends BackActivity implements ServiceConnection{

    /**
     * Used only with android Log; the inner tasks log through TAG and Logger instead.
     */
    private final String tag = this.getClass().getSimpleName();

    /**
     * Obtained lazily by getHelper and released in onDestroy; null means no helper is currently
     * held.
     */
    private DatabaseHelper databaseHelper;

    private LinearLayout mChatNowFreeOrNotLayout;
    private LinearLayout mChatNowRole;
    private LinearLayout mChatNowRoleLine;
    private TextView mChatNowFreeText;
    private TextView mChatNowNotFreeText;
    private TextView mChatNowFreeRemind;

    private LinearLayout mChatNowNormalLayout;
    private LinearLayout mChatNowTime;
    private TextView mChatNowRoleText;
    private TextView mChatNowTimeText;
    private TextView mChatNowMoneyText;
    private TextView mChatNowMoneyNameText;
    private ImageView mChatNowMoneyArrow;
    private LinearLayout mChatNowCouponsLayout;
    private TextView mChatNowCouponsText;
    private EditText mChatNowEdit;
    private Button mChatNowBtn;
    /**
     * Request codes for startActivityForResult; onActivityResult reacts only to the coupon code.
     */
    private int REQUEST_CODE_SEARCH_ROLE = 100;
    private int REQUEST_CODE_COUPONS = 101;

    /**
     * timeText and timeId are parallel arrays: entry i is the label shown in the dialog and the
     * minute value sent with the request, so both must keep the same length and order.
     */
    private String[] timeText = {"30 分钟", "60 分钟", "90 分钟"};
    private String[] timeId = {"30", "60", "90"};

    /**
     * Minute value of the chosen entry; an empty string blocks sending, but initViews sets it to
     * the first entry at once.
     */
    private String currentTime = "";
    /**
     * fee is the unit price parsed by GetActorPriceTask; totalFee is fee times the chosen position
     * plus one, e.g. fee 10 and "90 分钟" (position 2) gives 30.
     */
    private float fee = 0;
    private float totalFee = 0;
    private int status;
    /**
     * Filled from the intent in onCreate and 0 when the extra is absent; every server call and
     * socket request for this screen is keyed by it.
     */
    private Long actorId;
    /**
     * Empty string means no coupon; set to the first listed coupon by GetCouponsListTask and
     * replaced or cleared by onActivityResult.
     */
    private String couponsId = "";

    /**
     * When true, a successful request is stored locally and ChatActivity is opened; when false,
     * the ids are returned to the caller instead.
     */
    private boolean isFromOutside = false;
    /**
     * Stays 2 until GetCanFreeChatTask reports that a free trial is allowed; the click handler and
     * AddAvatarTask branch on it to choose the send path.
     */
    private int freeType = 2;//1代表免费，2代表普通
    /**
     * When true, the send button first adds the actor as a friend through AddAvatarTask, which
     * then performs the same send.
     */
    private boolean isFromFind = false; //是否从找朋友进入
    /**
     * Timestamp string created at each send; it travels with the request and comes back in the
     * result intent or the stored history row, linking the two.
     */
    private String sid;

    /**
     * Set in onServiceConnected; stays null until the binding started in onStart completes, which
     * the paid send path checks.
     */
    private SocketClientService socketClientService;


    /**
     * One listener for every clickable view; the view id selects the action.
     */
    View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.chat_now_free_text:
                    // Only switches when currently normal, so repeated taps on the free option do
                    // nothing; free mode hides the time, price and coupon block and shows the
                    // reminder.
                    if(freeType == 2){
                        mChatNowNormalLayout.setVisibility(View.GONE);
                        mChatNowFreeRemind.setVisibility(View.VISIBLE);
                        mChatNowFreeText.setTextColor(getResources().getColor(R.color.venus_main_color));
                        mChatNowNotFreeText.setTextColor(getResources().getColor(R.color.text_gray_time));
                        mChatNowFreeText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.chatnow_free_check, 0, 0, 0);
                        mChatNowNotFreeText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.chatnow_free_no_check, 0, 0, 0);
                        freeType = 1;
                    }
                    break;
                case R.id.chat_now_not_free_text:
                    // Mirror of the free switch: restores the normal block, hides the reminder and
                    // swaps the check icons back.
                    if(freeType == 1){
                        mChatNowNormalLayout.setVisibility(View.VISIBLE);
                        mChatNowFreeRemind.setVisibility(View.GONE);
                        mChatNowFreeText.setTextColor(getResources().getColor(R.color.text_gray_time));
                        mChatNowNotFreeText.setTextColor(getResources().getColor(R.color.venus_main_color));
                        mChatNowFreeText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.chatnow_free_no_check, 0, 0, 0);
                        mChatNowNotFreeText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.chatnow_free_check, 0, 0, 0);
                        freeType = 2;
                    }
                    break;
                case R.id.chat_now_time_layout:
                    showTimeDialog();
                    break;
                case R.id.chat_now_coupons_layout:
                    // Opens the coupon list for this actor with type 2; the chosen coupon comes
                    // back through onActivityResult under REQUEST_CODE_COUPONS.
                    Intent couponsIntent = new Intent(ChatNowP2PActivity.this, CouponsListFragmentActivity.class);
                    couponsIntent.putExtra(".use_coupons_type", 2);
                    couponsIntent.putExtra(".coupons_actor_id", actorId);
                    ChatNowP2PActivity.this.startActivityForResult(couponsIntent, REQUEST_CODE_COUPONS);
                    break;
                case R.id.chat_now_button:
                    // Guard for an empty time; with the default set in initViews it only fires if
                    // currentTime was cleared.
                    if (StringKit.isEmpty(currentTime)) {
                        MyToast.show("请先选择时间");
                        return;
                    }
                    if(isFromFind){
                        new AddAvatarTask().execute();
                    }else{
                        MobclickAgent.onEvent(ChatNowP2PActivity.this, "chat_request_straight");
                        String edit = mChatNowEdit.getText().toString().trim();
                        // The sid is made before either send so the request, the broadcast result
                        // and the stored history row all carry the same value.
                        sid = String.valueOf(System.currentTimeMillis());
                        // Free path: PostFreeChatNow only reacts to failure, so the dialog and
                        // timer started here are ended by a broadcast, the timer's own finish, or
                        // that failure branch.
                        if(freeType == 1){
                            new PostFreeChatNow(edit).execute();
                            showProgressDialog();
                            mTimer.start();
                        }else{
                            // The paid path needs the bound socket service; without it the user
                            // gets a network-failure toast and nothing is sent.
                            if (socketClientService == null) {
                                MyToast.show(R.string.msg_network_fail);
                                return;
                            }
                            // Sends actor, minutes, message, sid and coupon over the socket; the
                            // answer arrives as one of the two broadcasts registered in onCreate.
                            socketClientService.sendP2pChatRequest(actorId, currentTime, edit, sid, couponsId);
                            showProgressDialog();
                            mTimer.start();
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Creates the helper on first use and returns the cached one afterwards.
     */
    private DatabaseHelper getHelper() {
        if (databaseHelper == null) {
            databaseHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
        }
        return databaseHelper;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_now_activity);
        setTitle("邀请马上聊");
        // Reads the three launch extras before initViews, because initViews starts tasks that use
        // actorId.
        actorId = getIntent().getLongExtra(".chatnow_1on1_actor_id", 0);
        isFromOutside = getIntent().getBooleanExtra(".chatnow_1on1_outside", false);
        isFromFind = getIntent().getBooleanExtra(".chatnow_1on1_find_friend", false);
        initViews();
        getHelper();
        // The receiver listens for the success and failure actions of a sent request; it is
        // unregistered in onDestroy, matching this registration.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("cn.torvivel.venus.intent.action.RECEIVE_CHATNOW_P2P_PUT_SUCSSES_MESSAGE");
        intentFilter.addAction("fragment.RECEIVE_CHATNOW_P2P_PUT_FAIL_MESSAGE");
        // From API 33 a runtime receiver must state whether it is exported; RECEIVER_NOT_EXPORTED
        // limits delivery to broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(responseBoradcast, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(responseBoradcast, intentFilter);
        }
    }

    private void initViews() {
        mChatNowFreeOrNotLayout = (LinearLayout) findViewById(R.id.chat_now_free_or_not_layout);
        mChatNowRole = (LinearLayout) findViewById(R.id.chat_now_role_layout);
        mChatNowRoleLine = (LinearLayout) findViewById(R.id.chat_now_role_line);
        mChatNowFreeText = (TextView) findViewById(R.id.chat_now_free_text);
        mChatNowNotFreeText = (TextView) findViewById(R.id.chat_now_not_free_text);
        mChatNowFreeRemind = (TextView) findViewById(R.id.chat_now_free_remind);
        // The free-or-paid chooser and the reminder start hidden and are revealed only when
        // GetCanFreeChatTask or GetFreeChatTimeTask succeed.
        mChatNowFreeOrNotLayout.setVisibility(View.GONE);
        mChatNowRoleLine.setVisibility(View.GONE);
        mChatNowFreeRemind.setVisibility(View.GONE);

        mChatNowNormalLayout = (LinearLayout) findViewById(R.id.chat_now_normal_layout);
        mChatNowNormalLayout.setVisibility(View.VISIBLE);

        mChatNowTime = (LinearLayout) findViewById(R.id.chat_now_time_layout);
        mChatNowRoleText = (TextView) findViewById(R.id.chat_now_role_text);
        mChatNowTimeText = (TextView) findViewById(R.id.chat_now_time_text);
        mChatNowMoneyText = (TextView) findViewById(R.id.chat_now_money_text);
        mChatNowMoneyNameText = (TextView) findViewById(R.id.chat_now_money_name_text);
        mChatNowMoneyArrow = (ImageView) findViewById(R.id.chat_now_money_arrow);
        mChatNowCouponsLayout = (LinearLayout) findViewById(R.id.chat_now_coupons_layout);
        mChatNowCouponsText = (TextView) findViewById(R.id.chat_now_coupons_text);
        mChatNowEdit = (EditText) findViewById(R.id.chat_now_edit);
        mChatNowBtn = (Button) findViewById(R.id.chat_now_button);

        mChatNowRole.setVisibility(View.GONE);
        mChatNowRoleLine.setVisibility(View.GONE);

        // INVISIBLE, unlike GONE, keeps the arrow's space in the row.
        mChatNowMoneyArrow.setVisibility(View.INVISIBLE);
        mChatNowMoneyNameText.setText("服务定价");

        mChatNowFreeText.setOnClickListener(onClickListener);
        mChatNowNotFreeText.setOnClickListener(onClickListener);
        mChatNowBtn.setOnClickListener(onClickListener);
        mChatNowRole.setOnClickListener(onClickListener);
        mChatNowTime.setOnClickListener(onClickListener);
        mChatNowCouponsLayout.setOnClickListener(onClickListener);
        // The span colours all but the last two characters: "30 分钟" has length 5, so indices 0 to
        // 3 ("30 ") are orange and the unit stays plain.
        SpannableString ss = new SpannableString(timeText[0]);
        ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_orange)), 0, ss.length() - 2, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        mChatNowTimeText.setText(ss);
        // Preselects the first duration so the button works without opening the dialog.
        currentTime = timeId[0];
        // The three tasks are started in this order, and each updates its own fields and views
        // when it completes.
        new GetActorPriceTask().execute();
        new GetCouponsListTask().execute();
        new GetCanFreeChatTask().execute();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Acts only on a coupon pick that returned resultCode -1, which is Activity.RESULT_OK;
        // cancelled picks leave the current coupon in place.
        if(requestCode != REQUEST_CODE_SEARCH_ROLE && requestCode == REQUEST_CODE_COUPONS && resultCode == -1){
            Bundle bundle = data.getExtras();
            if(bundle != null){
                couponsId = bundle.getString(".use_coupons_id");
                String couponsName = bundle.getString(".use_coupons_name");
                //如果有可用优惠券
                if(StringKit.isNotEmpty(couponsName)){
                    mChatNowCouponsText.setText(couponsName);
                }else{
                    mChatNowCouponsText.setText("");
                    couponsId = "";
                }
            }
        }
    }

    private void showTimeDialog() {
        // The adapter uses a custom row layout and re-sets and centres each row's text in getView.
        new AlertDialog.Builder(this).setAdapter(new ArrayAdapter<String>(ChatNowP2PActivity.this, R.layout.select_dialog_item_cus, R.id.text1, timeText){
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v =  super.getView(position, convertView, parent);
                TextView tv = (TextView) v.findViewById(R.id.text1);
                tv.setText(timeText[position]);
                tv.setGravity(Gravity.CENTER);
                return v;
            }
        },
                new DialogInterface.OnClickListener() {
                    public void onClick(
                            DialogInterface dialog, int which) {
                        // Same colouring as in initViews, applied to the chosen label.
                        SpannableString ss = new SpannableString(timeText[which]);
                        ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_orange)), 0, ss.length() - 2, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                        mChatNowTimeText.setText(ss);
                        currentTime = timeId[which];
                        // Position 0, 1, 2 gives 1x, 2x, 3x the unit fee.
                        totalFee = fee*(which+1);
                    }
                }).show();

    }

    @Override
    protected void onDestroy() {
        // Unregisters the receiver registered in onCreate and releases the helper once; the null
        // check keeps releaseHelper from running without a held helper.
        unregisterReceiver(responseBoradcast);
        if(databaseHelper != null) {
            OpenHelperManager.releaseHelper();
            databaseHelper = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Binding in onStart and unbinding in onStop keep the service connection to the visible
        // period of the screen.
        Intent service = new Intent(this, SocketClientService.class);
        bindService(service, this, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        unbindService(this);
        super.onStop();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // The cast relies on the service returning its ClientSocketServiceBinder, which exposes
        // the service instance directly.
        SocketClientService.ClientSocketServiceBinder socketClientServiceBinder = (SocketClientService.ClientSocketServiceBinder)service;
        socketClientService = socketClientServiceBinder.getService();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {

    }


    /**
     * Fetches the wallet by GET with the session token in the query; success only hides the
     * dialog, while errors log, hide it and show a network-failure toast.
     */
    private void getMyTaMoneyTask() {
        String url = PropUtils.getApiHost(this) + "/v2/users/wallets?"
                + "token=" + SessionContext.getInstance(this).getToken();

        showProgressDialog();
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET,
                url,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject obj) {
                        hideProgressDialog();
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
        // 5000 ms timeout, zero retries and backoff 1.0 mean a single attempt; tagging with this
        // activity lets the queue cancel requests by tag, and caching is turned off.
        req.setTag(this).setRetryPolicy(new DefaultRetryPolicy(5000, 0, 1.0F));
        req.setShouldCache(false);
        VolleySingleton.getInstance(this).addToRequestQueue(req);
    }

    /**
     * 获取免费试聊时长
     */
    class GetFreeChatTimeTask extends AsyncTask<Void, Void, StringServiceCallback> {
        @Override
        protected StringServiceCallback doInBackground(Void... params) {
            StringServiceCallback result = null;
            try {
                result = ServiceManager.getFreeChatNowTime(ChatNowP2PActivity.this);
            } catch (Exception e) {
                Logger.e(TAG, e.getMessage(), e);
            }
            return result;
        }

        protected void onPreExecute() {
            showProgress();
        }

        protected void onPostExecute(StringServiceCallback result) {
            hideProgress();
            if (result != null){
                if(result.isSuccess()){
                    String minutes = result.getMinutes();
                    if(StringKit.isNotEmpty(minutes)){
                        // The prefix "免费试聊时长为" is 7 characters, so the span runs from index 7 to
                        // two before the end: for minutes "5" the text has length 10 and only
                        // index 7, the number, is coloured.
                        SpannableString ssRemind = new SpannableString("免费试聊时长为"+minutes+"分钟");
                        ssRemind.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_orange)), 7, ssRemind.length() - 2, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                        mChatNowFreeRemind.setText(ssRemind);
                        mChatNowFreeRemind.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    /**
     * 判断当前是否能免费试聊
     */
    class GetCanFreeChatTask extends AsyncTask<Void, Void, StringServiceCallback> {
        @Override
        protected StringServiceCallback doInBackground(Void... params) {
            StringServiceCallback result = null;
            // A thrown exception leaves the result null, which counts as not allowed below.
            try {
                result = ServiceManager.getCanFreeChatNow(ChatNowP2PActivity.this, actorId);
            } catch (Exception e) {
                Logger.e(TAG, e.getMessage(), e);
            }
            return result;
        }

        protected void onPreExecute() {
            showProgress();
        }

        protected void onPostExecute(StringServiceCallback result) {
            hideProgress();
            // Allowed: switch to free mode, show the chooser, hide the normal block and fetch the
            // trial length.
            if (result != null && result.isSuccess()){
                if(result.isCanFreeChat()){
                    freeType = 1;
                    mChatNowFreeOrNotLayout.setVisibility(View.VISIBLE);
                    mChatNowNormalLayout.setVisibility(View.GONE);
                    new GetFreeChatTimeTask().execute();
                }else{
                    freeType = 2;
                    mChatNowFreeOrNotLayout.setVisibility(View.GONE);
                    mChatNowNormalLayout.setVisibility(View.VISIBLE);
                }
            }else{
                freeType = 2;
                mChatNowFreeOrNotLayout.setVisibility(View.GONE);
                mChatNowNormalLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Ends the wait started by a send: both branches hide the dialog, cancel the timer and finish.
     */
    BroadcastReceiver responseBoradcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(tag, "action=" + action);
            if ("cn.torvivel.venus.intent.action.RECEIVE_CHATNOW_P2P_PUT_SUCSSES_MESSAGE".equals(action)){
                hideProgressDialog();
                if(mTimer != null){
                    mTimer.cancel();
                }
                // Defaults to 0 when the sender omitted the extra.
                final int requestid = intent.getIntExtra("requestid", 0);
                if(isFromOutside){
                    try{
                        // Builds a history row for the current account and this actor with type 2,
                        // chat_type 5, read, requestid as media_id and sid as content, then opens
                        // ChatActivity on this actor with flag 2; any exception skips the rest of
                        // the block and the screen still finishes.
                        Account account = getHelper().getAccountDao().queryForId(SessionContext.getInstance(ChatNowP2PActivity.this).getAccountNO());
                        Actor actor = getHelper().getActorDao().queryForId(actorId);
                        WithActorMessageHistory data = new WithActorMessageHistory();

                        data.setActor(actor);
                        data.setCreateTime(new Date());
                        data.setAccount(account);
                        data.setType(2);
                        data.setChat_type(5);
                        data.setUnread(false);
                        data.setMedia_id(String.valueOf(requestid));
                        data.setContent(sid);
                        getHelper().getWithActorMessageHistoryDao().create(data);
                        Intent in = new Intent(ChatNowP2PActivity.this, ChatActivity.class);
                        in.putExtra("target_id", actorId);
                        in.putExtra("flag", 2);
                        startActivity(in);

                    }catch (Exception e){
                    }
                }else{
                    // Result -1 (RESULT_OK) carries requestid and sid to the caller; it replaces
                    // any bare RESULT_OK set earlier by AddAvatarTask.
                    Intent ix = new Intent();
                    ix.putExtra("requestid", requestid);
                    ix.putExtra("sid", sid);
                    ChatNowP2PActivity.this.setResult(-1, ix);
                }
                finish();
            } else if ("fragment.RECEIVE_CHATNOW_P2P_PUT_FAIL_MESSAGE".equals(action)) {
                hideProgressDialog();
                if(mTimer != null){
                    mTimer.cancel();
                }
                finish();
            }
        }
    };
    /**
     * Runs ten seconds with one-second ticks that do nothing; if no broadcast or failure cancels
     * it first, it hides the dialog and shows a timeout toast but leaves the screen open.
     */
    private CountDownTimer mTimer= new CountDownTimer(10000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            hideProgressDialog();
            MyToast.show("请求超时，请检查网络");
        }
    };

    /**
     * 添加主播为好友，然后发起马上聊
     */
    class AddAvatarTask extends AsyncTask<Void, Void, ServiceCallback> {

        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog();
        }

        @Override
        protected ServiceCallback doInBackground(Void... params) {
            ServiceCallback result = null;
            try {
                Lover mLover = new Lover();
                mLover.setId(actorId);
                mLover.setType(2);
                result = ServiceManager.addAvatarOrRobot(ChatNowP2PActivity.this, mLover);
            } catch (Exception e) {
                Logger.e(TAG, e.toString());
            }
            return result;
        }

        @Override
        protected void onPostExecute(ServiceCallback result) {
            super.onPostExecute(result);
            hideProgressDialog();
            // On success it marks RESULT_OK and then runs the same free or paid send as the direct
            // click path, with a new sid.
            if (result != null && result.isSuccess()) {
                setResult(RESULT_OK);
                MobclickAgent.onEvent(ChatNowP2PActivity.this, "chat_request_straight");
                String edit = mChatNowEdit.getText().toString().trim();
                sid = String.valueOf(System.currentTimeMillis());
                if(freeType == 1){
                    new PostFreeChatNow(edit).execute();
                    showProgressDialog();
                    mTimer.start();
                }else{
                    socketClientService.sendP2pChatRequest(actorId, currentTime, edit, sid, couponsId);
                    showProgressDialog();
                    mTimer.start();
                }
            } else if (result != null && "60000".equals(result.getCode())) {
                MobclickAgent.onEvent(ChatNowP2PActivity.this, "chat_request_straight");
                String edit = mChatNowEdit.getText().toString().trim();
                sid = String.valueOf(System.currentTimeMillis());
                if(freeType == 1){
                    new PostFreeChatNow(edit).execute();
                    showProgressDialog();
                    mTimer.start();
                }else{
                    socketClientService.sendP2pChatRequest(actorId, currentTime, edit, sid, couponsId);
                    showProgressDialog();
                    mTimer.start();
                }
            } else {
                MyToast.show("添加好友失败");
            }
        }
    }

    /**
     * 请求发送马上聊
     */
    class PostFreeChatNow extends AsyncTask<Void, Void, ServiceCallback> {
        /**
         * Trimmed message text captured when the task is created; sid is read from the activity
         * field when the task runs.
         */
        private String edit;
        public PostFreeChatNow(String edit){
            this.edit = edit;
        }

        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected ServiceCallback doInBackground(Void... params) {
            ServiceCallback result = null;
            try {
                // Sends type 2, the current sid, the message, a null argument and the actor id.
                result = ServiceManager.postFreeChatNow(ChatNowP2PActivity.this, 2, sid, edit, null, actorId);
            } catch (Exception e) {
                Logger.e(TAG, e.toString());
            }
            return result;
        }

        @Override
        protected void onPostExecute(ServiceCallback result) {
            super.onPostExecute(result);
            // Only failure is handled here: it stops the dialog and timer started by the caller
            // and shows the server message, or a generic free-trial failure text when the message
            // is empty or the result is null.
            if (result == null || !result.isSuccess()) {
                hideProgressDialog();
                if(mTimer != null){
                    mTimer.cancel();
                }
                if(result != null && StringKit.isNotEmpty(result.getMessage())){
                    MyToast.show(result.getMessage());
                }else{
                    MyToast.show("免费试聊请求发送失败");
                }
            }
        }
    }

    /**
     * 取主播可用优惠券列表
     */
    class GetCouponsListTask extends AsyncTask<String, Integer, CouponsList>{
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected CouponsList doInBackground(String... params) {
            CouponsList mList = null;
            try {
                // Requests coupons with type 2, 0 and 10 for this actor; exceptions leave the list
                // null.
                mList = ServiceManager.getUseCouponsList(ChatNowP2PActivity.this, 2, 0, 10, actorId);
            } catch (Exception e) {
                Logger.e("", e.getMessage(), e);
            }
            return mList;
        }

        @Override
        protected void onPostExecute(CouponsList result) {
            super.onPostExecute(result);
            // Preselects the first coupon when the list is non-empty; a null or empty list leaves
            // couponsId as it was.
            if(result != null && result.getCouponsInfoList() != null && result.getCouponsInfoList().size() != 0){
                CouponsInfo item = result.getCouponsInfoList().get(0);
                couponsId = item.getId();
                mChatNowCouponsText.setText(item.getName());
            }
        }
    }


    /**
     * 获取主播一对一聊天服务价格
     */
    class GetActorPriceTask extends AsyncTask<Void, Void, StringServiceCallback> {
        @Override
        protected StringServiceCallback doInBackground(Void... params) {
            StringServiceCallback result = null;
            try {
                result = ServiceManager.getActorChatNowPrice(ChatNowP2PActivity.this, actorId);
            } catch (Exception e) {
                Logger.e(TAG, e.getMessage(), e);
            }
            return result;
        }

        protected void onPreExecute() {
            showProgress();
        }

        protected void onPostExecute(StringServiceCallback result) {
            hideProgress();
            if (result != null){
                if(result.isSuccess()){
                    String price = result.getPrice();
                    if(StringKit.isNotEmpty(price)){
                        mChatNowMoneyText.setText(price);
                        // The price text must be a plain number for parseFloat; totalFee starts at
                        // one unit, matching the preselected first duration.
                        fee = Float.parseFloat(price);
                        totalFee = fee;
                    }
                }else{
                    // On failure the server message is shown as a toast; a null result shows
                    // nothing.
                    result.getMessage();
                    MyToast.show(result.getMessage());
                }
            }
        }
    }

    /**
     * 计算分钟数的费用
     */
    class CalculationFeeTask extends AsyncTask<Void, Void, StringServiceCallback> {
        /**
         * Minute value passed to the fee calculation on the server.
         */
        private String minutes;
        public CalculationFeeTask(String minutes){
            this.minutes = minutes;
        }
        @Override
        protected StringServiceCallback doInBackground(Void... params) {
            StringServiceCallback result = null;
            try {
                result = ServiceManager.calculationChatnowFee(ChatNowP2PActivity.this, minutes);
            } catch (Exception e) {
                Logger.e(TAG, e.getMessage(), e);
            }
            return result;
        }

        protected void onPreExecute() {
            showProgress();
        }

        protected void onPostExecute(StringServiceCallback result) {
            hideProgress();
            if (result != null){
                if(result.isSuccess()){
                    // On success it shows the locally held fee field in the price text; failure
                    // shows the server message and a null result a network-failure toast.
                    mChatNowMoneyText.setText(String.valueOf(fee));
                }else{
                    result.getMessage();
                    MyToast.show(result.getMessage());
                }
            }else {
                MyToast.show(R.string.msg_network_fail);
            }
        }
    }
}
