/*
 * Checks the article flow of the emotion screen under Robolectric against the stub server that
 * Stand provides. The test signs a user in, opens EmotionActivity with its title and url extras,
 * and waits for the category tabs and the list fragments that belong to them. It then reads an
 * article, publishes one and sees it listed. Expected titles and counts are read from the same
 * server through WebApi, so the assertions follow server state rather than fixed values. Intents
 * that the screens start are caught by Robolectric shadows and launched by hand, and their results
 * are handed back through receiveResult. A second test checks that the post screen refuses a
 * missing title and a session the server has dropped.
 */
package cn.torvivel.venus.h5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.imageio.ImageIO;

import cn.torvivel.venus.R;
import cn.torvivel.venus.Stand;
import cn.torvivel.venus.activity.EmotionActivity;
import cn.torvivel.venus.activity.EmotionBrowserActivity;
import cn.torvivel.venus.activity.EmotionPostActivity;
import cn.torvivel.venus.util.PropUtils;
import cn.torvivel.venus.util.SessionContext;
import venus.stub.Store;
import venus.stub.WebApi;

/** Articles: category tabs, a category's list, one article, publishing one. */
@RunWith(RobolectricTestRunner.class)
public class ArticleTest {

    /**
     * Robolectric's application, used as the context for intents, properties, the session and the
     * files directory.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** 情感动态 as the app opens it (discovery tab, the H5 bridge, the older discovery tab). */
    private EmotionActivity openQinggan() {
        // The url extra is read from the app properties under the qinggan key rather than written
        // out, so the test follows the configured address.
        return Stand.launch(EmotionActivity.class, new Intent(app, EmotionActivity.class)
                .putExtra("title", "情感动态").putExtra("url", PropUtils.getValue(app, "qinggan")));
    }

