// Stand-in for the Venus backend: one-to-one chat. The socket's "chat" messages (to_robot, to_actor, to_player) are
// relayed to the client they are for, as io/SocketClient reads them ("flag" 1 inside a paid chat-now session,
// ChatNowApi.inSession); a robot answers by a rule of its own (robotReply).
// Chat media (voice, image, video) are uploaded and downloaded here (callers: the chat fragments, HttpFileUploader,
// MessageReceiver, HttpFileDownloader). Gifts given in a chat spend the giver's stock or wallet and tell the avatar's
// owner (notify 605001). A message for a user who is offline waits until the user comes online.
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import venus.stub.VenusServer.ApiError;
import venus.stub.VenusServer.Request;

public class ChatApi {

    public static final int ERR_NO_FILE = 44001;
    public static final int ERR_NO_MEDIA = 44002;

    /** A chat message as the stand-in relayed it: who sent it, the message the receiver got, and whether it got it. */
    public static class Relayed {
        public final long fromUserId;
        /** The user the message went to (0 for a robot). */
        public final long toUserId;
        public final JSONObject message;
        public final boolean delivered;

        Relayed(long fromUserId, long toUserId, JSONObject message, boolean delivered) {
            this.fromUserId = fromUserId;
            this.toUserId = toUserId;
            this.message = message;
            this.delivered = delivered;
        }

        public String channel() {
            return message.optString("channel_type");
        }

        public String chatType() {
            return message.optString("chat_type");
        }

        /** The text, or the media id of a voice, image or video. */
        public String content() {
            String type = chatType();
            JSONObject body = message.optJSONObject(type);
            if (body == null) {
                return null;
            }
            return "text".equals(type) ? body.optString("text_content") : body.optString("media_id");
        }
    }

    /** An uploaded chat medium. */
    public static class Media {
        public final String id;
        public final String kind;
        public final long ownerId;
        public final String contentType;
        public final byte[] data;

        Media(String id, String kind, long ownerId, String contentType, byte[] data) {
            this.id = id;
            this.kind = kind;
            this.ownerId = ownerId;
            this.contentType = contentType;
            this.data = data;
        }
    }

    /** This area's state, one per stand-in. */
    private static class State {
        final List<Relayed> relayed = new ArrayList<>();
        final Map<String, Media> media = new HashMap<>();
        /** Messages for users who were offline, sent when they come online. */
        final Map<Long, List<JSONObject>> waiting = new HashMap<>();
        final AtomicLong nextMessageId = new AtomicLong(5000001);
        final AtomicLong nextMediaId = new AtomicLong(1);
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
        socket.onMessage("chat", (conn, msg) -> chat(store, socket, conn.userId(), msg));
        socket.onPresence((userId, online) -> {
            if (online) {
                deliverWaiting(store, socket, userId);
            }
        });
        for (String kind : new String[] {"voices", "images", "videos"}) {
            server.route("POST", "/v2/medias/" + kind + "/upload", req -> upload(req, kind));
            server.route("GET", "/v2/medias/" + kind + "/{id}", req -> download(req, kind));
        }
        server.route("GET", "/v2/gifts/{code}/present", ChatApi::present);
        server.route("GET", "/v2/gifts/{id}", ChatApi::gift);
    }

    // ------------------------------------------------------------------ test hooks

    /** Every chat message the stand-in relayed (and each robot's answer), in order. */
    public static List<Relayed> relayed(Store store) {
        State state = state(store);
        synchronized (state) {
            return new ArrayList<>(state.relayed);
        }
    }

    /** An uploaded medium, or null. */
    public static Media media(Store store, String mediaId) {
        State state = state(store);
        synchronized (state) {
            return state.media.get(mediaId);
        }
    }

    // ------------------------------------------------------------------ the socket

