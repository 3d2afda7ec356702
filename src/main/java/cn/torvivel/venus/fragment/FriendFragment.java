/*
 * Shows a tab of two or three swipeable pages: a friends list, a WebView search page, and an
 * avatar management list that appears only when the stored account's type equals 7003. The friends
 * list is either sorted by initial letter with a side index or grouped by character category, and
 * a preference holds that mode. Every reload, toggle and keystroke in the search box rereads that
 * preference. Friend data comes first from per-account cached lists read through FileKit, and
 * falls back to Volley requests whose callbacks save rows through the ORMLite helper and append to
 * the same in-memory lists. Broadcasts, connectivity callbacks, AccountManager callbacks and
 * activity results all lead back into the same reload methods. Removing a friend runs an AsyncTask
 * that calls the server, deletes local rows and cached entries, and then updates whichever list
 * the long-press came from.
 */
package cn.torvivel.venus.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import cn.torvivel.venus.R;
import cn.torvivel.venus.activity.chatnow.ChatNowActivity;
import cn.torvivel.venus.activity.localarea.ChooseAvatarOrgNewActivity;
import cn.torvivel.venus.activity.user.AvatarInfoNewActivity;
import cn.torvivel.venus.activity.user.UserInfoRobotActivity;
import cn.torvivel.venus.adapter.AvatarListAdapter;
import cn.torvivel.venus.adapter.FriendSortAdapter;
import cn.torvivel.venus.adapter.FriendSortTypeAdapter;
import cn.torvivel.venus.adapter.FriendViewPagerAdapter;
import cn.torvivel.venus.adapter.NewFreeFriendsAdapter;
import cn.torvivel.venus.data.AccountManager;
import cn.torvivel.venus.data.ServiceManager;
import cn.torvivel.venus.domain.Account;
import cn.torvivel.venus.domain.Actor;
import cn.torvivel.venus.domain.MyAvatar;
import cn.torvivel.venus.domain.Robot;
import cn.torvivel.venus.domain.ServiceCallback;
import cn.torvivel.venus.domain.WithActorMessageHistory;
import cn.torvivel.venus.domain.WithRobotMessageHistory;
import cn.torvivel.venus.pojo.Lover;
import cn.torvivel.venus.receiver.NetworkChangeReceiver;
import cn.torvivel.venus.toolkit.DatabaseHelper;
import cn.torvivel.venus.util.PingYinUtil;
import cn.torvivel.venus.util.PropUtils;
import cn.torvivel.venus.util.SessionContext;
import cn.torvivel.venus.util.Utils;
import cn.torvivel.venus.view.CharacterParser;
import cn.torvivel.venus.view.PinyinComparator;
import cn.torvivel.venus.view.SideBar;
import cn.torvivel.venus.view.VenusViewPager;
import cn.torvivel.venus.xzg.H5NativeEntranceInterface;
import cn.torvivel.venus.xzg.H5NativeInterface;
import cn.torvivel.venus.xzg.H5SinglePageActivityForResult;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.VolleySingleton;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.weldefen.framework.kit.FileKit;
import com.weldefen.framework.kit.PreferenceKit;
import com.weldefen.framework.kit.StringKit;
import com.weldefen.framework.log.Logger;
import com.weldefen.framework.view.MyToast;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own listener for pager page changes, top radio clicks, item clicks in the
 * letter-sorted and avatar lists, AccountManager completion callbacks and connectivity changes, so
 * these entry points all share the fields below.
 */
