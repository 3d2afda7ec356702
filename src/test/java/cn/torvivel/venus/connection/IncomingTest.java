/*
 * Checks that messages arriving over the app's chat connection are written to the local database
 * and raise notifications. Each test creates users, avatars, follows, robots or lectures on the
 * server through Store and connects one user's app through Link. Another user's Device then chats,
 * uploads, presents a gift or follows, and the test waits for rows in the matching DAO and for
 * downloaded media files. The database lives on between tests, so rows are picked by the current
 * user's account_id and counted within the test. Notifications are looked up under tag NewMessage
 * by an id built from the chat's ids, and their content intents show what a tap opens.
 */
package cn.torvivel.venus.connection;

import static cn.torvivel.venus.connection.Link.app;
import static cn.torvivel.venus.connection.Link.db;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import cn.torvivel.venus.Device;
import cn.torvivel.venus.Stand;
import cn.torvivel.venus.activity.ChatActivity;
import cn.torvivel.venus.activity.groupchat.GroupChatActivity;
import cn.torvivel.venus.domain.WithActorMessageHistory;
import cn.torvivel.venus.domain.WithGroupMessageHistoryHost;
import cn.torvivel.venus.domain.WithPlayerMessageHistory;
import cn.torvivel.venus.domain.WithRobotMessageHistory;
import cn.torvivel.venus.service.Msg2Robot;
import cn.torvivel.venus.service.SocketClientService;
import cn.torvivel.venus.util.SessionContext;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.weldefen.framework.Config;
import venus.stub.LectureApi;
import venus.stub.Store;

/** Incoming messages: every kind from a robot, an avatar, a player, a lecture, a gift is stored; notifications. */
@RunWith(RobolectricTestRunner.class)
public class IncomingTest {

    private final Store store = Stand.server().store();
    /**
     * Each test sets this itself; it stays null if a test fails before doing so, which is why
     * logOut checks it.
     */
    private Store.User me;

    @After
    public void logOut() {
        if (me != null) {
            Device.disconnectApp(me);
        }
    }

    private Store.Avatar avatarOf(Store.User owner, String name) {
        // Every avatar is built from the first prototype the store lists.
        return store.createAvatar(owner.id, store.prototypes().get(0).id, name);
    }

    /** kind, chat_type stored, cache folder, file suffix of each chat medium. */
    private static String[][] mediaKinds() {
        // Each row is {kind, chat_type, cache folder, suffix}. For example, a voice message must
        // be stored with chat_type 2 and cached as <media_id>.amr in the voice cache folder; the
        // tests parse the chat_type string back to an int.
        return new String[][] {{"voice", "2", Config.getCacheVoicePath(), ".amr"},
                {"image", "4", Config.getCacheImagePath(), ".jpg"}, {"video", "7", Config.getCacheVideoPath(), ".3gp"}};
    }

    private static Notification notification(long id) {
        // Looks under tag NewMessage with the id narrowed to int. Callers pass the sum of avatar
        // and player ids, an avatar id, a lecture id, or the fixed 102; a missing notification
        // gives null, which the gift wait relies on.
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification("NewMessage", (int) id);
    }