    /** A client's {"msg_type":"chat",...}: the message goes to the robot, to the avatar's owner or to the player. */
    static void chat(Store store, ChatSocket socket, long senderId, JSONObject msg) {
        Store.User sender = store.user(senderId);
        String chatType = msg.optString("chat_type");
        JSONObject body = msg.optJSONObject(chatType);
        if (sender == null || body == null) {
            return;
        }
        switch (msg.optString("channel_type")) {
            case "to_robot": {
                Store.Robot robot = store.robot(msg.optLong("robot_id"));
                if (robot != null) {
                    record(store, senderId, 0, msg, true);
                    JSONObject answer = robotReply(store, robot, chatType, body);
                    record(store, 0, senderId, answer, socket.send(senderId, answer));
                }
                break;
            }
            case "to_actor": {
                Store.Avatar avatar = store.avatar(msg.optLong("avatar_id"));
                if (avatar != null) {
                    JSONObject out = message(store, "to_actor", chatType, body);
                    Store.put(out, "avatar_id", avatar.id);
                    Store.put(out, "player", person(sender.id, sender.name, sender.headIcon));
                    Store.put(out, "flag", ChatNowApi.inSession(store, sender.id, avatar.id) ? 1 : 0);
                    record(store, senderId, avatar.ownerId, out, deliver(store, socket, avatar.ownerId, out));
                }
                break;
            }
            case "to_player": {
                Store.Avatar avatar = store.avatar(msg.optLong("avatar_id"));
                Store.User player = store.user(msg.optLong("player_id"));
                if (avatar != null && avatar.ownerId == senderId && player != null) {
                    JSONObject out = message(store, "to_player", chatType, body);
                    Store.put(out, "avatar", person(avatar.id, avatar.name, avatar.headIcon));
                    Store.put(out, "flag", ChatNowApi.inSession(store, player.id, avatar.id) ? 1 : 0);
                    record(store, senderId, player.id, out, deliver(store, socket, player.id, out));
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * The robot's answer: to a text, a sentence that echoes its key words (the longest phrase between punctuation),
     * or, when it held only faces, the same faces back; to a voice, the voice played back; to an image or a video,
     * a question about it.
     */
    static JSONObject robotReply(Store store, Store.Robot robot, String chatType, JSONObject body) {
        String type = "text";
        JSONObject reply = new JSONObject();
        if ("text".equals(chatType)) {
            String text = body.optString("text_content");
            String faces = faces(text);
            String key = keyWords(text);
            if (!key.isEmpty()) {
                Store.put(reply, "text_content", "你说到「" + key + "」，" + robot.name + "在听，能再多说说吗？");
            } else if (!faces.isEmpty()) {
                Store.put(reply, "text_content", "我也回你" + faces);
            } else {
                Store.put(reply, "text_content", robot.name + "在听，想聊点什么？");
            }
        } else if ("voice".equals(chatType)) {
            type = "voice";
            Store.put(reply, "media_id", body.optString("media_id"));
        } else {
            Store.put(reply, "text_content", "我看到你发来的" + ("image".equals(chatType) ? "图片" : "视频")
                    + "了，能和我说说它吗？");
        }
        JSONObject out = message(store, "from_robot", type, reply);
        Store.put(out, "robot", person(robot.id, robot.name, robot.headIcon));
        return out;
    }

    /** The face codes ([..], {..}, <..>) of a text, in order. */
    static String faces(String text) {
        StringBuilder faces = new StringBuilder();
        Matcher m = Pattern.compile("\\[[^\\[\\]]+\\]|\\{[^{}]+\\}|<[^<>]+>")
                .matcher(text);
        while (m.find()) {
            faces.append(m.group());
        }
        return faces.toString();
    }

    /** The longest phrase of a text without its face codes (at most 12 characters), or "". */
    static String keyWords(String text) {
        String plain = text.replaceAll("\\[[^\\[\\]]+\\]|\\{[^{}]+\\}|<[^<>]+>", " ");
        String key = "";
        for (String phrase : plain.split("[\\s\\p{Punct}，。！？、；：“”‘’（）《》…—～]+")) {
            if (phrase.length() > key.length()) {
                key = phrase;
            }
        }
        return key.length() > 12 ? key.substring(0, 12) : key;
    }

    private static JSONObject message(Store store, String channel, String chatType, JSONObject body) {
        JSONObject out = new JSONObject();
        Store.put(out, "msg_type", "chat");
        Store.put(out, "id", state(store).nextMessageId.getAndIncrement());
        Store.put(out, "channel_type", channel);
        Store.put(out, "chat_type", chatType);
        Store.put(out, "flag", 0);
        Store.put(out, "date_time", Store.now());
        JSONObject copy = new JSONObject();
        Store.put(copy, "text".equals(chatType) ? "text_content" : "media_id",
                body.optString("text".equals(chatType) ? "text_content" : "media_id"));
        Store.put(out, chatType, copy);
        return out;
    }

    private static JSONObject person(long id, String name, String head) {
        JSONObject json = new JSONObject();
        Store.put(json, "id", id);
        Store.put(json, "name", name);
        Store.put(json, "head", head);
        return json;
    }

    /** Sends the message to the user now, or (false) keeps it until the user comes online. */
    private static boolean deliver(Store store, ChatSocket socket, long userId, JSONObject msg) {
        State state = state(store);
        synchronized (state) {
            if (!state.waiting.containsKey(userId) && socket.send(userId, msg)) {
                return true;
            }
            state.waiting.computeIfAbsent(userId, k -> new ArrayList<>()).add(msg);
            return false;
        }
    }

    private static void deliverWaiting(Store store, ChatSocket socket, long userId) {
        State state = state(store);
        synchronized (state) {
            List<JSONObject> list = state.waiting.remove(userId);
            while (list != null && !list.isEmpty()) {
                if (!socket.send(userId, list.get(0))) {
                    state.waiting.put(userId, list);
                    return;
                }
                list.remove(0);
            }
        }
    }

    private static void record(Store store, long from, long to, JSONObject msg, boolean delivered) {
        State state = state(store);
        synchronized (state) {
            state.relayed.add(new Relayed(from, to, msg, delivered));
        }
    }

    // ------------------------------------------------------------------ gifts

    /**
     * GET /v2/gifts/{code}/present?avatarid&quantity → the gift leaves the giver's gift box (what the box lacks is
     * bought with the balance, WalletApi.presentGift); the avatar's owner gets notify 605001.
     */
    static Object present(Request req) {
        Store store = req.store();
        Store.User user = req.user();
        Store.Avatar avatar = store.avatar(req.queryInt("avatarid", 0));
        if (avatar == null) {
            throw new ApiError(AccountApi.ERR_NOT_FOUND, "化身不存在");
        }
        int quantity = req.queryInt("quantity", 0);
        JSONObject record = WalletApi.presentGift(store, user, avatar, req.param("code"), quantity);
        JSONObject gift = record.optJSONObject("gift");
        JSONObject notify = new JSONObject();
        Store.put(notify, "msg_type", "notify");
        Store.put(notify, "notify_type", 605001);
        Store.put(notify, "id", state(store).nextMessageId.getAndIncrement());
        Store.put(notify, "fromId", user.id);
        Store.put(notify, "toId", avatar.id);
        Store.put(notify, "giftId", gift.optLong("id"));
        Store.put(notify, "quantity", quantity);
        Store.put(notify, "amount", String.valueOf(gift.optLong("money") * quantity));
        record(store, user.id, avatar.ownerId, notify, deliver(store, req.socket(), avatar.ownerId, notify));
        return null;
    }

    /** GET /v2/gifts/{id} (no token; MessageReceiver, for a gift received) → the catalogue's gift. */
    static Object gift(Request req) {
        JSONArray gifts = req.store().catalogue().optJSONArray("gifts");
        for (int i = 0; gifts != null && i < gifts.length(); i++) {
            if (gifts.optJSONObject(i).optString("id").equals(req.param("id"))) {
                return gifts.optJSONObject(i);
            }
        }
        throw new ApiError(AccountApi.ERR_NOT_FOUND, "礼物不存在");
    }

    // ------------------------------------------------------------------ media

    /** POST /v2/medias/{voices|images|videos}/upload, one file part "fileUpload" → {"voice|image|video":{"media_id"}}. */
    static Object upload(Request req, String kind) throws Exception {
        Store.User user = req.user();
        VenusServer.FilePart file = req.file("fileUpload");
        if (file == null || file.data.length == 0) {
            throw new ApiError(ERR_NO_FILE, "请选择要上传的文件");
        }
        State state = state(req.store());
        String single = kind.substring(0, kind.length() - 1);
        String id = single + state.nextMediaId.getAndIncrement();
        String type = "voices".equals(kind) ? "audio/amr" : "images".equals(kind) ? "image/jpeg" : "video/3gpp";
        synchronized (state) {
            state.media.put(id, new Media(id, kind, user.id, type, file.data));
        }
        JSONObject media = new JSONObject();
        Store.put(media, "media_id", id);
        JSONObject json = new JSONObject();
        Store.put(json, single, media);
        return json;
    }

    /** GET /v2/medias/{voices|images|videos}/{id} → the uploaded bytes. */
    static Object download(Request req, String kind) {
        req.user();
        Media media = media(req.store(), req.param("id"));
        if (media == null || !media.kind.equals(kind)) {
            throw new ApiError(ERR_NO_MEDIA, "文件不存在");
        }
        return new VenusServer.Bytes(media.contentType, media.data);
    }
}
