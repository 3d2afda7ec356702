package cn.torvivel.venus.chat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.BufferedReader;
import java.io.InputStream;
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
import cn.torvivel.venus.io.SocketClient;
import cn.torvivel.venus.service.SocketClientService;
import venus.stub.Store;

/**
 * The two ends of a chat in a test. The app's own socket client is one per JVM ({@link #connectApp}, {@link
 * #disconnectApp}); the other side is this plain socket client: it logs in with a token, acknowledges and keeps what
 * the stand-in sends it, and sends chat messages as another device would.
 */
final class ChatLine implements AutoCloseable {

    private final Socket socket;
    private final OutputStream out;
    private final List<JSONObject> received = new CopyOnWriteArrayList<>();
    private volatile boolean loggedIn;
    private String token;

    /** Starts the app's SocketClientService as the system would (bound by the chat screens) and waits for its login. */
    static void connectApp(Store.User user) {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<SocketClientService> controller = Robolectric.buildService(SocketClientService.class);
        SocketClientService service = controller.create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SocketClientService.class),
                service.onBind(new Intent(app, SocketClientService.class)));
        controller.startCommand(0, 0);
        Stand.until("the app's socket login", () -> Stand.server().socket().isOnline(user.id));
    }

    /** Logs the app's socket client out (the next test starts from a logged-out client). */
    static void disconnectApp(Store.User user) {
        SocketClient.getInstance().logout();
        Stand.until("the app's socket logout", () -> !Stand.server().socket().isOnline(user.id));
    }

    /** Another device of this user, logged in on the chat socket. */
    static ChatLine open(Store.User user) throws Exception {
        ChatLine line = new ChatLine(new Socket("127.0.0.1", Stand.server().socketPort()));
        JSONObject login = new JSONObject();
        login.put("msg_type", "login");
        login.put("credential_type", 0);
        line.token = Stand.server().store().newToken(user.id);
        login.put("token", line.token);
        login.put("pt", "android");
        line.send(login);
        Stand.until("the other side's socket login", () -> line.loggedIn);
        return line;
    }

    private ChatLine(Socket socket) throws Exception {
        this.socket = socket;
        this.out = socket.getOutputStream();
        Thread reader = new Thread(this::read, "chat-line");
        reader.setDaemon(true);
        reader.start();
    }

    private void read() {
        try (BufferedReader in = new BufferedReader(
                new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                JSONObject msg = new JSONObject(line);
                String type = msg.optString("msg_type");
                if ("ping".equals(type)) {
                    write("{\"msg_type\":\"pong\"}");
                } else if ("login_result".equals(type)) {
                    loggedIn = msg.optInt("errcode") == 0;
                } else if (!"auto_acknowledge".equals(type)) {
                    if (msg.has("id")) {
                        write("{\"msg_type\":\"auto_acknowledge\",\"id\":" + msg.get("id") + "}");
                    }
                    received.add(msg);
                }
            }
        } catch (Exception e) {
            // closed
        }
    }

    private synchronized void write(String line) throws Exception {
        out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    void send(JSONObject msg) throws Exception {
        write(msg.toString());
    }

    /** Sends a chat message: channel to_actor / to_player, chat_type text (the text) or voice/image/video (a media id). */
    void chat(String channel, long avatarId, long playerId, String chatType, String content) throws Exception {
        JSONObject msg = new JSONObject();
        msg.put("id", System.nanoTime());
        msg.put("msg_type", "chat");
        msg.put("channel_type", channel);
        msg.put("avatar_id", avatarId);
        if (playerId != 0) {
            msg.put("player_id", playerId);
        }
        msg.put("chat_type", chatType);
        msg.put(chatType, new JSONObject().put("text".equals(chatType) ? "text_content" : "media_id", content));
        send(msg);
    }

    /** Uploads a chat medium as the app does (kind voices / images / videos); answers its media id. */
    String upload(String kind, byte[] data) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:"
                + Stand.server().httpPort() + "/v2/medias/" + kind + "/upload?token=" + token).openConnection();
        http.setDoOutput(true);
        http.setRequestMethod("POST");
        http.setRequestProperty("Content-Type", "multipart/form-data; boundary=chatline");
        try (OutputStream body = http.getOutputStream()) {
            body.write(("--chatline\r\nContent-Disposition: form-data; name=\"fileUpload\"; filename=\"f\"\r\n"
                    + "Content-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            body.write(data);
            body.write("\r\n--chatline--\r\n".getBytes(StandardCharsets.UTF_8));
        }
        JSONObject answer = new JSONObject(new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        return answer.getJSONObject(kind.substring(0, kind.length() - 1)).getString("media_id");
    }

    /** A GET of the REST API with this user's token (path with its query, without the token). */
    JSONObject get(String pathAndQuery) throws Exception {
        URL url = new URL("http://127.0.0.1:" + Stand.server().httpPort() + pathAndQuery
                + (pathAndQuery.contains("?") ? "&" : "?") + "token=" + token);
        try (InputStream in = url.openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** Waits (running the app's main looper) for a message from the stand-in that matches. */
    JSONObject await(String what, Predicate<JSONObject> match) {
        JSONObject[] found = new JSONObject[1];
        Stand.until(what, () -> {
            for (JSONObject msg : received) {
                if (match.test(msg)) {
                    found[0] = msg;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    @Override
    public void close() throws Exception {
        socket.close();
    }
}
