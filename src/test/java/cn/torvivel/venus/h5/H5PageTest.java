/*
 * Robolectric tests of the H5 page screens and the JavaScript bridges they register. Pages are
 * reached from the main screen, or opened directly with a url extra. The tests check each
 * WebView's loaded URL, read the page HTML from the server to follow its links, and call bridge
 * methods as the page's buttons would. Their results are checked as started intents, toasts,
 * activity results, database rows and cached partner lists. The h5 and next helpers underlie most
 * assertions, so h5 must run after sign-in, and next consumes started intents one at a time.
 */
package cn.torvivel.venus.h5;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import cn.torvivel.venus.Device;
import cn.torvivel.venus.R;
import cn.torvivel.venus.Stand;
import cn.torvivel.venus.activity.ChatActivity;
import cn.torvivel.venus.activity.EmotionActivity;
import cn.torvivel.venus.activity.EmotionBrowserActivity;
import cn.torvivel.venus.activity.MainActivity;
import cn.torvivel.venus.activity.chatnow.ChatNowActivity;
import cn.torvivel.venus.activity.chatnow.ChatNowP2PActivity;
import cn.torvivel.venus.activity.member.MemberInfoDetailActivity;
import cn.torvivel.venus.domain.Actor;
import cn.torvivel.venus.domain.Robot;
import cn.torvivel.venus.main.MainScreenTest;
import cn.torvivel.venus.pojo.Lover;
import cn.torvivel.venus.toolkit.DatabaseHelper;
import cn.torvivel.venus.util.PropUtils;
import cn.torvivel.venus.util.SessionContext;
import cn.torvivel.venus.xzg.H5GroupEntryActivity;
import cn.torvivel.venus.xzg.H5MyRegionActivity;
import cn.torvivel.venus.xzg.H5NativeAppInterface;
import cn.torvivel.venus.xzg.H5NativeEntranceInterface;
import cn.torvivel.venus.xzg.H5NativeGroupInterface;
import cn.torvivel.venus.xzg.H5NativeInterface;
import cn.torvivel.venus.xzg.H5NativeServerInterface;
import cn.torvivel.venus.xzg.H5SinglePageActivity;
import cn.torvivel.venus.xzg.H5SinglePageActivityForResult;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.weldefen.framework.kit.FileKit;
import venus.stub.AreaApi;
import venus.stub.Store;

/** The H5 page screen and its bridges; my service areas. */
@RunWith(RobolectricTestRunner.class)
public class H5PageTest {

    /**
     * The Robolectric application, used as the context for every intent and for the SessionContext
     * lookups.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Creates and signs in a user under the given name, then launches the main screen, so its tabs
     * and side menu use that session.
     */
    private MainActivity signInToMain(String name) {
        Stand.signIn(Stand.newUser(name, false));
        return Stand.launch(MainActivity.class, new Intent(app, MainActivity.class));
    }

    /**
     * Builds the URL a page should load: H5 host, path, then the current token. Called before
     * sign-in, it would end in "token=null", so tests call it only after signing in.
     */
    private String h5(String path) {
        return PropUtils.getH5Host(app) + path + "?token=" + SessionContext.getInstance(app).getToken();
    }

    /** A page opened as H5SinglePageActivityForResult.open does it. */
    private H5SinglePageActivityForResult open(String url) {
        // Starts the page with only the "url" extra, the same input the link-following code gives
        // a child page.
        return Stand.launch(H5SinglePageActivityForResult.class,
                new Intent(app, H5SinglePageActivityForResult.class).putExtra("url", url));
    }

