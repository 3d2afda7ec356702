package cn.torvivel.venus.lecture;

import static cn.torvivel.venus.lecture.Lectures.store;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ImageButton;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import cn.torvivel.venus.Device;
import cn.torvivel.venus.R;
import cn.torvivel.venus.Stand;
import cn.torvivel.venus.activity.MainActivity;
import cn.torvivel.venus.activity.groupchat.GroupChatActivity;
import cn.torvivel.venus.activity.groupchat.GroupChatHostFragment;
import cn.torvivel.venus.activity.groupchat.GroupChatPlayerFragment;
import cn.torvivel.venus.domain.LectureHost;
import cn.torvivel.venus.domain.LectureUser;
import cn.torvivel.venus.domain.orm.Lecture;
import cn.torvivel.venus.util.PropUtils;
import cn.torvivel.venus.util.SessionContext;
import cn.torvivel.venus.xzg.H5GroupEntryActivity;
import cn.torvivel.venus.xzg.H5MyGroupActivity;
import cn.torvivel.venus.xzg.H5NativeGroupInterface;
import venus.stub.LectureApi;
import venus.stub.Store;

@RunWith(RobolectricTestRunner.class)
public class LectureBridgeTest {

    /** My local lecture rows of the lecture (lecture table). */
    static List<Lecture> rows(long lectureId) {
        Long me = SessionContext.getInstance(RuntimeEnvironment.getApplication()).getAccountNO();
        List<Lecture> mine = new ArrayList<>();
        for (Lecture l : Lectures.db().getLectureDao().queryForEq("lecture_id", lectureId)) {
            if (me.equals(l.getUserId())) {
                mine.add(l);
            }
        }
        return mine;
    }

    /** The lecture hall page's NativeApp_group bridge, as the page sees it. */
    static H5NativeGroupInterface bridge(H5GroupEntryActivity hall) {
        WebView page = Lectures.views(hall.getWindow().getDecorView(), WebView.class, new ArrayList<>()).get(0);
        return (H5NativeGroupInterface) shadowOf(page).getJavascriptInterface("NativeApp_group");
    }

    static H5GroupEntryActivity hall() {
        Context context = RuntimeEnvironment.getApplication();
        String url = PropUtils.getH5Host(context) + "/lecture/home?token=" + SessionContext.getInstance(context).getToken();
        return Stand.launch(H5GroupEntryActivity.class, new Intent(context, H5GroupEntryActivity.class).putExtra("url", url));
    }

    /** A lecture as the H5 pages hand it to the bridge. */
    static String pageJson(LectureApi.Lecture l, Store.Avatar avatar, String process) throws Exception {
        return new JSONObject().put("id", l.id).put("icon", "").put("topic", l.topic).put("process", process)
                .put("updateTime", "2026-05-04 21:15:00")
                .put("avatar", new JSONObject().put("id", avatar.id).put("name", avatar.name).put("headIcon", ""))
                .put("host", new JSONObject().put("id", l.hostId)).toString();
    }

    /** Opens the hall's menu (its last header button) and taps the item. */
    static void popup(H5GroupEntryActivity hall, int item) {
        List<ImageButton> buttons = Lectures.views(hall.getWindow().getDecorView(), ImageButton.class, new ArrayList<>());
        buttons.get(buttons.size() - 1).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(item)
                .performClick();
    }

    /**
     * L6: a player joins a lecture in the H5 hall: the page's bridge calls keep the local rows in step (join, cancel,
     * quit) and "enter" opens the lecture's chat; the hall's menu opens "my lectures" with its two pages.
     */
    @Test
    public void listenerBridgeKeepsTheLocalRowsAndEnters() throws Exception {
        Store.User host = Stand.newUser("李老师", true);
        Store.Avatar avatar = Lectures.avatarOf(host, "知心李");
        LectureApi.Lecture lecture = Lectures.ready(avatar, "亲子沟通课", 24 * 60, 60);
        Store.User me = Stand.newUser("小王", false);
        LectureApi.addMember(store(), lecture.id, me.id);
        Stand.signIn(me);
        H5GroupEntryActivity hall = hall();
        H5NativeGroupInterface page = bridge(hall);

        assertTrue(page.onPostJoin(pageJson(lecture, avatar, "ready")));
        LectureUser joined = Lectures.db().getLectureUserDao().queryForId(lecture.id);
        assertEquals("亲子沟通课", joined.getName());
        assertEquals("知心李", joined.getHostName());
        assertEquals(1, rows(lecture.id).size());
        assertEquals(2, rows(lecture.id).get(0).getType());

        page.enter(lecture.id);
        Intent enter = shadowOf(hall).getNextStartedActivity();
        assertEquals(lecture.id, enter.getLongExtra("target_id", 0));
        Device.bindApp();
        GroupChatActivity chat = Stand.launch(GroupChatActivity.class, enter);
        assertFalse(chat.isFinishing());
        assertTrue(chat.getSupportFragmentManager().findFragmentById(R.id.container) instanceof GroupChatPlayerFragment);

        assertTrue(page.onPostCancel(pageJson(lecture, avatar, "cancelled")));
        assertEquals(LectureApi.CANCELLED, rows(lecture.id).get(0).getProcess());
        assertTrue(page.onPostQuit(pageJson(lecture, avatar, "cancelled")));
        assertTrue(rows(lecture.id).isEmpty());
        assertNull(Lectures.db().getLectureUserDao().queryForId(lecture.id));

        popup(hall, R.id.group_popup_my);
        H5MyGroupActivity mine = Stand.launch(H5MyGroupActivity.class, shadowOf(hall).getNextStartedActivity());
        List<String> urls = new ArrayList<>();
        for (WebView w : Lectures.views(mine.getWindow().getDecorView(), WebView.class, new ArrayList<>())) {
            urls.add(shadowOf(w).getLastLoadedUrl());
        }
        String h5 = PropUtils.getH5Host(mine);
        String token = SessionContext.getInstance(mine).getToken();
        assertEquals(List.of(h5 + "/lecture/getUserLectureList/listener?token=" + token,
                h5 + "/lecture/getUserLectureList/lecturer?token=" + token), urls);
    }

