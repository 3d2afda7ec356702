/*
 * Robolectric tests of text chat in ChatActivity: with a robot, with another user's avatar, and as
 * a provider talking to a player through an own avatar. The same class holds the static helpers
 * MediaChatTest imports. signInAndConnect records the user in the static connected field so the
 * @After logOut can disconnect them; a test that disconnects on its own must clear that field
 * itself. Peers are Device socket clients, and relayed traffic is read through Store and ChatApi.
 * On-screen state is read from the chat ListView's laid-out rows. Acknowledgement is measured by
 * the size of the per-account send_fail_map file the app persists.
 */
package cn.torvivel.venus.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import cn.torvivel.venus.Device;
import cn.torvivel.venus.R;
import cn.torvivel.venus.Stand;
import cn.torvivel.venus.activity.ChatActivity;
import cn.torvivel.venus.data.AccountManager;
import cn.torvivel.venus.toolkit.DatabaseHelper;
import cn.torvivel.venus.util.SessionContext;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.weldefen.framework.kit.FileKit;
import venus.stub.ChatApi;
import venus.stub.Store;

/** Text chat: with a robot, with someone's avatar, and as a provider with a player through one of my avatars. */
@RunWith(RobolectricTestRunner.class)
public class TextChatTest {

    /**
     * Static, so helpers and other test classes see the same user. It holds at most one user and
     * is null when no app connection is open.
     */
    static Store.User connected;

    @After
    public void logOut() {
        // Makes logOut a no-op when the test never connected or already disconnected and cleared
        // the field.
        if (connected != null) {
            Device.disconnectApp(connected);
            connected = null;
        }
    }

    /** Signs in on the Login screen and brings up the app's chat connection. */
    static void signInAndConnect(Store.User user) {
        Stand.signIn(user);
        // The order matters: sign in on the Login screen first, then open the socket, then record
        // the user so it can be disconnected later.
        Device.connectApp(user);
        connected = user;
    }