    /**
     * Pops the next plain started intent and checks its target class. Each call consumes one
     * start, so calls must follow the order of the starts. With nothing started, the intent is
     * null and getComponent throws.
     */
    private static Intent next(Activity activity, Class<?> expected) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void theCertificatePageOpensWithTheBridgesAndALinkOpensAWindowThatClosesWithAResult() throws Exception {
        MainActivity main = signInToMain("阿青");
        main.findViewById(R.id.menu_apply_certificate).performClick();
        // The side-menu item starts its page for a result, so the intent is read from the
        // for-result list and then launched by hand.
        ShadowActivity.IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
        H5SinglePageActivityForResult page = Stand.launch(H5SinglePageActivityForResult.class, opened.intent);
        WebView web = Pages.webView(page);
        String url = shadowOf(web).getLastLoadedUrl();
        assertEquals(h5("/certs"), url);
        // All four bridges must be registered under exactly these names, because the pages call
        // them as global objects.
        assertTrue(shadowOf(web).getJavascriptInterface("Native") instanceof H5NativeInterface);
        assertTrue(shadowOf(web).getJavascriptInterface("NativeApp") instanceof H5NativeAppInterface);
        assertTrue(shadowOf(web).getJavascriptInterface("NativeApp_server") instanceof H5NativeServerInterface);
        assertTrue(shadowOf(web).getJavascriptInterface("NativeApp_group") instanceof H5NativeGroupInterface);
        // The WebView stays hidden until the page has arrived.
        assertEquals(View.INVISIBLE, web.getVisibility());

        // the H5 host's page arrives: the body shows and the header takes the page's title
        String html = Pages.get(url);
        assertTrue(html.contains("阿青"));
        Pages.arrive(web, html);
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(View.INVISIBLE, page.findViewById(R.id.on_loading_view).getVisibility());
        assertEquals("申请认证", ((TextView) page.findViewById(R.id.h5_title)).getText().toString());

        // it lists the catalogue's certificates with this user's status in each, and changes with the state
        Store store = Stand.server().store();
        JSONArray certificates = store.catalogue().optJSONArray("certificates");
        // The catalogue holds four certificates, and before any application each is listed as a
        // link followed by "：未申请".
        assertEquals(4, certificates.length());
        for (int i = 0; i < certificates.length(); i++) {
            assertTrue(html.contains(">" + certificates.optJSONObject(i).optString("name") + "</a>：未申请"));
        }
        String token = SessionContext.getInstance(app).getToken();
        long userId = store.userByToken(token).id;
        // Base info is filled in first, then applying for certificate 1 returns errcode 0. The
        // fetched page then shows that certificate pending while another still reads not applied.
        Device.http("PUT", "/v2/baseInfo/updateInfo", token, "phone", "13800138000", "realname", "王青",
                "country", "中国", "city", "北京");
        assertEquals(0, Device.http("POST", "/v2/certification/1/apply", token).optInt("errcode"));
        html = Pages.get(url);
        assertTrue(html.contains(">情感陪聊师</a>：待审核"));
        assertTrue(html.contains(">心理咨询师</a>：未申请"));

        // a link opens a new window with the certificate's page: what it asks, the status, the characters it unlocks
        String link = link(url, html, "情感陪聊师");
        assertEquals(h5("/certs/1"), link);
        // True means the page's WebView does not load the link itself; instead a new page is
        // started for a result with the link as its "url" extra.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link));
        ShadowActivity.IntentForResult child = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(link, child.intent.getStringExtra("url"));
        H5SinglePageActivityForResult second = Stand.launch(H5SinglePageActivityForResult.class, child.intent);
        String cert = Pages.get(shadowOf(Pages.webView(second)).getLastLoadedUrl());
        assertEquals("情感陪聊师", Pages.title(cert));
        assertTrue(cert.contains("倾听与陪伴，需填写基本信息。"));
        assertTrue(cert.contains("状态：待审核"));
        // The certificate page lists the prototypes it unlocks; 9003 is checked as absent, so the
        // list is not simply every prototype.
        for (long character : new long[] {9001, 9002, 9004}) {
            assertTrue(cert.contains("<li>" + store.prototype(character).name + "</li>"));
        }
        assertFalse(cert.contains(store.prototype(9003).name));
        // An approving review is seen on the next fetch of the certificate page.
        assertTrue(AreaApi.review(store, userId, 1, true));
        assertTrue(Pages.get(link).contains("状态：已认证"));

        // its button closes the window asking for a reload, and the first page loads again
        assertTrue(cert.contains("onclick=\"NativeApp.closeWindow(true)\""));
        ((H5NativeAppInterface) shadowOf(Pages.webView(second)).getJavascriptInterface("NativeApp")).closeWindow(true);
        assertTrue(second.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(second).getResultCode());
        // Delivering the child's result to the first page makes it reload: the loading view shows
        // again, the WebView hides, and the same URL is loaded once more.
        shadowOf(page).receiveResult(child.intent, Activity.RESULT_OK, shadowOf(second).getResultIntent());
        assertEquals(View.VISIBLE, page.findViewById(R.id.on_loading_view).getVisibility());
        assertEquals(View.INVISIBLE, web.getVisibility());
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        assertTrue(Pages.get(url).contains(">情感陪聊师</a>：已认证"));

        // The header's back button finishes the page.
        page.findViewById(R.id.h5_back).performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void nativeAndNativeAppOpenTheAppsScreens() {
        Stand.signIn(Stand.newUser("阿青", false));
        // Opened directly with the url extra, without going through the main screen.
        H5SinglePageActivityForResult page = open(h5("/entry/search"));
        WebView web = Pages.webView(page);
        H5NativeInterface nativeJs = (H5NativeInterface) shadowOf(web).getJavascriptInterface("Native");
        H5NativeAppInterface appJs = (H5NativeAppInterface) shadowOf(web).getJavascriptInterface("NativeApp");

        // Native.show puts its argument in a toast.
        nativeJs.show("已复制");
        assertEquals("已复制", ShadowToast.getTextOfLatestToast());
        // Each known screen code starts exactly one activity. The two EmotionActivity codes differ
        // only in the title and in the url property they carry.
        nativeJs.open("V1001_CHAT_NOW");
        next(page, ChatNowActivity.class);
        nativeJs.open("V1002_MEMBER_CENTER");
        next(page, MemberInfoDetailActivity.class);
        nativeJs.open("V1003_QING_GAN_DONG_TAI");
        Intent emotion = next(page, EmotionActivity.class);
        assertEquals("情感动态", emotion.getStringExtra("title"));
        assertEquals(PropUtils.getValue(app, "qinggan"), emotion.getStringExtra("url"));
        nativeJs.open("V1006_XINLI_ZIXUN");
        emotion = next(page, EmotionActivity.class);
        assertEquals("心理咨询", emotion.getStringExtra("title"));
        assertEquals(PropUtils.getValue(app, "xinli"), emotion.getStringExtra("url"));

        // the tests: MBTI on the H5 host in a page window, the psychological test on the web host
        nativeJs.open("V1004_MBTI_TEST");
        H5SinglePageActivity mbti = Stand.launch(H5SinglePageActivity.class, next(page, H5SinglePageActivity.class));
        String url = shadowOf(Pages.webView(mbti)).getLastLoadedUrl();
        assertEquals(h5("/test/mbti"), url);
        assertEquals("MBTI性格测试", Pages.title(Pages.get(url)));
        // The psychological test goes to EmotionBrowserActivity with dot-prefixed extras. Its
        // loaded URL is the "xinli_test" property plus the token, not an H5 host path.
        nativeJs.open("V1005_XINLI_TEST");
        Intent test = next(page, EmotionBrowserActivity.class);
        assertEquals("心理测试", test.getStringExtra(".emotion_title"));
        assertTrue(test.getBooleanExtra(".web_no_title", false));
        EmotionBrowserActivity browser = Stand.launch(EmotionBrowserActivity.class, test);
        url = shadowOf(Pages.webView(browser)).getLastLoadedUrl();
        assertEquals(PropUtils.getValue(app, "xinli_test") + "?token=" + SessionContext.getInstance(app).getToken(), url);
        assertTrue(Pages.get(url).contains("阿青"));
        // An unknown code starts nothing.
        nativeJs.open("V9999_NOTHING");
        assertNull(shadowOf(page).getNextStartedActivity());

        // NativeApp shares show and the first two codes with Native, but V1003 starts nothing
        // through it.
        appJs.show("保存成功");
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        appJs.open("V1001_CHAT_NOW");
        next(page, ChatNowActivity.class);
        appJs.open("V1002_MEMBER_CENTER");
        next(page, MemberInfoDetailActivity.class);
        appJs.open("V1003_QING_GAN_DONG_TAI");
        assertNull(shadowOf(page).getNextStartedActivity());

        // closing without a reload: the result says so
        appJs.closeWindow(false);
        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        assertFalse(shadowOf(page).getResultIntent().getBooleanExtra("reload", true));
    }

    /** The address a page's link to the named item leads to, as the WebView resolves it. */
    private static String link(String pageUrl, String html, String name) {
        // Position of the link text: the closing quote of the href, then ">", the name and "</a>".
        // A missing name gives -1, and the substring below then throws.
        int a = html.indexOf("\">" + name + "</a>");
        // The href value lies between the last href=" before that position and the position
        // itself; the +6 skips the six characters of href=". The &amp; in the HTML becomes a plain
        // & so query strings stay intact.
        String href = html.substring(html.lastIndexOf("href=\"", a) + 6, a).replace("&amp;", "&");
        // Resolved against the page URL as the WebView would, so a path-only href takes the page's
        // host.
        return URI.create(pageUrl).resolve(href).toString();
    }

    @Test
    public void followingFromAPageKeepsThePartnerAndStartsTheChat() throws Exception {
        Store store = Stand.server().store();
        // The provider gets three avatars and one is removed. The entry page must list an active
        // one and omit the removed one, and the other active one is followed by the user before
        // sign-in.
        Store.User provider = Stand.newUser("林老师", true);
        Store.Avatar avatar = store.createAvatar(provider.id, 9003, "林心语");
        Store.Avatar gone = store.createAvatar(provider.id, 9003, "林旧号");
        store.removeAvatar(gone.id);
        Store.Avatar kept = store.createAvatar(provider.id, 9003, "林暖暖");
        Store.User user = Stand.newUser("阿青", false);
        store.followAvatar(user.id, kept.id);
        Stand.signIn(user);
        String token = SessionContext.getInstance(app).getToken();
        MainActivity main = Stand.launch(MainActivity.class, new Intent(app, MainActivity.class));

        // the partner tab's entry page lists the robots and the active avatars, and opens the lectures
        String entryUrl = h5("/entry/search");
        WebView entry = null;
        // Finds, among the main window's WebViews, the one whose last loaded URL is the entry
        // page. If none matches, entry stays null and the bridge calls below throw.
        for (WebView web : Pages.webViews(main.getWindow().getDecorView())) {
            if (entryUrl.equals(shadowOf(web).getLastLoadedUrl())) {
                entry = web;
            }
        }
        String html = Pages.get(entryUrl);
        for (Store.Robot r : store.robots()) {
            assertTrue(r.name, html.contains(">" + r.name + "</a>"));
        }
        assertTrue(html.contains(">林心语</a>"));
        assertFalse(html.contains("林旧号"));
        assertTrue(html.contains("NativeEntrance.gotoPage('group_entrance')"));
        ((H5NativeEntranceInterface) shadowOf(entry).getJavascriptInterface("NativeEntrance")).gotoPage("group_entrance");
        assertEquals(h5("/lecture/home"), next(main, H5GroupEntryActivity.class).getStringExtra("url"));

        // a robot's link opens its page in a window with the server bridge: follow, start a chat
        String robotLink = link(entryUrl, html, store.robot(1).name);
        assertTrue(shadowOf(entry).getWebViewClient().shouldOverrideUrlLoading(entry, robotLink));
        // The link is started for a result. Robolectric also records it in the plain started list,
        // and next takes it from there so later reads start after it.
        ShadowActivity.IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(robotLink, opened.intent.getStringExtra("url"));
        next(main, H5SinglePageActivityForResult.class);
        H5SinglePageActivityForResult page = Stand.launch(H5SinglePageActivityForResult.class, opened.intent);
        H5NativeServerInterface js = (H5NativeServerInterface) shadowOf(Pages.webView(page))
                .getJavascriptInterface("NativeApp_server");
        String robotPage = Pages.get(robotLink);
        assertEquals(store.robot(1).name, Pages.title(robotPage));
        // A robot page posts follows to the robots endpoint with the token, and passes type 1 to
        // guanzhu and startChatting. It has no leaveMessage button.
        assertTrue(robotPage.contains("'/v2/players/robots?token=" + token + "'"));
        assertTrue(robotPage.contains("avatarId: '1'"));
        assertTrue(robotPage.contains("NativeApp_server.guanzhu(1, 1)"));
        assertTrue(robotPage.contains("NativeApp_server.startChatting(1, 1)"));
        assertFalse(robotPage.contains("leaveMessage"));

        // an avatar's page: follow, leave a message, start a chat
        String avatarLink = link(entryUrl, html, "林心语");
        String avatarPage = Pages.get(avatarLink);
        assertEquals("林心语", Pages.title(avatarPage));
        assertTrue(avatarPage.contains("心理咨询"));
        assertTrue(avatarPage.contains("'/v2/players/avatars?token=" + token + "'"));
        assertTrue(avatarPage.contains("avatarId: '" + avatar.id + "'"));
        // Avatar pages pass type 2, and unlike robot pages they offer leaveMessage.
        assertTrue(avatarPage.contains("NativeApp_server.guanzhu(" + avatar.id + ", 2)"));
        assertTrue(avatarPage.contains("NativeApp_server.leaveMessage(" + avatar.id + ")"));
        assertTrue(avatarPage.contains("NativeApp_server.startChatting(" + avatar.id + ", 2)"));
        // A removed avatar's partner page reports that the partner does not exist.
        assertTrue(Pages.get(h5("/entry/partner") + "&type=2&id=" + gone.id).contains("该伙伴不存在"));

        // The ORM helper is acquired here and released in finally, so a failing assertion does not
        // leave it held.
        DatabaseHelper db = OpenHelperManager.getHelper(app, DatabaseHelper.class);
        try {
            // follow a robot: the page follows on the server, then the bridge keeps it (twice: the server says
            // "already", the page goes on, still one partner)
            assertEquals(0, Device.http("POST", "/v2/players/robots", token, "avatarId", "1").getInt("errcode"));
            assertTrue(js.guanzhu(1, 1));
            // The repeated server follow returns 60000 instead of 0, and guanzhu still returns
            // true. The robot row and the cached "friends_robot_" list hold it once.
            assertEquals(60000, Device.http("POST", "/v2/players/robots", token, "avatarId", "1").getInt("errcode"));
            assertTrue(js.guanzhu(1, 1));
            Robot robot = db.getRobotDao().queryForId(1L);
            assertEquals(store.robot(1).name, robot.getName());
            assertEquals(store.robot(1).character, robot.getCharacter());
            @SuppressWarnings("unchecked")
            List<Lover> lovers = (List<Lover>) FileKit.getObject(app, "friends_robot_" + user.id);
            assertEquals(1, lovers.size());
            assertEquals(store.robot(1).name, lovers.get(0).name);

            // leave a message to an avatar: followed on the server, kept, and its chat opens
            assertEquals(0, Device.http("POST", "/v2/players/avatars", token, "avatarId", String.valueOf(avatar.id))
                    .getInt("errcode"));
            // leaveMessage keeps the avatar as an Actor row with the server's name and character,
            // and opens ChatActivity with flag 2.
            js.leaveMessage(avatar.id);
            assertTrue(store.follows(user.id, avatar.id));
            Actor actor = db.getActorDao().queryForId(avatar.id);
            assertEquals("林心语", actor.getName());
            assertEquals("心理咨询", actor.getCharacter());
            Intent chat = next(page, ChatActivity.class);
            assertEquals(avatar.id, chat.getLongExtra("target_id", 0));
            assertEquals(2, chat.getIntExtra("flag", 0));

            // back on the partner list: the avatar stands beside the partner already there, once when followed again
            assertTrue(js.guanzhu(avatar.id, 2));
            main.findViewById(R.id.top_radio_1).performClick();
            assertEquals(Arrays.asList("林暖暖", "林心语", store.robot(1).name),
                    MainScreenTest.names(((ListView) main.findViewById(R.id.my_friends_list)).getAdapter()));

            // start chatting: a robot in the chat screen, an avatar in a paid one-to-one session
            js.startChatting(1, 1);
            chat = next(page, ChatActivity.class);
            assertEquals(1L, chat.getLongExtra("target_id", 0));
            assertEquals(1, chat.getIntExtra("flag", 0));
            js.startChatting(avatar.id, 2);
            Intent p2p = next(page, ChatNowP2PActivity.class);
            assertEquals(avatar.id, p2p.getLongExtra(".chatnow_1on1_actor_id", 0));
            assertTrue(p2p.getBooleanExtra(".chatnow_1on1_outside", false));

            // an avatar the server doesn't know: nothing kept, no chat
            js.startChatting(999999, 2);
            assertEquals("关注TA失败", ShadowToast.getTextOfLatestToast());
            assertNull(db.getActorDao().queryForId(999999L));
            assertNull(shadowOf(page).getNextStartedActivity());

            // the server fails: the follow is refused with the same toast, nothing escapes to the page
            Stand.server().route("GET", "/v2/users/infos/robots/424242", req -> {
                throw new IllegalStateException("down");
            });
            // The toast is reset first, because the previous step showed the same text; the
            // assertion below then proves that this call showed it.
            ShadowToast.reset();
            // guanzhu returns false rather than letting the failure reach the page.
            assertFalse(js.guanzhu(424242, 1));
            assertEquals("关注TA失败", ShadowToast.getTextOfLatestToast());
        } finally {
            OpenHelperManager.releaseHelper();
        }

        // after the next login both are still partners
        Stand.signIn(user);
        @SuppressWarnings("unchecked")
        List<Lover> robots = (List<Lover>) FileKit.getObject(app, "friends_robot_" + user.id);
        @SuppressWarnings("unchecked")
        List<Lover> avatars = (List<Lover>) FileKit.getObject(app, "friends_actor_" + user.id);
        assertEquals(1, robots.size());
        assertEquals(Long.valueOf(1), robots.get(0).id);
        assertEquals(2, avatars.size());
        assertTrue(avatars.get(0).id == avatar.id || avatars.get(1).id == avatar.id);
    }

    @Test
    public void aPagesFileInputGetsTheChosenFileOrNothingWhenCancelled() {
        Stand.signIn(Stand.newUser("阿青", false));
        H5SinglePageActivityForResult page = open(h5("/certs"));
        WebView web = Pages.webView(page);
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        List<Uri[]> answers = new ArrayList<>();
        // Collects every answer the page's file input receives, in order.
        ValueCallback<Uri[]> input = answers::add;

        // The chooser returns true and starts a chooser for a result that wraps GET_CONTENT for
        // any type.
        assertTrue(chrome.onShowFileChooser(web, input, null));
        ShadowActivity.IntentForResult chooser = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Intent content = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, content.getAction());
        assertEquals("*/*", content.getType());
        // A cancel answers the input once, with null.
        shadowOf(page).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        assertEquals(1, answers.size());
        assertNull(answers.get(0));

        // the input works again after a cancel
        assertTrue(chrome.onShowFileChooser(web, input, null));
        chooser = shadowOf(page).getNextStartedActivityForResult();
        Uri file = Uri.fromFile(new File(app.getFilesDir(), "证书.jpg"));
        shadowOf(page).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(file));
        assertEquals(2, answers.size());
        assertArrayEquals(new Uri[]{file}, answers.get(1));
    }

    @Test
    public void mySettledAreasFromTheSideMenuShowTheirTwoPages() throws Exception {
        MainActivity main = signInToMain("阿青");
        main.findViewById(R.id.menu_my_settle).performClick();
        H5MyRegionActivity region = Stand.launch(H5MyRegionActivity.class, next(main, H5MyRegionActivity.class));
        // The two pages appear some time after launch, so the test waits until both WebViews
        // exist.
        Stand.until("both pages", () -> Pages.webViews(region.getWindow().getDecorView()).size() == 2);

        Set<String> urls = new HashSet<>();
        Set<String> titles = new HashSet<>();
        for (WebView web : Pages.webViews(region.getWindow().getDecorView())) {
            urls.add(shadowOf(web).getLastLoadedUrl());
            titles.add(Pages.title(Pages.get(shadowOf(web).getLastLoadedUrl())));
        }
        // One page loads the binding list and the other the unbinding list; their titles are
        // entered and not entered.
        assertEquals(Set.of(h5("/prefecture/getPrefectureList/binding"), h5("/prefecture/getPrefectureList/unbinding")), urls);
        assertEquals(Set.of("已入驻", "未入驻"), titles);

        // the entered areas and the others, from the service-area state, as the user enters and staff end an entry
        String token = SessionContext.getInstance(app).getToken();
        Store store = Stand.server().store();
        long userId = store.userByToken(token).id;
        String entered = h5("/prefecture/getPrefectureList/binding");
        String open = h5("/prefecture/getPrefectureList/unbinding");
        // At first nothing is entered. Every area is on the open list with its certification
        // status and its ways of entering.
        assertTrue(Pages.get(entered).contains("还没有入驻的专区"));
        String html = Pages.get(open);
        assertTrue(html.contains("<li>北京心理专区（北京的心理咨询师之家）：未认证，入驻码入驻、审核入驻</li>"));
        assertTrue(html.contains("<li>上海情感专区（陪伴每一个上海的夜晚）：未认证，直接入驻</li>"));
        assertTrue(html.contains("<li>职业发展专区（和你一起规划职业）：未认证，审核入驻</li>"));
        assertTrue(html.contains("<li>法律援助专区（日常法律问题）：未认证，入驻码入驻</li>"));

        // The user is credited 30 before entering area 2 directly.
        store.credit(userId, 30);
        assertEquals(0, Device.http("POST", "/v2/prefecture/2/enterDirect", token).optInt("errcode"));
        // Binding area 1 with its code certifies the user without entering. Area 1 stays on the
        // open list, now marked certified, while area 2 moves to the entered list.
        assertEquals(0, Device.http("POST", "/v2/prefecture/1/bindingIdentity?code=BJXL2016", token).optInt("errcode"));
        html = Pages.get(entered);
        assertTrue(html.contains("<li>上海情感专区（陪伴每一个上海的夜晚）：已入驻</li>"));
        assertFalse(html.contains("北京心理专区"));
        html = Pages.get(open);
        assertFalse(html.contains("上海情感专区"));
        assertTrue(html.contains("<li>北京心理专区（北京的心理咨询师之家）：已认证，入驻码入驻、审核入驻</li>"));

        // Ending the entry for area 2 puts it back on the open list as uncertified, with direct
        // entry.
        AreaApi.endEntry(store, userId, 2);
        assertTrue(Pages.get(entered).contains("还没有入驻的专区"));
        assertTrue(Pages.get(open).contains("<li>上海情感专区（陪伴每一个上海的夜晚）：未认证，直接入驻</li>"));

        // The tabs and pager stay in step both ways: a tab click moves the pager, and paging
        // checks the matching tab. The header title is hidden on this screen.
        ViewPager pager = (ViewPager) region.findViewById(R.id.h5_view_pager);
        RadioGroup tabs = (RadioGroup) ((View) region.findViewById(R.id.group_top_radio_1)).getParent();
        assertEquals(0, pager.getCurrentItem());
        ((RadioButton) region.findViewById(R.id.group_top_radio_2)).performClick();
        assertEquals(1, pager.getCurrentItem());
        pager.setCurrentItem(0);
        assertEquals(R.id.group_top_radio_1, tabs.getCheckedRadioButtonId());
        assertFalse(region.findViewById(R.id.h5_title).isShown());
    }
}
