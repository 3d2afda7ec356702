/*
 * Drives the lecture H5 pages end to end: a test signs a user in, launches a screen whose WebView
 * loads a lecture page, fetches that page's HTML over HTTP to check which links and buttons it
 * offers, then makes the API call a button would make and hands the answer to the page's
 * NativeApp_group bridge itself, in the page's place. The helpers serve that flow: hall builds the
 * entry screen, bridge and webView take the interface and view off a screen, link and action build
 * the exact HTML expected, and rows reads back the local lecture table the bridge writes. The last
 * test checks the rows synced after the socket login instead.
 */
package cn.torvivel.venus.lecture;

import static cn.torvivel.venus.lecture.Lectures.store;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.webkit.WebView;
import android.widget.ImageButton;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import cn.torvivel.venus.Device;
import cn.torvivel.venus.R;
import cn.torvivel.venus.Stand;
import cn.torvivel.venus.h5.Pages;
import cn.torvivel.venus.activity.MainActivity;
import cn.torvivel.venus.activity.groupchat.GroupChatActivity;
import cn.torvivel.venus.activity.groupchat.GroupChatHostFragment;
import cn.torvivel.venus.activity.groupchat.GroupChatPlayerFragment;
import cn.torvivel.venus.domain.LectureUser;
import cn.torvivel.venus.domain.orm.Lecture;
import cn.torvivel.venus.util.PropUtils;
import cn.torvivel.venus.util.SessionContext;
import cn.torvivel.venus.xzg.H5GroupEntryActivity;
import cn.torvivel.venus.xzg.H5MyGroupActivity;
import cn.torvivel.venus.xzg.H5NativeGroupInterface;
import cn.torvivel.venus.xzg.H5SinglePageActivityForResult;
import venus.stub.LectureApi;
import venus.stub.Store;

@RunWith(RobolectricTestRunner.class)
public class LectureBridgeTest {

    /** My local lecture rows of the lecture (lecture table). */
    static List<Lecture> rows(long lectureId) {
        // A user must be signed in first: a null account number would make me.equals throw.
        Long me = SessionContext.getInstance(RuntimeEnvironment.getApplication()).getAccountNO();
        List<Lecture> mine = new ArrayList<>();
        // The query filters by lecture id only; the loop keeps the rows whose user id equals the
        // signed-in account, so another account's rows for the same lecture are not counted.
        for (Lecture l : Lectures.db().getLectureDao().queryForEq("lecture_id", lectureId)) {
            if (me.equals(l.getUserId())) {
                mine.add(l);
            }
        }
        return mine;
    }

    /** The NativeApp_group bridge of a screen's H5 page, as the page sees it. */
    static H5NativeGroupInterface bridge(Activity screen) {
        // The object comes back as the screen registered it under that name, cast to the bridge
        // type the tests call.
        return (H5NativeGroupInterface) shadowOf(webView(screen)).getJavascriptInterface("NativeApp_group");
    }

    static WebView webView(Activity screen) {
        // The first WebView found under the window's decor view; get(0) throws when the screen
        // holds none.
        return Lectures.views(screen.getWindow().getDecorView(), WebView.class, new ArrayList<>()).get(0);
    }

    /** The page a screen's WebView loads, as the stand-in serves it. */
    static String loaded(Activity screen) throws Exception {
        // Pages.get fails the test unless the URL answers 200 with HTML.
        return Pages.get(shadowOf(webView(screen)).getLastLoadedUrl());
    }

    static H5GroupEntryActivity hall() {
        Context context = RuntimeEnvironment.getApplication();
        // The session token goes into the query, so this needs a signed-in user before it is
        // built.
        String url = PropUtils.getH5Host(context) + "/lecture/home?token=" + SessionContext.getInstance(context).getToken();
        return Stand.launch(H5GroupEntryActivity.class, new Intent(context, H5GroupEntryActivity.class).putExtra("url", url));
    }

    /** The link of a lecture's detail page on the list pages. */
    static String link(LectureApi.Lecture l, String token) {
        // The ampersand is written as &amp; because the page escapes it inside the attribute; for
        // id 7 and token abc this gives <a href="/h5/lecture/detail?id=7&amp;token=abc">topic</a>.
        return "<a href=\"/h5/lecture/detail?id=" + l.id + "&amp;token=" + token + "\">" + l.topic + "</a>";
    }

    /** A detail page's button: the API call of the action, then the bridge call with the answer. */
    static String action(String method, String route, LectureApi.Lecture l, String bridgeCall) {
        // Must match the page's script character for character; POST, joinLecture, id 7 and
        // onPostJoin give api('POST', '/v2/lecture/joinLecture/7', null, function (l) {
        // NativeApp_group.onPostJoin(group(l)); location.reload(); }).
        return "api('" + method + "', '/v2/lecture/" + route + "/" + l.id + "', null, function (l) { NativeApp_group."
                + bridgeCall + "(group(l)); location.reload(); })";
    }