    /** The followed robots in the database, as MainActivity fetches them after the socket login. */
    static void loadRobots(long robotId) {
        // Every getHelper call is paired with the releaseHelper below. The test polls until the
        // followed robot's row exists in the local database, so a chat opened next can find it.
        DatabaseHelper db = OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), DatabaseHelper.class);
        AccountManager.refreshAllData(RuntimeEnvironment.getApplication(), db);
        Stand.until("the followed robot in the database", () -> db.getRobotDao().queryForId(robotId) != null);
        OpenHelperManager.releaseHelper();
    }

    /** A provider who owns an avatar, and a player who follows it. Returns the avatar. */
    static Store.Avatar providerWithFollower(Store.User provider, Store.User player) {
        Store store = Stand.server().store();
        // The avatar's name "晴天" comes back later in the payload the player receives.
        Store.Avatar avatar = store.createAvatar(provider.id, 9001, "晴天");
        store.followAvatar(player.id, avatar.id);
        return avatar;
    }

    /** ChatActivity as the app starts it: flag 1 robot / 2 avatar / 3 player, target_id, my avatar for flag 3. */
    static ChatActivity openChat(int flag, long targetId, long myAvatarId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class);
        intent.putExtra(ChatActivity.FLAG_SEND_TO, flag);
        intent.putExtra(ChatActivity.TARGET_ID, targetId);
        // 0 means "no own avatar": the extra is left out rather than sent as 0.
        if (myAvatarId != 0) {
            intent.putExtra(".avatar_friends_target_id", myAvatarId);
        }
        return Stand.launch(ChatActivity.class, intent);
    }

    static void send(ChatActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.chat_frag_edit)).setText(text);
        // The send button reads whatever is in the edit field. The robot test later checks that
        // the field is empty after sending.
        chat.findViewById(R.id.chat_frag_send).performClick();
    }

    /** The message rows on the screen, top to bottom. */
    static List<View> rowViews(ChatActivity chat) {
        ListView list = (ListView) chat.findViewById(R.id.chat_frag_list);
        List<View> rows = new ArrayList<>();
        // Before the list is laid out, list is null and the method returns an empty list, which
        // lets callers poll it safely.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    /** The texts of the message rows on the screen ("" for rows without text), top to bottom. */
    static List<String> rows(ChatActivity chat) {
        List<String> texts = new ArrayList<>();
        for (View row : rowViews(chat)) {
            TextView content = (TextView) row.findViewById(R.id.chat_content);
            TextView gift = (TextView) row.findViewById(R.id.chat_gift_content);
            // Plain text wins over gift text. A row with neither yields "", so the indexes still
            // line up with rowViews.
            texts.add(content != null ? content.getText().toString() : gift != null ? gift.getText().toString() : "");
        }
        return texts;
    }

    static String last(List<String> list) {
        // Returns null for an empty list, which is why callers compare with
        // "literal".equals(last(...)) to stay safe while polling.
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }

    /** Whether the row with this text shows the "send failed, tap to resend" mark. */
    static boolean failMark(ChatActivity chat, String text) {
        for (View row : rowViews(chat)) {
            TextView content = (TextView) row.findViewById(R.id.chat_content);
            View fail = row.findViewById(R.id.chat_send_fail);
            // Only the first row whose text matches and which has a fail view is checked. If no
            // such row exists, an AssertionError is thrown instead of returning false.
            if (content != null && text.equals(content.getText().toString()) && fail != null) {
                return fail.getVisibility() == View.VISIBLE;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** How many of my messages the app still waits to see acknowledged (its send_fail_map file). */
    static int unacknowledged() {
        Context app = RuntimeEnvironment.getApplication();
        // The key includes the account number, so each signed-in account has its own pending map.
        // An absent file counts as 0 pending.
        String key = "send_fail_map_" + SessionContext.getInstance(app).getAccountNO();
        Object map = FileKit.exists(app, key) ? FileKit.getObject(app, key) : null;
        return map == null ? 0 : ((Map<?, ?>) map).size();
    }

    @Test
    public void aRobotAnswersWhatITellIt() {
        Store store = Stand.server().store();
        Store.User me = Stand.newUser("小米", false);
        // Robot 1 is followed on the server, and loadRobots then waits for it in the local
        // database before the chat is opened.
        store.followRobot(me.id, 1);
        signInAndConnect(me);
        loadRobots(1);

        ChatActivity chat = openChat(ChatActivity.FLAG_SEND_TO_ROBOT, 1, 0);
        send(chat, "最近工作压力很大，睡不着");
        // Worked case: for "最近工作压力很大，睡不着" the reply quotes only the part before the full-width
        // comma and names 小薇.
        Stand.until("the robot's answer", () -> "你说到「最近工作压力很大」，小薇在听，能再多说说吗？".equals(last(rows(chat))));
        List<String> rows = rows(chat);
        // The player's own message must sit directly above the reply.
        assertEquals("最近工作压力很大，睡不着", rows.get(rows.size() - 2));
        assertEquals("", ((EditText) chat.findViewById(R.id.chat_frag_edit)).getText().toString());
        assertEquals("acknowledged", 0, unacknowledged());
        // Checks that the server relayed the text from this user on the to_robot channel, beyond
        // the reply merely showing on screen.
        assertTrue(ChatApi.relayed(store).stream().anyMatch(r -> r.fromUserId == me.id
                && "to_robot".equals(r.channel()) && "最近工作压力很大，睡不着".equals(r.content())));
    }

    @Test
    public void aPlayerAndAnAvatarsOwnerTalk() throws Exception {
        Store.User owner = Stand.newUser("林老师", true);
        Store.User me = Stand.newUser("小米", false);
        Store.Avatar avatar = providerWithFollower(owner, me);
        signInAndConnect(me);
        ChatActivity chat = openChat(ChatActivity.FLAG_SEND_TO_ACTOR, avatar.id, 0);
        send(chat, "林老师，在吗？");
        // The owner is not logged in yet, so the acknowledgement must come from the server alone,
        // not from the recipient.
        Stand.until("acknowledged while the owner is offline", () -> unacknowledged() == 0
                && "林老师，在吗？".equals(last(rows(chat))));
        try (Device ownerLine = Device.login(owner)) {
            // The owner logs in only after the send, and still receives the stored message at
            // login.
            JSONObject got = ownerLine.await("the message at the owner once online", m -> "chat".equals(m.optString("msg_type")));
            // The payload names the channel, the avatar and the player's id and name, and carries
            // the text under text.text_content.
            assertEquals("to_actor", got.getString("channel_type"));
            assertEquals(avatar.id, got.getLong("avatar_id"));
            assertEquals(me.id, got.getJSONObject("player").getLong("id"));
            assertEquals("小米", got.getJSONObject("player").getString("name"));
            assertEquals("林老师，在吗？", got.getJSONObject("text").getString("text_content"));

            ownerLine.chat("to_player", avatar.id, me.id, "text", "在的，请说。");
            Stand.until("the owner's answer", () -> "在的，请说。".equals(last(rows(chat))));
            assertEquals("林老师，在吗？", rows(chat).get(rows(chat).size() - 2));
        }
    }

    @Test
    public void aProviderAnswersAPlayerThroughAnAvatar() throws Exception {
        Store.User me = Stand.newUser("林老师", true);
        Store.User player = Stand.newUser("小米", false);
        Store.Avatar avatar = providerWithFollower(me, player);
        signInAndConnect(me);
        try (Device playerLine = Device.login(player)) {
            ChatActivity chat = openChat(ChatActivity.FLAG_SEND_TO_PLAYER, player.id, avatar.id);
            // The list only appears once the player's profile has been fetched, so the test waits
            // for it.
            Stand.until("the player's profile fetched", () -> chat.findViewById(R.id.chat_frag_list) != null);
            playerLine.chat("to_actor", avatar.id, 0, "text", "晴天你好");
            Stand.until("the player's message", () -> "晴天你好".equals(last(rows(chat))));

            send(chat, "你好，小米");
            JSONObject got = playerLine.await("the answer at the player", m -> "chat".equals(m.optString("msg_type")));
            assertEquals("to_player", got.getString("channel_type"));
            // On the to_player channel the payload carries the sender avatar object, with the name
            // set in providerWithFollower.
            assertEquals(avatar.id, got.getJSONObject("avatar").getLong("id"));
            assertEquals("晴天", got.getJSONObject("avatar").getString("name"));
            assertEquals("你好，小米", got.getJSONObject("text").getString("text_content"));
            Stand.until("my answer acknowledged", () -> "你好，小米".equals(last(rows(chat))) && unacknowledged() == 0);
        }
    }

    @Test
    public void aMessageTheServerNeverAcknowledgedIsMarkedAndResent() {
        Store store = Stand.server().store();
        Store.User me = Stand.newUser("小米", false);
        store.followRobot(me.id, 2);
        signInAndConnect(me);
        loadRobots(2);
        // Robots are loaded while connected, then the app is disconnected. connected is cleared so
        // logOut won't disconnect a second time.
        Device.disconnectApp(me);
        connected = null;

        ChatActivity chat = openChat(ChatActivity.FLAG_SEND_TO_ROBOT, 2, 0);
        send(chat, "有人吗");
        Stand.until("the message on the screen", () -> "有人吗".equals(last(rows(chat))));
        // Right after sending, the message waits for its acknowledgement: the fail mark is hidden
        // and one message is pending.
        assertTrue("waiting for the acknowledgement", !failMark(chat, "有人吗"));
        assertEquals(1, unacknowledged());
        // With no connection, no acknowledgement ever comes, and the row shows the fail mark after
        // the app's timeout.
        Stand.until("the fail mark after the acknowledgement timeout", () -> failMark(chat, "有人吗"));

        // Reconnects and records the user again before the resend, so logOut cleans up afterwards.
        Device.connectApp(me);
        connected = me;
        // Taps every visible fail mark, which starts the resend.
        for (View row : rowViews(chat)) {
            View fail = row.findViewById(R.id.chat_send_fail);
            if (fail != null && fail.getVisibility() == View.VISIBLE) {
                fail.performClick();
            }
        }
        Stand.until("the robot's answer to the resent message", () -> "你说到「有人吗」，阿哲在听，能再多说说吗？".equals(last(rows(chat))));
        assertTrue(!failMark(chat, "有人吗"));
        assertEquals(0, unacknowledged());
        // The resend must reuse the existing row rather than add a second copy of the text.
        assertEquals(1, rows(chat).stream().filter("有人吗"::equals).count());
    }
}
