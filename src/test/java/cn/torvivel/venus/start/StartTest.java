/*
 * Checks where the splash screen goes once the first-run wizard is marked done: to Login without a
 * session token, to Main with one.
 */
package cn.torvivel.venus.start;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.torvivel.venus.Stand;
import cn.torvivel.venus.activity.LoginActivity;
import cn.torvivel.venus.activity.MainActivity;
import cn.torvivel.venus.activity.SplashActivity;
import cn.torvivel.venus.util.SessionContext;
import com.weldefen.framework.kit.PreferenceKit;

/** After the first run the splash goes to Login without a token and to Main with one (the first run: StartProgram). */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private String afterSplash() {
        // Marks the wizard done so the splash takes its normal route, then returns the class of
        // the next started screen.
        PreferenceKit.putBoolean(context, "wizard_completed", true);
        Stand.launch(SplashActivity.class, new Intent(context, SplashActivity.class));
        Intent[] next = new Intent[1];
        // The one-element array lets the lambda keep the intent it found.
        Stand.until("the splash to move on", () -> (next[0] = Stand.nextStarted()) != null);
        return next[0].getComponent().getClassName();
    }

    @Test
    public void withoutATokenTheSplashOpensLogin() {
        assertEquals(LoginActivity.class.getName(), afterSplash());
    }

    @Test
    public void withASavedTokenTheSplashOpensMain() {
        // Any saved token, even a made-up one, is enough to skip Login.
        SessionContext.getInstance(context).setToken("saved");
        assertEquals(MainActivity.class.getName(), afterSplash());
    }
}
