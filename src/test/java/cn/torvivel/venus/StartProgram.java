/*
 * Walks a first run of the app under Robolectric, from the manifest's launcher intent to the Login
 * screen, the way a person would. Each pass builds the activity named by the current intent, goes
 * through the welcome pages if that screen shows them, and then runs the main looper until the
 * screen has asked to start the next one. The walk ends at LoginActivity, whose visible text is
 * printed before the test checks that it is the last screen. Stand.server() runs first so the
 * screens' startup requests have a server on the bundled ports.
 */
package cn.torvivel.venus;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.torvivel.venus.activity.LoginActivity;
import cn.torvivel.venus.activity.WelcomeActivity;

/**
 * The program's start (README): starts the stand-in server, launches the manifest's launcher activity as a first run,
 * follows each screen that it starts (passing the welcome pages as a person would) and prints each screen's name and
 * the text the last one shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartProgram {

    @Test
    public void start() {
        // Going through Stand also drops the last test's database helper and request queue before
        // any screen is built.
        Stand.server();
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // This is the launcher activity's intent; each pass of the loop replaces it with the
        // intent the current screen started.
        Intent intent = pm.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity screen = null;
        while (intent != null) {
            // setup() takes the activity through create, start, resume and visible, so its
            // onCreate work has run before the checks below.
            screen = Robolectric.buildActivity(activityClass(intent), intent).setup().get();
            System.out.println("screen: " + screen.getClass().getName());
            if (screen instanceof WelcomeActivity) {
                ViewPager pager = (ViewPager) screen.findViewById(R.id.welcome_pager);
                // The pager is moved to its last page before the start button is clicked, so the
                // click happens where a person swiping through the pages would make it.
                pager.setCurrentItem(pager.getAdapter().getCount() - 1);
                screen.findViewById(R.id.welcome_start).performClick();
            }
            if (screen instanceof LoginActivity) {
                break;
            }
            Activity current = screen;
            // This is a one-element array because the lambda can only capture effectively final
            // locals; it carries the started intent out of Stand.until.
            Intent[] next = new Intent[1];
            Stand.until("the next screen after " + current.getClass().getSimpleName(),
                    () -> (next[0] = shadowOf(current).getNextStartedActivity()) != null);
            intent = next[0];
        }
        System.out.println("text of " + screen.getClass().getSimpleName() + ":");
        print(screen.getWindow().getDecorView());
        assertEquals(LoginActivity.class, screen.getClass());
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Walks the views depth first in child order and prints each TextView's text; buttons and edit
     * fields count as TextViews. A view that is not VISIBLE ends the walk for its whole subtree.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty field prints its hint instead. For example, an empty password box shows its
            // hint line, and a view with neither text nor hint prints nothing.
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                System.out.println("  " + shown);
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