    /** Opens the hall's menu (its last header button) and taps the item. */
    static void popup(H5GroupEntryActivity hall, int item) {
        List<ImageButton> buttons = Lectures.views(hall.getWindow().getDecorView(), ImageButton.class, new ArrayList<>());
        // The menu button is taken to be the last ImageButton in view order; the click has to come
        // first, since the popup read next is the latest one shown.
        buttons.get(buttons.size() - 1).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(item)
                .performClick();
    }

    /**
     * A player's lecture hall lists the ready lectures; the detail page joins one through the API and then the
     * bridge (the local rows follow), offers quit and "enter" (the lecture's chat opens), and the quit clears the rows;
     * the hall's menu opens "my lectures", whose listener page lists the joined lecture.
     */
    @Test
    public void listenerPagesJoinEnterAndQuit() throws Exception {
        Store.User host = Stand.newUser("李老师", true);
        Store.Avatar avatar = Lectures.avatarOf(host, "知心李");
        LectureApi.Lecture lecture = Lectures.ready(avatar, "亲子沟通课", 24 * 60, 60);
        // Created one day (86400000 ms) ahead but never made ready, so the hall must leave it out.
        LectureApi.Lecture waiting = LectureApi.create(store(), host.id, avatar.id, "职场压力",
                LectureApi.format(System.currentTimeMillis() + 86400000L), 60);
        Store.User me = Stand.newUser("小王", false);
        // Signing in before hall() gives the token its URL and the pages need.
        Stand.signIn(me);
        H5GroupEntryActivity hall = hall();
        H5NativeGroupInterface page = bridge(hall);
        String token = SessionContext.getInstance(hall).getToken();

        String home = loaded(hall);
        assertTrue(home, home.contains(link(lecture, token)));
        assertFalse(home.contains(waiting.topic));
        String detailUrl = PropUtils.getH5Host(hall) + "/lecture/detail?id=" + lecture.id + "&token=" + token;
        // Before the join the detail page offers only the join button: no quit and no enter.
        String detail = Pages.get(detailUrl);
        assertTrue(detail, detail.contains(action("POST", "joinLecture", lecture, "onPostJoin")));
        assertTrue(detail.contains("l.host = {id: l.hostId};"));
        assertFalse(detail.contains("quitLecture") || detail.contains("NativeApp_group.enter("));

        // The join the button would send, made as the signed-in user; afterwards the lecture's
        // members are exactly this user.
        JSONObject joined = Device.http("POST", "/v2/lecture/joinLecture/" + lecture.id, token);
        assertEquals(List.of(me.id), lecture.members);
        // The page's callback is played by hand: the API answer, converted by Lectures.group, goes
        // to onPostJoin.
        assertTrue(page.onPostJoin(Lectures.group(joined)));
        LectureUser user = Lectures.db().getLectureUserDao().queryForId(lecture.id);
        assertEquals("亲子沟通课", user.getName());
        assertEquals("知心李", user.getHostName());
        assertEquals(1, rows(lecture.id).size());
        // Type 2 marks a lecture heard, where a hosted one below is type 1.
        assertEquals(2, rows(lecture.id).get(0).getType());
        // The row's time stamp is the update time cut to whole seconds, e.g. 123456 ms becomes
        // 123000.
        assertEquals(lecture.updateTime / 1000 * 1000, (long) rows(lecture.id).get(0).getTs());

        detail = Pages.get(detailUrl);
        // Once joined, the page offers quit and enter instead, with neither join nor cancel.
        assertTrue(detail, detail.contains(action("PUT", "quitLecture", lecture, "onPostQuit")));
        assertTrue(detail.contains("NativeApp_group.enter(" + lecture.id + ")"));
        assertFalse(detail.contains("joinLecture") || detail.contains("/cancel/"));
        page.enter(lecture.id);
        // enter starts the chat screen with the lecture id in the target_id extra.
        Intent enter = shadowOf(hall).getNextStartedActivity();
        assertEquals(lecture.id, enter.getLongExtra("target_id", 0));
        Device.bindApp();
        GroupChatActivity chat = Stand.launch(GroupChatActivity.class, enter);
        assertFalse(chat.isFinishing());
        // A listener's chat holds the player fragment.
        assertTrue(chat.getSupportFragmentManager().findFragmentById(R.id.container) instanceof GroupChatPlayerFragment);

        popup(hall, R.id.group_popup_my);
        H5MyGroupActivity mine = Stand.launch(H5MyGroupActivity.class, shadowOf(hall).getNextStartedActivity());
        List<String> urls = new ArrayList<>();
        for (WebView w : Lectures.views(mine.getWindow().getDecorView(), WebView.class, new ArrayList<>())) {
            urls.add(shadowOf(w).getLastLoadedUrl());
        }
        String h5 = PropUtils.getH5Host(mine);
        // The my-lectures screen holds two WebViews, the listener list first and the lecturer list
        // second.
        assertEquals(List.of(h5 + "/lecture/getUserLectureList/listener?token=" + token,
                h5 + "/lecture/getUserLectureList/lecturer?token=" + token), urls);
        assertTrue(Pages.get(urls.get(0)).contains(link(lecture, token)));
        // This user hosts nothing, so the lecturer list shows its empty-list text.
        assertTrue(Pages.get(urls.get(1)).contains("你还没有主讲讲座"));

        JSONObject quit = Device.http("PUT", "/v2/lecture/quitLecture/" + lecture.id, token);
        assertTrue(lecture.members.isEmpty());
        // The quit answer, passed to onPostQuit, removes both the lecture rows and the LectureUser
        // row.
        assertTrue(page.onPostQuit(Lectures.group(quit)));
        assertTrue(rows(lecture.id).isEmpty());
        assertNull(Lectures.db().getLectureUserDao().queryForId(lecture.id));
        // With the rows gone the page offers the join again.
        assertTrue(Pages.get(detailUrl).contains(action("POST", "joinLecture", lecture, "onPostJoin")));
    }

