/*
 * Checks what the main screen shows for pushes and partners' presence, and what the app stores
 * about its followers. Tests connect one new user through Link, push messages or log other users
 * in and out through Device, and poll MainActivity's views or the player table until the expected
 * state appears. Helpers read the message tab's badge, the push row of the recent list, and a
 * named partner's status icon.
 */
package cn.torvivel.venus.connection;

import static cn.torvivel.venus.connection.Link.app;
import static cn.torvivel.venus.connection.Link.db;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.torvivel.venus.R;
import cn.torvivel.venus.Device;
import cn.torvivel.venus.Stand;
import cn.torvivel.venus.activity.MainActivity;
import cn.torvivel.venus.activity.PushMsgListActivity;
import cn.torvivel.venus.adapter.RecentMsgListAdapter;
import cn.torvivel.venus.domain.PushMsgList;
import cn.torvivel.venus.pojo.Lover;
import cn.torvivel.venus.view.BadgeView;
import com.weldefen.framework.kit.PreferenceKit;
import venus.stub.PushApi;
import venus.stub.Store;

/** Pushes (badge, unread count, history) and partners' online status. */
@RunWith(RobolectricTestRunner.class)
public class PushAndStatusTest {

    private final Store store = Stand.server().store();
    private Store.User me;

    @After
    public void logOut() {
        if (me != null) {
            Device.disconnectApp(me);
        }
    }

    /** The count the main screen's message tab shows ("" when none). */
    private static String tabBadge(MainActivity main) {
        // The badge is a BadgeView among the siblings of the count view; it counts only while
        // visible and while the count view itself is shown, otherwise the tab reads as empty.
        View count = main.findViewById(R.id.indicator_1_count);
        ViewGroup box = (ViewGroup) count.getParent();
        for (int i = 0; i < box.getChildCount(); i++) {
            View child = box.getChildAt(i);
            if (child instanceof BadgeView && child.getVisibility() == View.VISIBLE && count.isShown()) {
                return ((TextView) child).getText().toString();
            }
        }
        return "";
    }

    private static RecentMsgListAdapter.Item pushRow(MainActivity main) {
        ListAdapter rows = ((ListView) main.findViewById(R.id.recent_msg_list)).getAdapter();
        // The adapter may not be set yet while data loads, so null is treated as no rows.
        for (int i = 0; rows != null && i < rows.getCount(); i++) {
            RecentMsgListAdapter.Item item = (RecentMsgListAdapter.Item) rows.getItem(i);
            // Type 4 marks the push conversation in the recent list; the first such row is
            // returned.
            if (item.type == 4) {
                return item;
            }
        }
        return null;
    }

    @Test
    public void aPushRaisesTheBadgeAndItsNotificationOpensThePushHistory() {
        me = Stand.newUser("阿青", false);
        // A push sent before login must leave the badge empty once the app is connected.
        PushApi.push(Stand.server(), me.id, "TA小秘书", "欢迎来到TA", null);
        MainActivity main = Link.signInAndConnect(me);
        assertEquals("", tabBadge(main));

        PushApi.push(Stand.server(), me.id, "TA小秘书", "今晚八点有讲座", null);
        // The push that arrives over the open connection raises the badge and the row's count to
        // 1.
        Stand.until("the message tab's badge", () -> "1".equals(tabBadge(main)));
        RecentMsgListAdapter.Item row = pushRow(main);
        assertEquals("TA小秘书", row.text1);
        assertEquals("今晚八点有讲座", row.text2);
        assertEquals("1", row.count);

        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Pushes are notified under the fixed id 101.
        Notification n = shadowOf(nm).getNotification("NewMessage", 101);
        assertEquals("今晚八点有讲座", shadowOf(n).getContentText().toString());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(PushMsgListActivity.class.getName(), open.getComponent().getClassName());
        PushMsgListActivity history = Stand.launch(PushMsgListActivity.class, open);
        ListView list = (ListView) history.findViewById(R.id.push_msg_list_view);
        // The history lists both pushes, oldest first; opening it must reset the stored unread
        // count to 0, and the default -1 tells a missing key apart from zero.
        Stand.until("the push history", () -> list.getAdapter().getCount() == 2);
        assertEquals("欢迎来到TA", ((PushMsgList.PushInsideList) list.getAdapter().getItem(0)).getContent());
        assertEquals("今晚八点有讲座", ((PushMsgList.PushInsideList) list.getAdapter().getItem(1)).getContent());
        assertEquals(0, PreferenceKit.getInt(app(), "un_read_count" + me.id, -1));
    }

    /** The status icon the partner list shows for the partner of this name. */
    private static int statusIcon(MainActivity main, String name) {
        // Builds the row view for the first partner with that name and reads which drawable
        // resource its status icon was created from; 0 means the partner is not listed.
        ListView list = (ListView) main.findViewById(R.id.my_friends_list);
        ListAdapter rows = list.getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (name.equals(((Lover) rows.getItem(i)).getName())) {
                View row = rows.getView(i, null, list);
                ImageView icon = (ImageView) row.findViewById(R.id.statusView);
                return shadowOf(icon.getDrawable()).getCreatedFromResId();
            }
        }
        return 0;
    }

    @Test
    public void aPartnersComingAndGoingShowsInThePartnerList() throws Exception {
        me = Stand.newUser("阿青", false);
        Store.User owner = Stand.newUser("周老师", true);
        Store.Avatar avatar = store.createAvatar(owner.id, store.prototypes().get(0).id, "小周");
        store.followAvatar(me.id, avatar.id);
        MainActivity main = Link.signInAndConnect(me);
        // Switches to the tab that holds the partner list the helper reads.
        main.findViewById(R.id.top_radio_1).performClick();
        Stand.until("the partner, offline", () -> statusIcon(main, "小周") == R.drawable.friend_icon_not_online);

        // While the owner's Device is logged in the icon must show online; closing it at the end
        // of the try must turn it offline again.
        try (Device link = Device.login(owner)) {
            Stand.until("the partner online", () -> statusIcon(main, "小周") == R.drawable.friend_icon_online);
        }
        Stand.until("the partner gone", () -> statusIcon(main, "小周") == R.drawable.friend_icon_not_online);
    }

    @Test
    public void aFollowersComingAndGoingIsStoredForTheOwnerOfTheAvatar() throws Exception {
        me = Stand.newUser("林老师", true);
        Store.User player = Stand.newUser("小张", false);
        Store.Avatar avatar = store.createAvatar(me.id, store.prototypes().get(0).id, "知心姐姐");
        store.followAvatar(player.id, avatar.id);
        Link.signInAndConnect(me);
        // A follower who is offline is stored with status 5; status 1 while they are logged in,
        // and 5 again once their Device closes.
        assertEquals(5, Link.awaitRow(db().getPlayerDao(), player.id).getStatus());

        try (Device link = Device.login(player)) {
            Stand.until("the follower online", () -> db().getPlayerDao().queryForId(player.id).getStatus() == 1);
        }
        Stand.until("the follower gone", () -> db().getPlayerDao().queryForId(player.id).getStatus() == 5);
    }
}
