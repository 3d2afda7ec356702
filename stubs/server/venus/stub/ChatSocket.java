// Stand-in for the Venus backend: the chat socket. One JSON object per line, UTF-8, a thread per connection.
// It does what the app's io/SocketClient expects: login -> login_result (a refused token: errcode ERR_TOKEN, then the
// connection closes), ping -> exactly {"msg_type":"pong"}, an auto_acknowledge for every client message with an id
// (a message whose id was already received from the user is acknowledged again but handled once), force_quit to an
// older connection of the same account, logout.
// The API for the area classes:
//   onMessage(msgType, handler)  what a client message type does (conn.userId() is the sender);
//   send(userId, msg)            writes a message to the user's connection now (false when not connected); give it an
//                                "id" and the app answers {"msg_type":"auto_acknowledge","id":...} (acknowledged());
//   onPresence(listener)         told when a user comes online (first login) and goes offline (last connection gone);
//   isOnline(userId), forceQuit(userId, hint), ping(userId).
// Test hooks: receivedFrom, countFrom, acknowledged, logins, disconnect, holdAcks.
package venus.stub;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ChatSocket {

    /** What a message type does; conn.userId() is the logged-in sender. */
    public interface Handler {
        void handle(Connection conn, JSONObject msg) throws Exception;
    }

    /** Told when a user comes online (its first connection logs in) or goes offline (its last one goes away). */
    public interface PresenceListener {
        void changed(long userId, boolean online) throws Exception;
    }

    /** login_result errcode for a missing or unknown token. */
    public static final int ERR_TOKEN = 40001;
    /** errcode of an "error" message for a line that isn't a JSON object. */
    public static final int ERR_BAD_MESSAGE = 40000;
    /** Hint of the force_quit command sent to an older connection when the account logs in again. */
    public static final String HINT_OTHER_DEVICE = "您的账号已在其他设备登录，请重新登录";
    /** How long a connection that was told to quit (or refused) stays open, so the client reads the message first. */
    private static final long CLOSE_GRACE_MS = 3000;

    private final Store store;
    private final int requestedPort;
    private ServerSocket serverSocket;
    private Thread acceptThread;
    private ScheduledExecutorService closer;
    private volatile boolean running;
    private volatile boolean verbose;

    private final Map<String, Handler> handlers = new ConcurrentHashMap<>();
    private final Map<Long, Connection> sessions = new ConcurrentHashMap<>();
    private final Set<Connection> connections = ConcurrentHashMap.newKeySet();
    private final Map<Long, List<JSONObject>> received = new HashMap<>();
    private final List<PresenceListener> presenceListeners = new CopyOnWriteArrayList<>();
    /** Per user: the ids of the messages received from it, the message types counted, the ids it acknowledged. */
    private final Map<Long, Set<String>> seenIds = new HashMap<>();
    private final Map<Long, Map<String, Integer>> counts = new HashMap<>();
    private final Map<Long, List<Object>> acks = new HashMap<>();
    private final Map<Long, Integer> loginCounts = new ConcurrentHashMap<>();
    private final Set<Long> heldAcks = ConcurrentHashMap.newKeySet();

    public ChatSocket(Store store, int port) {
        this.store = store;
        this.requestedPort = port;
    }

    /** Registers what a client message type does (one handler per type; a later one replaces it). */
    public void onMessage(String msgType, Handler handler) {
        handlers.put(msgType, handler);
    }

    /** Registers a listener of users coming online and going offline (any number of them). */
    public void onPresence(PresenceListener listener) {
        presenceListeners.add(listener);
    }

    private void presence(long userId, boolean online) {
        for (PresenceListener listener : presenceListeners) {
            try {
                listener.changed(userId, online);
            } catch (Exception e) {
                System.err.println("venus stub socket: presence listener failed");
                e.printStackTrace();
            }
        }
    }

    void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }

    public int port() {
        return serverSocket.getLocalPort();
    }

    public void start() throws IOException {
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 50);
        closer = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "venus-stub-socket-closer");
            t.setDaemon(true);
            return t;
        });
        running = true;
        acceptThread = new Thread(this::acceptLoop, "venus-stub-socket");
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    public void stop() {
        running = false;
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (IOException e) {
            // closing anyway
        }
        for (Connection c : new ArrayList<>(connections)) {
            c.close();
        }
        if (closer != null) {
            closer.shutdownNow();
        }
    }

    private void acceptLoop() {
        while (running) {
            try {
                Socket socket = serverSocket.accept();
                Connection conn = new Connection(socket);
                connections.add(conn);
                Thread t = new Thread(conn::run, "venus-stub-socket-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (running) {
                    System.err.println("venus stub socket: accept failed: " + e);
                }
            }
        }
    }

    // ------------------------------------------------------------------ for the area classes and tests

    /** Sends a message to the user's logged-in connection; false when the user isn't connected. */
    public boolean send(long userId, JSONObject msg) {
        Connection c = sessions.get(userId);
        return c != null && c.send(msg);
    }

    /** Whether the user has a logged-in connection. */
    public boolean isOnline(long userId) {
        return sessions.containsKey(userId);
    }

    /** Test hook: every message the user's connections sent after logging in (pings and acks left out). */
    public List<JSONObject> receivedFrom(long userId) {
        synchronized (received) {
            List<JSONObject> list = received.get(userId);
            return list == null ? Collections.emptyList() : new ArrayList<>(list);
        }
    }

    /** Sends {"msg_type":"ping"} to the user (the app answers exactly {"msg_type":"pong"}: countFrom(userId, "pong")). */
    public boolean ping(long userId) {
        Connection c = sessions.get(userId);
        return c != null && c.sendLine("{\"msg_type\":\"ping\"}");
    }

    /** Test hook: how many messages of this type the user's connections sent after login (pings and acks too). */
    public int countFrom(long userId, String msgType) {
        synchronized (received) {
            Map<String, Integer> map = counts.get(userId);
            return map == null ? 0 : map.getOrDefault(msgType, 0);
        }
    }

    /** Test hook: the ids the user's connections acknowledged (auto_acknowledge), in order. */
    public List<Object> acknowledged(long userId) {
        synchronized (received) {
            List<Object> list = acks.get(userId);
            return list == null ? Collections.emptyList() : new ArrayList<>(list);
        }
    }

    /** Test hook: how many times the user logged in on the socket. */
    public int logins(long userId) {
        return loginCounts.getOrDefault(userId, 0);
    }

    /** Test hook: while held, the user's messages are read and handled but the acknowledgements to it are lost. */
    public void holdAcks(long userId, boolean hold) {
        if (hold) {
            heldAcks.add(userId);
        } else {
            heldAcks.remove(userId);
        }
    }

    /** Test hook: closes the user's connection as a dropped network would. */
    public void disconnect(long userId) {
        Connection c = sessions.get(userId);
        if (c != null) {
            c.close();
        }
    }

    /** Sends {"msg_type":"command","cmdcode":"force_quit","hint":hint} to the user and closes the connection soon. */
    public boolean forceQuit(long userId, String hint) {
        Connection c = sessions.get(userId);
        if (c == null) {
            return false;
        }
        detach(c);
        c.send(forceQuitMessage(hint));
        c.closeSoon();
        return true;
    }

    private static JSONObject forceQuitMessage(String hint) {
        JSONObject msg = new JSONObject();
        Store.put(msg, "msg_type", "command");
        Store.put(msg, "cmdcode", "force_quit");
        Store.put(msg, "hint", hint);
        return msg;
    }

    /** The connection no longer stands for its user. */
    private void detach(Connection c) {
        long userId = c.userId;
        c.userId = 0;
        if (userId != 0 && sessions.remove(userId, c)) {
            store.setOnline(userId, false);
            presence(userId, false);
        }
    }

    // ------------------------------------------------------------------ one connection

    public class Connection {
        private final Socket socket;
        private final OutputStream out;
        private volatile long userId;
        private volatile boolean closed;

        Connection(Socket socket) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        /** The logged-in user, or 0 before login (and after a logout or a force_quit). */
        public long userId() {
            return userId;
        }

        public Store.User user() {
            return userId == 0 ? null : store.user(userId);
        }

        /** Writes one line; false when the connection is gone. */
        public boolean send(JSONObject msg) {
            return sendLine(msg.toString());
        }

        boolean sendLine(String line) {
            if (closed) {
                return false;
            }
            synchronized (out) {
                try {
                    out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
                    out.flush();
                    if (verbose) {
                        System.out.println("socket -> " + userId + ": " + line);
                    }
                    return true;
                } catch (IOException e) {
                    close();
                    return false;
                }
            }
        }

        public void close() {
            if (closed) {
                return;
            }
            closed = true;
            detach(this);
            connections.remove(this);
            try {
                socket.close();
            } catch (IOException e) {
                // gone anyway
            }
        }

        void closeSoon() {
            try {
                closer.schedule(this::close, CLOSE_GRACE_MS, TimeUnit.MILLISECONDS);
            } catch (RuntimeException e) {
                close();
            }
        }

        void run() {
            try (BufferedReader in = new BufferedReader(
                    new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while (!closed && (line = in.readLine()) != null) {
                    line = line.trim();
                    if (!line.isEmpty()) {
                        receive(line);
                    }
                }
            } catch (SocketException e) {
                // closed by either side
            } catch (IOException e) {
                if (!closed) {
                    System.err.println("venus stub socket: read failed: " + e);
                }
            } finally {
                close();
            }
        }

        private void receive(String line) {
            if (verbose) {
                System.out.println("socket <- " + userId + ": " + line);
            }
            JSONObject msg;
            try {
                msg = new JSONObject(line);
            } catch (JSONException e) {
                sendError(ERR_BAD_MESSAGE, "消息格式错误");
                return;
            }
            String type = msg.optString("msg_type");
            if (userId != 0) {
                synchronized (received) {
                    counts.computeIfAbsent(userId, k -> new HashMap<>()).merge(type, 1, Integer::sum);
                }
            }
            switch (type) {
                case "ping":
                    sendLine("{\"msg_type\":\"pong\"}");
                    return;
                case "pong":
                    return;
                case "login":
                    login(msg);
                    return;
                case "logout":
                    detach(this);
                    close();
                    return;
                default:
                    break;
            }
            if (userId == 0) {
                sendError(ERR_TOKEN, "未登录");
                return;
            }
            boolean isNew = true;
            if ("auto_acknowledge".equals(type)) {
                synchronized (received) {
                    acks.computeIfAbsent(userId, k -> new ArrayList<>()).add(msg.opt("id"));
                }
            } else {
                synchronized (received) {
                    if (msg.has("id")) {
                        isNew = seenIds.computeIfAbsent(userId, k -> new HashSet<>()).add(msg.optString("id"));
                    }
                    if (isNew) {
                        received.computeIfAbsent(userId, k -> new CopyOnWriteArrayList<>()).add(msg);
                    }
                }
                if (msg.has("id") && !heldAcks.contains(userId)) {
                    JSONObject ack = new JSONObject();
                    Store.put(ack, "msg_type", "auto_acknowledge");
                    Store.put(ack, "id", msg.opt("id"));
                    send(ack);
                }
            }
            Handler handler = isNew ? handlers.get(type) : null;
            if (handler != null) {
                try {
                    handler.handle(this, msg);
                } catch (Exception e) {
                    System.err.println("venus stub socket: handling " + type + " failed");
                    e.printStackTrace();
                }
            }
        }

        private void login(JSONObject msg) {
            Store.User user = store.userByToken(msg.optString("token", null));
            if (user == null) {
                JSONObject result = new JSONObject();
                Store.put(result, "msg_type", "login_result");
                Store.put(result, "errcode", ERR_TOKEN);
                Store.put(result, "errmsg", "登录已失效，请重新登录");
                send(result);
                closeSoon();
                return;
            }
            if (userId != 0 && userId != user.id) {
                detach(this);
            }
            Connection older = sessions.put(user.id, this);
            userId = user.id;
            if (older != null && older != this) {
                older.userId = 0;
                older.send(forceQuitMessage(HINT_OTHER_DEVICE));
                older.closeSoon();
            }
            boolean cameOnline = older == null;
            store.setOnline(user.id, true);
            loginCounts.merge(user.id, 1, Integer::sum);
            JSONObject result = new JSONObject();
            Store.put(result, "msg_type", "login_result");
            Store.put(result, "errcode", 0);
            send(result);
            if (cameOnline) {
                presence(user.id, true);
            }
            Handler handler = handlers.get("login");
            if (handler != null) {
                try {
                    handler.handle(this, msg);
                } catch (Exception e) {
                    System.err.println("venus stub socket: login handler failed");
                    e.printStackTrace();
                }
            }
        }

        private void sendError(int code, String message) {
            JSONObject error = new JSONObject();
            Store.put(error, "msg_type", "error");
            Store.put(error, "errcode", code);
            Store.put(error, "errmsg", message);
            send(error);
        }
    }
}
