package cn.torvivel.venus.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import cn.torvivel.venus.Stand;
import cn.torvivel.venus.activity.MainActivity;
import cn.torvivel.venus.io.SocketClient;
import cn.torvivel.venus.service.SocketClientService;
import cn.torvivel.venus.toolkit.DatabaseHelper;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.weldefen.framework.kit.PreferenceKit;
import venus.stub.ChatSocket;
import venus.stub.Store;

/**
 * The app's chat connection as the program starts it (Login → Main → SocketClientService), and "the other side":
 * a plain chat-socket client logged in as another user of the stand-in (one JSON object a line).
 */
final class Link implements AutoCloseable {

    /** The application of the running test (each test has its own). */
    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Signs the user in through Login, opens Main, and starts the service Main asks for; waits until it is in. */
    static MainActivity signInAndConnect(Store.User user) {
        Stand.signIn(user);
        MainActivity main = Stand.launch(MainActivity.class, new Intent(app(), MainActivity.class));
        Intent service = shadowOf(main).getNextStartedService();
        assertEquals(SocketClientService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(SocketClientService.class, service).create().startCommand(0, 1);
        awaitLoggedIn(user, 1);
        return main;
    }

    /** Waits until the app's client has logged in the n-th time and has taken the answer in. */
    static void awaitLoggedIn(Store.User user, int n) {
        ChatSocket socket = Stand.server().socket();
        Stand.until("socket login " + n + " of " + user.name, () -> socket.logins(user.id) >= n
                && socket.isOnline(user.id) && PreferenceKit.getBoolean(app(), "is_long_connect_log_in"));
    }

    /** Logs the app's client out (one static instance lives on between tests) and waits until the stand-in sees it. */
    static void logOut(Store.User user) {
        SocketClient.getInstance().logout();
        Stand.until("the app's connection to close", () -> !Stand.server().socket().isOnline(user.id));
    }

    static DatabaseHelper db() {
        return OpenHelperManager.getHelper(app(), DatabaseHelper.class);
    }

    /** Waits until the app's data after login has this row (the players of my avatars, the lectures I host...). */
    static <T> T awaitRow(RuntimeExceptionDao<T, Long> dao, long id) {
        Stand.until("row " + id + " of " + dao.getDataClass().getSimpleName(), () -> dao.queryForId(id) != null);
        return dao.queryForId(id);
    }

    // ------------------------------------------------------------------ the other side

    final Store.User user;
    final String token;
    private final Socket socket;
    private final OutputStream out;
    final List<JSONObject> received = new CopyOnWriteArrayList<>();

    private Link(Store.User user) throws Exception {
        this.user = user;
        token = Stand.server().store().newToken(user.id);
        socket = new Socket("127.0.0.1", Stand.server().socketPort());
        out = socket.getOutputStream();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(
                    new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    received.add(new JSONObject(line));
                }
            } catch (Exception e) {
                // closed
            }
        }, "link-" + user.id);
        reader.setDaemon(true);
        reader.start();
    }

    /** Another client of the stand-in, logged in as the user (a second device, or the partner of the app's user). */
    static Link other(Store.User user) throws Exception {
        Link link = new Link(user);
        link.send(new JSONObject().put("msg_type", "login").put("credential_type", 0).put("token", link.token)
                .put("pt", "android"));
        assertEquals(0, link.await(m -> "login_result".equals(m.optString("msg_type"))).getInt("errcode"));
        return link;
    }

    void send(JSONObject msg) throws Exception {
        synchronized (out) {
            out.write((msg + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
    }

    /** A chat message as the app's SocketClientService writes one. */
    void chat(String channel, long avatarId, long playerId, String chatType, String content) throws Exception {
        JSONObject body = new JSONObject().put("text".equals(chatType) ? "text_content" : "media_id", content);
        JSONObject msg = new JSONObject().put("msg_type", "chat").put("id", System.nanoTime())
                .put("channel_type", channel).put("avatar_id", avatarId).put("chat_type", chatType).put(chatType, body);
        if (playerId != 0) {
            msg.put("player_id", playerId);
        }
        send(msg);
    }

    JSONObject await(Predicate<JSONObject> what) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            for (JSONObject msg : received) {
                if (what.test(msg)) {
                    return msg;
                }
            }
            Stand.until("a moment", () -> true);
        }
        fail(user.name + " got nothing such; got " + received);
        return null;
    }

    String upload(String kind, byte[] data) throws Exception {
        return upload(token, kind, data);
    }

    /** Uploads a medium with the token as the chat screens do (multipart, one part "fileUpload"); its media_id. */
    static String upload(String token, String kind, byte[] data) throws Exception {
        URL url = new URL("http://127.0.0.1:" + Stand.server().httpPort() + "/v2/medias/" + kind + "s/upload?token="
                + token);
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=BOUNDARY");
        try (DataOutputStream body = new DataOutputStream(c.getOutputStream())) {
            body.writeBytes("--BOUNDARY\r\nContent-Disposition: form-data; name=\"fileUpload\"; filename=\"f\"\r\n"
                    + "Content-Type: application/octet-stream\r\n\r\n");
            body.write(data);
            body.writeBytes("\r\n--BOUNDARY--\r\n");
        }
        try (java.io.InputStream in = c.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                    .getJSONObject(kind).getString("media_id");
        }
    }

    @Override
    public void close() throws Exception {
        socket.close();
    }
}