    /** L6: a provider's create and update pages call the bridge: the host rows are kept and the detail page opens. */
    @Test
    public void hostBridgeKeepsTheHostRowsAndOpensTheDetail() throws Exception {
        Store.User host = Stand.newUser("李老师", true);
        Store.Avatar avatar = Lectures.avatarOf(host, "知心李");
        LectureApi.Lecture lecture = LectureApi.create(store(), host.id, avatar.id, "亲子沟通课",
                LectureApi.format(System.currentTimeMillis() + 86400000L), 60);
        Stand.signIn(host);
        H5GroupEntryActivity hall = hall();
        H5NativeGroupInterface page = bridge(hall);

        popup(hall, R.id.group_popup_create);
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(PropUtils.getH5Host(context) + "/lecture/create?token=" + SessionContext.getInstance(context).getToken(),
                shadowOf(hall).getNextStartedActivity().getStringExtra("url"));

        page.onPostCreate(pageJson(lecture, avatar, "waiting"));
        LectureHost hosted = Lectures.db().getLectureHostDao().queryForId(lecture.id);
        assertEquals("亲子沟通课", hosted.getName());
        assertEquals(1, rows(lecture.id).get(0).getType());
        assertEquals(PropUtils.getH5Host(context) + "/lecture/detail?id=" + lecture.id,
                shadowOf(hall).getNextStartedActivity().getStringExtra("url"));

        lecture.topic = "亲子沟通第一课";
        page.onPostUpdate(pageJson(lecture, avatar, "ready"));
        assertEquals("亲子沟通第一课", Lectures.db().getLectureHostDao().queryForId(lecture.id).getName());
        assertEquals("ready", rows(lecture.id).get(0).getProcess());
        page.enter(lecture.id);
        Device.bindApp();
        GroupChatActivity chat = Stand.launch(GroupChatActivity.class, shadowOf(hall).getNextStartedActivity());
        assertTrue(chat.getSupportFragmentManager().findFragmentById(R.id.container) instanceof GroupChatHostFragment);
    }

    /** L6: after the socket login the lectures I host and hear are synced from the server; their chats open. */
    @Test
    public void lecturesAreSyncedAfterTheLogin() {
        Store.User me = Stand.newUser("李老师", true);
        LectureApi.Lecture mine = Lectures.ready(Lectures.avatarOf(me, "知心李"), "亲子沟通课", 24 * 60, 60);
        Store.User other = Stand.newUser("王老师", true);
        LectureApi.Lecture heard = Lectures.ready(Lectures.avatarOf(other, "阿木"), "职场压力", 24 * 60, 60);
        LectureApi.addMember(store(), heard.id, me.id);
        Stand.signIn(me);
        Stand.launch(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        Device.connectApp(me);
        try {
            Stand.until("the synced rows", () -> rows(mine.id).size() == 1 && rows(heard.id).size() == 1
                    && Lectures.db().getLectureHostDao().queryForId(mine.id) != null);
            Lecture hosted = rows(mine.id).get(0);
            assertEquals(1, hosted.getType());
            assertEquals("亲子沟通课", hosted.getTopic());
            assertEquals(2, rows(heard.id).get(0).getType());
            assertEquals("ready", rows(heard.id).get(0).getProcess());
            Stand.until("the server's time stamps", () -> rows(heard.id).get(0).getTs() == heard.updateTime);
            GroupChatActivity listening = Lectures.chat(heard.id);
            assertTrue(listening.getSupportFragmentManager().findFragmentById(R.id.container) instanceof GroupChatPlayerFragment);
            GroupChatActivity hosting = Lectures.chat(mine.id);
            assertTrue(hosting.getSupportFragmentManager().findFragmentById(R.id.container) instanceof GroupChatHostFragment);
            assertFalse(listening.isFinishing() || hosting.isFinishing());
        } finally {
            Device.disconnectApp(me);
        }
    }
}