    private static Intent opens(Notification n) {
        // The saved Intent of the notification's PendingIntent is what a tap would start.
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    /** Waits until my rows (the database lives on between tests) of the table are n and returns the n-th. */
    private <T> T nth(int n, RuntimeExceptionDao<T, Long> dao) {
        // Both queries filter on account_id, so other users' rows from earlier tests are ignored;
        // the n-th row is taken in the order queryForEq returns them. With n=2 the wait ends once
        // two rows exist, and the second is returned.
        Stand.until("stored message " + n, () -> dao.queryForEq("account_id", me.id).size() >= n);
        return dao.queryForEq("account_id", me.id).get(n - 1);
    }

    private static byte[] cached(String folder, String name) throws Exception {
        // Cached media are named after the message's media_id plus the kind's suffix; the wait
        // ends as soon as the file exists, and its bytes are then compared with what was uploaded.
        File file = new File(folder, name);
        Stand.until(file.getName() + " downloaded", file::exists);
        return Files.readAllBytes(file.toPath());
    }

    @Test
    public void aPlayersMessageToMyAvatarIsStoredAndItsNotificationOpensThatChat() throws Exception {
        me = Stand.newUser("林老师", true);
        Store.User player = Stand.newUser("小张", false);
        Store.Avatar avatar = avatarOf(me, "知心姐姐");
        store.followAvatar(player.id, avatar.id);
        Link.signInAndConnect(me);
        // Waits until the app's post-login data holds the follower, so the incoming message can be
        // linked to a known player.
        Link.awaitRow(db().getPlayerDao(), player.id);

        try (Device link = Device.login(player)) {
            // A text from the player's own connection to my avatar; it must be stored as chat_type
            // 1, unread, and linked to both the player and the avatar.
            link.chat("to_actor", avatar.id, 0, "text", "你好，在吗？");
            WithPlayerMessageHistory row = nth(1, db().getWithPlayerMessageHistoryDao());
            assertEquals("你好，在吗？", row.getContent());
            assertEquals(1, row.getChat_type());
            assertTrue(row.isUnread());
            assertEquals(Long.valueOf(player.id), row.getPlayer().getId());
            assertEquals(Long.valueOf(avatar.id), row.getMyAvatar().getId());
        }
        // The id is avatar id plus player id; for example, avatar 7 and player 12 give
        // notification 19.
        Notification n = notification(avatar.id + player.id);
        assertEquals("小张", shadowOf(n).getContentTitle().toString());
        assertEquals("你好，在吗？", shadowOf(n).getContentText().toString());
        Intent open = opens(n);
        assertEquals(ChatActivity.class.getName(), open.getComponent().getClassName());
        // Flag 3 with the player as target_id and the avatar as .avatar_friends_target_id opens
        // the chat with that player as that avatar.
        assertEquals(3, open.getIntExtra("flag", 0));
        assertEquals(player.id, open.getLongExtra("target_id", 0));
        assertEquals(avatar.id, open.getLongExtra(".avatar_friends_target_id", 0));
    }

    @Test
    public void aPlayerFollowingMyAvatarIsStoredAsANewFollowerAndNotified() throws Exception {
        me = Stand.newUser("林老师", true);
        Store.User player = Stand.newUser("小张", false);
        Store.Avatar avatar = avatarOf(me, "知心姐姐");
        Link.signInAndConnect(me);
        // Waits for my own avatar row, so the follow event can be linked to it.
        Link.awaitRow(db().getMyAvatarDao(), avatar.id);

        // the player follows through the API the app (and the partner page) uses
        assertEquals(0, Device.http("POST", "/v2/players/avatars", store.newToken(player.id),
                "avatarId", String.valueOf(avatar.id)).getInt("errcode"));
        // A follow arrives as a player-chat row of chat_type 3 whose text names the avatar, and
        // the follower's name lands in the player table as well.
        WithPlayerMessageHistory row = nth(1, db().getWithPlayerMessageHistoryDao());
        assertEquals(3, row.getChat_type());
        assertEquals("关注了你的化身知心姐姐", row.getContent());
        assertTrue(row.isUnread());
        assertEquals(Long.valueOf(avatar.id), row.getMyAvatar().getId());
        assertEquals("小张", db().getPlayerDao().queryForId(player.id).getName());
        Notification n = notification(avatar.id + player.id);
        assertEquals("小张", shadowOf(n).getContentTitle().toString());
        assertEquals("关注了你的化身知心姐姐", shadowOf(n).getContentText().toString());
        assertEquals(player.id, opens(n).getLongExtra("target_id", 0));
        assertEquals(3, opens(n).getIntExtra("flag", 0));
    }

    @Test
    public void fromARobotAndFromAnAvatarEachKindIsStoredWithItsMediaDownloaded() throws Exception {
        me = Stand.newUser("阿青", false);
        Store.User owner = Stand.newUser("周老师", true);
        Store.Avatar avatar = avatarOf(owner, "小周");
        store.followAvatar(me.id, avatar.id);
        Store.Robot robot = store.robots().get(0);
        store.followRobot(me.id, robot.id);
        Link.signInAndConnect(me);
        // Built here only to call sendChatMsg2Robot.
        SocketClientService service = Robolectric.buildService(SocketClientService.class).create().get();

        Msg2Robot msg = new Msg2Robot();
        msg.setRobotId(robot.id);
        msg.setSend_flag_id(2001L);
        msg.setType("text");
        msg.setContent("今天有点累");
        service.sendChatMsg2Robot(msg);
        // A text to the robot comes back as a robot-chat row of chat_type 1 whose content contains
        // what was sent.
        WithRobotMessageHistory answer = nth(1, db().getWithRobotMessageHistoryDao());
        assertEquals(1, answer.getChat_type());
        assertTrue(answer.getContent().contains("今天有点累"));
        byte[] voice = "#!AMR voice".getBytes("UTF-8");
        msg.setSend_flag_id(2002L);
        msg.setType("voice");
        // The voice bytes are uploaded first with the app's session token; the chat then carries
        // only the returned media id.
        msg.setMedia_id(Device.upload(SessionContext.getInstance(app()).getToken(), "voice", voice));
        service.sendChatMsg2Robot(msg);
        answer = nth(2, db().getWithRobotMessageHistoryDao());
        assertEquals(2, answer.getChat_type());
        // The robot's answer to a voice is a voice with the same bytes, which the app must
        // download into the voice cache as <media_id>.amr.
        assertArrayEquals(voice, cached(Config.getCacheVoicePath(), answer.getMedia_id() + ".amr"));

        try (Device link = Device.login(owner)) {
            link.chat("to_player", avatar.id, me.id, "text", "最近好吗");
            WithActorMessageHistory row = nth(1, db().getWithActorMessageHistoryDao());
            assertEquals("最近好吗", row.getContent());
            assertEquals(Long.valueOf(avatar.id), row.getActor().getId());
            String[][] kinds = mediaKinds();
            // Row 1 is the text, so kind i lands in row i+2; for example, image (i=1) is row 3
            // with chat_type 4, cached as <media_id>.jpg in the image folder.
            for (int i = 0; i < kinds.length; i++) {
                byte[] data = (kinds[i][0] + " bytes").getBytes("UTF-8");
                link.chat("to_player", avatar.id, me.id, kinds[i][0], link.upload(kinds[i][0], data));
                row = nth(i + 2, db().getWithActorMessageHistoryDao());
                assertEquals(kinds[i][0], Integer.parseInt(kinds[i][1]), row.getChat_type());
                assertArrayEquals(data, cached(kinds[i][2], row.getMedia_id() + kinds[i][3]));
            }
        }
    }

    @Test
    public void fromAPlayerEachKindAndAGiftAreStoredForMyAvatar() throws Exception {
        me = Stand.newUser("林老师", true);
        Store.User player = Stand.newUser("小张", false);
        Store.Avatar avatar = avatarOf(me, "知心姐姐");
        store.followAvatar(player.id, avatar.id);
        // The credit of 100 lets the player pay for the gift presented below.
        store.credit(player.id, 100);
        Link.signInAndConnect(me);
        Link.awaitRow(db().getPlayerDao(), player.id);

        try (Device link = Device.login(player)) {
            String[][] kinds = mediaKinds();
            for (int i = 0; i < kinds.length; i++) {
                byte[] data = (kinds[i][0] + " from a player").getBytes("UTF-8");
                // No text comes first here, so kind i is row i+1; video (i=2) is row 3.
                link.chat("to_actor", avatar.id, 0, kinds[i][0], link.upload(kinds[i][0], data));
                WithPlayerMessageHistory row = nth(i + 1, db().getWithPlayerMessageHistoryDao());
                assertEquals(kinds[i][0], Integer.parseInt(kinds[i][1]), row.getChat_type());
                assertEquals(Long.valueOf(avatar.id), row.getMyAvatar().getId());
                assertArrayEquals(data, cached(kinds[i][2], row.getMedia_id() + kinds[i][3]));
            }

            // The gift goes over plain HTTP to the server's port with the player's token: three
            // roses to my avatar.
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + Stand.server().httpPort()
                    + "/v2/gifts/rose/present?avatarid=" + avatar.id + "&quantity=3&token=" + link.token).openConnection();
            assertEquals(200, c.getResponseCode());
            // After three media rows the gift is row 4, with chat_type 6 and a text giving the
            // count and the coins; its notification has the fixed id 102 and opens the chat with
            // the player.
            WithPlayerMessageHistory gift = nth(4, db().getWithPlayerMessageHistoryDao());
            assertEquals(6, gift.getChat_type());
            assertEquals("你收到了玫瑰×3，+6TA币", gift.getContent());
            Stand.until("the gift's notification", () -> notification(102) != null);
            assertEquals(player.id, opens(notification(102)).getLongExtra("target_id", 0));
        }
    }

