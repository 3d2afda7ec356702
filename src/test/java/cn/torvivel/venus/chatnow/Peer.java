package cn.torvivel.venus.chatnow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import cn.torvivel.venus.Stand;
import cn.torvivel.venus.io.SocketClient;
import cn.torvivel.venus.service.SocketClientService;
import venus.stub.Store;

/**
 * "The other side" of a chat-now job: a plain chat-socket client logged in with a token (one JSON object a line),
 * plus the app's own client started and stopped as the app does it, and plain HTTP calls with a token.
 */
final class Peer implements AutoCloseable {

    final Store.User user;
    final String token;
    private final Socket socket;
    private final OutputStream out;
    private final List<JSONObject> received = new CopyOnWriteArrayList<>();
    private final Set<JSONObject> taken = Collections.newSetFromMap(new IdentityHashMap<>());

    private Peer(Store.User user) throws IOException {
        this.user = user;
        this.token = Stand.server().store().newToken(user.id);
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
        }, "peer-" + user.id);
        reader.setDaemon(true);
        reader.start();
    }

    /** Connects and logs in as the user. */
    static Peer login(Store.User user) throws Exception {
        Peer peer = new Peer(user);
        peer.send("login", "credential_type", 0, "token", peer.token, "pt", "android");
        JSONObject result = peer.await("login_result", 0);
        assertEquals(0, result.getInt("errcode"));
        return peer;
    }

    void send(String type, Object... keysAndValues) throws Exception {
        JSONObject msg = new JSONObject();
        msg.put("msg_type", type);
        for (int i = 0; i < keysAndValues.length; i += 2) {
            msg.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        synchronized (out) {
            out.write((msg + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
    }

    /** The next notify of this type not awaited before (waits up to 10 s). */
    JSONObject await(int notifyType) {
        return await("notify", notifyType);
    }

    private JSONObject await(String msgType, int notifyType) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            for (JSONObject msg : received) {
                if (msgType.equals(msg.optString("msg_type")) && msg.optInt("notify_type") == notifyType
                        && taken.add(msg)) {
                    return msg;
                }
            }
            Stand.until("a moment", () -> true);
            sleep(20);
        }
        fail(user.name + " got no " + msgType + " " + notifyType + "; got " + received);
        return null;
    }

    /** Every notify of this type received so far. */
    int count(int notifyType) {
        int n = 0;
        for (JSONObject msg : received) {
            if (msg.optInt("notify_type") == notifyType) {
                n++;
            }
        }
        return n;
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }

    // ------------------------------------------------------------------ the app's own client

    /** Starts the app's chat connection as the running app does (SocketClientService) and waits until it is in. */
    static SocketClientService connectApp(Store.User user) {
        Context app = RuntimeEnvironment.getApplication();
        SocketClientService service = Robolectric.buildService(SocketClientService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(app, SocketClientService.class), service.onBind(null));
        service.onStartCommand(null, 0, 1);
        Stand.until("the app's chat connection", () -> Stand.server().socket().isOnline(user.id));
        return service;
    }

    /** Logs the app's client out (the socket client is one static instance for the whole JVM). */
    static void disconnectApp(Store.User user) {
        SocketClient.getInstance().logout();
        Stand.until("the app's chat connection to close", () -> !Stand.server().socket().isOnline(user.id));
    }

    // ------------------------------------------------------------------ plain HTTP

    /** GET or POST (a flat JSON body of strings, as HttpKit.postJson sends) with the token; the answer. */
    static JSONObject http(String method, String path, String token, String... body) throws Exception {
        URL url = new URL("http://127.0.0.1:" + Stand.server().httpPort() + path
                + (path.contains("?") ? "&" : "?") + "token=" + token);
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setRequestMethod(method);
        if (method.equals("POST")) {
            JSONObject json = new JSONObject();
            for (int i = 0; i < body.length; i += 2) {
                json.put(body[i], body[i + 1]);
            }
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            c.getOutputStream().write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