public class FriendFragment extends Fragment implements ViewPager.OnPageChangeListener, View.OnClickListener,
        AdapterView.OnItemClickListener, AccountManager.AccountManagerCallback,
        NetworkChangeReceiver.ConnectivityChangeListener {
    /**
     * Log tag used by every Log call in this class and its anonymous listeners.
     */
    public final String tag = this.getClass().getName();
    /**
     * Application context saved in onAttach; getHelper, the Volley requests and the intents built
     * in click handlers all depend on it being set first.
     */
    private Context context;

    // 性格分类名称category字段
    public static final String KEY_ROBOT = "机器人";
    /**
     * Together with KEY_ROBOT, these labels are the group keys of mTypeLoverListMap; the order in
     * which they are first put into that LinkedHashMap is the order the groups appear in.
     */
    public static final String KEY_QINGANPEILIAOSHI = "情感陪聊师";
    public static final String KEY_XINLIZHIXUNSHI = "心理咨询师";
    public static final String KEY_ZHIYEGUIHUASHI = "职业规划师";
    public static final String KEY_OTHERS = "其他类型";

    /**
     * Registered on the activity in onCreate and unregistered in onDestroy; it reports Wi-Fi,
     * mobile and no-network changes back through onChange2WiFi, onChange2Mobile and
     * onNoActiveNetwork.
     */
    private NetworkChangeReceiver networkChangeReceiver;
    /**
     * Opened lazily by getHelper and released in onDetach; the Volley callbacks check it for null
     * so that responses arriving after detach skip their database writes.
     */
    private DatabaseHelper databaseHelper;
    /**
     * Set by the connectivity callbacks; while true, loadActorsAvatars shows every cached avatar
     * with status 5 instead of its stored status.
     */
    private boolean isOffline = false;

    /**
     * Reloaded from the database in onCreateView and on the userinfo_updated broadcast; a type
     * equal to 7003 selects the three-page layout and also decides where the third radio button
     * navigates.
     */
    private Account account;
    private VenusViewPager pager;
    private FriendViewPagerAdapter viewPagerAdapter;
    /**
     * Pages handed to FriendViewPagerAdapter: page1 then page3 for two pages, page1, page3, page2
     * for three; refreshIndicatorState uses its size to tell the layouts apart.
     */
    private List<View> children;

    /**
     * Top tab buttons; onClick maps each to a pager index and refreshIndicatorState maps the index
     * back to a checked button.
     */
    private RadioButton mRadioButton1;
    private RadioButton mRadioButton2;
    private ImageView mRadioButton2Img;
    private RadioButton mRadioButton3;


    /**
     * page1 holds the friends list views, page2 the avatar list with its add button, page3 the
     * WebView and the start-chat button.
     */
    private View page1;
    private View page2;
    private View page3;


    /********************** 我的好友页组件初始化 Start********************************/

    private LayoutInflater mInflater;

    /**
     * Search box; each text change refilters the friends page in the current sort mode.
     */
    private EditText mEtSearch;
    /**
     * Letter-sorted friends list, backed by friendsAdapter.
     */
    private ListView mLvFriends;
    /**
     * Sort toggle icon; its drawable mirrors the stored sort mode.
     */
    private ImageView mSortImg;

    /**
     * Container of the letter-sorted list and side bar, shown only in sort mode 0.
     */
    private FrameLayout mWordSortLayout;
    /**
     * Container of the grouped list and its pinned header, shown only in sort mode 1.
     */
    private FrameLayout mTypeSortLayout;
    /**
     * Popup letter view the side bar shows while the user is touching it.
     */
    private TextView mTvLetterDialog;
    /**
     * Grouped friends list; its scroll listener drives the pinned group header.
     */
    private ExpandableListView mTypeListView;
    /**
     * Letter index next to the list; touching a letter jumps to the first entry of that section.
     */
    private SideBar mSideBar;
    
    /**
     * Null until onCreateView creates it; refreshIndicatorState tests it to avoid loading friends
     * before the page-1 views exist.
     */
    private FriendSortAdapter friendsAdapter;
    private CharacterParser characterParser;
    private PinyinComparator pinyinComparator;
    private FriendSortTypeAdapter sortTypeAdapter;

    /**
     * Request codes checked in onActivityResult; a RESULT_OK with either code triggers a server
     * refresh or a local reload.
     */
    private int REQUEST_REFRESH_MY_AVATAR = 102;
    private int REQUEST_REFRESH_MY_FRIENDS = 103;

    /**
     * Rows of the avatar management list; rebuilt by loadActorsAvatars and by
     * requestUsersActorsAvatars, and changed in place by onNoActiveNetwork.
     */
    private List<Lover> avatarDataItems = new ArrayList<Lover>();
    /**
     * Backing list for the letter-sorted view; loadMyFriends and both request callbacks only
     * append to it, so loadPlayersFriends clears it before each reload.
     */
    private List<Lover> friendsList = new ArrayList<Lover>();
    /**
     * Replaced by each new DeleteMyLover, which shows it before its request and dismisses it
     * afterwards.
     */
    private ProgressDialog mProgressDialog;

    public NewFreeFriendsAdapter avatarFreeListAdapter;
    public ExpandableListView avatarFreeSwipeListView;
    public AvatarListAdapter avatarListAdapter;
    public ListView avatarSwipeListView;
    public ImageView mAvatarAddBtn;
    public ImageView mStartChatBtn;

    /********************* 添加化身的请求码 *************************/
    private int REQUEST_NEW_AVATAR = 100;

    /********************* 友聊分类组 *************************/
    private LinkedHashMap<String, List<Lover>> mTypeLoverListMap = new LinkedHashMap<String, List<Lover>>();
    /**
     * Overlay that pins the header of the group currently at the top of the grouped list; child 0
     * holds the header view inflated in onCreateView.
     */
    private FrameLayout indicatorGroup;
    /**
     * Group position currently bound into the overlay; -1 means none has been bound yet.
     */
    private int indicatorGroupId = -1;
    /**
     * Height of a real group header row, measured while scrolling; the overlay logic waits until
     * it is non-zero.
     */
    private int indicatorGroupHeight;
    /**
     * Mirror of the "my_friends_sort_type" preference: 0 shows the letter-sorted list, anything
     * else shows the grouped list.
     */
    private int currentSort = 0;

    /**
     * Last text typed in the search box; when it is non-empty, returning to the first page leaves
     * the filtered list alone.
     */
    private String searchContent = "";
    private boolean firstEnter = false;
    

    /********************* 页面初始化 *************************/

    public static FriendFragment newInstance() {
        // Attaches an empty argument bundle; no arguments are read back anywhere in this class.
        FriendFragment friendFragment = new FriendFragment();
        Bundle args = new Bundle();
        friendFragment.setArguments(args);

        return friendFragment;
    }

    /**
     * Gets the ORMLite helper through OpenHelperManager, which reference-counts it, and keeps it
     * for reuse; context must already be set by onAttach. onDetach releases it and clears the
     * field, so the next call opens it again.
     */
    private DatabaseHelper getHelper() {
        if (databaseHelper == null) {
            databaseHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        }

        return databaseHelper;
    }

    /**
     * Registers two receivers on the hosting activity. onDestroy unregisters both, so the activity
     * must still be available at that point.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        firstEnter = true;

        /*************************** 网络变化广播接收器 ******************************/
        networkChangeReceiver = new NetworkChangeReceiver(FriendFragment.this);
        // Only connectivity broadcasts go to networkChangeReceiver; it turns them into the
        // ConnectivityChangeListener callbacks of this fragment.
        IntentFilter filter2 = new IntentFilter();
        filter2.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        getActivity().registerReceiver(networkChangeReceiver, filter2);
        /*************************** 网络变化广播接收器 ******************************/

        /************************ 注册广播接收器，接收通知 Start **********************/
        IntentFilter filter1 = new IntentFilter();
        // These app-defined actions are handled by myBoradcast: a user-info change rebuilds the
        // pager, a status change reloads friends, and the rest trigger server refreshes.
        filter1.addAction("userinfo_updated");
        filter1.addAction("status_updated");
        filter1.addAction("fragment.RECEIVE_NONET_TO_HASNET");
        filter1.addAction("fragment.RECEIVE_CLIENT_OFFLINE");
        filter1.addAction("fragment.RECEIVE_CLIENT_ONLINE");
        getActivity().registerReceiver(myBoradcast, filter1);
        /************************ 注册广播接收器，接收通知 End **********************/
    }

    /**
     * Builds the pager and its pages, then wires every list, button, search box and the WebView.
     * friendsAdapter is created partway through, so the pager setup near the top runs while it is
     * still null.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_friend, container, false);

        pager = (VenusViewPager) view.findViewById(R.id.pager);
        // Pages are inflated from the application context and are not attached to the container;
        // the pager adapter adds them itself.
        page1 = View.inflate(getActivity().getApplicationContext(), R.layout.my_friends_fragment, null);
        page2 = View.inflate(getActivity().getApplicationContext(), R.layout.page_avatar, null);
        page3 = View.inflate(getActivity().getApplicationContext(), R.layout.page_avatar_free, null);

        mRadioButton1 = (RadioButton) view.findViewById(R.id.top_radio_1);
        mRadioButton2 = (RadioButton) view.findViewById(R.id.top_radio_2);
        mRadioButton2Img = (ImageView) view.findViewById(R.id.top_radio_line);
        mRadioButton3 = (RadioButton) view.findViewById(R.id.top_radio_3);

        children = new ArrayList<View>();
        // Reads the account for the session's account number; a null result falls through to the
        // two-page layout, the same as an account of another type.
        account = getHelper().getAccountDao().queryForId(SessionContext.getInstance(getActivity()).getAccountNO());
        if(account!=null) {
            // Three-page layout: page order friends, search, avatars. The second button is
            // labelled for the search page and the third for avatar management.
            if(account.getType().equals(7003)){
                mRadioButton2.setVisibility(View.VISIBLE);
                mRadioButton2Img.setVisibility(View.VISIBLE);
                mRadioButton2.setText("寻找服务");
                mRadioButton3.setText("化身管理");
                children.clear();
                children.add(page1);
                children.add(page3);
                children.add(page2);
                viewPagerAdapter = new FriendViewPagerAdapter(children);
                pager.setAdapter(viewPagerAdapter);
                viewPagerAdapter.notifyDataSetChanged();
            } else {
                // Two-page layout: the second button and its divider are hidden, and the third
                // button is relabelled for the search page, which sits at index 1.
                mRadioButton2.setVisibility(View.GONE);
                mRadioButton2Img.setVisibility(View.GONE);
                mRadioButton3.setText("寻找服务");
                mRadioButton3.setChecked(true);
                children.clear();
                children.add(page1);
                children.add(page3);
                viewPagerAdapter = new FriendViewPagerAdapter(children);
                pager.setAdapter(viewPagerAdapter);
                viewPagerAdapter.notifyDataSetChanged();
            }
        } else {
            mRadioButton2.setVisibility(View.GONE);
            mRadioButton2Img.setVisibility(View.GONE);
            mRadioButton3.setText("寻找服务");
            mRadioButton3.setChecked(true);
            children.clear();
            children.add(page1);
            children.add(page3);
            viewPagerAdapter = new FriendViewPagerAdapter(children);
            pager.setAdapter(viewPagerAdapter);
            viewPagerAdapter.notifyDataSetChanged();
        }

        // The pager calls onPageSelected, which keeps the radio buttons in step with swipes;
        // button clicks go through onClick to choose the page.
        pager.setOnPageChangeListener(this);
        pager.setNoScroll(false);
        mRadioButton1.setOnClickListener(this);
        mRadioButton2.setOnClickListener(this);
        mRadioButton3.setOnClickListener(this);
        // Runs while the new adapter is still on index 0. friendsAdapter is null at this point, so
        // only the first radio is checked and no load starts. setCurrentItem(1) then selects the
        // search page, which fires onPageSelected and checks the matching button.
        refreshIndicatorState();
        pager.setCurrentItem(1);

        mSortImg = (ImageView) page1.findViewById(R.id.sort_switch_img);
        mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mTypeListView = (ExpandableListView) page1.findViewById(R.id.my_friends_type_list);
        indicatorGroup = (FrameLayout) page1.findViewById(R.id.topGroup);
        mTypeSortLayout = (FrameLayout) page1.findViewById(R.id.type_sort_layout);
        // Inflates a group header layout into the overlay; the scroll listener later passes this
        // child to getGroupView as its convertView so the adapter binds the current group into it.
        mInflater.inflate(R.layout.friend_type_sort_group, indicatorGroup, true);
        sortTypeAdapter = new FriendSortTypeAdapter(getActivity(), mInflater);
        mTypeListView.setAdapter(sortTypeAdapter);
        mTypeListView.setOnChildClickListener(onChildClick);
        mTypeListView.setOnItemLongClickListener(OnChildItemLongClick);
        // Pinned-header behaviour: whenever the grouped list scrolls, the overlay shows the header
        // of the group at the top and is pushed upward as the next group's header approaches.
        mTypeListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                ExpandableListView listView = (ExpandableListView) view;
                // Flat position of the row under the list's top-left corner, converted into group
                // and child positions below.
                int npos = view.pointToPosition(0, 0);
                if(npos != AdapterView.INVALID_POSITION){
                    long pos = listView.getExpandableListPosition(npos);
                    int childPos = ExpandableListView.getPackedPositionChild(pos);
                    int groupPos = ExpandableListView.getPackedPositionGroup(pos);
                    // When the top row is itself a group header, the real header is visible, so
                    // the overlay hides and the header's height is recorded for later offset
                    // maths.
                    if(childPos == AdapterView.INVALID_POSITION){
                        View groupView = listView.getChildAt(npos-listView.getFirstVisiblePosition());
                        indicatorGroupHeight= groupView.getHeight();
                        indicatorGroup.setVisibility(View.GONE);
                    }else{
                        indicatorGroup.setVisibility(View.VISIBLE);
                    }

                    // No header has been measured yet, so the offset below cannot be computed.
                    if(indicatorGroupHeight == 0){
                        return;
                    }

                    // bind new group
                    if(groupPos != indicatorGroupId){
                        sortTypeAdapter.getGroupView(groupPos, listView.isGroupExpanded(groupPos),
                                indicatorGroup.getChildAt(0) , null);

                        indicatorGroupId = groupPos;
                        Log.e(tag, "bind to new group,group position = "+groupPos);

                        //如果用户点击Indicator,那么收起该组
                        indicatorGroup.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mTypeListView.collapseGroup(indicatorGroupId);
                            }
                        });
                    }

                    if(indicatorGroupId == -1){
                        return;
                    }

                    //得到下一个Group的位置,并且更新Indicator Group的位置,让它动起来
                    int showHeight = indicatorGroupHeight;
                    int nEndPos = listView.pointToPosition(0, indicatorGroupHeight);
                    if(nEndPos != AdapterView.INVALID_POSITION){
                        pos = listView.getExpandableListPosition(nEndPos);
                        groupPos = ExpandableListView.getPackedPositionGroup(pos);
                        if(groupPos != indicatorGroupId){
                            View viewNext = listView.getChildAt(nEndPos-listView.getFirstVisiblePosition());
                            showHeight = viewNext.getTop();
                            Log.e(tag, "update the show part height of indicator group:" + showHeight);
                        }
                        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) indicatorGroup
                                .getLayoutParams();
                        layoutParams.topMargin = -(indicatorGroupHeight-showHeight);
                        indicatorGroup.setLayoutParams(layoutParams);
                    }
                }
            }
        });

        // Restores the saved sort mode icon; mode 0 shows the icon that switches to grouping, mode
        // 1 shows the icon that switches back to letters.
        currentSort = PreferenceKit.getInt(getActivity(), "my_friends_sort_type", 0);
        if(currentSort == 0){
            mSortImg.setImageResource(R.drawable.sort_switch_type);
        } else {
            mSortImg.setImageResource(R.drawable.sort_switch_word);
        }
        // Flips the stored mode between 0 and 1 and then reloads. Clearing the search box fires
        // onTextChanged with an empty string after the new mode is stored, so that refilter
        // already runs in the new mode before loadPlayersFriends rebuilds the data.
        mSortImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int type = PreferenceKit.getInt(getActivity(), "my_friends_sort_type", 0);
                if(type == 0) {
                    PreferenceKit.putInt(getActivity(), "my_friends_sort_type", 1);
                    mSortImg.setImageResource(R.drawable.sort_switch_word);
                    mEtSearch.setText("");
                } else {
                    PreferenceKit.putInt(getActivity(), "my_friends_sort_type", 0);
                    mSortImg.setImageResource(R.drawable.sort_switch_type);
                    mEtSearch.setText("");
                }
                loadPlayersFriends();
            }
        });

        // Page-1 views are looked up after the sort toggle's listener is created; the listener
        // only touches mEtSearch when clicked, by which time it has been assigned.
        mWordSortLayout = (FrameLayout) page1.findViewById(R.id.word_sort_layout);
        mEtSearch = (EditText) page1.findViewById(R.id.my_friends_search);
        mLvFriends = (ListView) page1.findViewById(R.id.my_friends_list);
        mTvLetterDialog = (TextView) page1.findViewById(R.id.my_friends_dialog);
        mSideBar = (SideBar) page1.findViewById(R.id.my_friends_sidrbar);

        mLvFriends.setOnItemClickListener(this);
        mLvFriends.setOnItemLongClickListener(OnItemLongClick);
        mSideBar.setTextView(mTvLetterDialog);

        // Maps the touched letter to the adapter's first position for that section; -1 means no
        // friend is under that letter, and the list is left where it is.
        mSideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                int position = friendsAdapter.getPositionForSection(s.charAt(0));
                if (position != -1) {
                    mLvFriends.setSelection(position);
                }
            }
        });

        //实例化汉字转拼音类
        characterParser = CharacterParser.getInstance();
        pinyinComparator = new PinyinComparator();
        // From here on friendsAdapter is non-null, which lets refreshIndicatorState load friends
        // when page 0 is shown.
        friendsAdapter = new FriendSortAdapter(getActivity());
        mLvFriends.setAdapter(friendsAdapter);

        // Each keystroke refilters in-memory data in the stored mode: a letter-sorted filter with
        // resorting for mode 0, a per-group filter for mode 1. Nothing is fetched again.
        mEtSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                searchContent = s.toString();
                int type = PreferenceKit.getInt(getActivity(), "my_friends_sort_type", 0);
                if(type == 0){
                    filterData(searchContent, true);
                }else{
                    filterDataForType(searchContent);
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Hides the keyboard on Done or Next, when a view has focus; returning false leaves the
        // editor's default action handling in place.
        mEtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                    InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (inputMethodManager != null && getActivity().getCurrentFocus() != null) {
                        inputMethodManager.hideSoftInputFromWindow(
                                getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                }
                return false;
            }
        });

        // Item clicks on the avatar list reach onItemClick, which tells it apart from the friends
        // list by the parent view's id.
        avatarSwipeListView = (ListView) page2.findViewById(R.id.avatarSwipeListView);
        avatarListAdapter = new AvatarListAdapter(context);
        avatarSwipeListView.setAdapter(avatarListAdapter);
        avatarSwipeListView.setOnItemClickListener(this);
        mAvatarAddBtn = (ImageView) page2.findViewById(R.id.avatar_add_btn);
        // Opens the avatar creation screen; a RESULT_OK under REQUEST_NEW_AVATAR makes
        // onActivityResult refresh the avatars from the server.
        mAvatarAddBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 跳转到添加化身
                Intent intent = new Intent(getActivity(), ChooseAvatarOrgNewActivity.class);
                FriendFragment.this.startActivityForResult(intent, REQUEST_NEW_AVATAR);
            }
        });

        // Universal Image Loader pauses image loading while the avatar list is being dragged and
        // while it flings, and resumes when scrolling stops.
        avatarSwipeListView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true));

        // Opens the chat screen with no extras and no result expected.
        mStartChatBtn = (ImageView) page3.findViewById(R.id.avatar_free_talk_btn);
        mStartChatBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ChatNowActivity.class);
                startActivity(intent);
            }
        });

        // The search page is a WebView loaded once here with the session token.
        WebView webView = (WebView) page3.findViewById(R.id.webview);
        initWebView(webView);

        return view;
    }

    /**
     * Configures the search WebView: link handling, error blanking, console logging, two
     * JavaScript bridges and a cache mode chosen by host, then loads the entry URL.
     */
    private void initWebView(WebView webView) {
        // Remote WebView debugging is turned on only on KitKat or newer and only when the app is
        // built debuggable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        // Tracks whether the current load failed: onPageStarted sets success, each error callback
        // clears it, and onPageFinished blanks the page if it was cleared.
        WebViewClient webViewClient = new WebViewClient() {

            private boolean success;

            // Every navigation the page starts opens in H5SinglePageActivityForResult; returning
            // true keeps this WebView on its entry page.
            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                H5SinglePageActivityForResult.open(getActivity(), url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                success = true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // A load with no reported error is still blanked when its title equals the gateway
                // error page title; a load with any reported error is always blanked.
                if (success) {
                    String title = view.getTitle();
                    if ("502 Bad Gateway".equals(title)) {
                        // 502网关异常页面
                        view.loadData("", "text/html", "UTF-8");
                    }
                } else {
                    // 将WebView里的内容清空
                    view.loadData("", "text/html", "UTF-8");
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);

                Log.e(tag, String.format("errorCode=[%s], description=[%s], failingUrl=[%s]", errorCode, description, failingUrl));

                success = false;
            }

            @SuppressLint("NewApi")
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);

                int errorCode = error.getErrorCode();
                CharSequence description = error.getDescription();
                String failingUrl = request.getUrl().toString();

                Log.e(tag, String.format("errorCode=[%s], description=[%s], failingUrl=[%s]", errorCode, description, failingUrl));
                success = false;
            }

            @SuppressLint("NewApi")
            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                int statusCode = errorResponse.getStatusCode();
                String reasonPhrase = errorResponse.getReasonPhrase();
                String failingUrl = request.getUrl().toString();

                Log.e(tag, String.format("statusCode=[%s], reasonPhrase=[%s], failingUrl=[%s]", statusCode, reasonPhrase, failingUrl));

                success = false;
            }
        };
        webView.setWebViewClient(webViewClient);

        // Sends page console output to Logcat at the matching log level: DEBUG and LOG at debug
        // level, TIP at info. Returning true marks each message as handled.
        WebChromeClient webChromeClient = new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                int lineNumber = consoleMessage.lineNumber();
                String message = consoleMessage.message();
                String sourceId = consoleMessage.sourceId();
                ConsoleMessage.MessageLevel level = consoleMessage.messageLevel();

                switch (level) {
                    case DEBUG:
                        Log.d(tag, String.format("sourceId=[%s], lineNumber=[%s], message=[%s]", sourceId, lineNumber, message));
                        break;
                    case ERROR:
                        Log.e(tag, String.format("sourceId=[%s], lineNumber=[%s], message=[%s]", sourceId, lineNumber, message));
                        break;
                    case LOG:
                        Log.d(tag, String.format("sourceId=[%s], lineNumber=[%s], message=[%s]", sourceId, lineNumber, message));
                        break;
                    case TIP:
                        Log.i(tag, String.format("sourceId=[%s], lineNumber=[%s], message=[%s]", sourceId, lineNumber, message));
                        break;
                    case WARNING:
                        Log.w(tag, String.format("sourceId=[%s], lineNumber=[%s], message=[%s]", sourceId, lineNumber, message));
                        break;
                    default:
                        break;
                }
                return true;
            }
        };
        webView.setWebChromeClient(webChromeClient);

        // Page JavaScript can call these objects through the global names Native and
        // NativeEntrance.
        webView.addJavascriptInterface(new H5NativeInterface(getActivity()), "Native");
        webView.addJavascriptInterface(new H5NativeEntranceInterface(getActivity()), "NativeEntrance");

        // JavaScript and content URIs are allowed; file URLs are refused.
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccess(false);

        // The token is appended to the query string as it is, without encoding, so the entry URL
        // carries the session's credential.
        String token = SessionContext.getInstance(getActivity()).getToken();
        String url = PropUtils.getH5Host(context).concat("/entry/search?token=").concat(token);

        // 仅该主机使用默认缓存，其他主机不使用缓存
        if (url.startsWith("http://h5.app.example") || url.startsWith("https://h5.app.example")) {
            webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        } else {
            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        }

        // Loaded once per view creation; links the page opens never replace it because of
        // shouldOverrideUrlLoading.
        webView.loadUrl(url);
    }

    /**
     * Stores the application context, not the activity, and opens the database helper so it is
     * ready before onCreateView queries the account.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity.getApplicationContext();
        getHelper();
    }

    /**
     * Releases the helper reference taken by getHelper and clears the field, so late Volley
     * callbacks see null and skip their database work.
     */
    @Override
    public void onDetach() {
        super.onDetach();

        if (databaseHelper != null) {
            OpenHelperManager.releaseHelper();
            databaseHelper = null;
        }
    }

    /**
     * Unregisters both receivers registered in onCreate; registering them again without this would
     * leak them with the activity.
     */
    @Override
    public void onDestroy() {
        getActivity().unregisterReceiver(networkChangeReceiver);
        getActivity().unregisterReceiver(myBoradcast);
        super.onDestroy();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * Called for both swipes and programmatic setCurrentItem calls, so the radio state always
     * follows the visible page.
     */
    @Override
    public void onPageSelected(int position) {
        refreshIndicatorState();
    }

    /**
     * Checks the radio button that matches the visible page. Index 1 means the search page in both
     * layouts, but that page is behind the third button when there are two pages and the second
     * when there are three.
     */
    private void refreshIndicatorState() {
        int item = pager.getCurrentItem();
        switch (item) {
            case 0:
                mRadioButton1.setChecked(true);
                // Reloads friends each time page 0 is shown, but only after the adapter exists and
                // only when no search text is active, so a filtered view is not wiped.
                if (friendsAdapter != null && StringKit.isEmpty(searchContent)) {
                    loadPlayersFriends();
                }
                break;
            case 1:
                if(children.size() == 2){
                    mRadioButton3.setChecked(true);
                } else {
                    mRadioButton2.setChecked(true);
                }
                break;
            case 2:
                mRadioButton3.setChecked(true);
                break;
            default:
                break;
        }
    }


    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Turns top button clicks into pager indexes; the third button means index 2 only in the
     * three-page layout and index 1 otherwise.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.top_radio_1:
                pager.setCurrentItem(0);
                break;
            case R.id.top_radio_2:
                pager.setCurrentItem(1);
                break;
            case R.id.top_radio_3:
                if(account!=null){
                    if(account.getType().equals(7003)){
                        pager.setCurrentItem(2);
                    } else {
                        pager.setCurrentItem(1);
                    }
                } else {
                    pager.setCurrentItem(1);
                }
                break;
            default:
                break;
        }
    }

    /*********************** 展开所有的分组 Start ************************/
    private void expandGroups() {
        // Opens every group after each rebind of the grouped adapter so all members are visible
        // and the pinned-header logic always sees expanded groups.
        for (int i = 0; i < sortTypeAdapter.getGroupCount(); i++) {
            mTypeListView.expandGroup(i);
        }
    }
    private void expandFreeGroups() {
        // Same as expandGroups, for the avatarFreeListAdapter and avatarFreeSwipeListView fields.
        for (int i = 0; i < avatarFreeListAdapter.getGroupCount(); i++) {
            avatarFreeSwipeListView.expandGroup(i);
        }
    }
    /*********************** 展开所有的分组 End ************************/

    /**
     * 根据当前排序方式加载好友列表
     */
    private void loadPlayersFriends() {
        // Rereads the preference rather than trusting currentSort, since the sort toggle writes
        // the preference directly. The backing collection is cleared first because the loaders
        // append to it.
        currentSort = PreferenceKit.getInt(getActivity(), "my_friends_sort_type", 0);
        if (currentSort == 0) {
            mWordSortLayout.setVisibility(View.VISIBLE);
            mTypeSortLayout.setVisibility(View.GONE);
            friendsList.clear();
            loadMyFriends();
        } else {
            mWordSortLayout.setVisibility(View.GONE);
            mTypeSortLayout.setVisibility(View.VISIBLE);
            mTypeLoverListMap.clear();
            loadMyFriendsByType();
        }
    }

    /**
     * 加载好友列表
     */
    public void loadMyFriends() {
        Long accountNo = SessionContext.getInstance(getActivity()).getAccountNO();
        try {
            // Each source is handled separately. A non-empty cached list under "friends_robot_"
            // plus the account number is copied in. A missing or empty one starts a request whose
            // callback appends later. A failed read is logged and the actor source is still tried.
            List<Lover> loverList = (List<Lover>) FileKit.getObject(getActivity(), "friends_robot_" + accountNo);
            if (loverList != null && loverList.size() != 0) {
                for (Lover lover : loverList) {
                    friendsList.add(lover);
                }
            } else {
                requestRobotsFriends();
            }
        } catch (Exception ex) {
            Log.e(tag, "Exception", ex);
        }
        try {
            // Same pattern for the cached actor list; its request appends actors and resorts the
            // whole list when the response arrives.
            List<Lover> loverList = (List<Lover>) FileKit.getObject(getActivity(), "friends_actor_" + accountNo);
            if (loverList != null && loverList.size() != 0) {
                for (Lover lover : loverList) {
                    friendsList.add(lover);
                }
            } else {
                requestAvatarsFriends();
            }
        } catch (Exception ex) {
            Log.e(tag, "Exception", ex);
        }

        // Sorts and shows whatever cached entries are present now; entries from a network response
        // are merged into the same list and resorted when they arrive.
        filledData(friendsList);
        Collections.sort(friendsList, pinyinComparator);
        friendsAdapter.setList(friendsList);
        friendsAdapter.notifyDataSetChanged();
    }

    /**
     * 分类好友列表及各分类在线人数
     */
    private List<Lover> robotFriendsList = new ArrayList<Lover>();
    private List<Lover> actorFriendsList = new ArrayList<Lover>();
    private List<Lover> xinliFriendsList = new ArrayList<Lover>();
    private List<Lover> zhiyeFriendsList = new ArrayList<Lover>();
    private List<Lover> otherFriendsList = new ArrayList<Lover>();
    /**
     * Per-group counts of members whose status is 1, shown with each group's total.
     * loadMyFriendsByType recomputes them and a successful removal decrements them.
     */
    private int actorOnlineCount = 0;
    private int xinliOnlineCount = 0;
    private int zhiyeOnlineCount = 0;
    private int otherOnlineCount = 0;

    /**
     * Builds the grouped view from the cached lists only. Unlike loadMyFriends, a missing or empty
     * cache here sends no request and leaves its group empty.
     */
    private void loadMyFriendsByType() {
        robotFriendsList.clear();
        actorFriendsList.clear();
        xinliFriendsList.clear();
        zhiyeFriendsList.clear();
        otherFriendsList.clear();
        Long accountNo = SessionContext.getInstance(getActivity()).getAccountNO();
        /************************* 分割，机器人List Start *******************************/
        try {
            // Robots form their own group without a category check.
            List<Lover> loverList = (List<Lover>) FileKit.getObject(getActivity(), "friends_robot_" + accountNo);
            if (loverList != null && loverList.size() != 0) {
                for (Lover lover : loverList) {
                    robotFriendsList.add(lover);
                }
            }
        } catch (Exception ex) {
            Log.e(tag, "Exception", ex);
        }
        /************************* 分割，机器人List End *******************************/

        /***************************** 情感陪伴师分类 Start ********************************/
        actorOnlineCount = 0;
        // Counters are reset before the actor cache is read, so a failed read leaves all of them
        // at zero.
        xinliOnlineCount = 0;
        zhiyeOnlineCount = 0;
        otherOnlineCount = 0;
        try {
            List<Lover> loverList = (List<Lover>) FileKit.getObject(getActivity(), "friends_actor_" + accountNo);
            if (loverList != null && loverList.size() != 0) {
                // Sorts each cached actor by its character text. Two values go to the
                // KEY_XINLIZHIXUNSHI list, two to the KEY_ZHIYEGUIHUASHI list and three to the
                // KEY_OTHERS list. Any other value, including null, lands in the
                // KEY_QINGANPEILIAOSHI list. Status 1 is what each group's counter counts.
                for (Lover lover : loverList) {
                    if("心理咨询".equals(lover.getCharacter()) || "两性专家".equals(lover.getCharacter())) {
                        // 性格类型：心理咨询
                        if (lover.getStatus() == 1) {
                            xinliOnlineCount++;
                        }
                        xinliFriendsList.add(lover);
                    } else if ("职业规划师".equals(lover.getCharacter()) || "人生导师".equals(lover.getCharacter())) {
                        // 性格类型：职业咨询
                        if (lover.getStatus() == 1) {
                            zhiyeOnlineCount++;
                        }
                        zhiyeFriendsList.add(lover);
                    } else if ("法律顾问".equals(lover.getCharacter()) || "税务服务".equals(lover.getCharacter()) || "学习助手".equals(lover.getCharacter())) {
                        // 性格类型：其他类型
                        if (lover.getStatus() == 1) {
                            otherOnlineCount++;
                        }
                        otherFriendsList.add(lover);
                    } else {
                        // 性格类型：情感陪伴
                        if (lover.getStatus() == 1) {
                            actorOnlineCount++;
                        }
                        actorFriendsList.add(lover);
                    }
                }
            }
        } catch (Exception ex) {
            Log.e(tag, "Exception", ex);
        }
        /***************************** 情感陪伴师分类 End ********************************/

        String actorCount = String.valueOf(actorOnlineCount) + "/" + String.valueOf(actorFriendsList.size());
        // Count strings take the form online/total; for example two members with status 1 out of
        // five gives "2/5". The robot group gets no count string.
        String xinliCount = String.valueOf(xinliOnlineCount) + "/" + String.valueOf(xinliFriendsList.size());
        String zhiyeCount = String.valueOf(zhiyeOnlineCount) + "/" + String.valueOf(zhiyeFriendsList.size());
        String otherCount = String.valueOf(otherOnlineCount) + "/" + String.valueOf(otherFriendsList.size());
        // put on a key that is already present replaces the list but keeps the key's first
        // position, so group order stays robot, then the four category lists.
        mTypeLoverListMap.put(KEY_ROBOT, robotFriendsList);
        mTypeLoverListMap.put(KEY_QINGANPEILIAOSHI, actorFriendsList);
        mTypeLoverListMap.put(KEY_XINLIZHIXUNSHI, xinliFriendsList);
        mTypeLoverListMap.put(KEY_ZHIYEGUIHUASHI, zhiyeFriendsList);
        mTypeLoverListMap.put(KEY_OTHERS, otherFriendsList);
        sortTypeAdapter.setmLoverListMap(mTypeLoverListMap);
        sortTypeAdapter.setActorCount(actorCount);
        sortTypeAdapter.setXinliCount(xinliCount);
        sortTypeAdapter.setZhiyeCount(zhiyeCount);
        sortTypeAdapter.setOtherCount(otherCount);
        sortTypeAdapter.notifyDataSetChanged();
        expandGroups();
    }

    /**
     * 加载化身列表
     *
     */
    public void loadActorsAvatars(boolean refresh) {
        // Shows the account's active avatars from the database unless refresh is true or no rows
        // match; in those cases it asks the server, whose callback fills the list. Every caller in
        // this class passes false.
        Long accountNo = SessionContext.getInstance(getActivity()).getAccountNO();
        try {
            RuntimeExceptionDao<MyAvatar, Long> dao = getHelper().getMyAvatarDao();
            QueryBuilder<MyAvatar, Long> qb = dao.queryBuilder();
            // Only rows for this account number with active set to true are used.
            PreparedQuery<MyAvatar> pq = qb.where().eq("account_id", accountNo).and().eq("active", true).prepare();
            List<MyAvatar> myAvatars = dao.query(pq);
            if (myAvatars != null && myAvatars.size() != 0 && !refresh) {
                avatarDataItems.clear();
                for (MyAvatar myAvatar : myAvatars) {
                    Lover item = new Lover();
                    item.type = 2;
                    // While no network is available, every avatar is shown with status 5, the same
                    // value onNoActiveNetwork writes and requestUsersActorsAvatars uses when the
                    // server omits a status.
                    if (isOffline) {
                        item.status = 5;
                    } else {
                        item.status = myAvatar.getStatus();
                    }
                    item.head = myAvatar.getHead();
                    item.id = myAvatar.getId();
                    item.name = myAvatar.getName();
                    item.gender = myAvatar.getGender();
                    item.character = myAvatar.getCharacter();
                    avatarDataItems.add(item);
                }
                avatarListAdapter.setItems(avatarDataItems);
                avatarListAdapter.notifyDataSetChanged();
            } else {
                requestUsersActorsAvatars();
            }
        } catch (Exception ex) {
            Log.e(tag, "Exception", ex);
        }
    }

    /**
     * 服务器请求机器人列表
     *
     */
    private void requestRobotsFriends() {
        // Fetches robot friends for the session token. Each element is saved with createOrUpdate
        // and appended to friendsList as a type 1, status 1 entry. The merged list is then
        // re-lettered, sorted and pushed to the adapter.
        String url = new StringBuilder(PropUtils.getApiHost(context)).append("/v2/players/robots").append("?token=")
                .append(SessionContext.getInstance(context).getToken()).toString();

        JsonArrayRequest request = new JsonArrayRequest(url, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                int length = response.length();
                for (int i = 0; i < length; i++) {
                    try {
                        JSONObject json = response.getJSONObject(i);

                        Robot robot = new Robot();
                        robot.setId(json.optLong("id"));
                        robot.setHead(json.optString("headIcon"));
                        robot.setName(json.optString("name"));
                        // The account lookup and the save both depend on the helper still being
                        // open; after onDetach the robot is still appended but is not saved.
                        if (databaseHelper != null) {
                            Account account = databaseHelper.getAccountDao().queryForId(
                                    SessionContext.getInstance(context).getAccountNO());
                            robot.setAccount(account);
                        }
                        robot.setCharacter(json.optString("character"));
                        robot.setGender(json.optString("gender"));
                        if (databaseHelper != null) {
                            databaseHelper.getRobotDao().createOrUpdate(robot);
                        }
                        /******************************* 用户列表显示 Start ******************************/
                        Lover item = new Lover();
                        item.type = 1;
                        item.status = 1;
                        item.head = robot.getHead();
                        item.id = robot.getId();
                        item.name = robot.getName();
                        item.gender = robot.getGender();
                        item.character = robot.getCharacter();
                        friendsList.add(item);
                        /******************************* 用户列表显示 End ******************************/
                    } catch (JSONException ex) {
                        Log.e(tag, "JSONException", ex);
                    }
                }
                // Runs over the whole list, so entries already added from the cache are
                // re-lettered and sorted together with the new robots.
                filledData(friendsList);
                Collections.sort(friendsList, pinyinComparator);
                friendsAdapter.setList(friendsList);
                friendsAdapter.notifyDataSetChanged();
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed request only logs the error; the list keeps whatever the cache
                // supplied.
                Log.e(tag, "VolleyError", error.getCause());
            }
        });
        // The tag lets requests be cancelled by context. Volley's DefaultRetryPolicy grows the
        // timeout by timeout times 2.0 on each of up to 3 retries: 2500, 7500, 22500, 67500 ms.
        // Response caching is off.
        request.setTag(context).setRetryPolicy(new DefaultRetryPolicy(2500, 3, 2.0F));
        request.setShouldCache(false);
        VolleySingleton.getInstance(context).addToRequestQueue(request);
    }

    /**
     * 创建http请求，请求角色列表
     */
    private void requestAvatarsFriends() {
        // Fetches avatar friends for the token and adds them to friendsList as type 2 entries
        // carrying the server status, defaulting to 5 when "onlineStatus" is absent.
        String url = new StringBuilder(PropUtils.getApiHost(context)).append("/v2/players/avatars").append("?token=")
                .append(SessionContext.getInstance(context).getToken()).toString();

        JsonArrayRequest request = new JsonArrayRequest(url, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                int length = response.length();
                for (int i = 0; i < length; i++) {
                    try {
                        JSONObject json = response.getJSONObject(i);

                        Actor actor = new Actor();
                        actor.setId(json.optLong("id"));
                        actor.setHead(json.optString("headIcon"));
                        actor.setName(json.optString("name"));
                        actor.setStatus(json.optInt("onlineStatus", 5));
                        if (databaseHelper != null) {
                            Account account = databaseHelper.getAccountDao().queryForId(
                                    SessionContext.getInstance(context).getAccountNO());
                            actor.setAccount(account);
                        }
                        // Character and gender come from the nested "prototype" object. getString
                        // throws when "character" is missing, which drops the whole element before
                        // it is saved or shown.
                        JSONObject ch0 = json.optJSONObject("prototype");
                        if (ch0 != null) {
                            actor.setCharacter(ch0.getString("character"));
                            actor.setGender(ch0.optString("gender"));
                        }

                        if (databaseHelper != null) {
                            databaseHelper.getActorDao().createOrUpdate(actor);
                        }
                        /******************************** 用户列表显示 Start ***********************************/
                        Lover item = new Lover();
                        item.type = 2;
                        item.status = actor.getStatus();
                        item.head = actor.getHead();
                        item.id = actor.getId();
                        item.name = actor.getName();
                        item.gender = actor.getGender();
                        item.character = actor.getCharacter();
                        friendsList.add(item);
                        /******************************** 用户列表显示 End ***********************************/
                    } catch (JSONException ex) {
                        Log.e(tag, "JSONException", ex);
                    }
                }
                filledData(friendsList);
                Collections.sort(friendsList, pinyinComparator);
                friendsAdapter.setList(friendsList);
                friendsAdapter.notifyDataSetChanged();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(tag, "VolleyError", error.getCause());
            }
        });
        request.setTag(context).setRetryPolicy(new DefaultRetryPolicy(2500, 3, 2.0F));
        request.setShouldCache(false);
        VolleySingleton.getInstance(context).addToRequestQueue(request);
    }

    /**
     * 服务器请求化身列表
     */
    private void requestUsersActorsAvatars() {
        // Fetches this account's own avatars. The display list is cleared at the start of each
        // response, so a reply replaces the list rather than appending to it.
        String url = new StringBuilder(PropUtils.getApiHost(context)).append("/v2/actors/avatars").append("?token=")
                .append(SessionContext.getInstance(context).getToken()).toString();

        JsonArrayRequest request = new JsonArrayRequest(url, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                int length = response.length();
                avatarDataItems.clear();
                for (int i = 0; i < length; i++) {
                    try {
                        JSONObject json = response.getJSONObject(i);

                        MyAvatar myAvatar = new MyAvatar();
                        myAvatar.setId(json.optLong("id"));
                        myAvatar.setHead(json.optString("headIcon"));
                        myAvatar.setName(json.optString("name"));
                        myAvatar.setStatus(json.optInt("onlineStatus", 5));
                        // Every avatar is saved with its active flag, but only active ones are
                        // added to the list; loadActorsAvatars applies the same filter when it
                        // queries.
                        myAvatar.setActive(json.optBoolean("active"));
                        if (databaseHelper != null) {
                            Account account = databaseHelper.getAccountDao().queryForId(
                                    SessionContext.getInstance(context).getAccountNO());
                            myAvatar.setAccount(account);
                        }
                        JSONObject ch0 = json.optJSONObject("prototype");
                        if (ch0 != null) {
                            myAvatar.setCharacter(ch0.getString("character"));
                            myAvatar.setGender(ch0.optString("gender"));
                        }
                        if (databaseHelper != null) {
                            databaseHelper.getMyAvatarDao().createOrUpdate(myAvatar);
                        }
                        
                        if(myAvatar.getActive()) {
                            /******************************** 角色列表显示 Start ***********************************/
                            Lover item = new Lover();
                            item.type = 2;
                            // The server status is used as it is; isOffline is not applied on this
                            // path.
                            item.status = myAvatar.getStatus();
                            item.head = myAvatar.getHead();
                            item.id = myAvatar.getId();
                            item.name = myAvatar.getName();
                            item.gender = myAvatar.getGender();
                            item.character = myAvatar.getCharacter();
                            avatarDataItems.add(item);
                            /******************************** 角色列表显示 End ***********************************/
                        }
                    } catch (JSONException ex) {
                        Log.e(tag, "JSONException", ex);
                    }
                }
                avatarListAdapter.setItems(avatarDataItems);
                avatarListAdapter.notifyDataSetChanged();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(tag, "VolleyError", error.getCause());
            }
        });
        request.setTag(context).setRetryPolicy(new DefaultRetryPolicy(2500, 3, 2.0F));
        request.setShouldCache(false);
        VolleySingleton.getInstance(context).addToRequestQueue(request);
    }

    /**
     * 点击单条列表进入详情页面
     * @param parent        父View
     * @param view          子View
     * @param position      子View位置
     * @param id            子View的id
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Dispatches by the id of the list that was tapped. Utils.isFastDoubleClick guards each
        // branch so a double tap opens a single screen.
        int pid = parent.getId();
        if (pid == R.id.my_friends_list) { //我的好友列表
            if (!Utils.isFastDoubleClick()) {
                Lover item = friendsAdapter.get(position);
                if (item != null) {
                    // In the friends list, type 1 opens the robot profile and every other type
                    // opens the avatar profile, both with visited type 1 and a result that may
                    // trigger a reload.
                    if (item.type == 1) {
                        Intent intent = new Intent(context, UserInfoRobotActivity.class);
                        intent.putExtra(".visited_lover", item);
                        intent.putExtra(".visited_type", 1);
                        intent.putExtra(".visited_user_id", String.valueOf(item.getId()));
                        startActivityForResult(intent, REQUEST_REFRESH_MY_FRIENDS);
                    } else {
                        Intent intent = new Intent(context, AvatarInfoNewActivity.class);
                        intent.putExtra(".visited_lover", item);
                        intent.putExtra(".visited_type", 1);
                        intent.putExtra(".visited_user_id", String.valueOf(item.getId()));
                        startActivityForResult(intent, REQUEST_REFRESH_MY_FRIENDS);
                    }
                }
            }
        } else if (pid == R.id.avatarSwipeListView) {
            if (!Utils.isFastDoubleClick()) {
                Lover item = avatarListAdapter.get(position);
                if (item != null) {
                    // Own avatars open the same avatar profile screen with visited type 2, and
                    // their result is handled under REQUEST_REFRESH_MY_AVATAR.
                    Intent intent = new Intent(context, AvatarInfoNewActivity.class);
                    intent.putExtra(".visited_lover", item);
                    intent.putExtra(".visited_type", 2);
                    intent.putExtra(".visited_user_id", String.valueOf(item.getId()));
                    startActivityForResult(intent, REQUEST_REFRESH_MY_AVATAR);
                }
            }
        }
    }

    /********************* 添加新化身之后，刷新获取新化身信息列表 *************************/
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK does anything. Avatar results refresh through AccountManager, which calls
        // onUsersActorsAvatars. A friend result refetches friend avatars when the
        // "actor_head_change" flag is 1, and otherwise reloads from the cache.
        if (requestCode == REQUEST_NEW_AVATAR) { // 添加化身
            if (resultCode == Activity.RESULT_OK) {
                AccountManager.requestUsersActorsAvatars(getActivity(), getHelper(), this);
            }
        } else if (requestCode == REQUEST_REFRESH_MY_AVATAR) { // 化身信息页返回
            if (resultCode == Activity.RESULT_OK) {
                AccountManager.requestUsersActorsAvatars(getActivity(), getHelper(), this);
            }
        } else if (requestCode == REQUEST_REFRESH_MY_FRIENDS) {
            if (resultCode == Activity.RESULT_OK) {
                if(PreferenceKit.getInt(getActivity(), "actor_head_change", 0) == 1){
                    AccountManager.requestUsersPlayersAvatars(getActivity(), getHelper(), this);
                } else {
                    loadPlayersFriends();
                }
            }
        }
    }
    /********************* 添加新化身之后，刷新获取新化身信息列表 *************************/

    /*****************  为ListView填充数据 Start **************************/
    private void filledData(List<Lover> friendsList) {
        // Writes each friend's index letter from the first character of its pinyin, uppercased. A
        // letter from A to Z is kept and anything else becomes "#". For example, pinyin beginning
        // "li" gives "L"; an empty pinyin also gives "#".
        for (int i = 0; i < friendsList.size(); i++) {
            String pinyin = PingYinUtil.getPingYin(friendsList.get(i).getName());
            if (StringKit.isNotEmpty(pinyin)) {
                String sortString = pinyin.substring(0, 1).toUpperCase();
                // 正则表达式，判断首字母是否是英文字母
                if (sortString.matches("[A-Z]")) {
                    friendsList.get(i).setSortLetters(sortString.toUpperCase());
                } else {
                    friendsList.get(i).setSortLetters("#");
                }
            } else { // 汉字短于一个字
                friendsList.get(i).setSortLetters("#");
            }
        }
    }
    /*****************  为ListView填充数据 End **************************/

    /*****************  根据输入框中的值来过滤数据并且更新ListView Start ******************/
    // 按名称和性格过滤，isSort 为 true 时按拼音排序
    private void filterData(String filterStr, boolean isSort) {
        // Filters the letter-sorted list by a case-insensitive substring match on name or
        // character. Pattern.quote makes characters such as "." or "*" match only themselves.
        List<Lover> filterDateList = new ArrayList<Lover>();

        // 按字面文字不区分大小写匹配
        Pattern p = Pattern.compile(Pattern.quote(filterStr), Pattern.CASE_INSENSITIVE);

            if (StringKit.isEmpty(filterStr)) { // 为空默认显示所有
                // An empty query shows friendsList itself, not a copy, so the sort below reorders
                // the backing list.
                filterDateList = friendsList;
            } else {
                filterDateList.clear();
                if (friendsList != null) {
                    for (Lover sortModel : friendsList) {
                        String name = sortModel.getName();
                        String character = sortModel.getCharacter();
                        Matcher matcher1 = p.matcher(name);
                        Matcher matcher2 = p.matcher(character);
                        if (matcher1.find() || matcher2.find()) {
                            filterDateList.add(sortModel);
                        }
                    }
                }
            }

        // 根据a-z进行排序源数据
        if (isSort) {
            Collections.sort(filterDateList, pinyinComparator);
        }
        // Pushes the filtered list through updateListView, without touching friendsList, so the
        // side-bar sections follow the visible rows.
        friendsAdapter.updateListView(filterDateList);
    }
    /***************** 根据输入框中的值来过滤数据并且更新ListView End ******************/

    /***************** 根据分类模式输入框中的值来过滤数据并且更新ListView Start ******************/
    private void filterDataForType(String filterStr) {
        // Applies the same literal, case-insensitive match to each group of mTypeLoverListMap,
        // counting status 1 among matches. Groups with no match are left out of the map, so they
        // disappear from the list. An empty query restores the full map and the stored counters.
        LinkedHashMap<String, List<Lover>> filterDateMap = new LinkedHashMap<String, List<Lover>>();

        List<Lover> filterRobotFriendsList = new ArrayList<Lover>();
        List<Lover> filterActorFriendsList = new ArrayList<Lover>();
        List<Lover> filterXinliFriendsList = new ArrayList<Lover>();
        List<Lover> filterZhiyeFriendsList = new ArrayList<Lover>();
        List<Lover> filterOtherFriendsList = new ArrayList<Lover>();
        Pattern p = Pattern.compile(Pattern.quote(filterStr), Pattern.CASE_INSENSITIVE);
        int filterActorOnlineCount = 0;
        int filterXinliOnlineCount = 0;
        int filterZhiyeOnlineCount = 0;
        int filterOtherOnlineCount= 0;
        if (StringKit.isEmpty(filterStr)) { // 为空默认显示所有
            filterDateMap = mTypeLoverListMap;
            filterActorOnlineCount = actorOnlineCount;
            filterXinliOnlineCount = xinliOnlineCount;
            filterZhiyeOnlineCount = zhiyeOnlineCount;
            filterOtherOnlineCount = otherOnlineCount;
        } else {
            filterDateMap.clear();
            if (mTypeLoverListMap != null) {
                List<Lover> robotFriendsList = mTypeLoverListMap.get(KEY_ROBOT);
                List<Lover> actorFriendsList = mTypeLoverListMap.get(KEY_QINGANPEILIAOSHI);
                List<Lover> xinliFriendsList = mTypeLoverListMap.get(KEY_XINLIZHIXUNSHI);
                List<Lover> zhiyeFriendsList = mTypeLoverListMap.get(KEY_ZHIYEGUIHUASHI);
                List<Lover> otherFriendsList = mTypeLoverListMap.get(KEY_OTHERS);
                if (robotFriendsList != null) {
                    for (Lover sortModel: robotFriendsList) {
                        String name = sortModel.getName();
                        String character = sortModel.getCharacter();
                        Matcher matcher1 = p.matcher(name);
                        Matcher matcher2 = p.matcher(character);
                        if (matcher1.find() || matcher2.find()) {
                            filterRobotFriendsList.add(sortModel);
                        }
                    }
                }
                if (actorFriendsList != null) {
                    for (Lover sortModel: actorFriendsList) {
                        String name = sortModel.getName();
                        String character = sortModel.getCharacter();
                        Matcher matcher1 = p.matcher(name);
                        Matcher matcher2 = p.matcher(character);
                        if (matcher1.find() || matcher2.find()) {
                            filterActorFriendsList.add(sortModel);
                            if (sortModel.getStatus() == 1) {
                                filterActorOnlineCount ++;
                            }
                        }
                    }
                }
                if (xinliFriendsList != null) {
                    for (Lover sortModel: xinliFriendsList) {
                        String name = sortModel.getName();
                        String character = sortModel.getCharacter();
                        Matcher matcher1 = p.matcher(name);
                        Matcher matcher2 = p.matcher(character);
                        if (matcher1.find() || matcher2.find()) {
                            filterXinliFriendsList.add(sortModel);
                            if (sortModel.getStatus() == 1) {
                                filterXinliOnlineCount ++;
                            }
                        }
                    }
                }
                if (zhiyeFriendsList != null) {
                    for (Lover sortModel: zhiyeFriendsList) {
                        String name = sortModel.getName();
                        String character = sortModel.getCharacter();
                        Matcher matcher1 = p.matcher(name);
                        Matcher matcher2 = p.matcher(character);
                        if (matcher1.find() || matcher2.find()) {
                            filterZhiyeFriendsList.add(sortModel);
                            if (sortModel.getStatus() == 1) {
                                filterZhiyeOnlineCount ++;
                            }
                        }
                    }
                }
                if (otherFriendsList != null) {
                    for (Lover sortModel: otherFriendsList) {
                        String name = sortModel.getName();
                        String character = sortModel.getCharacter();
                        Matcher matcher1 = p.matcher(name);
                        Matcher matcher2 = p.matcher(character);
                        if (matcher1.find() || matcher2.find()) {
                            filterOtherFriendsList.add(sortModel);
                            if (sortModel.getStatus() == 1) {
                                filterOtherOnlineCount ++;
                            }
                        }
                    }
                }
                // Only non-empty filtered groups are put into the map, and in the fixed order
                // robot then the four categories, matching the unfiltered group order.
                if(filterRobotFriendsList != null && filterRobotFriendsList.size() != 0) {
                    filterDateMap.put(KEY_ROBOT, filterRobotFriendsList);
                }
                if(filterActorFriendsList != null && filterActorFriendsList.size() != 0) {
                    filterDateMap.put(KEY_QINGANPEILIAOSHI, filterActorFriendsList);
                }
                if(filterXinliFriendsList != null && filterXinliFriendsList.size() != 0) {
                    filterDateMap.put(KEY_XINLIZHIXUNSHI, filterXinliFriendsList);
                }
                if(filterZhiyeFriendsList != null && filterZhiyeFriendsList.size() != 0) {
                    filterDateMap.put(KEY_ZHIYEGUIHUASHI, filterZhiyeFriendsList);
                }
                if(filterOtherFriendsList != null && filterOtherFriendsList.size() != 0) {
                    filterDateMap.put(KEY_OTHERS, filterOtherFriendsList);
                }
            }
        }
        String actorCount = String.valueOf(filterActorOnlineCount) + "/" + String.valueOf(filterActorFriendsList.size());
        String xinliCount = String.valueOf(filterXinliOnlineCount) + "/" + String.valueOf(filterXinliFriendsList.size());
        String zhiyeCount = String.valueOf(filterZhiyeOnlineCount) + "/" + String.valueOf(filterZhiyeFriendsList.size());
        String otherCount = String.valueOf(filterOtherOnlineCount) + "/" + String.valueOf(filterOtherFriendsList.size());
        // The adapter gets a new map; mTypeLoverListMap stays untouched, so clearing the query can
        // restore it.
        sortTypeAdapter.setmLoverListMap(filterDateMap);
        sortTypeAdapter.setActorCount(actorCount);
        sortTypeAdapter.setXinliCount(xinliCount);
        sortTypeAdapter.setZhiyeCount(zhiyeCount);
        sortTypeAdapter.setOtherCount(otherCount);
        sortTypeAdapter.notifyDataSetChanged();
        expandGroups();
    }
    /***************** 根据分类模式输入框中的值来过滤数据并且更新ListView End ******************/

    @Override
    public void onUsersActorsAvatars() { // 获取用户角色成功
        // Called after AccountManager has saved fresh avatars; refresh is false so the list is
        // rebuilt from those saved rows instead of requesting again.
        loadActorsAvatars(false);
    }

    @Override
    public void onUsersPlayersRobots() { // 获取用户好友机器人成功
        // Robot friends were refreshed; reloading rereads the cache in the current sort mode.
        loadPlayersFriends();
    }

    @Override
    public void onUsersPlayersAvatars() { // 获取用户好友角色成功
        // After a reload, a pending "actor_head_change" flag is cleared and
        // "action_actor_head_change" is broadcast, so listeners react once per flag set.
        loadPlayersFriends();
        if(PreferenceKit.getInt(getActivity(), "actor_head_change", 0) == 1){
            PreferenceKit.putInt(getActivity(), "actor_head_change", 0);
            Intent intent = new Intent("action_actor_head_change");
            getActivity().sendBroadcast(intent);
        }
    }

    @Override
    public void onUsersActorsPlayers() { // 获取联系人成功

    }

    /****************************** 网络变化广播接收器事件 Start *****************************/
    @Override
    public void onChange2WiFi() { // 切换WiFi网络
        // Clearing isOffline first means later local loads use stored statuses again, while this
        // request refetches the real ones.
        isOffline = false;
        requestUsersActorsAvatars();
    }

    @Override
    public void onChange2Mobile() { // 切换到数据网络
        // Same recovery as for Wi-Fi.
        isOffline = false;
        requestUsersActorsAvatars();
    }

    @Override
    public void onNoActiveNetwork() { // 当前没有可用网络
        // Marks every shown avatar with status 5 in place without touching the database; later
        // local loads apply the same value while isOffline stays true.
        isOffline = true;
        if (avatarDataItems != null && avatarDataItems.size() != 0) {
            for (int i=0; i<avatarDataItems.size(); i++) {
                avatarDataItems.get(i).setStatus(5);
            }
            avatarListAdapter.setItems(avatarDataItems);
            avatarListAdapter.notifyDataSetChanged();
        }

    }
    /****************************** 网络变化广播接收器事件 End *****************************/

    ExpandableListView.OnChildClickListener onChildClick = new ExpandableListView.OnChildClickListener(){

        @Override
        public boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition,long id) {

            // Reads the child from the adapter currently set on the list, so a tap in a filtered
            // view opens the filtered entry. Returning true consumes the click.
            Lover item = (Lover) parent.getExpandableListAdapter().getChild(groupPosition, childPosition);
            if (item != null) {
                if (item.type == 1) {
                    Intent intent = new Intent(context, UserInfoRobotActivity.class);
                    intent.putExtra(".visited_lover", item);
                    intent.putExtra(".visited_type", 1);
                    intent.putExtra(".visited_user_id", String.valueOf(item.getId()));
                    startActivityForResult(intent, REQUEST_REFRESH_MY_FRIENDS);
                } else {
                    Intent intent = new Intent(context, AvatarInfoNewActivity.class);
                    intent.putExtra(".visited_lover", item);
                    intent.putExtra(".visited_type", 1);
                    intent.putExtra(".visited_user_id", String.valueOf(item.getId()));
                    startActivityForResult(intent, REQUEST_REFRESH_MY_FRIENDS);
                }
            }
            return true;
        }

    };

    /**
     * Receives the five app actions registered in onCreate. Each uses the fragment's views and
     * helper, so it depends on onCreateView having run.
     */
    BroadcastReceiver myBoradcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("userinfo_updated".equals(intent.getAction())) {
                // Reruns the layout choice from onCreateView. The old adapter is notified after
                // children is cleared so it sees the empty set before the list is refilled and a
                // new adapter is set.
                account = getHelper().getAccountDao().queryForId(SessionContext.getInstance(getActivity()).getAccountNO());
                if(account!=null){
                    if(account.getType().equals(7003)){
                        mRadioButton2.setVisibility(View.VISIBLE);
                        mRadioButton2Img.setVisibility(View.VISIBLE);
                        mRadioButton2.setText("寻找服务");
                        mRadioButton3.setText("化身管理");
                        children.clear();
                        viewPagerAdapter.notifyDataSetChanged();
                        children.add(page1);
                        children.add(page3);
                        children.add(page2);
                        viewPagerAdapter = new FriendViewPagerAdapter(children);
                        pager.setAdapter(viewPagerAdapter);
                        viewPagerAdapter.notifyDataSetChanged();
                    } else {
                        mRadioButton2.setVisibility(View.GONE);
                        mRadioButton2Img.setVisibility(View.GONE);
                        mRadioButton3.setText("寻找服务");
                        mRadioButton3.setChecked(true);
                        children.clear();
                        viewPagerAdapter.notifyDataSetChanged();
                        children.add(page1);
                        children.add(page3);
                        viewPagerAdapter = new FriendViewPagerAdapter(children);
                        pager.setAdapter(viewPagerAdapter);
                        viewPagerAdapter.notifyDataSetChanged();
                    }
                } else {
                    mRadioButton2.setVisibility(View.GONE);
                    mRadioButton2Img.setVisibility(View.GONE);
                    mRadioButton3.setText("寻找服务");
                    mRadioButton3.setChecked(true);
                    children.clear();
                    viewPagerAdapter.notifyDataSetChanged();
                    children.add(page1);
                    children.add(page3);
                    viewPagerAdapter = new FriendViewPagerAdapter(children);
                    pager.setAdapter(viewPagerAdapter);
                    viewPagerAdapter.notifyDataSetChanged();
                }
                // Whatever the layout, the search page at index 1 is shown after a rebuild.
                pager.setCurrentItem(1);
            } else if ("status_updated".equals(intent.getAction())) {
                loadPlayersFriends();
            } else if ("fragment.RECEIVE_NONET_TO_HASNET".equals(intent.getAction())) {
                // Refetches robot and avatar friends through AccountManager; its callbacks
                // onUsersPlayersRobots and onUsersPlayersAvatars reload the friends page.
                AccountManager.requestUsersPlayersRobots(getActivity(), getHelper(), FriendFragment.this);
                AccountManager.requestUsersPlayersAvatars(getActivity(), getHelper(), FriendFragment.this);
            } else if ("fragment.RECEIVE_CLIENT_OFFLINE".equals(intent.getAction())) {
                // Own avatars are refetched whether the client went offline or came online.
                requestUsersActorsAvatars();
            } else if ("fragment.RECEIVE_CLIENT_ONLINE".equals(intent.getAction())) {
                requestUsersActorsAvatars();
            }
        }
    };

    /**
     * Long-press on the grouped list. Only positions whose packed type is 1 (a child row) ask to
     * remove that friend; group headers fall through to false so default handling runs. Any
     * exception is swallowed with the same result.
     */
    AdapterView.OnItemLongClickListener OnChildItemLongClick = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View childView, int flatPos, long id) {
            try {
                if(ExpandableListView.getPackedPositionType(id) == 1) {//长按子项
                    long pos = ((ExpandableListView) parent).getExpandableListPosition(flatPos);
                    int groupPosition = ExpandableListView.getPackedPositionGroup(pos);
                    int childPosition = ExpandableListView.getPackedPositionChild(pos);
                    final Lover item = (Lover) sortTypeAdapter.getChild(groupPosition, childPosition);
                    if(item != null) {
                        new AlertDialog.Builder(getActivity()).setTitle("提示").setMessage("是否解除对这个伴侣的关注?")
                                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (item !=null){
                                            // Type 2 tells DeleteMyLover to update the grouped
                                            // view after the removal succeeds.
                                            new DeleteMyLover(item, 2).execute();
                                        }
                                    }
                                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        }).show();
                    }

                    return true;
                }
            } catch (Exception e) {

            }
            return false;
        }
    };

    /**
     * Long-press on the letter-sorted list; confirming removes that friend with type 1, so the
     * letter list is updated on success.
     */
    AdapterView.OnItemLongClickListener OnItemLongClick = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            final Lover item = (Lover) parent.getItemAtPosition(position);
            new AlertDialog.Builder(getActivity()).setTitle("提示").setMessage("不再收藏它?")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (item !=null){
                        new DeleteMyLover(item, 1).execute();
                    }
                }
            }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            }).show();
            return true;
        }
    };

    /**
     * Removes a friend on the server, then locally. type records which view started it (1 letter
     * list, 2 grouped), while lover.getType() chooses robot (1) or avatar handling.
     */
    class DeleteMyLover extends AsyncTask<Void, Void, ServiceCallback> {

        private Lover lover;
        private int type;

        public DeleteMyLover(Lover lover, int type) {
            this.lover = lover;
            this.type = type;
            // Constructing the task creates and replaces the shared progress dialog, so it must
            // happen on the main thread while the activity is attached.
            mProgressDialog = new ProgressDialog(getActivity());
            mProgressDialog.setMessage(getString(R.string.dialog_please_wait));
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            mProgressDialog.show();
        }

        @Override
        protected ServiceCallback doInBackground(Void... params) {
            // A null id sends no request and returns null, the same result as a thrown exception;
            // onPostExecute shows the failure toast for both.
            try {
                if (lover.getId() != null) {
                    if(lover.getType() == 1) {
                        return ServiceManager.deleteRobotFriends(getActivity(), String.valueOf(lover.getId()));
                    } else {
                        return ServiceManager.deleteAvatarFriends(getActivity(), String.valueOf(lover.getId()));
                    }
                }
            } catch (Exception e) {
            	Logger.e("", e.toString());
            }

            return null;
        }

        @Override
        protected void onPostExecute(ServiceCallback result) {
            super.onPostExecute(result);

            mProgressDialog.dismiss();

            // On success it deletes the database row and the message history for this account and
            // friend, removes the entry from the cached list and writes it back, then sets
            // "delete_lover_need_refresh".
            if (result != null && result.isSuccess()) {
                MyToast.show("解除成功");
                Long accountNo = SessionContext.getInstance(context).getAccountNO();
                try {
                    if(lover.getType() == 1) {
                        getHelper().getRobotDao().deleteById(lover.getId());
                        RuntimeExceptionDao<WithRobotMessageHistory, Long> dao = getHelper().getWithRobotMessageHistoryDao();
                        DeleteBuilder<WithRobotMessageHistory, Long> qb = dao.deleteBuilder();
                        qb.where().eq("account_id", accountNo).and().eq("robot_id",lover.getId());
                        qb.delete();
                        /***********************************保存自己的好友列表 Start**************************************/
                        List<Lover> loverList = (List<Lover>) FileKit.getObject(getActivity(), "friends_robot_" + accountNo);
                        if(loverList != null) {
                            // List.remove matches by equals, so the cached entry is removed only
                            // if it compares equal to the tapped item.
                            loverList.remove(lover);
                        }
                        FileKit.save(getActivity(), loverList, "friends_robot_" + accountNo);
                        /***********************************保存自己的好友列表 End**************************************/
                        PreferenceKit.putBoolean(getActivity(), "delete_lover_need_refresh", true);
                    } else{
                        getHelper().getActorDao().deleteById(lover.getId());
                        RuntimeExceptionDao<WithActorMessageHistory, Long> dao = getHelper().getWithActorMessageHistoryDao();
                        DeleteBuilder<WithActorMessageHistory, Long> qb = dao.deleteBuilder();
                        qb.where().eq("account_id", accountNo).and().eq("actor_id",lover.getId());
                        qb.delete();
                        /***********************************保存自己的好友列表 Start**************************************/
                        List<Lover> loverList = (List<Lover>) FileKit.getObject(getActivity(), "friends_actor_" + accountNo);
                        if(loverList != null) {
                            loverList.remove(lover);
                        }
                        FileKit.save(getActivity(), loverList, "friends_actor_" + accountNo);
                        /***********************************保存自己的好友列表 End**************************************/
                        PreferenceKit.putBoolean(getActivity(), "delete_lover_need_refresh", true);
                    }
                    // Updates only the view the long-press came from: the letter list directly, or
                    // the grouped lists and counters.
                    if(type == 1) {
                        friendsList.remove(lover);
                        friendsAdapter.updateListView(friendsList);
                    } else {
                        if(lover.getType() == 1) {
                            robotFriendsList.remove(lover);
                        } else {
                            // Uses the same category rules as loadMyFriendsByType to find the
                            // group list. The online counter drops only when the removed member
                            // had status 1.
                            if("心理咨询".equals(lover.getCharacter()) || "两性专家".equals(lover.getCharacter())) {
                                // 性格类型：心理咨询
                                if (lover.getStatus() == 1) {
                                    xinliOnlineCount--;
                                }
                                xinliFriendsList.remove(lover);
                            } else if ("职业规划师".equals(lover.getCharacter()) || "人生导师".equals(lover.getCharacter())) {
                                // 性格类型：职业咨询
                                if (lover.getStatus() == 1) {
                                    zhiyeOnlineCount--;
                                }
                                zhiyeFriendsList.remove(lover);
                            } else if ("法律顾问".equals(lover.getCharacter()) || "税务服务".equals(lover.getCharacter()) || "学习助手".equals(lover.getCharacter())) {
                                // 性格类型：其他类型
                                if (lover.getStatus() == 1) {
                                    otherOnlineCount--;
                                }
                                otherFriendsList.remove(lover);
                            } else {
                                // 性格类型：情感陪伴
                                if (lover.getStatus() == 1) {
                                    actorOnlineCount--;
                                }
                                actorFriendsList.remove(lover);
                            }
                        }
                        // Rebuilds the online/total strings and the group map from the updated
                        // lists so the grouped view matches the removal without reading the cache
                        // again.
                        String actorCount = String.valueOf(actorOnlineCount) + "/" + String.valueOf(actorFriendsList.size());
                        String xinliCount = String.valueOf(xinliOnlineCount) + "/" + String.valueOf(xinliFriendsList.size());
                        String zhiyeCount = String.valueOf(zhiyeOnlineCount) + "/" + String.valueOf(zhiyeFriendsList.size());
                        String otherCount = String.valueOf(otherOnlineCount) + "/" + String.valueOf(otherFriendsList.size());
                        mTypeLoverListMap.put(KEY_ROBOT, robotFriendsList);
                        mTypeLoverListMap.put(KEY_QINGANPEILIAOSHI, actorFriendsList);
                        mTypeLoverListMap.put(KEY_XINLIZHIXUNSHI, xinliFriendsList);
                        mTypeLoverListMap.put(KEY_ZHIYEGUIHUASHI, zhiyeFriendsList);
                        mTypeLoverListMap.put(KEY_OTHERS, otherFriendsList);
                        sortTypeAdapter.setmLoverListMap(mTypeLoverListMap);
                        sortTypeAdapter.setActorCount(actorCount);
                        sortTypeAdapter.setXinliCount(xinliCount);
                        sortTypeAdapter.setZhiyeCount(zhiyeCount);
                        sortTypeAdapter.setOtherCount(otherCount);
                        sortTypeAdapter.notifyDataSetChanged();
                        // Groups are expanded again after the data change, as after every rebind
                        // of the grouped adapter.
                        expandGroups();
                    }
                } catch (Exception e){

                }
            } else {
                // Shown for a null result or a failed ServiceCallback; no local data is changed.
                MyToast.show("解除失败");
            }
        }

    }

}
