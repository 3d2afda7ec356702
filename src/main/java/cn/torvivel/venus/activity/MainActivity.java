/*
 * Runs the app's home screen: a three-page pager (positions 0, 1, 2 for the recent-message, friend
 * and discovery fragments) with bottom indicators kept in step, and a left sliding menu showing
 * the account's name, number and avatar plus entries that open other screens. Menu entry
 * visibility comes from blacklist or whitelist codes loaded through FileKit and from the account
 * type. onCreate builds the views, starts the socket service and registers three receivers, whose
 * callbacks refresh user info, react to login results or reload the code lists. The activity also
 * feeds RecentMsgFragment: loadRecentMsgList merges several ORMLite history tables with a stored
 * push message and chat-now list into rows with unread counts, and deleteRecentMsgItem removes
 * rows. One DatabaseHelper is opened lazily through getHelper and released in onDestroy.
 */
package cn.torvivel.venus.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.torvivel.venus.R;
import cn.torvivel.venus.activity.chatnow.OrderListFragmentActivity;
import cn.torvivel.venus.activity.member.MemberInfoDetailActivity;
import cn.torvivel.venus.activity.user.MyTaMoneyActivity;
import cn.torvivel.venus.activity.user.UserInfoNewActivity;
import cn.torvivel.venus.adapter.RecentMsgListAdapter.Item;
import cn.torvivel.venus.adapter.VenusFragmentStatePagerAdapter;
import cn.torvivel.venus.data.AccountManager;
import cn.torvivel.venus.data.ServiceManager;
import cn.torvivel.venus.discovery.DefaultDescoveryFragment;
import cn.torvivel.venus.domain.Account;
import cn.torvivel.venus.domain.Actor;
import cn.torvivel.venus.domain.LectureHost;
import cn.torvivel.venus.domain.LectureUser;
import cn.torvivel.venus.domain.MyAvatar;
import cn.torvivel.venus.domain.OrderStat;
import cn.torvivel.venus.domain.Player;
import cn.torvivel.venus.domain.Robot;
import cn.torvivel.venus.domain.UserInfo;
import cn.torvivel.venus.domain.WithActorMessageHistory;
import cn.torvivel.venus.domain.WithGroupMessageHistoryHost;
import cn.torvivel.venus.domain.WithGroupMessageHistoryUser;
import cn.torvivel.venus.domain.WithPlayerMessageHistory;
import cn.torvivel.venus.domain.WithRobotMessageHistory;
import cn.torvivel.venus.fragment.FriendFragment;
import cn.torvivel.venus.fragment.RecentMsgFragment;
import cn.torvivel.venus.fragment.RecentMsgFragment.OnRecentMsgFragmentListener;
import cn.torvivel.venus.io.ChatNowMsg;
import cn.torvivel.venus.io.PushMsg;
import cn.torvivel.venus.io.SocketClient;
import cn.torvivel.venus.receiver.LoginResultReceiver;
import cn.torvivel.venus.receiver.LoginResultReceiver.LoginResultCallback;
import cn.torvivel.venus.receiver.NetworkChangeReceiver;
import cn.torvivel.venus.receiver.NetworkChangeReceiver.ConnectivityChangeListener;
import cn.torvivel.venus.service.CheckNetworkService;
import cn.torvivel.venus.service.SocketClientService;
import cn.torvivel.venus.toolkit.DatabaseHelper;
import cn.torvivel.venus.util.BadgeUtil;
import cn.torvivel.venus.util.PropUtils;
import cn.torvivel.venus.util.SessionContext;
import cn.torvivel.venus.util.SimpleDate;
import cn.torvivel.venus.view.BadgeView;
import cn.torvivel.venus.view.VenusViewPager;
import cn.torvivel.venus.xzg.DiffManager;
import cn.torvivel.venus.xzg.H5MyRegionActivity;
import cn.torvivel.venus.xzg.H5SinglePageActivityForResult;

import com.android.volley.toolbox.VolleySingleton;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu.OnOpenListener;
import com.weldefen.framework.kit.FileKit;
import com.weldefen.framework.kit.PreferenceKit;
import com.weldefen.framework.kit.StringKit;
import com.weldefen.framework.log.Logger;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * メインページ
 * <pre>
 * RecentMsgFragmentの位置を挟んで、
 * 主な機能は左右ユーザー情報、設定、ログアウト
 * </pre>
 */
