package cn.torvivel.venus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import cn.torvivel.venus.io.SocketClient;
import cn.torvivel.venus.service.SocketClientService;
import venus.stub.Store;

/**
 * Another device logged in to the stand-in: a plain chat-socket client with a token of its own (one JSON object a
 * line) that answers pings and acknowledges what it gets as the app does, keeps every message, and sends messages and
 * REST calls as its user. Also starts and stops the app's own chat connection (one client per JVM).
 */
public final class Device implements AutoCloseable {

    public final Store.User user;
    public final String token;
    private final Socket socket;
    private final OutputStream out;
    /**
     * The reader thread appends while the test thread scans by index without a lock.
     */
    private final List<JSONObject> received = new CopyOnWriteArrayList<>();
    /**
     * Identity matters here: two messages with the same content are separate entries, and each can
     * be taken once.
     */
    private final Set<JSONObject> taken = Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<>()));
    /** Messages before this index were passed over by {@link #next}. */
    private volatile int passed;

    private Device(Store.User user) throws Exception {
        this.user = user;
        // Each device gets its own token, so several devices can be logged in as the same user.
        token = Stand.server().store().newToken(user.id);
        socket = new Socket("127.0.0.1", Stand.server().socketPort());
        out = socket.getOutputStream();
        Thread reader = new Thread(this::read, "device-" + user.id);
        // The daemon flag means an unclosed device does not keep the JVM alive.
        reader.setDaemon(true);
        reader.start();
    }

    /** Connects and logs in as the user with a new token. */
    public static Device login(Store.User user) throws Exception {
        Device device = new Device(user);
        // This login uses credential_type 0 with the token. The next call below also passes over
        // everything that arrived before login_result.
        device.send("login", "credential_type", 0, "token", device.token, "pt", "android");
        assertEquals(0, device.next("login_result").getInt("errcode"));
        return device;
    }

    private void read() {
        try (BufferedReader in = new BufferedReader(
                new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                // A line that is not JSON throws and ends reading, the same as a closed socket.
                JSONObject msg = new JSONObject(line);
                String type = msg.optString("msg_type");
                // The reply goes out on the reader thread before the message is stored, so it
                // happens even if no test awaits the message. Pings are still kept in the received
                // list.
                if ("ping".equals(type)) {
                    send(new JSONObject().put("msg_type", "pong"));
                } else if (msg.has("id") && !"auto_acknowledge".equals(type)) {
                    send(new JSONObject().put("msg_type", "auto_acknowledge").put("id", msg.get("id")));
                }
                received.add(msg);
            }
        } catch (Exception e) {
            // closed
        }
    }

    public void send(JSONObject msg) throws Exception {
        // Both the reader thread, with pongs and acks, and the test thread write here. The lock
        // keeps each line whole.
        synchronized (out) {
            // One object per line. JSONObject escapes newlines inside strings, so a message never
            // spans lines.
            out.write((msg + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
    }

    /** Sends a message of the type with these keys and values. */
    public void send(String type, Object... keysAndValues) throws Exception {
        JSONObject msg = new JSONObject().put("msg_type", type);
        // Arguments come in key, value pairs with String keys. An odd count throws.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            msg.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        send(msg);
    }

    /** A chat message as the app's SocketClientService writes one: chat_type text (the text) or voice/image/video. */
    public void chat(String channel, long avatarId, long playerId, String chatType, String content) throws Exception {
        // nanoTime gives ids that are distinct within one JVM.
        JSONObject msg = new JSONObject().put("msg_type", "chat").put("id", System.nanoTime())
                .put("channel_type", channel).put("avatar_id", avatarId).put("chat_type", chatType)
                .put(chatType, body(chatType, content));
        // A playerId of 0 leaves player_id out.
        if (playerId != 0) {
            msg.put("player_id", playerId);
        }
        send(msg);
    }

    /** A lecture_chat message of a member with its text or media id (the stand-in knows who sends it). */
    public void say(long lectureId, String chatType, String content) throws Exception {
        send("lecture_chat", "id", System.nanoTime(), "chat_type", chatType, "sender_type", "guest",
                "lecture_id", lectureId, chatType, body(chatType, content));
    }

    private static JSONObject body(String chatType, String content) throws Exception {
        // "text" gives {"text_content": content}. Any other type, for example "image", gives
        // {"media_id": content}.
        return new JSONObject().put("text".equals(chatType) ? "text_content" : "media_id", content);
    }

    /** The first message that matches and was not taken before (waits up to 10 s, the app running on); takes it. */
    public JSONObject await(String what, Predicate<JSONObject> match) {
        // The timeout is 10000 ms. A missing message fails the test and lists everything received.
        JSONObject msg = waitFor(match, 10000);
        if (msg == null) {
            fail(user.name + " got no " + what + "; got " + received);
        }
        return msg;
    }

    /** The next notify of this type not taken before. */
    public JSONObject await(int notifyType) {
        return await("notify " + notifyType, m -> "notify".equals(m.optString("msg_type"))
                && m.optInt("notify_type") == notifyType);
    }

    /** The next message of the type; it and every message before it are passed over for the next calls. */
    public JSONObject next(String msgType) {
        return next(msgType, m -> true);
    }

    /** The next message of the type that matches; it and every message before it are passed over. */
    public JSONObject next(String msgType, Predicate<JSONObject> match) {
        JSONObject msg = await(msgType, m -> msgType.equals(m.optString("msg_type")) && match.test(m));
        // Messages before the match that were not taken are skipped by all later waits, including
        // await. indexOf compares by identity, since JSONObject does not override equals.
        passed = received.indexOf(msg) + 1;
        return msg;
    }

    /** Whether a message of the type comes within the time (as {@link #next}). */
    public boolean gets(String msgType, long ms) {
        // A match here is also taken, so a later await or next will not return it again.
        JSONObject msg = waitFor(m -> msgType.equals(m.optString("msg_type")), ms);
        if (msg != null) {
            passed = received.indexOf(msg) + 1;
        }
        return msg != null;
    }

    private JSONObject waitFor(Predicate<JSONObject> match, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            // Messages already taken are skipped, so each await returns a different message.
            for (int i = passed; i < received.size(); i++) {
                JSONObject msg = received.get(i);
                if (match.test(msg) && taken.add(msg)) {
                    return msg;
                }
            }
            // The list is scanned at least once before the deadline check, even with ms of 0.
            if (System.currentTimeMillis() > end) {
                return null;
            }
            // Running the main looper lets the app's main-thread work go on while the test thread
            // waits. The real sleep gives the socket threads time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** How many notifies of this type came so far. */
    public int count(int notifyType) {
        // This counts every message received, including passed and taken ones. A message without
        // notify_type counts as type 0.
        return (int) received.stream().filter(m -> m.optInt("notify_type") == notifyType).count();
    }

    /** Uploads a medium of the kind (voice, image, video) as the chat screens do; its media_id. */
    public String upload(String kind, byte[] data) throws Exception {
        return upload(token, kind, data);
    }

    /** Uploads a medium with the token (multipart, one part "fileUpload"); its media_id. */
    public static String upload(String token, String kind, byte[] data) throws Exception {
        // For example, kind "image" posts to /v2/medias/images/upload and reads image.media_id
        // from the answer.
        return postFile("/v2/medias/" + kind + "s/upload", token, data).getJSONObject(kind).getString("media_id");
    }

    /** Posts a file to the path with the token as the app's uploads do (multipart, one part "fileUpload"); the answer. */
    public static JSONObject postFile(String path, String token, byte[] data) throws Exception {
        HttpURLConnection c = (HttpURLConnection) url(path, token).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        // The boundary is fixed, so data must not contain "--BOUNDARY".
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=BOUNDARY");
        try (OutputStream body = c.getOutputStream()) {
            body.write(("--BOUNDARY\r\nContent-Disposition: form-data; name=\"fileUpload\"; filename=\"f\"\r\n"
                    + "Content-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            body.write(data);
            body.write("\r\n--BOUNDARY--\r\n".getBytes(StandardCharsets.UTF_8));
        }
        return answer(c);
    }

    /** A call of the REST API with the token: GET, or POST/PUT with a flat JSON body of strings (as HttpKit sends). */
    public static JSONObject http(String method, String path, String token, String... body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) url(path, token).openConnection();
        c.setRequestMethod(method);
        // GET sends no body. The other methods send the pairs in body, and an odd count throws.
        if (!method.equals("GET")) {
            JSONObject json = new JSONObject();
            for (int i = 0; i < body.length; i += 2) {
                json.put(body[i], body[i + 1]);
            }
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            c.getOutputStream().write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
        return answer(c);
    }

    private static URL url(String path, String token) throws Exception {
        // A path that already has a query gets "&". The token is appended without URL encoding.
        return new URL("http://127.0.0.1:" + Stand.server().httpPort() + path + (path.contains("?") ? "&" : "?")
                + "token=" + token);
    }

    private static JSONObject answer(HttpURLConnection c) throws Exception {
        // HttpURLConnection throws here for status 400 and above, so an error answer fails the
        // call instead of returning JSON.
        try (InputStream in = c.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Override
    public void close() throws Exception {
        // Closing the socket ends the reader thread's loop.
        socket.close();
    }

    // ------------------------------------------------------------------ the app's own client

    /** Lets screens bind to the app's chat service (as the system would), without connecting it. */
    public static SocketClientService bindApp() {
        Application app = RuntimeEnvironment.getApplication();
        SocketClientService service = Robolectric.buildService(SocketClientService.class).create().get();
        // Robolectric then hands this binder to any bindService for the component, without
        // starting a connection.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SocketClientService.class),
                service.onBind(null));
        return service;
    }

    /** Starts the app's chat connection as MainActivity asks for it, bindable, and waits until it is in. */
    public static SocketClientService connectApp(Store.User user) {
        SocketClientService service = bindApp();
        // Flags are 0 and the start id is 1.
        service.onStartCommand(new Intent(), 0, 1);
        Stand.until("the app's chat connection", () -> Stand.server().socket().isOnline(user.id));
        return service;
    }

    /** Logs the app's client out (one static instance lives on between tests) and waits until the stand-in sees it. */
    public static void disconnectApp(Store.User user) {
        // The client is a static instance that outlives the test, so it has to be logged out
        // before the next test.
        SocketClient.getInstance().logout();
        Stand.until("the app's chat connection to close", () -> !Stand.server().socket().isOnline(user.id));
    }
}
