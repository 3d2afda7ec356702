/*
 * Drives MainActivity and the screens it opens (settings, change password, about, welcome,
 * feedback and the discovery outlines) under Robolectric, checking what they show against the
 * Store behind Stand.server() and the app's local ORMLite database. Each test builds its users,
 * avatars, follows and orders in the store, signs one user in with Stand.signIn, opens the main
 * screen through main(), then clicks views and follows each started intent with follow(). Steps
 * that wait on server or socket replies go through Stand.until with a condition. Each test that
 * calls db() releases the helper at its end. The static helpers read adapters, views and dialogs
 * so the assertions compare plain strings and lists.
 */
package cn.torvivel.venus.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import cn.torvivel.venus.R;
import cn.torvivel.venus.Stand;
import cn.torvivel.venus.activity.AboutAppActivity;
import cn.torvivel.venus.activity.ChatActivity;
import cn.torvivel.venus.activity.EmotionActivity;
import cn.torvivel.venus.activity.EmotionBrowserActivity;
import cn.torvivel.venus.activity.FeedbackActivity;
import cn.torvivel.venus.activity.LoginActivity;
import cn.torvivel.venus.activity.MainActivity;
import cn.torvivel.venus.activity.SettingsActivity;
import cn.torvivel.venus.activity.WelcomeActivity;
import cn.torvivel.venus.activity.localarea.ChooseAvatarOrgNewActivity;
import cn.torvivel.venus.activity.user.ChangePasswordActivity;
import cn.torvivel.venus.adapter.RecentMsgListAdapter;
import cn.torvivel.venus.discovery.DiscoveryItemDetailActivity;
import cn.torvivel.venus.discovery.DiscoveryOutlineActivity;
import cn.torvivel.venus.domain.Account;
import cn.torvivel.venus.domain.Actor;
import cn.torvivel.venus.domain.Robot;
import cn.torvivel.venus.domain.WithActorMessageHistory;
import cn.torvivel.venus.domain.WithRobotMessageHistory;
import cn.torvivel.venus.domain.orm.Discovery;
import cn.torvivel.venus.pojo.Lover;
import cn.torvivel.venus.service.SocketClientService;
import cn.torvivel.venus.toolkit.DatabaseHelper;
import cn.torvivel.venus.util.PropUtils;
import cn.torvivel.venus.util.SessionContext;
import cn.torvivel.venus.view.VenusViewPager;
import cn.torvivel.venus.xzg.H5SinglePageActivityForResult;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.weldefen.framework.kit.FileKit;
import venus.stub.MainApi;
import venus.stub.Store;

