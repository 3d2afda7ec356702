package cn.torvivel.venus.connection;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import cn.torvivel.venus.Stand;
import cn.torvivel.venus.activity.MainActivity;
import cn.torvivel.venus.service.SocketClientService;
import cn.torvivel.venus.toolkit.DatabaseHelper;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.weldefen.framework.kit.PreferenceKit;
import venus.stub.ChatSocket;
import venus.stub.Store;

/**
 * The app's chat connection as the program starts it (Login → Main → SocketClientService); the other side is a
 * {@link cn.torvivel.venus.Device}.
 */
final class Link {

    private Link() {
    }

    /** The application of the running test (each test has its own). */
    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Signs the user in through Login, opens Main, and starts the service Main asks for; waits until it is in. */
    static MainActivity signInAndConnect(Store.User user) {
        Stand.signIn(user);
        MainActivity main = Stand.launch(MainActivity.class, new Intent(app(), MainActivity.class));
        // The first service Main starts must be the socket client. Robolectric records the start
        // but does not run it.
        Intent service = shadowOf(main).getNextStartedService();
        assertEquals(SocketClientService.class.getName(), service.getComponent().getClassName());
        // Runs the service by hand with flags 0 and start id 1, as the system would.
        Robolectric.buildService(SocketClientService.class, service).create().startCommand(0, 1);
        awaitLoggedIn(user, 1);
        // the socket login makes the app refresh its data (profile, partners, followers): let those answers come in
        // before a test changes what they would tell
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // Runs what was posted to the main looper during the sleep, such as the refresh answers.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** Waits until the app's client has logged in the n-th time and has taken the answer in. */
    static void awaitLoggedIn(Store.User user, int n) {
        ChatSocket socket = Stand.server().socket();
        // At least n logins, not exactly n, plus the preference flag. The flag is set once the app
        // has taken the login answer in.
        Stand.until("socket login " + n + " of " + user.name, () -> socket.logins(user.id) >= n
                && socket.isOnline(user.id) && PreferenceKit.getBoolean(app(), "is_long_connect_log_in"));
    }

    static DatabaseHelper db() {
        return OpenHelperManager.getHelper(app(), DatabaseHelper.class);
    }

    /** Waits until the app's data after login has this row (the players of my avatars, the lectures I host...). */
    static <T> T awaitRow(RuntimeExceptionDao<T, Long> dao, long id) {
        // queryForId gives null until the row exists.
        Stand.until("row " + id + " of " + dao.getDataClass().getSimpleName(), () -> dao.queryForId(id) != null);
        return dao.queryForId(id);
    }
}