    /** The list page of a category, once the tabs are built. */
    private static View page(EmotionActivity screen, String minor) {
        // Every fragment the manager holds is searched, because a pager page is only told apart by
        // its .emotion_cat2 argument.
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            // Null entries and fragments whose view isn't created yet are skipped. A page that
            // exists but isn't laid out therefore reads as absent, and the waits below rely on
            // this returning null until the list can be found.
            if (f != null && minor.equals(f.getArguments().getString(".emotion_cat2")) && f.getView() != null) {
                return f.getView();
            }
        }
        // Null means no fragment with a created view has that category yet.
        return null;
    }

    /**
     * The adapter builds a fresh row for the position instead of reading the ListView's children,
     * so this works whether or not the list has been laid out.
     */
    private static String rowTitle(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        // Only the title TextView of the row is read; the row's other views are checked separately
        // where needed.
        return ((TextView) row.findViewById(R.id.emotion_item_title)).getText().toString();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * ImageIO writes a real 40 by 30 RGB PNG into the app's files directory, so the pick result
     * points at a file that can be read. Each call overwrites the same name.
     */
    private File picture() throws IOException {
        File file = new File(app.getFilesDir(), "photo.png");
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    @Test
    public void theCategoriesListTheirArticlesAndAPublishedOneComesFirst() throws Exception {
        // The session must exist before the screen opens; the token check on the article URL and
        // the authorId check on the published article both depend on this user.
        Store.User user = Stand.newUser("阿青", false);
        Stand.signIn(user);
        // WebApi reads the same server the app talks to, which gives the expected articles.
        WebApi web = WebApi.of(Stand.server());
        EmotionActivity screen = openQinggan();
        RadioGroup tabs = (RadioGroup) screen.findViewById(R.id.menu);
        // Both conditions are needed, because three tabs can exist before the first category's
        // fragment has its view.
        Stand.until("the category tabs", () -> tabs.getChildCount() == 3 && page(screen, "lianai") != null);
        assertEquals("恋爱", ((RadioButton) tabs.getChildAt(0)).getText().toString());
        assertEquals("婚姻", ((RadioButton) tabs.getChildAt(1)).getText().toString());
        assertEquals("家庭", ((RadioButton) tabs.getChildAt(2)).getText().toString());
        // The first tab starts checked, so its page is the one that gets filled first.
        assertTrue(((RadioButton) tabs.getChildAt(0)).isChecked());

        ListView list = (ListView) page(screen, "lianai").findViewById(R.id.list);
        // This is the baseline before publishing. After one publish the list must hold one more
        // row, so five rows here would become six.
        List<WebApi.Article> before = web.articles("qinggan", "lianai");
        Stand.until("the articles of 恋爱", () -> list.getAdapter().getCount() == before.size());
        // The first row must match the server's first article, which shows that the list keeps the
        // server's order.
        assertEquals(before.get(0).title, rowTitle(list, 0));

        // an article opens in the browser
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // Under Robolectric the click records the intent instead of starting the activity, so it
        // is checked here and then launched by hand.
        Intent read = shadowOf(screen).getNextStartedActivity();
        assertEquals(EmotionBrowserActivity.class.getName(), read.getComponent().getClassName());
        // The browser's title extra is the category name, not the article's title.
        assertEquals("恋爱", read.getStringExtra(".emotion_title"));
        EmotionBrowserActivity browser = Stand.launch(EmotionBrowserActivity.class, read);
        String url = shadowOf(Pages.webView(browser)).getLastLoadedUrl();
        // The article address ends with the session token as a query parameter, which the server
        // page uses to know the reader.
        assertTrue(url.endsWith("?token=" + SessionContext.getInstance(app).getToken()));
        // Fetching the same address returns the article body that the server reported for the
        // first article.
        assertTrue(Pages.get(url).contains(before.get(0).content));

        // publish one with a picture
        page(screen, "lianai").findViewById(R.id.news_bottom_btn).performClick();
        ShadowActivity.IntentForResult post = shadowOf(screen).getNextStartedActivityForResult();
        EmotionPostActivity poster = Stand.launch(EmotionPostActivity.class, post.intent);
        type(poster, R.id.post_title_edit, "异地恋怎么坚持");
        type(poster, R.id.post_content_edit, "每天固定时间视频，计划下一次见面。");
        // Adding a picture starts ACTION_PICK for a result. The test answers that request with the
        // PNG from picture() as the result's data.
        poster.findViewById(R.id.post_add_pic).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(poster).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(poster).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture())));
        // One child in the picture layout shows that the picked file was taken in.
        assertEquals(1, ((LinearLayout) poster.findViewById(R.id.post_pic_layout)).getChildCount());
        // The top-right text button submits the post.
        poster.findViewById(R.id.back_top_right_text).performClick();
        // The post screen finishes only once the submission is done, so the wait is on isFinishing
        // before the toast and result are read.
        Stand.until("the article to be published", poster::isFinishing);
        assertEquals("发表成功", ShadowToast.getTextOfLatestToast());
        // The OK result is what the list activity receives below to reload.
        assertEquals(Activity.RESULT_OK, shadowOf(poster).getResultCode());

        // The server now returns the new article first, with the signed-in user as author and one
        // stored picture whose data can be fetched.
        WebApi.Article article = web.articles("qinggan", "lianai").get(0);
        assertEquals("异地恋怎么坚持", article.title);
        assertEquals(user.id, article.authorId);
        assertEquals(1, article.pictures.size());
        assertNotNull(web.pictureData(article.pictures.get(0)));

        // back on the list, it is reloaded and shows the new article first
        shadowOf(screen).receiveResult(post.intent, Activity.RESULT_OK, null);
        Stand.until("the list with the new article", () -> list.getAdapter().getCount() == before.size() + 1);
        assertEquals("异地恋怎么坚持", rowTitle(list, 0));
        View row = list.getAdapter().getView(0, null, list);
        // An article with a picture shows the thumbnail view in its row.
        assertEquals(View.VISIBLE, row.findViewById(R.id.emotion_item_pic).getVisibility());
        // The article page on the web host links to the stored picture under
        // /web/discovery/picture/.
        assertTrue(Pages.get(PropUtils.getWebHost(app) + "/discovery/article/" + article.id).contains("/web/discovery/picture/"));

        // another tab shows its own category
        ((RadioButton) tabs.getChildAt(2)).performClick();
        // Clicking the third tab moves the pager to index 2.
        assertEquals(2, ((ViewPager) screen.findViewById(R.id.pager)).getCurrentItem());
        Stand.until("the 家庭 page", () -> page(screen, "jiating") != null);
        ListView family = (ListView) page(screen, "jiating").findViewById(R.id.list);
        // The 家庭 category holds exactly one article on this server, and its title must match the
        // first row.
        Stand.until("the articles of 家庭", () -> family.getAdapter().getCount() == 1);
        assertEquals(web.articles("qinggan", "jiating").get(0).title, rowTitle(family, 0));
    }

    @Test
    public void publishingNeedsATitleAndAValidSession() throws Exception {
        Store.User user = Stand.newUser("阿青", false);
        Stand.signIn(user);
        WebApi web = WebApi.of(Stand.server());
        // This baseline for 婚姻 lets the test prove at the end that nothing was published.
        int before = web.articles("qinggan", "hunyin").size();
        // The post screen is launched directly, with both category extras set as the list page
        // would pass them.
        EmotionPostActivity poster = Stand.launch(EmotionPostActivity.class, new Intent(app, EmotionPostActivity.class)
                .putExtra(".emotion_cat1", "qinggan").putExtra(".emotion_cat2", "hunyin"));

        // Only content is typed, so the title stays empty.
        type(poster, R.id.post_content_edit, "内容");
        poster.findViewById(R.id.back_top_right_text).performClick();
        // An empty title is refused with this toast.
        assertEquals("标题不能为空", ShadowToast.getTextOfLatestToast());

        // the session ended on the server: its message shows and the draft stays
        type(poster, R.id.post_title_edit, "标题");
        // The user's tokens are removed on the server while the app keeps its own copy, so the
        // next submit is rejected by the server rather than by the screen.
        Stand.server().store().dropTokens(user.id);
        poster.findViewById(R.id.back_top_right_text).performClick();
        // The refusal comes back from a request, so the test waits for the toast text instead of
        // reading it at once.
        Stand.until("the refusal", () -> "登录已失效，请重新登录".equals(ShadowToast.getTextOfLatestToast()));
        // After a refusal the screen stays open, the server's count is unchanged and the typed
        // title is still in its field.
        assertFalse(poster.isFinishing());
        assertEquals(before, web.articles("qinggan", "hunyin").size());
        assertEquals("标题", ((EditText) poster.findViewById(R.id.post_title_edit)).getText().toString());
    }
}