    /**
     * A provider's create page makes the lecture through the API and hands it to the bridge (host rows kept, the
     * detail page opens without a token and finds the user by the pages' cookie); its update form and cancel go the
     * same way; once approved the detail page enters the host's chat and the lecturer page lists it.
     */
    @Test
    public void hostPagesCreateUpdateEnterAndCancel() throws Exception {
        Store.User host = Stand.newUser("李老师", true);
        Store.Avatar avatar = Lectures.avatarOf(host, "知心李");
        Stand.signIn(host);
        H5GroupEntryActivity hall = hall();
        String token = SessionContext.getInstance(hall).getToken();
        String h5 = PropUtils.getH5Host(hall);

        popup(hall, R.id.group_popup_create);
        Intent create = shadowOf(hall).getNextStartedActivity();
        // The create page is opened with the token in its query.
        assertEquals(h5 + "/lecture/create?token=" + token, create.getStringExtra("url"));
        H5SinglePageActivityForResult form = Stand.launch(H5SinglePageActivityForResult.class, create);
        String html = loaded(form);
        assertTrue(html, html.contains("<option value=\"" + avatar.id + "\">知心李</option>"));
        assertTrue(html.contains("api(\"POST\", \"/v2/lecture/uploadIcon\", data"));
        assertTrue(html.contains("api(\"POST\", \"/v2/lecture/\" + field(\"avatar\").value + \"/create\", body, "
                + "function (l) { NativeApp_group.onPostCreate(group(l)); })"));

        // The icon id comes from a real upload of a red picture written into the cache directory.
        String icon = Device.postFile("/v2/lecture/uploadIcon", token,
                Lectures.picture(new File(hall.getCacheDir(), "icon.jpg"), Color.RED)).getString("iconId");
        String start = LectureApi.format(System.currentTimeMillis() + 86400000L);
        // Every form field is sent as a string, empty ones included, as the create form would post
        // them.
        JSONObject created = Device.http("POST", "/v2/lecture/" + avatar.id + "/create", token, "topic", "亲子沟通课",
                "remarks", "", "icon", icon, "startTime", start, "length", "60", "category", "4",
                "capacityLimit", "false", "capacity", "", "payNeed", "false", "ticketPrice", "");
        LectureApi.Lecture lecture = LectureApi.lecture(store(), created.getLong("id"));
        // A newly created lecture waits for approval.
        assertEquals(LectureApi.WAITING, lecture.process);
        // The form's own bridge takes the create answer; the result is a host row and a type 1
        // lecture row.
        bridge(form).onPostCreate(Lectures.group(created));
        assertEquals("亲子沟通课", Lectures.db().getLectureHostDao().queryForId(lecture.id).getName());
        assertEquals(1, rows(lecture.id).get(0).getType());
        assertEquals(lecture.updateTime / 1000 * 1000, (long) rows(lecture.id).get(0).getTs());
        String detailUrl = h5 + "/lecture/detail?id=" + lecture.id;
        // The detail page is opened without a token, which is why the fetch below sends it as a
        // cookie.
        assertEquals(detailUrl, shadowOf(form).getNextStartedActivity().getStringExtra("url"));

        String detail = Pages.get(detailUrl, "token=" + token);
        // Before approval the host gets cancel and the edit link, but neither join nor enter.
        assertTrue(detail, detail.contains(action("PUT", "cancel", lecture, "onPostCancel")));
        String editUrl = h5 + "/lecture/create?id=" + lecture.id + "&token=" + token;
        assertTrue(detail.contains("<a href=\"/h5/lecture/create?id=" + lecture.id + "&amp;token=" + token + "\">修改讲座</a>"));
        assertFalse(detail.contains("joinLecture") || detail.contains("NativeApp_group.enter("));
        String edit = Pages.get(editUrl);
        // The edit form comes filled with the stored topic and the uploaded icon id.
        assertTrue(edit, edit.contains("<input name=\"topic\" value=\"亲子沟通课\">"));
        assertTrue(edit.contains("<input type=\"hidden\" name=\"icon\" value=\"" + icon + "\">"));
        assertTrue(edit.contains("api(\"PUT\", \"/v2/lecture/update/" + lecture.id + "\", body, "
                + "function (l) { NativeApp_group.onPostUpdate(group(l)); NativeApp.closeWindow(true); })"));

        // Update and cancel go through the hall's bridge, not the form's.
        H5NativeGroupInterface page = bridge(hall);
        JSONObject updated = Device.http("PUT", "/v2/lecture/update/" + lecture.id, token, "topic", "亲子沟通第一课",
                "remarks", "", "icon", icon, "startTime", start, "length", "60", "category", "4",
                "capacityLimit", "false", "capacity", "", "payNeed", "false", "ticketPrice", "");
        page.onPostUpdate(Lectures.group(updated));
        assertEquals("亲子沟通第一课", Lectures.db().getLectureHostDao().queryForId(lecture.id).getName());
        assertEquals("亲子沟通第一课", rows(lecture.id).get(0).getTopic());
        // The lecture object carries the update's time, and the row's stamp follows it, again cut
        // to seconds.
        assertEquals(lecture.updateTime / 1000 * 1000, (long) rows(lecture.id).get(0).getTs());

        LectureApi.approve(store(), lecture.id);
        detail = Pages.get(detailUrl, "token=" + token);
        // Approval swaps the edit link for enter, and the lecturer list now links the lecture.
        assertTrue(detail, detail.contains("NativeApp_group.enter(" + lecture.id + ")"));
        assertFalse(detail.contains("修改讲座"));
        assertTrue(Pages.get(h5 + "/lecture/getUserLectureList/lecturer?token=" + token)
                .contains(link(lecture, token)));
        page.enter(lecture.id);
        Device.bindApp();
        GroupChatActivity chat = Stand.launch(GroupChatActivity.class, shadowOf(hall).getNextStartedActivity());
        // The host's chat holds the host fragment.
        assertTrue(chat.getSupportFragmentManager().findFragmentById(R.id.container) instanceof GroupChatHostFragment);

        JSONObject cancelled = Device.http("PUT", "/v2/lecture/cancel/" + lecture.id, token);
        assertTrue(page.onPostCancel(Lectures.group(cancelled)));
        // The cancel changes the server's lecture and the local row alike.
        assertEquals(LectureApi.CANCELLED, lecture.process);
        assertEquals(LectureApi.CANCELLED, rows(lecture.id).get(0).getProcess());
    }

