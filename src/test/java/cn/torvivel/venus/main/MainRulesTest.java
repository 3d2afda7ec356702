/*
 * Robolectric tests of the main screen: each one first builds its state, either on the stub
 * server's store or directly in the app's ORMLite database and saved files, then signs in, opens
 * MainActivity through the MainScreenTest helpers, and reads the lists or database back. Screen
 * work finishes asynchronously, so every check that depends on a socket login, a sync or a cache
 * write is preceded by Stand.until. The two tests that take the database helper release it at
 * their end, in the discovery test inside a finally block.
 */
package cn.torvivel.venus.main;

import static cn.torvivel.venus.main.MainScreenTest.db;
import static cn.torvivel.venus.main.MainScreenTest.groups;
import static cn.torvivel.venus.main.MainScreenTest.main;
import static cn.torvivel.venus.main.MainScreenTest.names;
import static cn.torvivel.venus.main.MainScreenTest.socketLoggedIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import cn.torvivel.venus.R;
import cn.torvivel.venus.Stand;
import cn.torvivel.venus.activity.MainActivity;
import cn.torvivel.venus.adapter.RecentMsgListAdapter;
import cn.torvivel.venus.domain.Account;
import cn.torvivel.venus.domain.Actor;
import cn.torvivel.venus.domain.LectureHost;
import cn.torvivel.venus.domain.LectureUser;
import cn.torvivel.venus.domain.MyAvatar;
import cn.torvivel.venus.domain.Player;
import cn.torvivel.venus.domain.Robot;
import cn.torvivel.venus.domain.WithActorMessageHistory;
import cn.torvivel.venus.domain.WithGroupMessageHistoryHost;
import cn.torvivel.venus.domain.WithGroupMessageHistoryUser;
import cn.torvivel.venus.domain.WithPlayerMessageHistory;
import cn.torvivel.venus.domain.WithRobotMessageHistory;
import cn.torvivel.venus.domain.orm.Discovery;
import cn.torvivel.venus.io.ChatNowMsg;
import cn.torvivel.venus.io.PushMsg;
import cn.torvivel.venus.toolkit.DatabaseHelper;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.weldefen.framework.kit.FileKit;
import com.weldefen.framework.kit.PreferenceKit;
import venus.stub.MainApi;
import venus.stub.Store;

/** The rules the main screen's jobs rest on: partner sorting and grouping, the recent list's item types, the discovery sync. */
@RunWith(RobolectricTestRunner.class)
public class MainRulesTest {

    @Test
    public void partnersGroupByCharacterOnlineFirstAndFilterKeepsEachGroupsCount() {
        Store store = Stand.server().store();
        Store.User provider = Stand.newUser("钱老师", true);
        // The provider is set online, and only sunny and lawyer are switched to offline. That
        // makes joy and calm the online partners, which is where the online counts in the group
        // headers (1/1, 1/2, 0/1) come from.
        store.setOnline(provider.id, true);
        Store.Avatar sunny = store.createAvatar(provider.id, 9003, "晴天");
        sunny.status = Store.STATUS_OFFLINE;
        Store.Avatar calm = store.createAvatar(provider.id, 9004, "安心");
        Store.Avatar joy = store.createAvatar(provider.id, 9001, "乐乐");
        Store.Avatar lawyer = store.createAvatar(provider.id, 9006, "白律师");
        lawyer.status = Store.STATUS_OFFLINE;
        Store.User user = Stand.newUser("阿青", false);
        // Robot 1 is followed as well, and it shows up as 小薇 in the 机器人 group, counted 1/1.
        store.followRobot(user.id, 1);
        for (Store.Avatar a : Arrays.asList(sunny, calm, joy, lawyer)) {
            store.followAvatar(user.id, a.id);
        }
        Stand.signIn(user);
        MainActivity main = main();
        socketLoggedIn(main);
        // The lists are read only after the partner data has been cached under a key starting
        // "friends_robot_"; reading earlier could find them still empty.
        Stand.until("the partners to be cached", () -> MainScreenTest.cached("friends_robot_") != null);
        main.findViewById(R.id.top_radio_1).performClick();
        ListView list = (ListView) main.findViewById(R.id.my_friends_list);
        EditText search = (EditText) main.findViewById(R.id.my_friends_search);
        // The flat list keeps only 晴天 for this query, even though 安心 lands in the same 心理咨询师
        // group. So the match is not made on the group label alone.
        search.setText("心理");
        assertEquals(Arrays.asList("晴天"), names(list.getAdapter()));

        // After the sort switch, the grouped list is read as "label online/total names". Codes
        // 9003 and 9004 fall under 心理咨询师, 9001 under 情感陪聊师 and 9006 under 其他类型. Online names come
        // first (安心 before 晴天), and 职业规划师 stays listed with 0/0.
        main.findViewById(R.id.sort_switch_img).performClick();
        ExpandableListView typeList = (ExpandableListView) main.findViewById(R.id.my_friends_type_list);
        assertEquals(Arrays.asList("机器人 1/1 小薇", "情感陪聊师 1/1 乐乐", "心理咨询师 1/2 安心 晴天",
                "职业规划师 0/0", "其他类型 0/1 白律师"), groups(typeList));
        // Filtering the grouped list drops the groups with no match. The group that remains still
        // shows its full 0/1 count, not a count of the filtered rows.
        search.setText("律师");
        assertEquals(Arrays.asList("其他类型 0/1 白律师"), groups(typeList));
    }

