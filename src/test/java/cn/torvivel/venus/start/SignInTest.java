/*
 * Drives the sign-in screens end to end under Robolectric against the server that `Stand.server()`
 * exposes, whose `Store` the tests read to learn sent captchas and saved users. Each test types
 * into real views through `type`, clicks, and polls with `Stand.until` for toasts, finished
 * screens or started activities. The forgotten-password test leaves the app at the web view and
 * walks the server's HTML forms through `Page`, then checks the result through the login screen.
 */
package cn.torvivel.venus.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import cn.torvivel.venus.R;
import cn.torvivel.venus.Stand;
import cn.torvivel.venus.activity.EmotionBrowserActivity;
import cn.torvivel.venus.activity.LoginActivity;
import cn.torvivel.venus.activity.MainActivity;
import cn.torvivel.venus.activity.RegisterActivityNew;
import cn.torvivel.venus.domain.Account;
import cn.torvivel.venus.toolkit.DatabaseHelper;
import cn.torvivel.venus.util.SessionContext;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import venus.stub.Store;

/** Register, log in, forgot password. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * Replaces the text of the `EditText` with this id; a view of another type fails the cast.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void registerWithTheSmsCaptchaReturnsThePhoneToLogin() {
        Store store = Stand.server().store();
        RegisterActivityNew screen = Stand.launch(RegisterActivityNew.class,
                new Intent(RuntimeEnvironment.getApplication(), RegisterActivityNew.class));

        // Clicking register before any phone is typed must put an error on the phone field rather
        // than send anything.
        screen.findViewById(R.id.btn_reg_new).performClick();
        assertNotNull("an empty phone is refused", ((EditText) screen.findViewById(R.id.reg_new_phone)).getError());

        String phone = "13700001234";
        type(screen, R.id.reg_new_phone, phone);
        screen.findViewById(R.id.btn_send_captcha).performClick();
        Stand.until("the captcha to be sent", () -> store.lastCaptcha(phone) != null
                && "验证码发送成功，请注意查收".equals(ShadowToast.getTextOfLatestToast()));

        // Picks a code that cannot match: if the real captcha is "000000" it types "111111",
        // otherwise "000000".
        type(screen, R.id.reg_new_captcha, "000000".equals(store.lastCaptcha(phone)) ? "111111" : "000000");
        type(screen, R.id.reg_nickname, "小林");
        type(screen, R.id.reg_new_password, "pass123");
        type(screen, R.id.reg_new_confirm_password, "pass123");
        screen.findViewById(R.id.btn_reg_new).performClick();
        Stand.until("the wrong captcha to be refused", () -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        // The refused attempt must not have created the user.
        assertNull(store.userByPhone(phone));

        type(screen, R.id.reg_new_captcha, store.lastCaptcha(phone));
        screen.findViewById(R.id.btn_reg_new).performClick();
        // Registration succeeds by finishing the screen, so its result is read only after
        // `isFinishing` holds.
        Stand.until("the screen to return", screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The phone goes back to the caller under "reg_phone".
        assertEquals(phone, shadowOf(screen).getResultIntent().getStringExtra("reg_phone"));
        assertEquals("小林", store.userByPhone(phone).name);
    }

    @Test
    public void loginFillsTheSessionAndTheDatabase() {
        Store.User user = Stand.newUser("阿青", false);
        Stand.signIn(user);
        SessionContext session = SessionContext.getInstance(RuntimeEnvironment.getApplication());
        assertEquals(Long.valueOf(user.id), session.getAccountNO());
        assertNotNull(session.getToken());
        // Checks every value in the "venus_session" preferences, so the plain password must not
        // appear under any key.
        assertFalse("the password is not stored", RuntimeEnvironment.getApplication()
                .getSharedPreferences("venus_session", 0).getAll().containsValue(user.password));
        DatabaseHelper helper = OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), DatabaseHelper.class);
        Account account = helper.getAccountDao().queryForId(user.id);
        assertEquals("阿青", account.getNickname());
        // Pairs with `getHelper` above.
        OpenHelperManager.releaseHelper();
    }

    @Test
    public void aWrongPasswordShowsTheServersMessage() {
        Store.User user = Stand.newUser("阿青", false);
        LoginActivity login = Stand.launch(LoginActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        type(login, R.id.account, user.phone);
        type(login, R.id.password, "wrong");
        login.findViewById(R.id.login_button).performClick();
        Stand.until("the refusal", () -> "密码错误".equals(ShadowToast.getTextOfLatestToast()));
        // A refused login must leave no token in the session.
        assertNull(SessionContext.getInstance(login).getToken());
    }

    @Test
    public void forgotPasswordSetsANewPasswordWithTheSmsCaptcha() throws Exception {
        Store store = Stand.server().store();
        Store.User user = Stand.newUser("阿青", false);
        LoginActivity login = Stand.launch(LoginActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        login.findViewById(R.id.findpsw).performClick();
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(EmotionBrowserActivity.class.getName(), next.getComponent().getClassName());
        EmotionBrowserActivity browser = Robolectric.buildActivity(EmotionBrowserActivity.class, next).setup().get();
        WebView web = findWebView(browser.getWindow().getDecorView());
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/web/user/findpsw/step1"));
        // Fetches the same URL the web view loaded, so the form steps run over HTTP instead of
        // inside the web view.
        Page page = Page.get(shadowOf(web).getLastLoadedUrl());

        String stranger = "13800009999";
        page = page.submit("phoneno", stranger);
        assertTrue(page.html, page.html.contains("该手机号未注册"));
        // An unregistered phone gets the error page and no captcha.
        assertNull(store.lastCaptcha(stranger));

        page = page.submit("phoneno", user.phone);
        String code = store.lastCaptcha(user.phone);
        assertNotNull("a captcha is sent to the phone", code);
        // Keeps the captcha form so the right code can be sent to it again after the wrong one is
        // refused.
        Page form = page;
        page = form.submit("captcha", "000000".equals(code) ? "111111" : "000000", "password", "newpass");
        assertTrue(page.html, page.html.contains("验证码错误") && page.html.contains("name=\"captcha\""));
        assertEquals("secret", store.userByPhone(user.phone).password);
        page = form.submit("captcha", code, "password", "newpass");
        assertTrue(page.html, page.html.contains("密码已重置"));

        login = Stand.launch(LoginActivity.class, new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        type(login, R.id.account, user.phone);
        type(login, R.id.password, "secret");
        login.findViewById(R.id.login_button).performClick();
        Stand.until("the old password to be refused", () -> "密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(SessionContext.getInstance(login).getToken());

        LoginActivity again = Stand.launch(LoginActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        type(again, R.id.account, user.phone);
        type(again, R.id.password, "newpass");
        again.findViewById(R.id.login_button).performClick();
        Stand.until("the main screen", () -> {
            // `peek` leaves the intent queued, so the check can run again on each poll.
            Intent started = shadowOf(again).peekNextStartedActivity();
            return started != null && MainActivity.class.getName().equals(started.getComponent().getClassName());
        });
        assertNotNull(SessionContext.getInstance(again).getToken());
    }

    /** A page as the stand-in serves it at its address, and its form as a browser sends it. */
    private static final class Page {
        /**
         * Address the page came from; `submit` resolves the form's action against it.
         */
        final String url;
        final String html;

        private Page(String url, String html) {
            this.url = url;
            this.html = html;
        }

        /**
         * Sends a GET and requires an HTML 200 reply.
         */
        static Page get(String url) throws Exception {
            return answer(url, (HttpURLConnection) new URL(url).openConnection());
        }

        /** Fills the form's inputs with these names and values, keeps its hidden ones, and sends it to its action. */
        Page submit(String... fields) throws Exception {
            // Only the first form whose tag has exactly `method` then `action` matches; no match
            // fails the test with the page as message.
            Matcher form = Pattern.compile("<form method=\"(\\w+)\" action=\"([^\"]*)\">").matcher(html);
            assertTrue(html, form.find());
            StringBuilder data = new StringBuilder();
            // Hidden inputs are gathered from the whole page, not only from inside the form.
            Matcher hidden = Pattern.compile("<input type=\"hidden\" name=\"(\\w+)\" value=\"([^\"]*)\">")
                    .matcher(html);
            while (hidden.find()) {
                add(data, hidden.group(1), hidden.group(2));
            }
            // Arguments come in name, value pairs; each name must occur in the page as
            // `name="..."`.
            for (int i = 0; i < fields.length; i += 2) {
                assertTrue("the form asks for " + fields[i], html.contains("name=\"" + fields[i] + "\""));
                add(data, fields[i], fields[i + 1]);
            }
            // A relative action like "step2" on a page at /a/step1 resolves to /a/step2.
            URL action = new URL(new URL(url), form.group(2));
            if (form.group(1).equals("get")) {
                // For GET the fields become the query string; with no fields the URL ends in a
                // bare "?".
                return get(action + "?" + data);
            }
            HttpURLConnection c = (HttpURLConnection) action.openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // Writing the body is what sends the POST; the reply is read in `answer`.
            c.getOutputStream().write(data.toString().getBytes(StandardCharsets.UTF_8));
            return answer(action.toString(), c);
        }

        private static void add(StringBuilder data, String name, String value) {
            // Joins pairs with "&" after the first and URL-encodes values as UTF-8, so a=1 then
            // b="x y" gives "a=1&b=x+y".
            data.append(data.length() == 0 ? "" : "&").append(name).append('=')
                    .append(URLEncoder.encode(value, StandardCharsets.UTF_8));
        }

        /**
         * Fails the test unless the reply is 200 with an HTML content type, then decodes the whole
         * body as UTF-8.
         */
        private static Page answer(String url, HttpURLConnection c) throws Exception {
            assertEquals(url, 200, c.getResponseCode());
            assertTrue(url, c.getContentType().startsWith("text/html"));
            try (InputStream in = c.getInputStream()) {
                return new Page(url, new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
    }

    /**
     * Depth-first search of the view tree; returns the first `WebView` met, or null when there is
     * none.
     */
    private static WebView findWebView(android.view.View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView found = findWebView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