public class MainActivity extends BaseActivity implements
        OnClickListener, AccountManager.UserInfoCallback,
        OnPageChangeListener, LoginResultCallback,
        ConnectivityChangeListener, OnRecentMsgFragmentListener {

    /**
     * Logcat tag for the query and error logs below; getClass().getName() gives the full class
     * name at runtime.
     */
    private final String tag = getClass().getName();
    /**
     * Page name given to the analytics agent; onResume and onPause pass the same value so each
     * onPageStart has a matching onPageEnd.
     */
    private final String mPageName = "MainActivity";

    /**
     * Obtained lazily by getHelper and released in onDestroy, which then nulls it so a later
     * getHelper would open it again.
     */
    private DatabaseHelper databaseHelper;

    private RecentMsgFragment msgFragment;
    private FriendFragment friendFragment;
    private DefaultDescoveryFragment discoveryFragment;

    /**
     * The order of adds in initViews fixes the pager positions: 0 messages, 1 friends, 2
     * discovery, which onClick and refreshIndicatorState map to indicators 1, 2 and 3.
     */
    private List<Fragment> fragments = new ArrayList<>();
    private VenusFragmentStatePagerAdapter adapter;
    private VenusViewPager pager;

    private View indicatorGroup;
    private View indicator1;
    private ImageView indicator1_img;
    private TextView indicator1_text;
    private View indicator2;
    private ImageView indicator2_img;
    private View indicator3;
    private ImageView indicator3_img;
    /**
     * Built once in initDialogs and shown by onBackPressed when the menu is closed.
     */
    private AlertDialog mQuitDialog;
    /**
     * Overlay guide; its visibility depends on the stored "main_guide_show" flag, and a touch
     * hides it.
     */
    private FrameLayout mGuide;

    // 左侧菜单
    private LinearLayout menuUserInfo, menuApplyLayout;
    /**
     * Menu rows looked up from the sliding menu's own layout in initSlidingMenuContent, not from
     * the activity layout.
     */
    private TextView menuNameTv, menuGift, menuMemberCenter, menuMoneybag,
            menuActorOrderList, menuAboutTa, menuSettings, menuNoTv,
            menuLogout, menuMySettle;
    private RelativeLayout menuOrderList;
    private ImageView menuOrderRemind, lineMenuTwo;
    private CircleImageView figure;

    /**
     * Compared against in onActivityResult; the branch for this code does nothing.
     */
    private int REQUEST_CODE_APPLY = 100;
    /**
     * Used when opening the user's order list, so its return triggers a fresh order-reminder
     * check.
     */
    private int REQUEST_CODE_ORDER_REMIND = 101;

    /**
     * 左侧メニュー
     */
    private SlidingMenu menu;

    /**
     * Registered in onCreate and unregistered in onDestroy; each register needs a matching
     * unregister.
     */
    private LoginResultReceiver loginResultReceiver;

    /**
     * Reports connectivity changes through the ConnectivityChangeListener methods of this
     * activity.
     */
    private NetworkChangeReceiver networkChangeReceiver;

    /**
     * Handles the custom-settings and apply-result broadcasts.
     */
    private MessageBroadcastReceiver receiver;

    /**
     * Read from FileKit storage; handleCustom1 and handleCustom2 treat a null list as absent, and
     * when the blacklist is non-null the whitelist is ignored entirely.
     */
    private List<String> customBlackList;
    private List<String> customWhiteList;

    /**
     * Created only on the first non-zero count in setNewCount and reused afterwards.
     */
    BadgeView badge;
    /**
     * Filled in onCreate; loadRecentMsgList reads the account number from it, while other methods
     * call SessionContext.getInstance directly.
     */
    private SessionContext sessionContext;
    /**
     * Set in onCreate after the views and menu exist; getInstance returns null until then.
     */
    private static MainActivity _instance;

    /**
     * Opens the ORMLite helper on first use; every DAO access in this class goes through here, so
     * calling it after onDestroy would open a fresh helper.
     */
    private DatabaseHelper getHelper() {
        if (databaseHelper == null) {
            databaseHelper = OpenHelperManager.getHelper(this,
                    DatabaseHelper.class);
        }
        return databaseHelper;
    }

    /**
     * Static access to the last created instance; null before the first onCreate.
     */
    public static MainActivity getInstance() {
        return _instance;
    }

    /**
     * The order matters: the code lists must be loaded before initSlidingMenuContent, which may
     * call handleCustom1; initSlidingMenu must run before initSlidingMenuContent, which finds
     * views inside the menu; and initDialogs must run before any back press uses mQuitDialog.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sessionContext = SessionContext.getInstance(this);
        // Unchecked casts of stored objects; a list that was never saved leaves the field null,
        // which the handleCustom methods skip.
        customBlackList = (List<String>) FileKit.getObject(this,
                "preference_blacklist");
        customWhiteList = (List<String>) FileKit.getObject(this,
                "preference_whitelist");
        setContentView(R.layout.activity_main);

        // Marks the app as in use; onDestroy writes true to the same key.
        PreferenceKit.putBoolean(this, "preference_is_out_app", false);
        PreferenceKit.putBoolean(this, "preference_receive_client_offline",
                false);

        // Opens the database helper up front so later lookups reuse it.
        getHelper();

        initViews();
        initSlidingMenu();
        initSlidingMenuContent();
        initDialogs();

        // Publishes this instance only after the views and menu have been built.
        _instance = this;
        // Starts the socket client service; onReAuthentication stops it again together with
        // CheckNetworkService.
        Intent service = new Intent(this, SocketClientService.class);
        startService(service);

        // The receiver calls back into onLoginSuccess, onLoginFail or onReAuthentication on this
        // activity.
        loginResultReceiver = new LoginResultReceiver(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("cn.torvivel.venus.intent.action.RECEIVE_LOGIN_RESULT");
        registerReceiver(loginResultReceiver, filter);

        // Listens for the system connectivity broadcast and calls back into onChange2WiFi,
        // onChange2Mobile or onNoActiveNetwork.
        networkChangeReceiver = new NetworkChangeReceiver(this);
        IntentFilter filter2 = new IntentFilter();
        filter2.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(networkChangeReceiver, filter2);

        // ブロードキャストメッセージを受け取る、ユーザー設定が変更される場合に更新
        receiver = new MessageBroadcastReceiver();
        // One receiver handles both actions; onReceive picks the branch by action string.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("fragment.RECEIVE_CUSTOM_CHANGE_MSG");
        intentFilter.addAction("fragment.RECEIVE_APPLY_RESULT_MESSAGE");
        registerReceiver(receiver, intentFilter);

        // Turns off automatic activity tracking so page time is recorded by the explicit
        // onPageStart and onPageEnd calls.
        MobclickAgent.openActivityDurationTrack(false);
    }

    /**
     * When relaunched with ".goto_home" set to true, closes the menu if open, sets the icons for
     * the friend page and moves the pager to position 1; if the page actually changes,
     * onPageSelected then sets the icons again through refreshIndicatorState.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        boolean gotoHome = intent.getBooleanExtra(".goto_home", false);
        if (gotoHome) {
            if (menu.isMenuShowing()) {
                menu.showContent();
            }

            indicator1_img.setImageResource(R.drawable.icon_message_click);
            indicator2_img.setImageResource(R.drawable.icon_partner_normal);
            indicator3_img.setImageResource(R.drawable.icon_discovery_normal);
            pager.setCurrentItem(1);
        }
    }

    // ユーザー設定を受け取るブロードキャストメッセージ処理
    private class MessageBroadcastReceiver extends BroadcastReceiver {

        /**
         * A custom-change broadcast rereads both code lists from storage and reapplies them to the
         * menu for the current account; an apply-result broadcast requests fresh user info, which
         * ends in onUserInfoRefresh.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("fragment.RECEIVE_CUSTOM_CHANGE_MSG".equals(action)) {
                // Looks up the account row by the session's account number; handleCustom2 receives
                // whatever this returns.
                Account account = getHelper().getAccountDao().queryForId(
                        SessionContext.getInstance(MainActivity.this)
                                .getAccountNO());
                customBlackList = (List<String>) FileKit.getObject(
                        MainActivity.this, "preference_blacklist");
                customWhiteList = (List<String>) FileKit.getObject(
                        MainActivity.this, "preference_whitelist");
                handleCustom1();
                handleCustom2(account);
            } else if ("fragment.RECEIVE_APPLY_RESULT_MESSAGE"
                    .equals(action)) {
                // Passes this activity as the UserInfoCallback, so the result arrives in
                // onUserInfoRefresh.
                AccountManager.requestUserInfoData(MainActivity.this,
                        getHelper(), MainActivity.this);
            }

        }

    }

    /**
     * 主なコントロールの初期化
     */
    private void initViews() {
        // Finds the pager and indicators, builds the three fragments and the adapter, wires clicks
        // and page changes, opens on the middle page and sets up the first-run guide.
        pager = (VenusViewPager) findViewById(R.id.pager);
        indicator1 = findViewById(R.id.indicator_1);
        indicator2 = findViewById(R.id.indicator_2);
        indicator3 = findViewById(R.id.indicator_3);

        indicator1_img = (ImageView) findViewById(R.id.indicator_1_img);
        indicator1_text = (TextView) findViewById(R.id.indicator_1_count);
        indicator2_img = (ImageView) findViewById(R.id.indicator_2_img);
        indicator3_img = (ImageView) findViewById(R.id.indicator_3_img);

        msgFragment = RecentMsgFragment.newInstance();
        friendFragment = FriendFragment.newInstance();
        discoveryFragment = DefaultDescoveryFragment.newInstance();

        fragments.add(msgFragment);
        fragments.add(friendFragment);
        fragments.add(discoveryFragment);

        // The adapter gets the same list instance, so its positions follow the add order above.
        adapter = new VenusFragmentStatePagerAdapter(getSupportFragmentManager(), fragments);
        pager.setAdapter(adapter);
        // Swipes reach onPageSelected, which keeps the indicator icons in step with the page.
        pager.setOnPageChangeListener(this);
        pager.setNoScroll(false);

        indicator1.setOnClickListener(this);
        indicator2.setOnClickListener(this);
        indicator3.setOnClickListener(this);

        // Starts on position 1; refreshIndicatorState then applies the matching icons through
        // onClick(indicator2).
        pager.setCurrentItem(1);
        refreshIndicatorState();

        // サンプルガイドを表示
        mGuide = (FrameLayout) findViewById(R.id.main_guide);
        // 0 when the key was never written, so the guide shows on the first launch; after a touch
        // stores 1, later launches hide it.
        int guideShow = PreferenceKit.getInt(this, "main_guide_show", 0);// 0：未表示、1：既に表示
        if (guideShow == 0) {
            mGuide.setVisibility(View.VISIBLE);
        } else {
            mGuide.setVisibility(View.GONE);
        }
        // The first touch hides the guide and saves the shown flag; returning false leaves the
        // touch unconsumed.
        mGuide.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mGuide.setVisibility(View.GONE);
                PreferenceKit.putInt(MainActivity.this, "main_guide_show", 1);
                return false;
            }
        });
    }

    /**
     * ViewPagerの現在位置を取得して、一致する状態に、indicatorStateを更新
     */
    private void refreshIndicatorState() {
        // Reuses the indicator click handling so icons match the current page; onClick also sets
        // the pager to the index it already shows. Positions outside 0 to 2 change nothing.
        int item = pager.getCurrentItem();
        switch (item) {
            case 0:
                onClick(indicator1);
                break;
            case 1:
                onClick(indicator2);
                break;
            case 2:
                onClick(indicator3);
                break;
            default:
                break;
        }
    }

    /**
     * 左のUIを初期化
     */
    private void initSlidingMenu() {
        // Left-edge menu attached to the whole window; the margin touch mode limits the open
        // gesture to the screen edge.
        menu = new SlidingMenu(this);
        menu.setMode(SlidingMenu.LEFT);
        menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
        menu.setShadowWidthRes(R.dimen.shadow_width);
        menu.setShadowDrawable(R.drawable.shadow);
        menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        // 0.35 sets how strongly the menu fades while it slides, on a 0 to 1 scale.
        menu.setFadeDegree(0.35f);
        menu.attachToActivity(this, SlidingMenu.SLIDING_WINDOW);
        // The menu layout must be set here before initSlidingMenuContent looks up its views.
        menu.setMenu(R.layout.menu_left);
    }

    /**
     * Binds menu views and clicks, applies the code lists, fills in account details and refreshes
     * the order reminder each time the menu opens.
     */
    private void initSlidingMenuContent() {
        figure = (CircleImageView) menu.findViewById(R.id.figure);
        menuNameTv = (TextView) menu.findViewById(R.id.my_user_name);
        menuNoTv = (TextView) menu.findViewById(R.id.my_user_num);

        menuUserInfo = (LinearLayout) menu.findViewById(R.id.menu_userinfo);
        lineMenuTwo = (ImageView) menu.findViewById(R.id.menu_line_two);
        menuApplyLayout = (LinearLayout) menu
                .findViewById(R.id.menu_apply_certificate);
        menuMoneybag = (TextView) menu.findViewById(R.id.menu_money_bag);
        menuGift = (TextView) menu.findViewById(R.id.menu_left_gift);
        menuMemberCenter = (TextView) menu.findViewById(R.id.menu_left_member);
        menuOrderList = (RelativeLayout) menu
                .findViewById(R.id.menu_my_order_list);
        menuOrderRemind = (ImageView) menu
                .findViewById(R.id.menu_my_order_remind);
        menuActorOrderList = (TextView) menu
                .findViewById(R.id.menu_actor_order_list);
        menuAboutTa = (TextView) menu.findViewById(R.id.menu_about_ta);
        menuSettings = (TextView) menu.findViewById(R.id.menu_settings);
        menuLogout = (TextView) menu.findViewById(R.id.menu_logout);
        menuMySettle = (TextView) menu.findViewById(R.id.menu_my_settle);

        // Every menu row shares onMenuClick, which switches on the view id.
        menuMySettle.setOnClickListener(onMenuClick);
        menuUserInfo.setOnClickListener(onMenuClick);
        menuApplyLayout.setOnClickListener(onMenuClick);
        menuMemberCenter.setOnClickListener(onMenuClick);
        menuMoneybag.setOnClickListener(onMenuClick);
        menuGift.setOnClickListener(onMenuClick);
        menuOrderList.setOnClickListener(onMenuClick);
        menuActorOrderList.setOnClickListener(onMenuClick);
        menuAboutTa.setOnClickListener(onMenuClick);
        menuSettings.setOnClickListener(onMenuClick);
        menuLogout.setOnClickListener(onMenuClick);

        // ユーザー設定1
        if (PreferenceKit.getBoolean(this, "preference_is_custom", false)) {
            handleCustom1();
        }

        // With no row for the session's account, the name, number and avatar keep their layout
        // defaults and the type-based rule below is skipped.
        Account account = getHelper().getAccountDao().queryForId(
                SessionContext.getInstance(this).getAccountNO());
        if (account != null) {
            menuNameTv.setText(account.getNickname());
            // Shows the account number after a fixed prefix; for account 1001 the label ends in
            // "1001".
            menuNoTv.setText("TA号：" + account.getAccountno());
            // An empty or null head icon URL falls back to the default avatar instead of starting
            // a load.
            if (StringKit.isNotEmpty(account.getHeadIcon())) {
                ImageLoader.getInstance().displayImage(account.getHeadIcon(),
                        figure);
            } else {
                figure.setImageResource(R.drawable.default_nor_avatar);
            }

            // ユーザー設定2
            if (PreferenceKit.getBoolean(this, "preference_is_custom", false)) {
                handleCustom2(account);
            } else {
                if (account.getType().equals(7003)) {
                    menuActorOrderList.setVisibility(View.VISIBLE);
                } else {
                    menuActorOrderList.setVisibility(View.GONE);
                }
            }
        }
        // Each time the menu opens, and only when an account row exists, order stats are fetched
        // again so the reminder dot is current.
        menu.setOnOpenListener(new OnOpenListener() {

            @Override
            public void onOpen() {
                Account account = getHelper().getAccountDao().queryForId(
                        SessionContext.getInstance(MainActivity.this)
                                .getAccountNO());
                if (account != null) {
                    new GetOrderNotCompleteTask().execute();
                }
            }
        });
    }

    /**
     * Opens the sliding menu; it takes a View so it can serve as a click handler.
     */
    public void showMenu(View view) {
        menu.showMenu();
    }

    /**
     * Called by AccountManager after a user info request with this activity as callback; rereads
     * the account row, updates the menu header and tells other screens the head icon.
     */
    @Override
    public void onUserInfoRefresh() {
        Account account = getHelper()
                .getAccountDao()
                .queryForId(
                        SessionContext.getInstance(MainActivity.this)
                                .getAccountNO());
        if (account != null) {
            menuNameTv.setText(account.getNickname());
            menuNoTv.setText("TA号：" + account.getAccountno());
            if (StringKit.isNotEmpty(account.getHeadIcon())) {
                ImageLoader.getInstance().displayImage(account.getHeadIcon(),
                        figure);
            } else {
                figure.setImageResource(R.drawable.default_nor_avatar);
            }
            // Broadcasts "userinfo_updated" with the head icon URL in "head_icon" so other screens
            // can update their avatars.
            Intent intent = new Intent();
            intent.putExtra("head_icon", account.getHeadIcon());
            intent.setAction("userinfo_updated");
            sendBroadcast(intent);

            // ユーザー設定2
            if (PreferenceKit.getBoolean(MainActivity.this,
                    "preference_is_custom", false)) {
                handleCustom2(account);
            } else {
                if (account.getType().equals(7003)) {
                    menuActorOrderList.setVisibility(View.VISIBLE);
                } else {
                    menuActorOrderList.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * ユーザー設定1
     */
    private void handleCustom1() {
        // Applies the codes "WDLD", "TAQB" and "GYWM" to the order list, money bag with its
        // divider line, and about row. A blacklist hides listed rows and shows the rest; a
        // whitelist shows listed rows and hides the rest. Example: blacklist ["TAQB"] hides the
        // money bag and line and shows the order list and about row. With both lists null nothing
        // changes.
        if (customBlackList != null) {
            if (customBlackList.contains("WDLD")) {
                menuOrderList.setVisibility(View.GONE);
            } else {
                menuOrderList.setVisibility(View.VISIBLE);
            }

            if (customBlackList.contains("TAQB")) {
                menuMoneybag.setVisibility(View.GONE);
                lineMenuTwo.setVisibility(View.GONE);
            } else {
                menuMoneybag.setVisibility(View.VISIBLE);
                lineMenuTwo.setVisibility(View.VISIBLE);
            }

            if (customBlackList.contains("GYWM")) {
                menuAboutTa.setVisibility(View.GONE);
            } else {
                menuAboutTa.setVisibility(View.VISIBLE);
            }
        } else if (customWhiteList != null) {

            // Reached only when the blacklist is null; a whitelist that lacks a code hides that
            // row.
            if (customWhiteList.contains("WDLD")) {
                menuOrderList.setVisibility(View.VISIBLE);
            } else {
                menuOrderList.setVisibility(View.GONE);
            }

            if (customWhiteList.contains("TAQB")) {
                menuMoneybag.setVisibility(View.VISIBLE);
                lineMenuTwo.setVisibility(View.VISIBLE);
            } else {
                menuMoneybag.setVisibility(View.GONE);
                lineMenuTwo.setVisibility(View.GONE);
            }

            if (customWhiteList.contains("GYWM")) {
                menuAboutTa.setVisibility(View.VISIBLE);
            } else {
                menuAboutTa.setVisibility(View.GONE);
            }
        }
    }

    /**
     * ユーザー設定2
     */
    private void handleCustom2(Account account) {
        // Applies "SQQGPL" to the apply row and "FWLD" to the actor-order row. In the blacklist
        // path "FWLD" alone decides; in the whitelist path the actor-order row also needs account
        // type 7003. Example: whitelist ["FWLD"] with type 7003 shows it and hides the apply row.
        if (customBlackList != null) {
            if (customBlackList.contains("SQQGPL")) {
                menuApplyLayout.setVisibility(View.GONE);
            } else {
                menuApplyLayout.setVisibility(View.VISIBLE);
            }

            if (customBlackList.contains("FWLD")) {
                menuActorOrderList.setVisibility(View.GONE);
            } else {
                menuActorOrderList.setVisibility(View.VISIBLE);
            }
        } else if (customWhiteList != null) {
            if (customWhiteList.contains("SQQGPL")) {
                menuApplyLayout.setVisibility(View.VISIBLE);
            } else {
                menuApplyLayout.setVisibility(View.GONE);
            }

            // Listed here, the row still shows only for account type 7003; any other type hides
            // it.
            if (customWhiteList.contains("FWLD")) {
                if (account.getType().equals(7003)) {
                    menuActorOrderList.setVisibility(View.VISIBLE);
                } else {
                    menuActorOrderList.setVisibility(View.GONE);
                }
            } else {
                menuActorOrderList.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Required by OnPageChangeListener; scroll progress is not used.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * Keeps the indicator icons matching the page after a swipe.
     */
    @Override
    public void onPageSelected(int position) {
        refreshIndicatorState();
    }

    /**
     * Required by OnPageChangeListener; scroll state is not used.
     */
    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Handles the three bottom indicators: each case highlights one icon, resets the other two and
     * selects the matching pager position. refreshIndicatorState calls it directly.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.indicator_1:
                indicator1_img.setImageResource(R.drawable.icon_message_click);
                indicator2_img.setImageResource(R.drawable.icon_partner_normal);
                indicator3_img
                        .setImageResource(R.drawable.icon_discovery_normal);
                pager.setCurrentItem(0);
                break;
            case R.id.indicator_2:
                indicator1_img.setImageResource(R.drawable.icon_message_normal);
                indicator2_img.setImageResource(R.drawable.icon_partner_click);
                indicator3_img
                        .setImageResource(R.drawable.icon_discovery_normal);
                pager.setCurrentItem(1);
                break;
            case R.id.indicator_3:
                indicator1_img.setImageResource(R.drawable.icon_message_normal);
                indicator2_img.setImageResource(R.drawable.icon_partner_normal);
                indicator3_img.setImageResource(R.drawable.icon_discovery_click);
                pager.setCurrentItem(2);
                break;
            default:
                break;
        }
    }

    /**
     * Opens the screen for the tapped menu row; the apply row opens an H5 page and the order list
     * expects a result.
     */
    OnClickListener onMenuClick = new OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.menu_userinfo: {
                    Intent intent = new Intent(MainActivity.this,
                            UserInfoNewActivity.class);
                    startActivity(intent);
                    break;
                }
                case R.id.menu_apply_certificate: {
                    // Builds "<H5 host>/certs?token=<session token>" from the configured host and
                    // the current session token.
                    String url = PropUtils
                            .getH5Host(MainActivity.this.getApplicationContext())
                            .concat("/certs?token=")
                            .concat(SessionContext.getInstance(
                                    MainActivity.this.getApplicationContext())
                                    .getToken());
                    H5SinglePageActivityForResult.open(MainActivity.this, url);
                    break;
                }
                // intent is scoped to the whole switch; intent2 is declared in the member case and
                // reused by the later cases, so removing or moving that case breaks them.
                case R.id.menu_my_settle:
                    Intent intent = new Intent(MainActivity.this,
                            H5MyRegionActivity.class);
                    startActivity(intent);

                    break;
                case R.id.menu_left_member: // 会員センター
                    Intent intent2 = new Intent(MainActivity.this,
                            MemberInfoDetailActivity.class);
                    startActivity(intent2);
                    break;
                case R.id.menu_my_order_list: // 私の注文
                    intent2 = new Intent(MainActivity.this,
                            OrderListFragmentActivity.class);
                    // Started for a result so returning with RESULT_OK rechecks the order
                    // reminder.
                    startActivityForResult(intent2, REQUEST_CODE_ORDER_REMIND);
                    break;
                case R.id.menu_actor_order_list: // パートナーでの注文
                    intent2 = new Intent(MainActivity.this,
                            OrderListFragmentActivity.class);
                    // The same activity shows actor orders when this extra is 1; the "my order
                    // list" row starts it without the extra.
                    intent2.putExtra(".chatnow_order_actor_type", 1);
                    startActivity(intent2);
                    break;
                case R.id.menu_money_bag: // 小財布
                    // 小財布
                    intent2 = new Intent(MainActivity.this,
                            MyTaMoneyActivity.class);
                    startActivity(intent2);
                    break;
                case R.id.menu_left_gift: // 在庫品
                    // ギフトストック
                    intent2 = new Intent(MainActivity.this,
                            GiftStockActivity.class);
                    startActivity(intent2);
                    break;
                case R.id.menu_about_ta: // TAについて
                    // TAについて
                    intent2 = new Intent(MainActivity.this,
                            AboutAppActivity.class);
                    startActivity(intent2);
                    break;
                case R.id.menu_settings: // 設定
                    // 設定
                    intent2 = new Intent(MainActivity.this,
                            SettingsActivity.class);
                    startActivity(intent2);
                    break;
                // Logout opens the settings screen with ".logout" set to true rather than logging
                // out here.
                case R.id.menu_logout: // ログアウト（設定画面と同じ）
                    startActivity(new Intent(MainActivity.this,
                            SettingsActivity.class).putExtra(".logout", true));
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Only an OK result from the order list reruns the order-stats task; other results and request
     * codes do nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == REQUEST_CODE_APPLY) {
            // 証明書申請から
        } else if (requestCode == REQUEST_CODE_ORDER_REMIND) {
            // 注文ページを離れる時、注文リマインダが空かどうかをチェック
            if (resultCode == RESULT_OK) {
                new GetOrderNotCompleteTask().execute();
            }
        }
    }

    /**
     * Closes the analytics page session opened in onResume.
     */
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(mPageName);
        MobclickAgent.onPause(this);
    }

    /**
     * When another screen set "head_icon_updated", copies the stored UserInfo name to the menu and
     * its head icon into the account row, then broadcasts the change. The flag is cleared even if
     * no data was found, so each set flag is handled once.
     */
    @Override
    protected void onResume() {
        boolean headUpdate = PreferenceKit.getBoolean(this,
                "head_icon_updated", false);
        if (headUpdate) {
            // The stored key is the prefix plus the account number, e.g. account 1001 reads
            // "preference_local_userinfo1001".
            UserInfo mUserInfo = (UserInfo) FileKit.getObject(
                    this,
                    "preference_local_userinfo" + SessionContext
                            .getInstance(this).getAccountNO());
            Account account = getHelper()
                    .getAccountDao()
                    .queryForId(
                            SessionContext.getInstance(MainActivity.this)
                                    .getAccountNO());
            if (account != null && mUserInfo != null) {
                menuNameTv.setText(mUserInfo.getName());
                account.setHeadIcon(mUserInfo.getHeadIcon());
                // A failed database update is ignored so the menu and broadcast still show the new
                // icon.
                try {
                    getHelper().getAccountDao().update(account);
                } catch (Exception ignore) {

                }
                if (StringKit.isNotEmpty(account.getHeadIcon())) {
                    ImageLoader.getInstance().displayImage(
                            account.getHeadIcon(), figure);
                } else {
                    figure.setImageResource(R.drawable.default_nor_avatar);
                }
                Intent intent = new Intent();
                intent.putExtra("head_icon", account.getHeadIcon());
                intent.setAction("userinfo_updated");
                sendBroadcast(intent);
            }
            PreferenceKit.putBoolean(this, "head_icon_updated", false);
        }
        // Opens the page session that onPause closes.
        MobclickAgent.onPageStart(mPageName);
        MobclickAgent.onResume(this);
        super.onResume();
    }

    /**
     * Cancels Volley requests tagged with this activity, resets session flags, marks the app as
     * left, unregisters the three receivers and releases the helper after super.onDestroy.
     */
    @Override
    protected void onDestroy() {
        VolleySingleton.getInstance(this).getRequestQueue().cancelAll(this);
        PreferenceKit.putBoolean(this, "delete_lover_need_refresh", false);
        PreferenceKit.putBoolean(this, "head_icon_updated",
                false);
        PreferenceKit.putBoolean(this,
                "has_send_long_connect_log_recover_fail",
                false);

        PreferenceKit.putBoolean(this,
                "preference_is_out_app", true);
        // Each receiver was registered in onCreate; unregistering one that is not registered
        // throws IllegalArgumentException.
        unregisterReceiver(loginResultReceiver);
        unregisterReceiver(networkChangeReceiver);
        unregisterReceiver(receiver);
        super.onDestroy();
        // Releases the helper once and nulls the field so later calls to getHelper reopen it.
        if (databaseHelper != null) {
            OpenHelperManager.releaseHelper();
            databaseHelper = null;
        }
    }

    /**
     * The first back press closes an open menu; otherwise the quit dialog asks before finishing.
     */
    @Override
    public void onBackPressed() {
        if (menu.isMenuShowing()) {
            menu.showContent();
        } else {
            mQuitDialog.show();
        }
    }

    /**
     * After a login result arrives, requests the user's own info (answered in onUserInfoRefresh),
     * refreshes all data and runs the diff.
     */
    @Override
    public void onLoginSuccess() {
        // 取得自分の情報
        AccountManager.requestUserInfoData(this, getHelper(), this);
        // すべてのデータを更新
        AccountManager.refreshAllData(this, getHelper());
        // Uses the field directly; it is non-null here because getHelper() was evaluated in the
        // calls above.
        DiffManager.getInstance().diff(this, databaseHelper);
    }

    /**
     * Clears the long-connection login flag and shows a short failed-connection toast.
     */
    @Override
    public void onLoginFail() {
        PreferenceKit.putBoolean(this,
                "is_long_connect_log_in", false);
        Toast.makeText(this, "连接失败", Toast.LENGTH_SHORT).show();
    }

    /**
     * Clears the session, opens the login screen, stops the network and socket services, logs the
     * socket out and finishes; errors from stopping services are ignored so the rest still runs.
     */
    @Override
    public void onReAuthentication() {
        PreferenceKit.putBoolean(this,
                "is_long_connect_log_in", false);
        Toast.makeText(this, "验证失败,请重新登录", Toast.LENGTH_SHORT).show();
        Intent intent = new Intent(this, LoginActivity.class);
        SessionContext sessionContext = SessionContext.getInstance(this);
        sessionContext.clearAllData();
        startActivity(intent);

        try {
            Intent service2 = new Intent(MainActivity.this,
                    CheckNetworkService.class);
            Intent service3 = new Intent(MainActivity.this,
                    SocketClientService.class);
            stopService(service2);
            stopService(service3);
        } catch (Exception ignore) {
        }
        SocketClient.getInstance().logout();
        PreferenceKit.putBoolean(this,
                "has_send_long_connect_log_recover_fail",
                false);
        finish();
    }

    /**
     * No action on switching to Wi-Fi.
     */
    @Override
    public void onChange2WiFi() {
    }

    /**
     * No action on switching to mobile data.
     */
    @Override
    public void onChange2Mobile() {
    }

    /**
     * Only the loss of any active network is shown to the user, as a toast.
     */
    @Override
    public void onNoActiveNetwork() {
        Toast.makeText(this, "世界上最遥远的距离就是没网。检查设置", Toast.LENGTH_SHORT).show();
    }

    /**
     * Appends rows to the caller's list in this order: actor (type 2), player (3), robot (1), push
     * (4), chat-now (5), group host (6), group user (7). newCount is the starting total, and each
     * row's unread count is added. Each table has its own try block, so one failing source leaves
     * the others. Example: start 0, an actor with 3 unread, a robot with 2 and a push count of 1
     * returns 6, which also becomes the app badge.
     */
    @Override
    public int loadRecentMsgList(List<Item> list, int newCount) {

        Long accountNo = sessionContext.getAccountNO();

        // 会話実績はアクター
        try {
            RuntimeExceptionDao<WithActorMessageHistory, Long> dao = getHelper()
                    .getWithActorMessageHistoryDao();

            QueryBuilder<WithActorMessageHistory, Long> qb = dao.queryBuilder();

            // Distinct on actor_id gives one history row per actor for this account; only that
            // foreign column is filled, so the actor is loaded by refresh below.
            PreparedQuery<WithActorMessageHistory> pq = qb.distinct()
                    .selectColumns("actor_id").where()
                    .eq("account_id", accountNo).prepare();
            String statement = pq.getStatement();
            Log.d(tag, statement);

            List<WithActorMessageHistory> items = dao.query(pq);
            for (WithActorMessageHistory history : items) {

                Item item = new Item();
                item.type = 2;

                Actor actor = history.getActor();
                // Fills the actor object from its own table, since the history row carried only
                // its id.
                getHelper().getActorDao().refresh(actor);
                if (actor != null) {
                    item.actor_id = actor.getId();
                    item.text1 = actor.getName();
                    item.headIcon = actor.getHead();

                    // 未読記録数
                    String query = "SELECT COUNT(*) AS count FROM"
                            + " with_actor_message_history" + " WHERE"
                            + " account_id = " + accountNo + " AND"
                            + " actor_id = " + actor.getId() + " AND" + " unread = 1";
                    // COUNT(*) over unread rows for this account and actor.
                    Log.d(tag, query);
                    GenericRawResults<String[]> rawResults = dao.queryRaw(query);
                    // The count comes back as a string in the first column; a non-empty value is
                    // parsed and added to the total.
                    item.count = rawResults.getFirstResult()[0];
                    if (StringKit.isNotEmpty(item.count)) {
                        int count = Integer.parseInt(item.count);
                        newCount += count;
                    }
                    // Closes the raw results to release the underlying cursor.
                    rawResults.close();

                    // クエリデータをリセット
                    qb.reset();
                    // The builder is reused after reset, which drops the distinct and column
                    // selection; ordering by id descending makes queryForFirst return the most
                    // recent message.
                    qb.where().eq("actor_id", actor.getId()).and().eq("account_id", accountNo);
                    qb.orderBy("id", false);
                    WithActorMessageHistory top = dao
                            .queryForFirst(qb.prepare());

                    // 対話の種類に応じて、2行のタイトル表示を変更し
                    int chat_type = top.getChat_type();
                    // Types 1 and 3 show the message text; 2, 4, 5, 6 and 7 show a bracketed
                    // placeholder; any other type leaves the second line unset.
                    if (chat_type == 1) {
                        item.text2 = top.getContent();
                    } else if (chat_type == 2) {
                        item.text2 = "[语音]";
                    } else if (chat_type == 3) {
                        item.text2 = top.getContent();
                    } else if (chat_type == 4) {
                        item.text2 = "[图片]";
                    } else if (chat_type == 5) {
                        item.text2 = "[马上聊请求]";
                    } else if (chat_type == 6) {
                        item.text2 = "[礼物]";
                    } else if (chat_type == 7) {
                        item.text2 = "[视频]";
                    }

                    // Third line is the latest message's creation time, formatted for display.
                    item.text3 = SimpleDate.toLocaleString(top
                            .getCreateTime());

                    list.add(item);
                }
            }
        } catch (Exception e) {
            Log.e(tag, "Exception", e);
        }

        // 履歴会話 Player
        try {
            RuntimeExceptionDao<WithPlayerMessageHistory, Long> dao = getHelper()
                    .getWithPlayerMessageHistoryDao();
            QueryBuilder<WithPlayerMessageHistory, Long> qb = dao
                    .queryBuilder();
            // Distinct on the player and avatar pair, so one player talking through two avatars
            // yields two rows.
            PreparedQuery<WithPlayerMessageHistory> pq = qb.distinct()
                    .selectColumns("player_id").selectColumns("myAvatar_id")
                    .where().eq("account_id", accountNo).prepare();

            String statement = pq.getStatement();
            Log.d(tag, statement);

            List<WithPlayerMessageHistory> items = dao.query(pq);
            for (WithPlayerMessageHistory history : items) {
                Item item = new Item();
                item.type = 3;

                Player player = history.getPlayer();
                getHelper().getPlayerDao().refresh(player);

                if (player != null) {
                    item.player_id = player.getId();
                    item.text1 = player.getName();
                    item.headIcon = player.getHead();

                    MyAvatar myAvatar = history.getMyAvatar();
                    // A row is added only when both the player and the avatar resolve.
                    getHelper().getMyAvatarDao().refresh(myAvatar);
                    if (myAvatar != null) {
                        item.my_avatar_id = myAvatar.getId();
                        item.my_avatar_name = myAvatar.getName();

                        // 未読記録数
                        String query = "SELECT COUNT(*) AS count FROM"
                                + " with_player_message_history" + " WHERE"
                                + " account_id = " + accountNo + " AND"
                                + " player_id = " + player.getId() + " AND"
                                + " myAvatar_id = " + myAvatar.getId() + " AND"
                                + " unread = 1";
                        Log.d(tag, query);
                        GenericRawResults<String[]> rawResults = dao
                                .queryRaw(query);
                        item.count = rawResults.getFirstResult()[0];
                        if (StringKit.isNotEmpty(item.count)) {
                            int count = Integer.parseInt(item.count);
                            newCount += count;
                        }
                        rawResults.close();

                        // クエリデータをリセット
                        qb.reset();
                        // Latest message for this player and avatar pair, found by the highest id.
                        qb.where().eq("player_id", player.getId()).and()
                                .eq("myAvatar_id", myAvatar.getId());
                        qb.orderBy("id", false);
                        WithPlayerMessageHistory top = dao.queryForFirst(qb
                                .prepare());

                        // 対話の種類に応じて、2行のタイトル表示を変更し
                        int chat_type = top.getChat_type();
                        if (chat_type == 1) {
                            item.text2 = top.getContent();
                        } else if (chat_type == 2) {
                            item.text2 = "[语音]";
                        } else if (chat_type == 3) {
                            item.text2 = top.getContent();
                        } else if (chat_type == 4) {
                            item.text2 = "[图片]";
                        } else if (chat_type == 5) {
                            item.text2 = "[马上聊请求]";
                        } else if (chat_type == 6) {
                            item.text2 = "[礼物]";
                        } else if (chat_type == 7) {
                            item.text2 = "[视频]";
                        }

                        item.text3 = SimpleDate.toLocaleString(top
                                .getCreateTime());

                        list.add(item);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(tag, "Exception", e);
        }

        // 最近発生した対話 オートボット
        try {
            RuntimeExceptionDao<WithRobotMessageHistory, Long> dao = getHelper()
                    .getWithRobotMessageHistoryDao();

            QueryBuilder<WithRobotMessageHistory, Long> qb = dao.queryBuilder();

            // データクエリ構文を作成
            PreparedQuery<WithRobotMessageHistory> pq = qb.distinct()
                    .selectColumns("robot_id").where()
                    .eq("account_id", accountNo).prepare();

            // 現在のクエリ内容を取得
            String statement = pq.getStatement();
            Log.d(tag, statement);

            // ユーザーと対話があるロボットのリストを取得
            List<WithRobotMessageHistory> items = dao.query(pq);

            for (WithRobotMessageHistory history : items) {

                Item item = new Item();
                // Robot rows map only chat types 1, 2, 4 and 7; any other type leaves the second
                // line unset.
                item.type = 1;

                Robot robot = history.getRobot();
                // refreshを通じて データからロボットクラスの情報を調べ上げ
                getHelper().getRobotDao().refresh(robot);
                if (robot != null) {

                    item.robot_id = robot.getId();
                    item.text1 = robot.getName();
                    item.headIcon = robot.getHead();

                    // 未読レコード数を取得
                    String query = "SELECT COUNT(*) AS count FROM"
                            + " with_robot_message_history" + " WHERE"
                            + " account_id = " + accountNo + " AND"
                            + " robot_id = " + robot.getId() + " AND" + " unread = 1";
                    Log.d(tag, query);
                    GenericRawResults<String[]> rawResults = dao.queryRaw(query);
                    // String count parsed only when non-empty, then added to the running total.
                    item.count = rawResults.getFirstResult()[0];
                    if (StringKit.isNotEmpty(item.count)) {
                        int count = Integer.parseInt(item.count);
                        newCount += count;
                    }
                    rawResults.close();

                    // クエリデータをリセット
                    qb.reset();

                    // このロボットとの最後の会話記録を取得
                    qb.where().eq("robot_id", robot.getId()).and().eq("account_id", accountNo);
                    // Newest robot message for this account wins, by id descending.
                    qb.orderBy("id", false);
                    WithRobotMessageHistory top = dao.queryForFirst(qb
                            .prepare());

                    // 対話の種類に応じて、2行のタイトル表示を変更し
                    int chat_type = top.getChat_type();
                    if (chat_type == 1) {
                        item.text2 = top.getContent();
                    } else if (chat_type == 2) {
                        item.text2 = "[语音]";
                    } else if (chat_type == 4) {
                        item.text2 = "[图片]";
                    } else if (chat_type == 7) {
                        item.text2 = "[视频]";
                    }

                    item.text3 = SimpleDate.toLocaleString(top
                            .getCreateTime());

                    list.add(item);
                }

            }
        } catch (Exception e) {
            Log.e(tag, "Exception", e);
        }

        // プッシュメッセージ
        PushMsg pushMsg = (PushMsg) FileKit.getObject(this,
                "latest_push_msg" + accountNo);
        // Shown only when a push message is stored for this account and its hint is non-empty; its
        // unread count comes from a separate preference, and only a positive count adds to the
        // total.
        if (pushMsg != null && StringKit.isNotEmpty(pushMsg.getHint())) {
            Item item = new Item();
            item.type = 4;
            item.text1 = pushMsg.getFrom_name();
            item.headIcon = pushMsg.getFrom_head();
            int unReadCount = PreferenceKit.getInt(this,
                    "un_read_count" + accountNo, 0);
            item.count = String.valueOf(unReadCount);
            if (unReadCount > 0) {
                newCount += unReadCount;
            }
            item.text2 = pushMsg.getHint();
            item.text3 = SimpleDate.toLocaleString(pushMsg.getDate_time());
            list.add(item);
        }


        // すぐに聊天要求
        List<ChatNowMsg> chatNowMsgList = (List<ChatNowMsg>) FileKit
                .getObject(
                        this,
                        "preference_current_chatnow_list"
                                + accountNo);
        // Shown only when the stored chat-now list has entries; the unread figure is the number of
        // stored unread entries, e.g. three entries give 3.
        if (chatNowMsgList != null && chatNowMsgList.size() > 0) {
            Item item = new Item();
            item.type = 5;
            item.text1 = "马上聊提醒";
            int unReadCount = 0;
            List<Integer> currentChatNowUnreadList = (List<Integer>) FileKit
                    .getObject(
                            this,
                            "preference_current_chatnow_unread"
                                    + accountNo);
            if (currentChatNowUnreadList != null
                    && currentChatNowUnreadList.size() != 0) {
                unReadCount = currentChatNowUnreadList.size();
            }
            item.count = String.valueOf(unReadCount);
            if (unReadCount > 0) {
                newCount += unReadCount;
            }
            item.text2 = "当前可以接单的马上聊请求";
            // The time shown comes from the list's first element; a failure there is ignored so
            // the row is still added without a time.
            ChatNowMsg newChatNowMsg = chatNowMsgList.get(0);
            try {
                item.text3 = SimpleDate.toLocaleString(newChatNowMsg.getDate());
            } catch (Exception ignore) {
            }
            list.add(item);
        }


        // 履歴会話 group host
        try {
            RuntimeExceptionDao<WithGroupMessageHistoryHost, Long> dao = getHelper()
                    .getWithGroupMessageHistoryHostDao();
            QueryBuilder<WithGroupMessageHistoryHost, Long> qb = dao
                    .queryBuilder();
            // Distinct on lecture_host_id gives one row per group host for this account.
            PreparedQuery<WithGroupMessageHistoryHost> pq = qb.distinct()
                    .selectColumns("lecture_host_id").where()
                    .eq("account_id", accountNo).prepare();

            String statement = pq.getStatement();
            Log.d(tag, statement);

            List<WithGroupMessageHistoryHost> items = dao.query(pq);
            for (WithGroupMessageHistoryHost history : items) {
                Item item = new Item();
                item.type = 6;

                LectureHost lectureHost = history.getLectureHost();
                getHelper().getLectureHostDao().refresh(lectureHost);

                if (lectureHost != null) {
                    item.lecture_host_id = lectureHost.getId();
                    item.text1 = lectureHost.getName();
                    item.headIcon = lectureHost.getHead();

                    // 未読記録数
                    String query = "SELECT COUNT(*) AS count FROM"
                            + " with_group_message_history_host" + " WHERE"
                            + " account_id = " + accountNo + " AND"
                            + " lecture_host_id = " + lectureHost.getId()
                            + " AND" + " unread = 1";
                    Log.d(tag, query);
                    GenericRawResults<String[]> rawResults = dao
                            .queryRaw(query);
                    item.count = rawResults.getFirstResult()[0];
                    if (StringKit.isNotEmpty(item.count)) {
                        int count = Integer.parseInt(item.count);
                        newCount += count;
                    }
                    rawResults.close();

                    // クエリデータをリセット
                    qb.reset();
                    qb.where().eq("lecture_host_id", lectureHost.getId()).and().eq("account_id", accountNo);
                    qb.orderBy("id", false);
                    WithGroupMessageHistoryHost top = dao.queryForFirst(qb
                            .prepare());

                    // 対話の種類に応じて、2行のタイトル表示を変更し
                    int chat_type = top.getChat_type();
                    // Group host rows map chat types 1, 2, 3, 4 and 7; other types leave the
                    // second line unset.
                    if (chat_type == 1) {
                        item.text2 = top.getContent();
                    } else if (chat_type == 2) {
                        item.text2 = "[语音]";
                    } else if (chat_type == 3) {
                        item.text2 = top.getContent();
                    } else if (chat_type == 4) {
                        item.text2 = "[图片]";
                    } else if (chat_type == 7) {
                        item.text2 = "[视频]";
                    }

                    item.text3 = SimpleDate.toLocaleString(top
                            .getCreateTime());

                    list.add(item);
                }
            }
        } catch (Exception e) {
            Log.e(tag, "Exception", e);
        }

        // 履歴会話 group user
        try {
            RuntimeExceptionDao<WithGroupMessageHistoryUser, Long> dao = getHelper()
                    .getWithGroupMessageHistoryUserDao();
            QueryBuilder<WithGroupMessageHistoryUser, Long> qb = dao
                    .queryBuilder();
            // Distinct on lecture_user_id gives one row per group user for this account.
            PreparedQuery<WithGroupMessageHistoryUser> pq = qb.distinct()
                    .selectColumns("lecture_user_id").where()
                    .eq("account_id", accountNo).prepare();

            String statement = pq.getStatement();
            Log.d(tag, statement);

            List<WithGroupMessageHistoryUser> items = dao.query(pq);
            for (WithGroupMessageHistoryUser history : items) {
                Item item = new Item();
                item.type = 7;

                LectureUser lectureUser = history.getLectureUser();
                getHelper().getLectureUserDao().refresh(lectureUser);

                if (lectureUser != null) {
                    item.lecture_user_id = lectureUser.getId();
                    item.text1 = lectureUser.getName();
                    item.headIcon = lectureUser.getHead();

                    // 未読記録数
                    String query = "SELECT COUNT(*) AS count FROM"
                            + " with_group_message_history_user" + " WHERE"
                            + " account_id = " + accountNo + " AND"
                            + " lecture_user_id = " + lectureUser.getId()
                            + " AND" + " unread = 1";
                    Log.d(tag, query);
                    GenericRawResults<String[]> rawResults = dao
                            .queryRaw(query);
                    item.count = rawResults.getFirstResult()[0];
                    if (StringKit.isNotEmpty(item.count)) {
                        int count = Integer.parseInt(item.count);
                        newCount += count;
                    }
                    rawResults.close();

                    // クエリデータをリセット
                    qb.reset();
                    qb.where().eq("lecture_user_id", lectureUser.getId()).and().eq("account_id", accountNo);
                    qb.orderBy("id", false);
                    WithGroupMessageHistoryUser top = dao.queryForFirst(qb
                            .prepare());

                    // 対話の種類に応じて、2行のタイトル表示を変更し
                    int chat_type = top.getChat_type();
                    // Same chat-type mapping as group host rows.
                    if (chat_type == 1) {
                        item.text2 = top.getContent();
                    } else if (chat_type == 2) {
                        item.text2 = "[语音]";
                    } else if (chat_type == 3) {
                        item.text2 = top.getContent();
                    } else if (chat_type == 4) {
                        item.text2 = "[图片]";
                    } else if (chat_type == 7) {
                        item.text2 = "[视频]";
                    }

                    item.text3 = SimpleDate.toLocaleString(top
                            .getCreateTime());

                    list.add(item);
                }
            }
        } catch (Exception e) {
            Log.e(tag, "Exception", e);
        }

        // Sets the app badge to the final total, which is also the return value.
        BadgeUtil.setBadgeCount(this, newCount);

        return newCount;
    }

    /**
     * Deletes every history row for this account and the item's counterpart, matched by item.type;
     * returns 1 only when the delete ran. Push (4) and chat-now (5) rows are not stored in these
     * tables and return 0, as does any exception.
     */
    @Override
    public int deleteRecentMsgItem(Item item) {
        int code = 0;
        Long accountNo = SessionContext.getInstance(this).getAccountNO();

        try {
            if (item.type == 1) {
                RuntimeExceptionDao<WithRobotMessageHistory, Long> dao = getHelper()
                        .getWithRobotMessageHistoryDao();
                DeleteBuilder<WithRobotMessageHistory, Long> qb = dao
                        .deleteBuilder();
                qb.where().eq("account_id", accountNo).and()
                        .eq("robot_id", item.robot_id);
                qb.delete();
                code = 1;
            } else if (item.type == 2) {
                RuntimeExceptionDao<WithActorMessageHistory, Long> dao = getHelper()
                        .getWithActorMessageHistoryDao();
                DeleteBuilder<WithActorMessageHistory, Long> qb = dao
                        .deleteBuilder();
                qb.where().eq("account_id", accountNo).and()
                        .eq("actor_id", item.actor_id);
                qb.delete();
                code = 1;
            } else if (item.type == 3) {
                RuntimeExceptionDao<WithPlayerMessageHistory, Long> dao = getHelper()
                        .getWithPlayerMessageHistoryDao();
                DeleteBuilder<WithPlayerMessageHistory, Long> qb = dao
                        .deleteBuilder();
                // Player rows are keyed by the player and avatar pair, matching how
                // loadRecentMsgList grouped them.
                qb.where().eq("account_id", accountNo).and()
                        .eq("player_id", item.player_id).and()
                        .eq("myAvatar_id", item.my_avatar_id);
                qb.delete();
                code = 1;
            } else if (item.type == 6) {
                RuntimeExceptionDao<WithGroupMessageHistoryHost, Long> dao = getHelper()
                        .getWithGroupMessageHistoryHostDao();
                DeleteBuilder<WithGroupMessageHistoryHost, Long> qb = dao
                        .deleteBuilder();
                qb.where().eq("account_id", accountNo).and()
                        .eq("lecture_host_id", item.lecture_host_id);
                qb.delete();
                code = 1;
            } else if (item.type == 7) {
                RuntimeExceptionDao<WithGroupMessageHistoryUser, Long> dao = getHelper()
                        .getWithGroupMessageHistoryUserDao();
                DeleteBuilder<WithGroupMessageHistoryUser, Long> qb = dao
                        .deleteBuilder();
                qb.where().eq("account_id", accountNo).and()
                        .eq("lecture_user_id", item.lecture_user_id);
                qb.delete();
                code = 1;
            }
        } catch (Exception e) {
            Log.e(tag, "Exception", e);
        }

        return code;
    }

    /**
     * Lets the fragment reach the same lazily opened helper.
     */
    @Override
    public DatabaseHelper getDatabaseHelper() {
        return getHelper();
    }

    /**
     * 0 hides the count view and any badge; a positive count shows it, e.g. 5 creates the badge on
     * the first call and displays 5.
     */
    public void setNewCount(int count) {
        if (count == 0) {
            indicator1_text.setVisibility(View.GONE);
            if (badge != null) {
                badge.setVisibility(View.GONE);
            }
        } else {
            indicator1_text.setVisibility(View.VISIBLE);
            if (badge == null) {
                badge = new BadgeView(this);
                badge.setTargetView(indicator1_text);
            }
            badge.setBadgeCount(count);
        }
    }

    /**
     * OK finishes the activity; Cancel has no handler action, so the dialog just closes.
     */
    private void initDialogs() {
        mQuitDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_prompt)
                .setMessage(R.string.dialog_quit)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                finish();
                            }
                        })
                .setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                            }
                        }).create();
    }

    /**
     * 注文確認用
     */
    class GetOrderNotCompleteTask
            extends
            AsyncTask<Void, Void, OrderStat> {

        @Override
        protected void onPreExecute() {
        }

        /**
         * Fetches the player's order stats on the background thread; any exception is logged and
         * yields null.
         */
        @Override
        protected OrderStat doInBackground(Void... params) {
            OrderStat orderStat = null;
            try {
                orderStat = ServiceManager.getPlayerOrderStat(MainActivity.this);
            } catch (Exception e) {
                // Logs under BaseActivity's simple name.
                Logger.e(BaseActivity.class.getSimpleName(), e.getMessage(), e);
            }
            return orderStat;
        }

        /**
         * Runs on the UI thread; the reminder dot hides only when both unpaid and uncommented
         * counts are 0, e.g. 0 and 2 show it; a null or unsuccessful result leaves it unchanged.
         */
        @Override
        protected void onPostExecute(OrderStat result) {
            if (result != null) {
                if (result.isSuccess()) {
                    if (result.getCount_not_payed() == 0
                            && result.getCount_not_commented() == 0) {
                        menuOrderRemind.setVisibility(View.GONE);
                    } else {
                        menuOrderRemind.setVisibility(View.VISIBLE);
                    }
                }
            }
        }

    }
}
