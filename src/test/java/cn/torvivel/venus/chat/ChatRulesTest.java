/*
 * Checks the rules the chat screen keeps for history that sits in the app's own database. Rows are
 * written straight through the ORMLite DAOs, and the screen shows the newest 15 first. It adds
 * older ones when the list is pulled to its top, and each chat_type gets its own row layout. A
 * third test holds AsyncTask work back to show that a chat destroyed before the player's profile
 * arrives stays without content. db is set by playerWithAvatar after sign-in and released in
 * logOut before the shared sign-out.
 */
package cn.torvivel.venus.chat;

import static cn.torvivel.venus.chat.TextChatTest.openChat;
import static cn.torvivel.venus.chat.TextChatTest.providerWithFollower;
import static cn.torvivel.venus.chat.TextChatTest.signInAndConnect;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import cn.torvivel.venus.R;
import cn.torvivel.venus.Stand;
import cn.torvivel.venus.activity.ChatActivity;
import cn.torvivel.venus.domain.WithActorMessageHistory;
import cn.torvivel.venus.pojo.ChatMsg;
import cn.torvivel.venus.pojo.TextMsg;
import cn.torvivel.venus.toolkit.DatabaseHelper;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import venus.stub.Store;

/** The rules the chat jobs rest on: the history is paged back 15 at a time; each kind of message has its row. */
@RunWith(RobolectricTestRunner.class)
public class ChatRulesTest {

    /**
     * Getting this helper counts as one use of OpenHelperManager's shared helper, so each get
     * needs one matching release.
     */
    private DatabaseHelper db;

    @After
    public void logOut() {
        // Only a test that got the helper releases it. The third test never calls
        // playerWithAvatar, and releasing without a get would unbalance the manager's count.
        if (db != null) {
            OpenHelperManager.releaseHelper();
        }
        new TextChatTest().logOut();
    }

