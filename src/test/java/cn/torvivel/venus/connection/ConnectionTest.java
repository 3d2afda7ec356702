/*
 * Drives the app's chat connection end to end against the server that Stand runs. Each test signs
 * one user in through Link, which lets SocketClientService log in over ChatSocket. The server then
 * drops the connection, pings, holds acknowledgements, refuses the login or logs the same user in
 * elsewhere. The test checks the socket's per-user counts, recorded broadcasts, toasts and started
 * activities. Login counts add up per user, so a later expectation of 2 or 3 includes the first
 * login made by signInAndConnect.
 */
package cn.torvivel.venus.connection;

import static cn.torvivel.venus.connection.Link.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import cn.torvivel.venus.Device;
import cn.torvivel.venus.Stand;
import cn.torvivel.venus.activity.LoginActivity;
import cn.torvivel.venus.activity.MainActivity;
import cn.torvivel.venus.service.CheckNetworkService;
import cn.torvivel.venus.service.Msg2Robot;
import cn.torvivel.venus.service.SocketClientService;
import cn.torvivel.venus.util.SessionContext;
import com.weldefen.framework.kit.PreferenceKit;
import venus.stub.ChatApi;
import venus.stub.ChatSocket;
import venus.stub.PushApi;
import venus.stub.Store;

