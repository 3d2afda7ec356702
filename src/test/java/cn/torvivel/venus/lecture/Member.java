package cn.torvivel.venus.lecture;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import cn.torvivel.venus.Stand;
import venus.stub.Store;

/** Another member of a lecture, on a plain chat-socket connection of its own (the app's client is a singleton). */
final class Member implements AutoCloseable {

    private final Socket socket;
    private final OutputStream out;
    private final LinkedBlockingQueue<JSONObject> lines = new LinkedBlockingQueue<>();

    /** Connects and logs in with a new token of the user. */
    Member(Store.User user) throws Exception {
        socket = new Socket("127.0.0.1", Stand.server().socketPort());
        out = socket.getOutputStream();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(
                    new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    lines.add(new JSONObject(line));
                }
            } catch (Exception e) {
                // closed
            }
        });
        reader.setDaemon(true);
        reader.start();
        send(new JSONObject().put("msg_type", "login").put("token", Stand.server().store().newToken(user.id)));
        next("login_result");
    }

    void send(JSONObject msg) throws IOException {
        synchronized (out) {
            out.write((msg + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
    }

    /** Sends a lecture_chat message of the kind with its text or media id (the stand-in knows who sends it). */
    void say(long lectureId, String chatType, String content) throws Exception {
        JSONObject body = "text".equals(chatType) ? new JSONObject().put("text_content", content)
                : new JSONObject().put("media_id", content);
        send(new JSONObject().put("id", System.nanoTime()).put("msg_type", "lecture_chat").put("chat_type", chatType)
                .put("sender_type", "guest").put("lecture_id", lectureId).put(chatType, body));
    }

    /** The next message of the type (others are skipped), while the app runs on; fails after 10 s. */
    JSONObject next(String msgType) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            JSONObject msg = lines.poll(20, TimeUnit.MILLISECONDS);
            if (msg != null && msgType.equals(msg.optString("msg_type"))) {
                return msg;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        fail("no " + msgType + " message");
        return null;
    }

    /** The next lecture_event of the kind (other messages are skipped). */
    JSONObject event(String eventId) throws InterruptedException {
        JSONObject msg = next("lecture_event");
        while (!eventId.equals(msg.optString("lecture_event_id"))) {
            msg = next("lecture_event");
        }
        return msg;
    }

    /** Whether a message of the type comes within the time (others are skipped). */
    boolean gets(String msgType, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            JSONObject msg = lines.poll(20, TimeUnit.MILLISECONDS);
            if (msg != null && msgType.equals(msg.optString("msg_type"))) {
                return true;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        return false;
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