    /** A player who follows someone's avatar, signed in; answers the avatar's id. */
    private long playerWithAvatar() {
        Store.User owner = Stand.newUser("林老师", true);
        Store.User me = Stand.newUser("小米", false);
        Store.Avatar avatar = providerWithFollower(owner, me);
        signInAndConnect(me);
        // The helper is taken only after signInAndConnect, because the sign-in fills the database,
        // including the account row that history() reads.
        db = OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), DatabaseHelper.class);
        return avatar.id;
    }

    /**
     * Writes one history row directly into the local database without going through the server,
     * and marks only type 1 rows unread. minute sets the creation time to 60 − minute minutes ago.
     * For example, minute 5 is 55 minutes ago and minute 20 is 40 minutes ago, so a higher minute
     * means a newer row.
     */
    private WithActorMessageHistory history(long avatarId, int type, int chatType, String content, String mediaId, int minute) {
        WithActorMessageHistory row = new WithActorMessageHistory();
        // This takes the first account row in the table.
        row.setAccount(db.getAccountDao().queryForAll().get(0));
        // ORMLite's queryForId gives null if the avatar is not in the local actor table.
        row.setActor(db.getActorDao().queryForId(avatarId));
        row.setType(type);
        row.setChat_type(chatType);
        row.setContent(content);
        row.setMedia_id(mediaId);
        row.setUnread(type == 1);
        row.setCreateTime(new Date(System.currentTimeMillis() - (60 - minute) * 60000L));
        db.getWithActorMessageHistoryDao().create(row);
        return row;
    }

    /**
     * This reads the adapter's items rather than the child views, so rows scrolled out of sight
     * are counted too.
     */
    private static List<ChatMsg> shown(ChatActivity chat) {
        ListView list = (ListView) chat.findViewById(R.id.chat_frag_list);
        List<ChatMsg> msgs = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            msgs.add((ChatMsg) list.getAdapter().getItem(i));
        }
        return msgs;
    }

    /**
     * setSelection alone does not start paging. The helper waits until the list really shows
     * position 0, then calls the list's scroll listener with SCROLL_STATE_IDLE, as the end of a
     * fling would, and that is what loads the older page.
     */
    private static void scrollToTop(ChatActivity chat) {
        ListView list = (ListView) chat.findViewById(R.id.chat_frag_list);
        list.setSelection(0);
        Stand.until("the list at its top", () -> list.getFirstVisiblePosition() == 0);
        shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    @Test
    public void theHistoryPagesBackFifteenAtATimeAndIsMarkedRead() {
        long avatarId = playerWithAvatar();
        // These are twenty rows, where minute i holds 第i条, so 第20条 is the newest. Even i are type
        // 1 and unread (ten rows), and odd i are type 2.
        for (int i = 1; i <= 20; i++) {
            history(avatarId, i % 2 == 0 ? 1 : 2, 1, "第" + i + "条", null, i);
        }
        ChatActivity chat = openChat(ChatActivity.FLAG_SEND_TO_ACTOR, avatarId, 0);
        List<ChatMsg> msgs = shown(chat);
        // The newest 15 of 20 are 第6条 to 第20条, with the oldest at the top of the list.
        assertEquals("the newest page", 15, msgs.size());
        assertEquals("第6条", ((TextMsg) msgs.get(0)).getContent());
        assertEquals("第20条", ((TextMsg) msgs.get(14)).getContent());
        assertEquals("opening the chat marks it read", 0,
                db.getWithActorMessageHistoryDao().queryForEq("unread", true).size());

        // The second page adds the 5 remaining rows, 第1条 to 第5条, above the first 15, which gives
        // 20.
        scrollToTop(chat);
        msgs = shown(chat);
        assertEquals(20, msgs.size());
        assertEquals("第1条", ((TextMsg) msgs.get(0)).getContent());
        scrollToTop(chat);
        assertEquals("nothing older", 20, shown(chat).size());
    }

    @Test
    public void eachKindOfMessageHasItsRowAndOneCanBeDeleted() {
        long avatarId = playerWithAvatar();
        // Row n+1 carries chat_type n+1 and is one minute newer than the last, so the adapter's
        // position i lines up with marks[i] below.
        history(avatarId, 2, 1, "你好", null, 1);
        history(avatarId, 1, 2, null, "voice9", 2);
        history(avatarId, 1, 3, "对方已接受你的马上聊请求", null, 3);
        history(avatarId, 1, 4, null, "img9", 4);
        history(avatarId, 2, 5, "sid9", "77", 5);
        history(avatarId, 2, 6, "你赠送了玫瑰×1", "http://127.0.0.1/rose.png", 6);
        WithActorMessageHistory video = history(avatarId, 2, 7, null, "video9", 7);
        ChatActivity chat = openChat(ChatActivity.FLAG_SEND_TO_ACTOR, avatarId, 0);

        // Each entry is a view id that only the layout expected for that position contains,
        // matched by position.
        int[] marks = {R.id.chat_send_fail, R.id.chat_voice_your, R.id.chat_content, R.id.chat_left_image,
                R.id.chat_right_chatnow, R.id.chat_gift_content, R.id.chat_right_video};
        ListView list = (ListView) chat.findViewById(R.id.chat_frag_list);
        assertEquals(marks.length, list.getAdapter().getCount());
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < marks.length; i++) {
            // getView with no convert view inflates each row afresh, so the ids found come from
            // the layout chosen for that item.
            rows.add(list.getAdapter().getView(i, null, list));
            assertNotNull("row " + i, rows.get(i).findViewById(marks[i]));
        }
        assertEquals("对方已接受你的马上聊请求", ((TextView) rows.get(2).findViewById(R.id.chat_content)).getText().toString());
        assertEquals("你赠送了玫瑰×1", ((TextView) rows.get(5).findViewById(R.id.chat_gift_content)).getText().toString());

        // A long press on the video row opens the message popup. For a video the copy action is
        // hidden, and delete is used here.
        rows.get(6).findViewById(R.id.chat_video_my).performLongClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertEquals(View.GONE, popup.getContentView().findViewById(R.id.chat_popup_copy).getVisibility());
        popup.getContentView().findViewById(R.id.chat_popup_delete).performClick();
        Stand.until("the row gone", () -> list.getAdapter().getCount() == marks.length - 1);
        assertNull(db.getWithActorMessageHistoryDao().queryForId(video.getId()));
    }

    /** Leaving a chat with a player before the player's profile has come: the late answer finds the screen closed. */
    @Test
    public void aChatLeftBeforeThePlayersProfileComesStaysClosed() {
        Store.User me = Stand.newUser("林老师", true);
        Store.User player = Stand.newUser("小米", false);
        Store.Avatar avatar = providerWithFollower(me, player);
        signInAndConnect(me);
        List<Runnable> held = new ArrayList<>();
        // Each AsyncTask is queued in held instead of running, so the profile load can only finish
        // after the activity has been destroyed.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        try {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
                    .putExtra(ChatActivity.FLAG_SEND_TO, ChatActivity.FLAG_SEND_TO_PLAYER)
                    .putExtra(ChatActivity.TARGET_ID, player.id)
                    .putExtra(".avatar_friends_target_id", avatar.id);
            // setup() runs onCreate, which queues the load; the screen is then closed at once,
            // before the load has run.
            ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class, intent).setup();
            chat.pause().stop().destroy();
            // The tasks run from a copy of the list, so any task queued while they run does not
            // change the list being iterated.
            new ArrayList<>(held).forEach(Runnable::run);
            // This runs the main-thread posts that the finished tasks made, which is where their
            // results would reach the screen.
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(chat.get().findViewById(R.id.chat_frag_list));
        } finally {
            // This puts back the usual AsyncTask executor even if an assertion failed, so the
            // following tests run their tasks.
            ShadowPausedAsyncTask.reset();
        }
    }

}
