package cn.torvivel.venus;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import venus.stub.VenusServer;

/** Test helpers: the stand-in server on the ports of the bundled settings, and waiting for the app. */
public final class Stand {

    private static VenusServer server;

    private Stand() {
    }

    /** The stand-in server, started once on the ports of src/main/assets/venus.properties. */
    public static synchronized VenusServer server() {
        if (server == null) {
            server = VenusServer.start(VenusServer.DEFAULT_HTTP_PORT, VenusServer.DEFAULT_SOCKET_PORT);
        }
        return server;
    }

    /** Runs the main looper (and its clock) until the condition holds; fails after 15 s. */
    public static void until(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts an activity with the intent the app itself would use, and brings it to the front. */
    public static <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        return controller.setup().get();
    }

    /** The next activity the app asked to start, or null. */
    public static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