    @Test
    public void recentListHasAnItemOfEachTypeWithItsPreviewAndOpensTheRightScreen() {
        Store.User user = Stand.newUser("阿青", false);
        Stand.signIn(user);
        Context app = RuntimeEnvironment.getApplication();
        DatabaseHelper db = db();
        Account me = db.getAccountDao().queryForId(user.id);
        // A second account gets a robot message of its own. The recent list must show only "早",
        // which proves that rows are limited to the signed-in account.
        Account other = new Account();
        other.setId(user.id + 100000);
        db.getAccountDao().create(other);
        // The clock starts an hour back and each record adds 60000 ms. This gives eight distinct
        // times in insertion order (robot +1 min … group text +8 min), and the list shows them
        // newest first.
        long t = System.currentTimeMillis() - 3600000;

        Robot robot = new Robot();
        robot.setId(1L);
        robot.setName("小薇");
        db.getRobotDao().createOrUpdate(robot);
        for (Account a : Arrays.asList(me, other)) {
            WithRobotMessageHistory m = new WithRobotMessageHistory();
            m.setAccount(a);
            m.setRobot(robot);
            m.setUnread(true);
            // chat_type picks the preview: 1 shows the content, while 7, 4 and 2 show [视频], [图片]
            // and [语音], as the expected rows bear out.
            m.setChat_type(1);
            m.setContent(a == me ? "早" : "别人的消息");
            m.setCreateTime(new Date(t += 60000));
            db.getWithRobotMessageHistoryDao().create(m);
        }
        Actor actor = new Actor();
        actor.setId(200901L);
        actor.setName("Bella");
        db.getActorDao().createOrUpdate(actor);
        WithActorMessageHistory video = new WithActorMessageHistory();
        video.setAccount(me);
        video.setActor(actor);
        video.setUnread(true);
        video.setChat_type(7);
        video.setCreateTime(new Date(t += 60000));
        db.getWithActorMessageHistoryDao().create(video);
        Player player = new Player();
        player.setId(100999L);
        player.setName("小明");
        db.getPlayerDao().createOrUpdate(player);
        MyAvatar mine = new MyAvatar();
        mine.setId(200902L);
        mine.setName("知心");
        mine.setAccount(me);
        db.getMyAvatarDao().createOrUpdate(mine);
        WithPlayerMessageHistory image = new WithPlayerMessageHistory();
        image.setAccount(me);
        image.setPlayer(player);
        image.setMyAvatar(mine);
        image.setChat_type(4);
        image.setCreateTime(new Date(t += 60000));
        db.getWithPlayerMessageHistoryDao().create(image);
        FileKit.save(app, new PushMsg(0, "今日推荐", new Date(t += 60000), "", "小助手", "", "text"),
                "latest_push_msg" + user.id);
        // The stored unread count of 3 becomes the count on the push row "4 小助手 今日推荐 3".
        PreferenceKit.putInt(app, "un_read_count" + user.id, 3);
        ChatNowMsg request = new ChatNowMsg();
        request.setDate(new Date(t += 60000));
        FileKit.save(app, new ArrayList<>(Arrays.asList(request)), "preference_current_chatnow_list" + user.id);
        // The two saved unread entries give the 马上聊提醒 row its count of 2; the request's date
        // places that row between the push and the voice message.
        FileKit.save(app, new ArrayList<>(Arrays.asList(7, 8)), "preference_current_chatnow_unread" + user.id);
        LectureHost host = new LectureHost();
        host.setId(300L);
        host.setName("周末讲座");
        db.getLectureHostDao().createOrUpdate(host);
        WithGroupMessageHistoryHost voice = new WithGroupMessageHistoryHost();
        voice.setAccount(me);
        voice.setLectureHost(host);
        voice.setChat_type(2);
        voice.setCreateTime(new Date(t += 60000));
        db.getWithGroupMessageHistoryHostDao().create(voice);
        LectureUser listener = new LectureUser();
        listener.setId(301L);
        listener.setName("读书会");
        db.getLectureUserDao().createOrUpdate(listener);
        WithGroupMessageHistoryUser text = new WithGroupMessageHistoryUser();
        text.setAccount(me);
        text.setLectureUser(listener);
        text.setUnread(true);
        text.setChat_type(1);
        text.setContent("大家好");
        text.setCreateTime(new Date(t += 60000));
        db.getWithGroupMessageHistoryUserDao().create(text);

        MainActivity main = main();
        main.findViewById(R.id.indicator_1).performClick();
        ListView list = (ListView) main.findViewById(R.id.recent_msg_list);
        List<String> rows = new ArrayList<>();
        List<String> opens = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            RecentMsgListAdapter.Item item = (RecentMsgListAdapter.Item) list.getAdapter().getItem(i);
            // Each row is encoded as "type text1 text2 count", plus "→name" when the item carries
            // one of the user's own avatars.
            rows.add(item.type + " " + item.text1 + " " + item.text2 + " " + item.count
                    + (item.my_avatar_name != null ? " →" + item.my_avatar_name : ""));
            // Tapping a row starts a screen. getNextStartedActivity removes that intent, so the
            // next pass through the loop reads the intent from its own tap.
            list.performItemClick(null, i, i);
            Intent next = shadowOf(main).getNextStartedActivity();
            opens.add(next.getComponent().getShortClassName() + " " + next.getIntExtra("flag", 0) + " "
                    + next.getLongExtra("target_id", 0) + " " + next.getLongExtra(".avatar_friends_target_id", 0)
                    + " " + next.getStringExtra("extra_push_msg_name"));
        }
        // Types run 7 down to 1 because the insertion times ascend. Count is 1 where
        // setUnread(true) was called and 0 otherwise; the push and 马上聊 rows take their counts from
        // the saved values instead.
        assertEquals(Arrays.asList("7 读书会 大家好 1", "6 周末讲座 [语音] 0", "5 马上聊提醒 当前可以接单的马上聊请求 2",
                "4 小助手 今日推荐 3", "3 小明 [图片] 0 →知心", "2 Bella [视频] 1", "1 小薇 早 1"), rows);
        // The ChatActivity flag tells the partner kinds apart: 1 for robot, 2 for actor, 3 for
        // player. Only the player chat also passes the avatar id (200902); the push list gets the
        // sender name instead.
        assertEquals(Arrays.asList(
                ".activity.groupchat.GroupChatActivity 0 301 0 null",
                ".activity.groupchat.GroupChatActivity 0 300 0 null",
                ".activity.chatnow.CurrentChatNowListActivity 0 0 0 null",
                ".activity.PushMsgListActivity 0 0 0 小助手",
                ".activity.ChatActivity 3 100999 200902 null",
                ".activity.ChatActivity 2 200901 0 null",
                ".activity.ChatActivity 1 1 0 null"), opens);
        // Unread rows exist, so the indicator's count badge must be visible.
        assertEquals(View.VISIBLE, main.findViewById(R.id.indicator_1_count).getVisibility());
        OpenHelperManager.releaseHelper();
    }

    /**
     * Does a linear scan of the user's discovery rows, because the row id is not the item id;
     * returns null when no row has this item id.
     */
    private static Discovery item(DatabaseHelper db, long userId, long itemId) {
        for (Discovery d : db.getDiscoveryDao().queryForEq("user_id", userId)) {
            if (d.getItemId() == itemId) {
                return d;
            }
        }
        return null;
    }

    @Test
    public void discoverySyncMergesOnlyWhatChangedAndKeepsTheUsersSwitch() throws Exception {
        Store store = Stand.server().store();
        Store.User user = Stand.newUser("阿青", false);
        Stand.signIn(user);
        MainActivity main = main();
        socketLoggedIn(main);
        DatabaseHelper db = db();
        // The first sync, triggered by the socket login, is done once the user has six discovery
        // rows.
        Stand.until("the first sync", () -> db.getDiscoveryDao().queryForEq("user_id", user.id).size() == 6);
        Discovery emotion = item(db, user.id, 3);
        // Item 3 gets a local change to the user's own switch, and item 1 gets a label edit that
        // the server never makes. The second sync must keep both.
        emotion.setEnabled(false);
        db.getDiscoveryDao().update(emotion);
        Discovery consult = item(db, user.id, 1);
        consult.setLabel("本地未动的标签");
        db.getDiscoveryDao().update(consult);
        // The old timestamp is kept so the test can show that the merged row was actually
        // rewritten.
        long oldTs = emotion.getTs();
        try {
            // The server changes item 3's label and closes it. Reporting the socket login again
            // triggers the second sync, which ends once the new label appears.
            MainApi.changeDiscoveryItem(store, 3, "情感故事", false);
            socketLoggedIn(main);
            Stand.until("the second sync", () -> "情感故事".equals(item(db, user.id, 3).getLabel()));
            Discovery changed = item(db, user.id, 3);
            // A single query checks both flags on the same row: enabled stays false from the user,
            // and open becomes false from the server.
            assertEquals("the user's choice (enabled) is kept, the server's (open) is taken", 1, db.getDiscoveryDao()
                    .queryBuilder().where().eq("user_id", user.id).and().eq("item_id", 3L)
                    .and().eq("enabled", false).and().eq("open", false).countOf());
            assertFalse(oldTs == changed.getTs());
            assertEquals("本地未动的标签", item(db, user.id, 1).getLabel());
            // Merging must update rows in place: the count stays at six, with no duplicates.
            assertEquals(6, db.getDiscoveryDao().queryForEq("user_id", user.id).size());
        } finally {
            // Puts the store's item 3 back to 情感动态 and open, even when an assertion above fails.
            MainApi.changeDiscoveryItem(store, 3, "情感动态", true);
            OpenHelperManager.releaseHelper();
        }
    }
}
