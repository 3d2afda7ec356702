package cn.torvivel.venus;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import cn.torvivel.venus.activity.LoginActivity;
import cn.torvivel.venus.activity.MainActivity;
import cn.torvivel.venus.util.PropUtils;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.VolleySingleton;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.weldefen.framework.kit.PreferenceKit;
import venus.stub.Store;
import venus.stub.VenusServer;

/** Test helpers: the stand-in server on the ports of the bundled settings, and waiting for the app. */
public final class Stand {

    /**
     * Started once and kept for the whole run, so every test shares one store; accounts stay apart
     * only by their phone numbers.
     */
    private static VenusServer server;
    private static Application application;
    /**
     * Counts across all tests, because the shared store outlives each test and a phone number must
     * not repeat in it.
     */
    private static final AtomicInteger PHONES = new AtomicInteger();

    private Stand() {
    }

    /**
     * Each test has a new Application, but ORMLite keeps its database helper in a static: drop the last test's one,
     * so that the app opens this test's database; and stop the last test's requests, whose answers would otherwise
     * reach this test's main looper.
     */
    private static synchronized void freshApplication() {
        // Compared by identity: a different Application object means a new test has begun since
        // the last call.
        if (RuntimeEnvironment.getApplication() != application) {
            if (application != null) {
                RequestQueue queue = VolleySingleton.getInstance(application).getRequestQueue();
                // Every request of the last test is cancelled before the queue stops, so none of
                // its answers is delivered late.
                queue.cancelAll(request -> true);
                queue.stop();
            }
            application = RuntimeEnvironment.getApplication();
            // Only on a change of Application, so calls within one test keep the helper the app
            // has opened.
            OpenHelperManager.setHelper(null);
        }
    }

    /** The stand-in server, started once on the ports of the bundled settings file (venus.properties). */
    public static synchronized VenusServer server() {
        freshApplication();
        if (server == null) {
            Context context = RuntimeEnvironment.getApplication();
            // The HTTP port is read from the API host's URL, so it must carry an explicit port
            // (Uri answers -1 without one).
            int httpPort = Uri.parse(PropUtils.getApiHost(context)).getPort();
            int socketPort = Integer.parseInt(PropUtils.getValue(context, "socket.port"));
            server = VenusServer.start(httpPort, socketPort);
        }
        return server;
    }

    /** Runs the main looper (and its clock) until the condition holds; fails after 15 s. */
    public static void until(String what, BooleanSupplier condition) {
        // The deadline is wall-clock time; the looper's clock is moved separately, 50 ms per pass.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            // Moving the looper's clock runs due messages and timers; the short real sleep gives
            // the server's and the network's threads time to answer.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // The interrupt flag is kept set, but the wait goes on until the condition holds
                // or the deadline passes.
                Thread.currentThread().interrupt();
            }
        }
        // Runs what is already due, including work posted while the condition came true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts an activity with the intent the app itself would use, and brings it to the front. */
    public static <T extends Activity> T launch(Class<T> type, Intent intent) {
        freshApplication();
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        return controller.setup().get();
    }

    /** A new account on the stand-in (provider: type 7003, who may own avatars), with password "secret". */
    public static Store.User newUser(String name, boolean provider) {
        // "139" plus the count padded to 8 digits: the first call gives 13900000001. Past 99999999
        // the number grows longer than 11 digits.
        String phone = "139" + String.format("%08d", PHONES.incrementAndGet());
        return server().store().createUser(phone, "secret", name,
                provider ? Store.TYPE_PROVIDER : Store.TYPE_USER);
    }

    /**
     * Signs the user in as a person does: types the phone and password into the Login screen and presses the button;
     * returns once the app has asked for the main screen (the session and the database are then filled).
     */
    public static void signIn(Store.User user) {
        Context context = RuntimeEnvironment.getApplication();
        // Written before the Login screen is launched, so it is already stored when that screen
        // starts.
        PreferenceKit.putBoolean(context, "wizard_completed", true);
        LoginActivity login = launch(LoginActivity.class, new Intent(context, LoginActivity.class));
        ((EditText) login.findViewById(R.id.account)).setText(user.phone);
        ((EditText) login.findViewById(R.id.password)).setText(user.password);
        login.findViewById(R.id.login_button).performClick();
        // Peeks, so the condition does not take the intent off the queue while waiting.
        until("the main screen after login", () -> {
            Intent next = shadowOf(login).peekNextStartedActivity();
            return next != null && MainActivity.class.getName().equals(next.getComponent().getClassName());
        });
        // Takes the intent off now, so a later nextStarted() does not answer it again.
        shadowOf(login).getNextStartedActivity();
    }

    /** The next activity the app asked to start, or null. */
    public static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