/** The main screen and the account, from sign-in on, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /** Opens the main screen; as on a device, the network state is a sticky broadcast its receivers get at once. */
    static MainActivity main() {
        // The broadcast goes out before the launch: a sticky intent is also handed to receivers
        // registered after it, which here are the ones MainActivity registers while it starts.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Stand.launch returns the running activity, which every test then queries by view id.
        return Stand.launch(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    /** What the chat socket's login tells the main screen once it has logged in (LoginResultReceiver). */
    static void socketLoggedIn(MainActivity main) {
        // The action string and the int extra "result" have to match what the app's receiver
        // filters on; the value 0 is what these tests send for a finished login, after which the
        // main screen syncs partners and discovery items.
        Intent intent = new Intent("cn.torvivel.venus.intent.action.RECEIVE_LOGIN_RESULT");
        intent.putExtra("result", 0);
        // It is sent from the activity's own context, so it reaches the receivers registered in
        // the app.
        main.sendBroadcast(intent);
        // The condition is always true, so this call only gives Stand.until one pass after the
        // broadcast; callers then wait on the effect they need, such as the cached partners or the
        // stored discovery items.
        Stand.until("the socket login to be heard", () -> true);
    }

    /**
     * Reads an object the app saved with FileKit under a per-account name, the given prefix
     * followed by the signed-in account number; the partner test waits until this becomes
     * non-null.
     */
    static Object cached(String file) {
        Context context = RuntimeEnvironment.getApplication();
        // The account number comes from the SessionContext, so this only means anything after
        // Stand.signIn; signing in as another user changes the file name.
        return FileKit.getObject(context, file + SessionContext.getInstance(context).getAccountNO());
    }

    /**
     * Casts every item to Lover, so it only suits adapters of Lover items; any other item fails
     * the test with a ClassCastException. The adapter order is kept, and the sort assertions
     * depend on it.
     */
    public static List<String> names(ListAdapter adapter) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(((Lover) adapter.getItem(i)).getName());
        }
        return names;
    }

    /**
     * The id has to exist under the given view and be a TextView; a missing id throws a
     * NullPointerException instead of failing an assertion.
     */
    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Clicks the positive button of the latest AlertDialog, then runs the main looper's queued
     * tasks, so whatever that button posts (a delete, an unfollow, a logout) has run before the
     * next assertion.
     */
    static void confirm() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Each getHelper call takes a reference on the shared DatabaseHelper; the tests that call this
     * give it back with OpenHelperManager.releaseHelper at their end.
     */
    static DatabaseHelper db() {
        return OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), DatabaseHelper.class);
    }

    /** The next screen the activity asked for, checked by class and started as the app starts it. */
    static <T extends Activity> T follow(Activity from, Class<T> type) {
        // Takes the next started intent off the shadow's queue, so each call uses up one start; a
        // second call for the same click fails on a null intent.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        // The app's own intent is passed on, so the extras the calling screen put in it reach the
        // new screen.
        return Stand.launch(type, next);
    }

    /**
     * Sets the field's text directly, without key events.
     */
    static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /**
     * Items that are not Discovery entries are skipped, so the result lists only discovery labels,
     * in adapter order.
     */
    static List<String> labels(ListView list) {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Discovery) {
                labels.add(((Discovery) item).getLabel());
            }
        }
        return labels;
    }

    /**
     * Clicks the first item whose label matches, passing its position as both position and id and
     * no row view; a label not in the list fails with an AssertionError naming it.
     */
    static void click(ListView list, String label) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Discovery && label.equals(((Discovery) item).getLabel())) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no item " + label);
    }

    /** The partner groups as shown: "heading online/all child child ...". */
    static List<String> groups(ExpandableListView typeList) {
        ExpandableListAdapter groups = typeList.getExpandableListAdapter();
        List<String> shown = new ArrayList<>();
        for (int g = 0; g < groups.getGroupCount(); g++) {
            // A fresh expanded header view is built without a convert view, so the heading and the
            // online/all count are read as the adapter renders them now.
            View head = groups.getGroupView(g, true, null, typeList);
            // For example a robot group with both robots online and children 小薇 and 阿哲 becomes
            // "机器人 2/2 小薇 阿哲".
            StringBuilder line = new StringBuilder(text(head, R.id.friend_sort_group_text) + " "
                    + text(head, R.id.friend_sort_group_count));
            // Children are cast to Lover; a group without children leaves just heading and count,
            // such as "其他类型 0/0".
            for (int c = 0; c < groups.getChildrenCount(g); c++) {
                line.append(" ").append(((Lover) groups.getChild(g, c)).getName());
            }
            shown.add(line.toString());
        }
        return shown;
    }

    /**
     * Returns the resource id the ImageView's current drawable was created from, read through
     * Robolectric's shadow, so tab highlight states can be compared as R.drawable ids.
     */
    static int drawable(View root, int id) {
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void mainScreenHasTabsSideMenuAndTheGuideOnce() {
        Store.User user = Stand.newUser("林小雨", false);
        Stand.signIn(user);
        MainActivity main = main();
        View root = main.getWindow().getDecorView();

        // On this first launch the guide overlay is shown over the main screen.
        View guide = main.findViewById(R.id.main_guide);
        assertEquals(View.VISIBLE, guide.getVisibility());
        // A single ACTION_DOWN at (10, 10) is enough to hide it; no ACTION_UP is sent.
        guide.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertEquals(View.GONE, guide.getVisibility());

        VenusViewPager pager = (VenusViewPager) main.findViewById(R.id.pager);
        // The pager opens on page 1, the partner tab, whose icon is the highlighted one;
        // indicators 1, 2 and 3 select pages 0, 1 and 2.
        assertEquals(1, pager.getCurrentItem());
        assertEquals(R.drawable.icon_partner_click, drawable(root, R.id.indicator_2_img));
        main.findViewById(R.id.indicator_3).performClick();
        assertEquals(2, pager.getCurrentItem());
        assertEquals(R.drawable.icon_discovery_click, drawable(root, R.id.indicator_3_img));
        // Selecting a tab also puts the icon of the tab it leaves back to its normal drawable.
        assertEquals(R.drawable.icon_partner_normal, drawable(root, R.id.indicator_2_img));
        main.findViewById(R.id.indicator_1).performClick();
        assertEquals(0, pager.getCurrentItem());
        assertEquals(R.drawable.icon_message_click, drawable(root, R.id.indicator_1_img));

        // showMenu gets a null view; the side menu then shows the signed-in user's name and "TA号："
        // followed by the user id.
        main.showMenu(null);
        assertEquals("林小雨", text(root, R.id.my_user_name));
        assertEquals("TA号：" + user.id, text(root, R.id.my_user_num));

        // Finishing and relaunching checks that the dismissal is remembered beyond the activity:
        // the second MainActivity shows the guide GONE from the start.
        main.finish();
        MainActivity again = main();
        assertEquals(View.GONE, again.findViewById(R.id.main_guide).getVisibility());
    }

    @Test
    public void partnersSortByPinyinOrByTypeAndUnfollowByLongPress() {
        Store store = Stand.server().store();
        Store.User provider = Stand.newUser("张老师", true);
        // The second argument is the prototype id; 9002, 9003 and 9005 put these avatars in the
        // 情感陪聊师, 心理咨询师 and 职业规划师 groups below.
        Store.Avatar bella = store.createAvatar(provider.id, 9002, "Bella");
        Store.Avatar eight = store.createAvatar(provider.id, 9003, "8号");
        Store.Avatar nuan = store.createAvatar(provider.id, 9005, "暖暖");
        // With the provider online, each of its avatars counts as online, giving the 1/1 counts in
        // the type groups.
        store.setOnline(provider.id, true);
        Store.User user = Stand.newUser("阿青", false);
        // Robots 1 and 2 appear in the lists as 小薇 and 阿哲, names the store holds for them.
        store.followRobot(user.id, 1);
        store.followRobot(user.id, 2);
        // The avatars are followed in the order 8号, 暖暖, Bella; after 8号 is unfollowed the store's
        // follow list keeps that order as [nuan, bella].
        for (Store.Avatar a : Arrays.asList(eight, nuan, bella)) {
            store.followAvatar(user.id, a.id);
        }
        Stand.signIn(user);
        MainActivity main = main();
        socketLoggedIn(main);
        // The partner lists are fetched only after the socket login is heard, so the test waits
        // for the robot list to be written to this account's cache before opening the tab.
        Stand.until("the partners to be cached", () -> cached("friends_robot_") != null);

        main.findViewById(R.id.top_radio_1).performClick();
        ListView list = (ListView) main.findViewById(R.id.my_friends_list);
        Stand.until("the partner list", () -> list.getAdapter().getCount() == 5);
        // Sorted by initial: 阿哲 (A), Bella (B), 暖暖 (N), 小薇 (X), then 8号 under # since it does not
        // begin with a letter.
        assertEquals(Arrays.asList("阿哲", "Bella", "暖暖", "小薇", "8号"), names(list.getAdapter()));
        StringBuilder letters = new StringBuilder();
        // Each row view is built without a convert view to read its catalog letter; with five
        // different initials here every row gives one character, together "ABNX#".
        for (int i = 0; i < 5; i++) {
            letters.append(text(list.getAdapter().getView(i, null, list), R.id.friend_sort_catalog));
        }
        assertEquals("ABNX#", letters.toString());

        // The switch toggles between the letter list and the grouped list; the second click below
        // goes back to the letter list.
        main.findViewById(R.id.sort_switch_img).performClick();
        ExpandableListView typeList = (ExpandableListView) main.findViewById(R.id.my_friends_type_list);
        // Each line is heading, online/all, then the children, robots first and an empty 其他类型
        // group last.
        assertEquals(Arrays.asList("机器人 2/2 小薇 阿哲", "情感陪聊师 1/1 Bella", "心理咨询师 1/1 8号",
                "职业规划师 1/1 暖暖", "其他类型 0/0"), groups(typeList));

        main.findViewById(R.id.sort_switch_img).performClick();
        // Position 4 is 8号; the long press asks for confirmation, and once confirmed the avatar is
        // unfollowed on the server and the toast "解除成功" shows.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 4, 4);
        confirm();
        Stand.until("the avatar to be unfollowed", () -> "解除成功".equals(ShadowToast.getTextOfLatestToast()));
        // Position 3 is 小薇, robot 1; this unfollow is checked in the store rather than by a toast.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 3, 3);
        confirm();
        Stand.until("the robot to be unfollowed", () -> !store.followedRobots(user.id).contains(store.robot(1)));
        // Two removals leave three rows, still in letter order.
        Stand.until("the list to shrink", () -> list.getAdapter().getCount() == 3);
        assertEquals(Arrays.asList("阿哲", "Bella", "暖暖"), names(list.getAdapter()));
        assertFalse(store.follows(user.id, eight.id));
        assertEquals(Arrays.asList(nuan, bella), store.followedAvatars(user.id));
        // The avatar cache for this account now holds the two avatars still followed, so the local
        // file is rewritten after an unfollow.
        assertEquals(2, ((List<?>) cached("friends_actor_")).size());
    }

    @Test
    public void aProviderSeesItsActiveAvatarsAndCanAddOne() {
        Store store = Stand.server().store();
        Store.User provider = Stand.newUser("周老师", true);
        store.createAvatar(provider.id, 9001, "知心小周");
        // The second avatar is made inactive, so the list has to settle at exactly one row, the
        // active 知心小周.
        store.createAvatar(provider.id, 9004, "周博士").active = false;
        Stand.signIn(provider);
        MainActivity main = main();
        // For this signed-in user the third top tab reads 化身管理 and shows the user's avatars.
        assertEquals("化身管理", text(main.getWindow().getDecorView(), R.id.top_radio_3));
        main.findViewById(R.id.top_radio_3).performClick();
        ListView avatars = (ListView) main.findViewById(R.id.avatarSwipeListView);
        Stand.until("my avatars", () -> avatars.getAdapter().getCount() == 1);
        assertEquals(Arrays.asList("知心小周"), names(avatars.getAdapter()));

        // The add button only starts ChooseAvatarOrgNewActivity; the creation flow itself is
        // driven in ProfileJobsTest.
        main.findViewById(R.id.avatar_add_btn).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ChooseAvatarOrgNewActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void recentConversationsShowLastMessageAndUnreadOpenAndDelete() {
        Store.User user = Stand.newUser("阿青", false);
        Stand.signIn(user);
        DatabaseHelper db = db();
        // The robot and actor rows are written straight into the local database under the
        // signed-in account, so the recent list is built from local history alone.
        Account account = db.getAccountDao().queryForId(user.id);
        Robot robot = new Robot();
        robot.setId(1L);
        robot.setName("小薇");
        robot.setAccount(account);
        db.getRobotDao().createOrUpdate(robot);
        Actor actor = new Actor();
        actor.setId(200777L);
        actor.setName("Bella");
        actor.setAccount(account);
        db.getActorDao().createOrUpdate(actor);
        long now = System.currentTimeMillis();
        // Two unread robot messages; "晚安" is the later one, so it is the last message shown and
        // the unread count is 2.
        for (String text : Arrays.asList("在吗", "晚安")) {
            WithRobotMessageHistory msg = new WithRobotMessageHistory();
            msg.setAccount(account);
            msg.setRobot(robot);
            msg.setType(1);
            msg.setUnread(true);
            msg.setChat_type(1);
            msg.setContent(text);
            // now is advanced by 1000 ms before each message, giving now+1000 and now+2000.
            msg.setCreateTime(new Date(now += 1000));
            db.getWithRobotMessageHistoryDao().create(msg);
        }
        WithActorMessageHistory voice = new WithActorMessageHistory();
        voice.setAccount(account);
        voice.setActor(actor);
        voice.setType(1);
        voice.setChat_type(2);
        // now already stands at its start plus 2000 ms, so this voice message is 58 s older than
        // the first robot message; unread is not set and its count shows 0.
        voice.setCreateTime(new Date(now - 60000));
        db.getWithActorMessageHistoryDao().create(voice);

        MainActivity main = main();
        main.findViewById(R.id.indicator_1).performClick();
        ListView list = (ListView) main.findViewById(R.id.recent_msg_list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            RecentMsgListAdapter.Item item = (RecentMsgListAdapter.Item) list.getAdapter().getItem(i);
            // Each row is flattened to "type name lastText unread", e.g. "1 小薇 晚安 2": type 1 is
            // the robot, type 2 the actor, and a voice message shows as "[语音]".
            rows.add(item.type + " " + item.text1 + " " + item.text2 + " " + item.count);
        }
        assertEquals(Arrays.asList("1 小薇 晚安 2", "2 Bella [语音] 0"), rows);
        // With an unread conversation the message tab shows its count badge.
        assertEquals(View.VISIBLE, main.findViewById(R.id.indicator_1_count).getVisibility());

        list.performItemClick(null, 0, 0);
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        // Clicking the robot row opens a robot chat with robot 1 as its target.
        assertEquals(ChatActivity.FLAG_SEND_TO_ROBOT, chat.getIntExtra(ChatActivity.FLAG_SEND_TO, 0));
        assertEquals(1L, chat.getLongExtra(ChatActivity.TARGET_ID, 0));

        // Long-pressing row 1 and confirming deletes the actor conversation: all its history rows
        // for this account go, while both robot messages stay.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        confirm();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(0, db.getWithActorMessageHistoryDao().queryForEq("account_id", user.id).size());
        assertEquals(2, db.getWithRobotMessageHistoryDao().queryForEq("account_id", user.id).size());
        // Gives back the helper reference taken by db() above.
        OpenHelperManager.releaseHelper();
    }

    @Test
    public void sideMenuMarksUnpaidOrUncommentedOrders() {
        Store store = Stand.server().store();
        Store.User user = Stand.newUser("阿青", false);
        Store.User other = Stand.newUser("阿蓝", false);
        // An unpaid order of another user is set up so the reminder can be seen to depend only on
        // the signed-in user's orders.
        store.createOrder(other.id, 200001, Store.ORDER_NOT_PAYED);
        // The user's own order waits for a comment, which is enough for the menu to mark it.
        Store.Order order = store.createOrder(user.id, 200001, Store.ORDER_NOT_COMMENTED);
        Stand.signIn(user);
        MainActivity main = main();
        View remind = main.findViewById(R.id.menu_my_order_remind);
        main.showMenu(null);
        Stand.until("the reminder", () -> remind.getVisibility() == View.VISIBLE);

        // The order's status is changed to 5 in the store; closing the menu with back and opening
        // it again makes the menu read the orders anew, and the mark goes.
        order.status = 5;
        main.onBackPressed();
        main.showMenu(null);
        Stand.until("the reminder to go", () -> remind.getVisibility() == View.GONE);
    }

    @Test
    public void discoveryItemsSyncAfterLoginOpenAndTurnOnOrOff() {
        Store.User user = Stand.newUser("阿青", false);
        Stand.signIn(user);
        MainActivity main = main();
        socketLoggedIn(main);
        DatabaseHelper db = db();
        // After the socket login the app keeps six discovery items for this user in the local
        // database; the main list shows the five switched on.
        Stand.until("the discovery items", () -> db.getDiscoveryDao().queryForEq("user_id", user.id).size() == 6);

        main.findViewById(R.id.indicator_3).performClick();
        ListView list = (ListView) main.findViewById(R.id.list);
        // 优惠活动, the sixth item, is the one switched off.
        assertEquals(Arrays.asList("心理咨询", "心理测试", "情感动态", "每日聚焦", "MBTI性格测试"), labels(list));
        click(list, "情感动态");
        Intent emotion = shadowOf(main).getNextStartedActivity();
        assertEquals(EmotionActivity.class.getName(), emotion.getComponent().getClassName());
        // 情感动态 opens EmotionActivity with the URL configured under the "qinggan" property.
        assertEquals(PropUtils.getValue(main, "qinggan"), emotion.getStringExtra("url"));
        click(list, "MBTI性格测试");
        Intent mbti = shadowOf(main).getNextStartedActivity();
        assertEquals(H5SinglePageActivityForResult.class.getName(), mbti.getComponent().getClassName());
        // The MBTI item opens an H5 page whose URL ends with the test path and the session token
        // as its query.
        assertTrue(mbti.getStringExtra("url").endsWith("/test/mbti?token=" + SessionContext.getInstance(main).getToken()));

        // btn_more opens the outline of switched-off items, launched from the intent the main
        // screen started.
        main.findViewById(R.id.btn_more).performClick();
        DiscoveryOutlineActivity closed = follow(main, DiscoveryOutlineActivity.class);
        ListView closedList = (ListView) closed.findViewById(R.id.list);
        assertEquals(Arrays.asList("优惠活动"), labels(closedList));
        click(closedList, "优惠活动");
        DiscoveryItemDetailActivity coupons = follow(closed, DiscoveryItemDetailActivity.class);
        assertEquals("已关闭", text(coupons.getWindow().getDecorView(), R.id.id_enabled));
        // Switching it on flips the detail label from 已关闭 to 已开启.
        coupons.findViewById(R.id.openfunction_button).performClick();
        assertEquals("已开启", text(coupons.getWindow().getDecorView(), R.id.id_enabled));

        // btn_bottom on the closed outline opens the outline of switched-on items.
        closed.findViewById(R.id.btn_bottom).performClick();
        DiscoveryOutlineActivity open = follow(closed, DiscoveryOutlineActivity.class);
        ListView openList = (ListView) open.findViewById(R.id.list);
        click(openList, "心理测试");
        DiscoveryItemDetailActivity test = follow(open, DiscoveryItemDetailActivity.class);
        // An item that is on offers 关闭; clicking it switches 心理测试 off.
        assertEquals("关闭", ((Button) test.findViewById(R.id.openfunction_button)).getText().toString());
        test.findViewById(R.id.openfunction_button).performClick();

        main.findViewById(R.id.indicator_2).performClick();
        // Leaving and re-entering the discovery tab rebuilds the list: 心理测试 is gone and 优惠活动 now
        // sits between 每日聚焦 and MBTI性格测试.
        main.findViewById(R.id.indicator_3).performClick();
        assertEquals(Arrays.asList("心理咨询", "情感动态", "每日聚焦", "优惠活动", "MBTI性格测试"), labels(list));
        OpenHelperManager.releaseHelper();
    }

    @Test
    public void settingsKeepTheAutoplaySwitchesAndLogOutFromSettingsOrTheSideMenu() {
        Store.User user = Stand.newUser("阿青", false);
        Stand.signIn(user);
        MainActivity main = main();
        // MainActivity has started SocketClientService; creating the service from that intent
        // makes it a running service, so the logout can be seen stopping it.
        Robolectric.buildService(SocketClientService.class, shadowOf(main).getNextStartedService()).create();
        main.findViewById(R.id.menu_settings).performClick();
        SettingsActivity settings = follow(main, SettingsActivity.class);
        // The defaults: speech autoplay off, voice autoplay on.
        assertFalse(((CheckBox) settings.findViewById(R.id.speech_auto_switch)).isChecked());
        assertTrue(((CheckBox) settings.findViewById(R.id.voice_auto_switch)).isChecked());
        // Tapping each row toggles its checkbox; the values survive finishing and reopening
        // settings, so they are kept outside the activity.
        settings.findViewById(R.id.speech_auto_layout).performClick();
        settings.findViewById(R.id.voice_auto_layout).performClick();
        settings.finish();
        main.findViewById(R.id.menu_settings).performClick();
        settings = follow(main, SettingsActivity.class);
        assertTrue(((CheckBox) settings.findViewById(R.id.speech_auto_switch)).isChecked());
        assertFalse(((CheckBox) settings.findViewById(R.id.voice_auto_switch)).isChecked());

        // Logout from settings asks for confirmation, then starts LoginActivity, clears the
        // session token and finishes both settings and the main screen.
        settings.findViewById(R.id.settings_logout_text).performClick();
        confirm();
        assertEquals(LoginActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        assertNull(SessionContext.getInstance(main).getToken());
        assertTrue(main.isFinishing() && settings.isFinishing());
        List<String> stopped = new ArrayList<>();
        // Drains every service stop Robolectric recorded; the socket client and the network check
        // service must both be among them.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService()) != null; ) {
            stopped.add(i.getComponent().getShortClassName());
        }
        assertTrue(stopped.toString(), stopped.contains(".service.SocketClientService")
                && stopped.contains(".service.CheckNetworkService"));

        // A fresh sign-in for the second path: the side menu's logout item opens settings, which
        // already shows the confirmation dialog.
        Stand.signIn(user);
        main = main();
        main.findViewById(R.id.menu_logout).performClick();
        settings = follow(main, SettingsActivity.class);
        confirm();
        assertEquals(LoginActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        assertNull(SessionContext.getInstance(main).getToken());
        assertTrue(main.isFinishing());
    }

    @Test
    public void changePasswordNeedsTheOldOneAndSucceedsOnlyWhenTheServerSaysSo() {
        Store.User user = Stand.newUser("阿青", false);
        Stand.signIn(user);
        MainActivity main = main();
        main.findViewById(R.id.menu_settings).performClick();
        SettingsActivity settings = follow(main, SettingsActivity.class);
        settings.findViewById(R.id.settings_change_pwd).performClick();
        ChangePasswordActivity screen = follow(settings, ChangePasswordActivity.class);
        // A wrong old password with matching new ones is refused by the server with "原密码错误"; the
        // password stays "secret" and the screen stays open.
        type(screen, R.id.change_old_password, "guess");
        type(screen, R.id.change_new_password, "fresh1");
        type(screen, R.id.change_new_password_again, "fresh1");
        screen.findViewById(R.id.btn_change_pwd).performClick();
        Stand.until("the refusal", () -> "原密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("secret", user.password);
        assertFalse(screen.isFinishing());

        // Only the old password changes; both new fields still hold "fresh1".
        type(screen, R.id.change_old_password, "secret");
        screen.findViewById(R.id.btn_change_pwd).performClick();
        Stand.until("the change", screen::isFinishing);
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
        // Success finishes the screen with RESULT_OK, and the store now holds the new password.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("fresh1", user.password);
    }

    @Test
    public void aboutShowsTheVersionSharesHelpsWelcomesAndSendsFeedback() {
        Store.User user = Stand.newUser("阿青", false);
        Stand.signIn(user);
        MainActivity main = main();
        main.findViewById(R.id.menu_about_ta).performClick();
        AboutAppActivity about = follow(main, AboutAppActivity.class);
        // The version label shows the version name; the feedback below records version code 65,
        // the same number that ends the help URL.
        assertEquals("版本 1.6.16", text(about.getWindow().getDecorView(), R.id.aboutapp_version_text));

        about.findViewById(R.id.aboutapp_help).performClick();
        Intent help = shadowOf(about).getNextStartedActivity();
        assertEquals(EmotionBrowserActivity.class.getName(), help.getComponent().getClassName());
        // Help opens EmotionBrowserActivity on the API host's page for this platform and version
        // code.
        assertEquals(PropUtils.getApiHost(about) + "/web/app/show/title/android/65", help.getStringExtra("url"));

        about.findViewById(R.id.aboutapp_welcome).performClick();
        WelcomeActivity welcome = follow(about, WelcomeActivity.class);
        ViewPager pages = (ViewPager) welcome.findViewById(R.id.welcome_pager);
        // Jumps to the last welcome page, where the start button is; when started from About, that
        // button finishes the welcome screen and opens nothing else.
        pages.setCurrentItem(pages.getAdapter().getCount() - 1);
        welcome.findViewById(R.id.welcome_start).performClick();
        assertTrue(welcome.isFinishing());
        assertNull(shadowOf(welcome).getNextStartedActivity());

        about.findViewById(R.id.aboutapp_feedback).performClick();
        FeedbackActivity feedback = follow(about, FeedbackActivity.class);
        type(feedback, R.id.feedback_content, "希望增加夜间模式");
        // The submitted text reaches the server with the user's id and the app's version code; the
        // screen then finishes with a thanks toast.
        feedback.findViewById(R.id.feedback_submit).performClick();
        Stand.until("the feedback to be sent", feedback::isFinishing);
        assertEquals("感谢您的反馈", ShadowToast.getTextOfLatestToast());
        // The feedback list can hold entries from other users, so this user's entry is picked by
        // id.
        MainApi.Feedback sent = MainApi.feedback(Stand.server().store()).stream()
                .filter(f -> f.userId == user.id).findFirst().get();
        assertEquals("希望增加夜间模式", sent.content);
        assertEquals(65, sent.versionCode);

        // The toast count is taken first so the last assertion can check that sharing shows
        // exactly one toast.
        int toasts = ShadowToast.shownToastCount();
        about.findViewById(R.id.aboutapp_share).performClick();
        PopupWindow share = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(share.isShowing());
        // Choosing the share_weixin target; the test waits until About finishes and the toast
        // "分享成功" has shown.
        share.getContentView().findViewById(R.id.share_weixin).performClick();
        Stand.until("the share to be heard", about::isFinishing);
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
    }
}