    @Test
    public void aLecturesMessagesAndEventsAreStoredForItsHost() throws Exception {
        me = Stand.newUser("林老师", true);
        Store.User member = Stand.newUser("小张", false);
        Store.Avatar avatar = avatarOf(me, "知心姐姐");
        // The start is one hour ahead in the date format the server takes, so the lecture has not
        // yet begun.
        String start = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                .format(new java.util.Date(System.currentTimeMillis() + 3600000L));
        LectureApi.Lecture lecture = LectureApi.create(store, me.id, avatar.id, "走出焦虑", start, 60);
        LectureApi.approve(store, lecture.id);
        LectureApi.addMember(store, lecture.id, member.id);
        Link.signInAndConnect(me);
        Link.awaitRow(db().getLectureHostDao(), lecture.id);

        try (Device link = Device.login(member)) {
            link.say(lecture.id, "text", "老师好");
            WithGroupMessageHistoryHost row = nth(1, db().getWithGroupMessageHistoryHostDao());
            assertEquals("老师好", row.getContent());
            assertEquals(Long.valueOf(member.id), row.getUser_id());
            assertEquals(Long.valueOf(lecture.id), row.getLectureHost().getId());
        }
        // The lecture's notification is keyed by the lecture id and opens the group chat.
        Intent open = opens(notification(lecture.id));
        assertEquals(GroupChatActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(lecture.id, open.getLongExtra("target_id", 0));

        // Advancing the lecture's clock by 55 makes the server send the starting-soon event, which
        // is stored as a chat_type 3 row.
        LectureApi.moveClock(store, lecture.id, 55);
        WithGroupMessageHistoryHost soon = nth(2, db().getWithGroupMessageHistoryHostDao());
        assertEquals(3, soon.getChat_type());
        assertEquals("本讲座即将开始", soon.getContent());
    }

    @Test
    public void eachChatNotificationOpensItsOwnConversation() throws Exception {
        me = Stand.newUser("阿青", false);
        Store.User owner1 = Stand.newUser("周老师", true);
        Store.User owner2 = Stand.newUser("吴老师", true);
        Store.Avatar first = avatarOf(owner1, "小周");
        Store.Avatar second = avatarOf(owner2, "小吴");
        store.followAvatar(me.id, first.id);
        store.followAvatar(me.id, second.id);
        Link.signInAndConnect(me);

        // Two owners chat to me through their own avatars; waiting after each send fixes the
        // order, so the second message is row 2.
        try (Device one = Device.login(owner1); Device two = Device.login(owner2)) {
            one.chat("to_player", first.id, me.id, "text", "在忙吗");
            nth(1, db().getWithActorMessageHistoryDao());
            two.chat("to_player", second.id, me.id, "text", "周末见");
            nth(2, db().getWithActorMessageHistoryDao());
        }
        // Each avatar's notification is keyed by that avatar's id and opens its own conversation,
        // with flag 2 rather than the flag 3 of a player chat.
        assertEquals(first.id, opens(notification(first.id)).getLongExtra("target_id", 0));
        assertEquals(second.id, opens(notification(second.id)).getLongExtra("target_id", 0));
        assertEquals(2, opens(notification(first.id)).getIntExtra("flag", 0));
    }
}
