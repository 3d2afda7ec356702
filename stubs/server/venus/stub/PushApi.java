// Stand-in for the Venus backend: pushed messages and online status. A push (a test's own call: push) goes to the
// user's chat connection ({"msg_type":"push",...}, callers: io/SocketClient, PushMsgListActivity) and into the user's
// push history (GET /v2/push/history). When a user comes online or goes offline on the chat socket, the partners who
// see that status get a notify: the followers of the user's avatars 100001 (avatar status), the owners of the avatars
// the user follows 100002 (player status); an owner's change of an avatar's status is told the same way
// (avatarStatusChanged). The chat media endpoints are ChatApi's.
package venus.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicLong;

import venus.stub.VenusServer.Request;

public class PushApi {

    /** This area's state, one per stand-in: each user's pushes, oldest first. */
    private static class State {
        final Map<Long, List<JSONObject>> history = new HashMap<>();
        final AtomicLong nextMessageId = new AtomicLong(9000001);
    }

    private static final Map<Store, State> STATES = Collections.synchronizedMap(new WeakHashMap<>());

    private static State state(Store store) {
        synchronized (STATES) {
            return STATES.computeIfAbsent(store, k -> new State());
        }
    }

    public static void register(VenusServer server) {
        Store store = server.store();
        ChatSocket socket = server.socket();
        server.route("GET", "/v2/push/history", PushApi::history);
        socket.onPresence((userId, online) -> presenceChanged(store, socket, userId));
    }

    // ------------------------------------------------------------------ pushes

    /**
     * Pushes a message from the platform (the sender shown as "from") to the user: kept in the push history and sent
     * to the user's connection when there is one. A text push when articles is null or empty, else a push of
     * articles ({title, description, picUrl, url}). Returns the socket message.
     */
    public static JSONObject push(VenusServer server, long userId, String from, String text, JSONArray articles) {
        Store store = server.store();
        State state = state(store);
        String ts = Store.now();
        boolean news = articles != null && articles.length() > 0;
        JSONObject item = new JSONObject();
        Store.put(item, "lastPushTime", ts);
        Store.put(item, "type", news ? "news" : "text");
        Store.put(item, "content", text);
        Store.put(item, "articles", news ? articles : new JSONArray());
        synchronized (state) {
            state.history.computeIfAbsent(userId, k -> new ArrayList<>()).add(item);
        }
        JSONObject sender = new JSONObject();
        Store.put(sender, "id", 0);
        Store.put(sender, "name", from);
        Store.put(sender, "head", "");
        JSONObject msg = new JSONObject();
        Store.put(msg, "msg_type", "push");
        Store.put(msg, "id", state.nextMessageId.getAndIncrement());
        Store.put(msg, "from", sender);
        Store.put(msg, "hint", text);
        Store.put(msg, "ts", ts);
        Store.put(msg, "type", item.optString("type"));
        server.socket().send(userId, msg);
        return msg;
    }

    /** GET /v2/push/history?page&size → the caller's pushes, newest first, a page at a time. */
    static Object history(Request req) {
        State state = state(req.store());
        List<JSONObject> list;
        synchronized (state) {
            list = new ArrayList<>(state.history.getOrDefault(req.user().id, Collections.emptyList()));
        }
        Collections.reverse(list);
        return VenusServer.page(list, req.page(), req.size());
    }

    // ------------------------------------------------------------------ online status

    /** A user came online or went offline: its avatars' followers and the owners of the avatars it follows learn it. */
    static void presenceChanged(Store store, ChatSocket socket, long userId) {
        for (Store.Avatar a : store.avatarsOf(userId)) {
            if (a.active) {
                avatarStatusChanged(store, socket, a);
            }
        }
        Store.User user = store.user(userId);
        if (user == null) {
            return;
        }
        int code = store.isOnline(userId) ? Store.STATUS_ONLINE : Store.STATUS_OFFLINE;
        for (Store.Avatar a : store.followedAvatars(userId)) {
            if (a.ownerId != userId) {
                JSONObject msg = new JSONObject();
                Store.put(msg, "msg_type", "notify");
                Store.put(msg, "notify_type", 100002);
                Store.put(msg, "id", state(store).nextMessageId.getAndIncrement());
                Store.put(msg, "player", person(user.id, user.name, user.headIcon));
                Store.put(msg, "status", status(code));
                socket.send(a.ownerId, msg);
            }
        }
    }

    /**
     * Tells the avatar's followers its status as they see it now (Store.onlineStatus): notify 100001. For an owner's
     * change of the status (PUT /v2/avatars/status) as well as its coming and going.
     */
    public static void avatarStatusChanged(Store store, ChatSocket socket, Store.Avatar avatar) {
        int code = store.onlineStatus(avatar);
        for (Store.User follower : store.followersOf(avatar.id)) {
            if (follower.id != avatar.ownerId) {
                JSONObject msg = new JSONObject();
                Store.put(msg, "msg_type", "notify");
                Store.put(msg, "notify_type", 100001);
                Store.put(msg, "id", state(store).nextMessageId.getAndIncrement());
                Store.put(msg, "avatar", person(avatar.id, avatar.name, avatar.headIcon));
                Store.put(msg, "status", status(code));
                socket.send(follower.id, msg);
            }
        }
    }

    private static JSONObject status(int code) {
        JSONObject json = new JSONObject();
        Store.put(json, "code", code);
        Store.put(json, "text", code == 1 ? "在线" : code == 2 ? "忙碌" : code == 3 ? "离开" : code == 4 ? "隐身" : "离线");
        return json;
    }

    private static JSONObject person(long id, String name, String head) {
        JSONObject json = new JSONObject();
        Store.put(json, "id", id);
        Store.put(json, "name", name);
        Store.put(json, "head", head == null ? "" : head);
        return json;
    }
}