    /** After the socket login the lectures I host and hear are synced from the server; their chats open. */
    @Test
    public void lecturesAreSyncedAfterTheLogin() {
        Store.User me = Stand.newUser("李老师", true);
        LectureApi.Lecture mine = Lectures.ready(Lectures.avatarOf(me, "知心李"), "亲子沟通课", 24 * 60, 60);
        Store.User other = Stand.newUser("王老师", true);
        LectureApi.Lecture heard = Lectures.ready(Lectures.avatarOf(other, "阿木"), "职场压力", 24 * 60, 60);
        // This user hosts one lecture and is a member of another's.
        LectureApi.addMember(store(), heard.id, me.id);
        Stand.signIn(me);
        Stand.launch(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        // The socket login starts the sync; the finally block disconnects even when an assertion
        // fails.
        Device.connectApp(me);
        try {
            // Both lecture rows and the host row must be present before any value is read.
            Stand.until("the synced rows", () -> rows(mine.id).size() == 1 && rows(heard.id).size() == 1
                    && Lectures.db().getLectureHostDao().queryForId(mine.id) != null);
            Lecture hosted = rows(mine.id).get(0);
            assertEquals(1, hosted.getType());
            assertEquals("亲子沟通课", hosted.getTopic());
            assertEquals(2, rows(heard.id).get(0).getType());
            assertEquals("ready", rows(heard.id).get(0).getProcess());
            // Here the stamp must reach the server's exact update time, with no rounding to
            // seconds.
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
