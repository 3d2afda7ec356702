/*
 * Hosts FindFragment on its own in a bare FragmentActivity built by Robolectric. One test checks
 * what each row starts, and the other checks how rows hide according to a saved blacklist.
 * hostFindFragment sets the host field, which click then reads for recorded intents, so each test
 * must call it before any click. Row intents are checked for their target class and extras, and
 * some are launched to see the page they load. The blacklist test writes its settings before the
 * fragment is built, then changes the list and sends a broadcast to show that the fragment follows
 * the change.
 */
package cn.torvivel.venus.h5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import cn.torvivel.venus.R;
import cn.torvivel.venus.Stand;
import cn.torvivel.venus.activity.EmotionActivity;
import cn.torvivel.venus.activity.EmotionBrowserActivity;
import cn.torvivel.venus.fragment.FindFragment;
import cn.torvivel.venus.util.PropUtils;
import cn.torvivel.venus.util.SessionContext;
import com.weldefen.framework.kit.FileKit;
import com.weldefen.framework.kit.PreferenceKit;

/** The older discovery tab, hosted in a plain FragmentActivity (nothing in the app starts it). */
@RunWith(RobolectricTestRunner.class)
public class FindFragmentTest {

    /**
     * Robolectric's application, used as the context for properties, preferences, files and the
     * broadcast.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Set by hostFindFragment and read by click. It stays null until a fragment has been hosted.
     */
    private FragmentActivity host;

    private View hostFindFragment() {
        // setup() takes the activity through create, start and resume, so the fragment is added to
        // a running host.
        host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FindFragment tab = FindFragment.newInstance();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab).commit();
        // commit only queues the transaction. Running the pending transactions here creates the
        // fragment's view, so getView returns it rather than null.
        host.getSupportFragmentManager().executePendingTransactions();
        return tab.getView();
    }

    /**
     * Clicks the row and takes the next intent the host recorded. A different target fails the
     * assertion, and a row that started nothing gives a null intent and a NullPointerException.
     */
    private Intent click(View tab, int id, Class<?> expected) {
        tab.findViewById(id).performClick();
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void itsRowsOpenTheArticlesAndTheWebPages() {
        Stand.signIn(Stand.newUser("阿青", false));
        // The token is read after sign-in, because the web-host rows append it as ?token=.
        String token = SessionContext.getInstance(app).getToken();
        View tab = hostFindFragment();

        Intent qinggan = click(tab, R.id.qinggan_layout, EmotionActivity.class);
        assertEquals("情感动态", qinggan.getStringExtra("title"));
        // The 情感动态 row passes the same title and property-based url that ArticleTest uses to open
        // the screen.
        assertEquals(PropUtils.getValue(app, "qinggan"), qinggan.getStringExtra("url"));
        assertEquals("心理咨询", click(tab, R.id.xinli_layout, EmotionActivity.class).getStringExtra("title"));
        Intent guanzhu = click(tab, R.id.guanzhu_layout, EmotionActivity.class);
        assertEquals("每日聚焦", guanzhu.getStringExtra("title"));
        assertEquals(PropUtils.getValue(app, "guanzhu"), guanzhu.getStringExtra("url"));

        // 每日聚焦 builds its tabs from the web host's categories
        EmotionActivity focus = Stand.launch(EmotionActivity.class, guanzhu);
        RadioGroup tabs = (RadioGroup) focus.findViewById(R.id.menu);
        // This category source yields exactly two tabs.
        Stand.until("the category tabs", () -> tabs.getChildCount() == 2);
        assertEquals("今日聚焦", ((RadioButton) tabs.getChildAt(0)).getText().toString());

        Intent test = click(tab, R.id.xinli_test_layout, EmotionBrowserActivity.class);
        // Web rows go to EmotionBrowserActivity with the configured address plus ?token= and the
        // session token, e.g. base?token=abc.
        assertEquals(PropUtils.getValue(app, "xinli_test") + "?token=" + token, test.getStringExtra("url"));
        assertEquals("心理测试", test.getStringExtra(".emotion_title"));
        Intent coupons = click(tab, R.id.coupons_activity_layout, EmotionBrowserActivity.class);
        assertEquals(PropUtils.getValue(app, "coupons_activity") + "?token=" + token, coupons.getStringExtra("url"));
        assertEquals("优惠活动", coupons.getStringExtra(".emotion_title"));
        // Launching the browser and fetching the address it loaded confirms the page's title and
        // that the page knows the signed-in user's name.
        EmotionBrowserActivity page = Stand.launch(EmotionBrowserActivity.class, coupons);
        String html = Pages.get(shadowOf(Pages.webView(page)).getLastLoadedUrl());
        assertEquals("优惠活动", Pages.title(html));
        assertTrue(html.contains("阿青"));
    }

    @Test
    public void theOrganisationsBlacklistHidesRowsAndAChangeIsFollowed() {
        Stand.signIn(Stand.newUser("阿青", false));
        // The custom flag and the saved blacklist are both written before hostFindFragment, so the
        // fragment finds them when its view is built.
        PreferenceKit.putBoolean(app, "preference_is_custom", true);
        // The saved object is a mutable ArrayList of the row codes, stored under
        // preference_blacklist.
        FileKit.save(app, new ArrayList<>(Arrays.asList("QGDT", "XLCS")), "preference_blacklist");
        View tab = hostFindFragment();
        // With these two codes listed, the 情感动态 row and its divider line are gone, along with the
        // test row, while the other rows stay visible.
        assertEquals(View.GONE, tab.findViewById(R.id.qinggan_layout).getVisibility());
        assertEquals(View.GONE, tab.findViewById(R.id.qinggan_layout_line).getVisibility());
        assertEquals(View.GONE, tab.findViewById(R.id.xinli_test_layout).getVisibility());
        assertEquals(View.VISIBLE, tab.findViewById(R.id.xinli_layout).getVisibility());
        assertEquals(View.VISIBLE, tab.findViewById(R.id.guanzhu_layout).getVisibility());

        // The new list replaces the saved one. The fragment only reacts to the change once the
        // broadcast below arrives.
        FileKit.save(app, new ArrayList<>(Arrays.asList("XLZX")), "preference_blacklist");
        // Robolectric delivers broadcasts through the main looper, so idling it runs the
        // fragment's receiver before the assertions.
        app.sendBroadcast(new Intent("fragment.RECEIVE_CUSTOM_CHANGE_MSG"));
        shadowOf(Looper.getMainLooper()).idle();
        // The rows hidden before come back, and the row named by the new code hides.
        assertEquals(View.VISIBLE, tab.findViewById(R.id.qinggan_layout).getVisibility());
        assertEquals(View.VISIBLE, tab.findViewById(R.id.xinli_test_layout).getVisibility());
        assertEquals(View.GONE, tab.findViewById(R.id.xinli_layout).getVisibility());
    }
}