/** The chat connection (login, drop, network back; acknowledgements, keep-alive) and forced logout. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {

    /**
     * The server's socket side; its login, ping and chat counts are kept per user id, so each
     * test's own user keeps them apart from earlier tests.
     */
    private final ChatSocket socket = Stand.server().socket();
    private final Store.User me = Stand.newUser("阿青", false);

    @After
    public void logOut() {
        Device.disconnectApp(me);
    }

    /** Runs the main looper for a while (nothing is awaited: something must NOT happen). */
    static void pause(long millis) {
        // The end time is fixed once, before polling, so the wait lasts at least millis while
        // Stand.until keeps running the looper.
        long end = System.currentTimeMillis() + millis;
        // The condition only becomes true with time, so everything the app does meanwhile gets
        // processed; an assertion after the pause then shows that something did not happen.
        Stand.until("a pause", () -> System.currentTimeMillis() >= end);
    }

    /** The .send_flag_id of every "fragment.RECEIVE_SEND_FLAG_ID" broadcast so far (the app's own acknowledged messages). */
    static List<Long> acknowledgedByServer() {
        List<Long> ids = new ArrayList<>();
        // Robolectric keeps every broadcast sent since the application started, so ids from
        // earlier in the test stay in the list; a missing extra reads as 0.
        for (Intent i : shadowOf(app()).getBroadcastIntents()) {
            if ("fragment.RECEIVE_SEND_FLAG_ID".equals(i.getAction())) {
                ids.add(i.getLongExtra(".send_flag_id", 0));
            }
        }
        return ids;
    }

    /** The Login screen the app asked for with .force_quit, or null. */
    static Intent forcedToLogin() {
        Intent next;
        // Stand.nextStarted consumes started activities one at a time, so other screens and a
        // Login without .force_quit are dropped while searching; polled from Stand.until, this
        // returns null until the forced Login has been started.
        while ((next = Stand.nextStarted()) != null) {
            if (LoginActivity.class.getName().equals(next.getComponent().getClassName())
                    && next.getBooleanExtra(".force_quit", false)) {
                return next;
            }
        }
        return null;
    }

    @Test
    public void mainStartsTheConnectionWhichLogsInAgainAfterADropAndWhenTheNetworkReturns() {
        // After this the socket counts one login and the server store shows the user online.
        Link.signInAndConnect(me);
        assertTrue(Stand.server().store().isOnline(me.id));

        // A drop from the server's side; the app must log in again on its own, which takes the
        // count to 2.
        socket.disconnect(me.id);
        Link.awaitLoggedIn(me, 2);

        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be restored; clearing it and broadcasting
        // CONNECTIVITY_ACTION is what the app's network check reacts to.
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Dropped again while offline: during the 2.5 s pause the app must show the no-network
        // toast and must not log in, so the count stays at 2.
        socket.disconnect(me.id);
        pause(2500);
        assertEquals("世界上最遥远的距离就是没网。检查设置", ShadowToast.getTextOfLatestToast());
        assertFalse("no login without a network", socket.isOnline(me.id));
        assertEquals(2, socket.logins(me.id));

        // Restoring the network and announcing it makes the app reconnect, which is the third
        // login.
        shadowOf(cm).setActiveNetworkInfo(network);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Link.awaitLoggedIn(me, 3);
        List<String> services = new ArrayList<>();
        Intent started;
        // Drains every service started so far; both the socket service and the network-check
        // service must be among them.
        while ((started = shadowOf(app()).getNextStartedService()) != null) {
            services.add(started.getComponent().getClassName());
        }
        assertTrue(services.contains(SocketClientService.class.getName()));
        assertTrue(services.contains(CheckNetworkService.class.getName()));
    }

    @Test
    public void messagesAreAcknowledgedBothWaysAndOneWithALostAckIsSentAgainAfterReconnecting() throws Exception {
        // The user follows the first robot in the store, so chats sent to it are relayed and
        // answered.
        Store.Robot robot = Stand.server().store().robots().get(0);
        Stand.server().store().followRobot(me.id, robot.id);
        Link.signInAndConnect(me);
        // This service instance is built here only to call sendChatMsg2Robot.
        SocketClientService service = Robolectric.buildService(SocketClientService.class).create().get();

        // A server push; the app must acknowledge it by the push's id, which the socket records in
        // acknowledged(me.id).
        JSONObject push = PushApi.push(Stand.server(), me.id, "TA小秘书", "早上好", null);
        Stand.until("the app's acknowledgement", () -> socket.acknowledged(me.id).toString()
                .contains(push.opt("id").toString()));

        Msg2Robot msg = new Msg2Robot();
        msg.setRobotId(robot.id);
        msg.setType("text");
        msg.setContent("你好");
        // send_flag_id is the app's own id for the message; the server's acknowledgement comes
        // back to it as a RECEIVE_SEND_FLAG_ID broadcast that carries this id.
        msg.setSend_flag_id(1001L);
        service.sendChatMsg2Robot(msg);
        Stand.until("the stand-in's acknowledgement", () -> acknowledgedByServer().contains(1001L));

        // From here on the server receives but does not acknowledge, so 1002 arrives (chat count
        // 2) yet stays unacknowledged in the app.
        socket.holdAcks(me.id, true);
        msg.setSend_flag_id(1002L);
        msg.setContent("在吗");
        service.sendChatMsg2Robot(msg);
        Stand.until("the message to arrive", () -> socket.countFrom(me.id, "chat") == 2);
        // Acks are released only after 1002 has arrived; the drop then forces a second login,
        // after which the app must send 1002 again.
        socket.holdAcks(me.id, false);
        socket.disconnect(me.id);
        Link.awaitLoggedIn(me, 2);
        Stand.until("the message sent again and acknowledged", () -> acknowledgedByServer().contains(1002L));
        // Three chats reached the server: 1001, 1002, and the repeat of 1002.
        assertEquals(3, socket.countFrom(me.id, "chat"));
        int answers = 0;
        // Counts the relayed answers addressed to this user: two, one for each distinct message,
        // so the repeated 1002 was not answered a second time.
        for (ChatApi.Relayed r : ChatApi.relayed(Stand.server().store())) {
            answers += r.toUserId == me.id ? 1 : 0;
        }
        assertEquals("the repeat is handled once", 2, answers);
    }

    @Test
    public void pingsOfBothSidesAreAnsweredSoAnIdleConnectionStays() {
        Link.signInAndConnect(me);
        // A server ping; the app must answer it with exactly one pong.
        assertTrue(socket.ping(me.id));
        Stand.until("the app's pong", () -> socket.countFrom(me.id, "pong") == 1);

        // Next the app must ping on its own after the idle period named in the wait.
        Stand.until("the app's ping after 10 s of silence", () -> socket.countFrom(me.id, "ping") >= 1);
        // Six more seconds of idling; one login and an online user afterwards show that neither
        // side dropped the connection.
        pause(6000);
        assertEquals("the answered ping keeps the connection", 1, socket.logins(me.id));
        assertTrue(socket.isOnline(me.id));
    }

    @Test
    public void aLoginOnAnotherDeviceSendsThisOneToLoginWithTheServersMessage() throws Exception {
        Link.signInAndConnect(me);
        // A second login of the same user on another device; the server sends HINT_OTHER_DEVICE to
        // this app's connection.
        try (Device other = Device.login(me)) {
            // A one-element array lets the lambda hand out the Intent it finds, since lambdas can
            // only capture effectively final locals.
            Intent[] login = new Intent[1];
            Stand.until("Login with the force-quit message", () -> (login[0] = forcedToLogin()) != null);
            assertEquals(ChatSocket.HINT_OTHER_DEVICE, login[0].getStringExtra(".force_quit_msg"));
            // The forced logout also clears the session token.
            assertNull(SessionContext.getInstance(app()).getToken());

            // Opening Login with that Intent must show the server's message in a dialog.
            Stand.launch(LoginActivity.class, login[0]);
            ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
            assertEquals(ChatSocket.HINT_OTHER_DEVICE, dialog.getMessage().toString());

            pause(4000);
            // Count 2 is this app's first login plus the other device's; after 4 s there is no
            // third one, and the long-connection login flag is false.
            assertEquals("the app does not come back", 2, socket.logins(me.id));
            assertFalse(PreferenceKit.getBoolean(app(), "is_long_connect_log_in"));
        }
    }

    @Test
    public void aRefusedSocketLoginEndsTheSessionWithItsMessage() {
        Stand.signIn(me);
        // Main is opened without Link.signInAndConnect so that the tokens can be dropped on the
        // server before the service Main asked for is started.
        MainActivity main = Stand.launch(MainActivity.class, new Intent(app(), MainActivity.class));
        Stand.server().store().dropTokens(me.id);
        Robolectric.buildService(SocketClientService.class, shadowOf(main).getNextStartedService())
                .create().startCommand(0, 1);

        Intent[] login = new Intent[1];
        Stand.until("Login with the refusal", () -> (login[0] = forcedToLogin()) != null);
        // The refused socket login ends the session: a forced Login with the refusal text, a
        // cleared token, and no login counted for this user.
        assertEquals("登录已失效，请重新登录", login[0].getStringExtra(".force_quit_msg"));
        assertNull(SessionContext.getInstance(app()).getToken());
        assertEquals(0, socket.logins(me.id));
    }
}
