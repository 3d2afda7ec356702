// Stand-in for the Venus backend: paid "chat now" (马上聊) sessions, their orders and coupons (callers: ChatNowActivity,
// ChatNowP2PActivity, ChatNowResponseActivity, ChatNowResponseP2PActivity, ChatNowContinue*Activity, the order and
// coupon screens of activity/chatnow, io/SocketClient for the notify messages).
// Rules: a request is matched to the avatars of online providers by scope (character codes), price range and the
// coupon it carries; the first provider to take it gets the session; a session is timed (a warning a minute before
// its end) and its order waits for payment when it ends; paying takes the player's wallet and credits the avatar's
// owner. Coupons exist only when a test gives them (giveCoupon). Test hooks: of(server), giveCoupon, setRest,
// endSession, request, session, orderOf, coupon.
package venus.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import venus.stub.VenusServer.ApiError;
import venus.stub.VenusServer.Request;

public class ChatNowApi {

    /** errcode "1": the wallet can't pay (ChatNowContinueActivity reads it as such). */
    public static final int ERR_BALANCE = 1;
    public static final int ERR_NOT_FOUND = 40400;
    public static final int ERR_NOT_YOURS = 40300;
    /** The request / session / order isn't in a state for that. */
    public static final int ERR_STATE = 46001;
    public static final int ERR_TRIAL = 46002;
    public static final int ERR_COUPON = 46003;
    public static final int ERR_OFFLINE = 46004;

    /** Length of a free trial chat, in minutes. */
    public static final int TRIAL_MINUTES = 10;
    /** The "less than a minute left" warning comes this long before a session ends. */
    public static final long WARN_BEFORE_MS = 60_000;

    /** Kinds of request. */
    public static final int KIND_BROADCAST = 1;
    public static final int KIND_P2P = 2;
    public static final int KIND_RENEW = 3;

    /** States of a request. */
    public static final int OPEN = 0;
    public static final int TAKEN = 1;
    public static final int REFUSED = 2;
    public static final int CANCELLED = 3;

    /** Order status as OrderInfo reads it. */
    public static final int ORDER_SERVING = 2;
    public static final int ORDER_NOT_PAYED = Store.ORDER_NOT_PAYED;
    public static final int ORDER_NOT_COMMENTED = Store.ORDER_NOT_COMMENTED;
    public static final int ORDER_FINISHED = 5;
    public static final int ORDER_CANCELED = 6;
    public static final int ORDER_INVALID = 7;

    /** Coupon status as CouponsInfo reads it: 0 expired, 1 used, 2 can be used. */
    public static final int COUPON_EXPIRED = 0;
    public static final int COUPON_USED = 1;
    public static final int COUPON_UNUSED = 2;

    /** A request of a player: to many (broadcast), to one avatar (p2p) or to renew a running session. */
    public static class ChatRequest {
        public final int id;
        public final int kind;
        public final String sid;
        public final long playerId;
        public final boolean trial;
        public final int minutes;
        public final String note;
        public final String couponId;
        /** The avatar asked (p2p), the session's avatar (renew) or the one that took it (broadcast). */
        public Long avatarId;
        /** Broadcast: the matching avatars and what each would earn. */
        public final Map<Long, Long> candidates = new LinkedHashMap<>();
        /** The providers who were told of it. */
        public final Set<Long> owners = new LinkedHashSet<>();
        /** What the player pays for it (p2p and renew). */
        public long cost;
        public int state = OPEN;
        /** The session it started (or, for a renewal, extends). */
        public Session session;

        ChatRequest(int id, int kind, String sid, long playerId, boolean trial, int minutes, String note,
                String couponId) {
            this.id = id;
            this.kind = kind;
            this.sid = sid;
            this.playerId = playerId;
            this.trial = trial;
            this.minutes = minutes;
            this.note = note;
            this.couponId = couponId;
        }
    }

    /** A running (or ended) paid chat between a player and an avatar. */
    public static class Session {
        public final long playerId;
        public final long avatarId;
        public final long ownerId;
        public final boolean trial;
        public final Store.Order order;
        public final List<Integer> requestIds = new ArrayList<>();
        public long endAt;
        public boolean ended;
        ScheduledFuture<?> warning;
        ScheduledFuture<?> end;

        Session(long playerId, long avatarId, long ownerId, boolean trial, Store.Order order) {
            this.playerId = playerId;
            this.avatarId = avatarId;
            this.ownerId = ownerId;
            this.trial = trial;
            this.order = order;
        }

        int lastRequestId() {
            return requestIds.get(requestIds.size() - 1);
        }
    }

    /** What an order holds besides Store.Order (who, status). */
    public static class OrderDetail {
        public int minutes;
        public long quantity;
        public String couponId;
        public String startTime = "";
        public String endTime = "";
        public String dealTime = "";
        public String cancelTime = "";
        public int stars;
        public String comment;
        public String commentTime;
        public String complaint;
        public String complaintTime;
    }

    /** A coupon of a user: type 1 a discount (value 8 = 8折), type 2 a deduction of value TA coins. */
    public static class Coupon {
        public final String id;
        public final long ownerId;
        public final String name;
        public final int type;
        public final double value;
        public final String serialNo;
        public final long startAt;
        public final long expireAt;
        /** Avatars it may be used with; empty = any. */
        public final Set<Long> avatarIds = new HashSet<>();
        public boolean used;

        Coupon(String id, long ownerId, String name, int type, double value, String serialNo, long startAt,
                long expireAt) {
            this.id = id;
            this.ownerId = ownerId;
            this.name = name;
            this.type = type;
            this.value = value;
            this.serialNo = serialNo;
            this.startAt = startAt;
            this.expireAt = expireAt;
        }

        public int status(long now) {
            return used ? COUPON_USED : now > expireAt ? COUPON_EXPIRED : COUPON_UNUSED;
        }

        /** Usable now (with this avatar, when one is given). */
        public boolean validFor(Long avatarId, long now) {
            return status(now) == COUPON_UNUSED && now >= startAt
                    && (avatarId == null || avatarIds.isEmpty() || avatarIds.contains(avatarId));
        }
    }

    private static final Map<Store, ChatNowApi> STATES = Collections.synchronizedMap(new WeakHashMap<>());

    private final Store store;
    private final ChatSocket socket;
    private final ScheduledExecutorService timer;
    private int nextRequestId = 1001;
    private long nextCouponId = 5001;
    private final Map<Integer, ChatRequest> requests = new LinkedHashMap<>();
    private final Map<Long, OrderDetail> details = new HashMap<>();
    private final Map<Long, Session> sessionsByOrder = new HashMap<>();
    private final Map<String, Coupon> coupons = new LinkedHashMap<>();
    /** "player:avatar" pairs that had their free trial. */
    private final Set<String> trialsUsed = new HashSet<>();

    private ChatNowApi(VenusServer server) {
        this.store = server.store();
        this.socket = server.socket();
        this.timer = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "venus-stub-chatnow-timer");
            t.setDaemon(true);
            return t;
        });
    }

    /** This area's state on a server (the test hooks are its public methods). */
    public static ChatNowApi of(VenusServer server) {
        return STATES.get(server.store());
    }

    /** Whether player and avatar are in a running paid chat (for the chat relay's "flag": 1 inside a session). */
    public static boolean inSession(Store store, long playerId, long avatarId) {
        ChatNowApi api = STATES.get(store);
        if (api == null) {
            return false;
        }
        synchronized (api) {
            for (Session s : api.sessionsByOrder.values()) {
                if (s.playerId == playerId && s.avatarId == avatarId && !s.ended) {
                    return true;
                }
            }
            return false;
        }
    }

    public static void register(VenusServer server) {
        ChatNowApi api = new ChatNowApi(server);
        STATES.put(server.store(), api);
        ChatSocket socket = server.socket();
        socket.onMessage("chat_request", (conn, msg) -> api.chatRequest(conn.userId(), msg));
        socket.onMessage("chat_request_cancel", (conn, msg) -> api.cancelRequest(conn.userId(), msg.optString("sid")));
        socket.onMessage("chat_response", (conn, msg) -> api.take(conn.userId(), msg.optInt("requestid"),
                msg.optLong("avatarid")));
        socket.onMessage("p2p_chat_request", (conn, msg) -> api.p2pRequest(conn.userId(), msg));
        socket.onMessage("p2p_chat_request_cancel", (conn, msg) -> api.cancelRequest(conn.userId(),
                msg.optString("sid")));
        socket.onMessage("p2p_chat_response", (conn, msg) -> api.answer(conn.userId(), msg.optInt("requestid"),
                msg.optInt("act") == 1));

        server.route("GET", "/v2/chat/trial/minutes", req -> {
            req.user();
            return json("minutes", String.valueOf(TRIAL_MINUTES));
        });
        server.route("GET", "/v2/chat/trial/test", api::trialTest);
        server.route("POST", "/v2/chat/trial/req", api::trialRequest);
        server.route("POST", "/v2/chat/trial/cancel", req -> {
            api.cancelRequest(req.user().id, req.field("sid"));
            return null;
        });
        server.route("POST", "/v2/chat/trial/resp", req -> {
            Store.User user = req.user();
            String error = api.answer(user.id, parseInt(req.field("requestid")), "1".equals(req.field("act")));
            if (error != null) {
                throw new ApiError(ERR_STATE, error);
            }
            return null;
        });
        server.route("GET", "/v2/chat/time_rest/{reqId}", api::timeRest);
        server.route("POST", "/v2/chat/renew/submit", api::renew);
        server.route("GET", "/v2/chat/renew/action", req -> {
            String error = api.answer(req.user().id, req.queryInt("requestid", 0), req.queryInt("flag", 0) == 1);
            if (error != null) {
                throw new ApiError(ERR_STATE, error);
            }
            return null;
        });
        server.route("GET", "/v2/chat/{requestId}/cancel", api::cancelSession);
        server.route("GET", "/v2/avatars/{id}/price", req -> {
            req.user();
            Store.Avatar a = server.store().avatar(req.paramLong("id"));
            if (a == null) {
                throw new ApiError(ERR_NOT_FOUND, "化身不存在");
            }
            return json("price", String.valueOf(a.price));
        });

        server.route("GET", "/v2/orders/{x}", api::ordersOrDetail);
        server.route("GET", "/v2/orders/{role}/{state}", req -> "stat".equals(req.param("state"))
                ? orderStat(server.store(), req.user().id, asActor(req))
                : api.orderList(req, req.param("state")));
        server.route("GET", "/v2/orders/{role}/before/{what}", req -> api.orderList(req, "before/" + req.param("what")));
        server.route("POST", "/v2/orders/{id}/pay", api::pay);
        server.route("POST", "/v2/orders/{id}/comment", api::comment);
        server.route("POST", "/v2/orders/{id}/complaint", api::complain);

        server.route("GET", "/v2/coupons/users/{kind}", api::couponList);
        server.route("GET", "/v2/coupons/{id}", req -> {
            req.user();
            Coupon c = api.coupon(req.param("id"));
            if (c == null) {
                throw new ApiError(ERR_NOT_FOUND, "优惠券不存在");
            }
            return api.couponJson(c);
        });
    }

    // ------------------------------------------------------------------ test hooks

    /** Gives the user a coupon valid from yesterday for validDays days (negative: already expired). */
    public synchronized Coupon giveCoupon(long userId, String name, int type, double value, int validDays,
            long... avatarIds) {
        long now = System.currentTimeMillis();
        long id = nextCouponId++;
        Coupon c = new Coupon(String.valueOf(id), userId, name, type, value, "YH" + id, now - TimeUnit.DAYS.toMillis(1),
                now + TimeUnit.DAYS.toMillis(validDays));
        for (long a : avatarIds) {
            c.avatarIds.add(a);
        }
        coupons.put(c.id, c);
        return c;
    }

    public synchronized Coupon coupon(String id) {
        return id == null ? null : coupons.get(id);
    }

    public synchronized ChatRequest request(int id) {
        return requests.get(id);
    }

    /** The player's request with this sid (the app's own number for it), or null. */
    public synchronized ChatRequest request(long playerId, String sid) {
        for (ChatRequest r : requests.values()) {
            if (r.playerId == playerId && r.sid != null && r.sid.equals(sid)) {
                return r;
            }
        }
        return null;
    }

    /** The session a request started or renewed, or null. */
    public synchronized Session session(int requestId) {
        ChatRequest r = requests.get(requestId);
        return r == null ? null : r.session;
    }

    public synchronized OrderDetail orderOf(long orderId) {
        return details.get(orderId);
    }

    /** Makes the session of this request end in so many milliseconds (the warning comes at once when under a minute). */
    public synchronized void setRest(int requestId, long millis) {
        Session s = session(requestId);
        if (s != null && !s.ended) {
            s.endAt = System.currentTimeMillis() + millis;
            schedule(s);
        }
    }

    /** Ends the session of this request now. */
    public void endSession(int requestId) {
        setRest(requestId, 0);
    }

    // ------------------------------------------------------------------ rules

    /** What the player pays an avatar for so many minutes (price is per 30 minutes), after the coupon. */
    public static long cost(Store.Avatar a, int minutes, Coupon c) {
        long base = a.price * minutes / 30;
        if (c == null) {
            return base;
        }
        if (c.type == 1) {
            return Math.round(base * c.value / 10.0);
        }
        if (c.type == 2) {
            return Math.max(0, base - Math.round(c.value));
        }
        return base;
    }

    /** {count_not_payed, count_not_commented} of the user's orders as a player or as the owner of the avatars. */
    public static JSONObject orderStat(Store store, long userId, boolean actor) {
        int notPayed = 0;
        int notCommented = 0;
        for (Store.Order o : store.orders()) {
            if (!mine(store, o, userId, actor)) {
                continue;
            }
            if (o.status == ORDER_NOT_PAYED) {
                notPayed++;
            } else if (o.status == ORDER_NOT_COMMENTED) {
                notCommented++;
            }
        }
        JSONObject json = new JSONObject();
        Store.put(json, "count_not_payed", notPayed);
        Store.put(json, "count_not_commented", notCommented);
        return json;
    }

    private static boolean mine(Store store, Store.Order o, long userId, boolean actor) {
        if (!actor) {
            return o.playerId == userId;
        }
        Store.Avatar a = store.avatar(o.avatarId);
        return a != null && a.ownerId == userId;
    }

    private boolean available(Store.Avatar a, long playerId) {
        return a.active && a.ownerId != playerId && socket.isOnline(a.ownerId)
                && store.onlineStatus(a) != Store.STATUS_OFFLINE;
    }

    private String character(Store.Avatar a) {
        Store.Prototype p = store.prototype(a.prototypeId);
        return p == null ? "" : p.character;
    }

    private boolean trialAllowed(Store.User player, Store.Avatar a) {
        return player.member && a.joinChatTrial && !trialsUsed.contains(player.id + ":" + a.id);
    }

    private Coupon usableCoupon(long playerId, String couponId) {
        Coupon c = coupon(couponId);
        return c != null && c.ownerId == playerId && c.validFor(null, System.currentTimeMillis()) ? c : null;
    }

    private ChatRequest newRequest(int kind, String sid, long playerId, boolean trial, int minutes, String note,
            String couponId) {
        ChatRequest r = new ChatRequest(nextRequestId++, kind, sid, playerId, trial, minutes, note,
                couponId == null || couponId.isEmpty() ? null : couponId);
        requests.put(r.id, r);
        return r;
    }

    /** socket chat_request {sid, scope:[{code}], minutes, note, min, max, couponid}: to the matching providers. */
    synchronized void chatRequest(long playerId, JSONObject msg) {
        Store.User player = store.user(playerId);
        String sid = msg.optString("sid");
        Set<String> scope = new HashSet<>();
        JSONArray codes = msg.optJSONArray("scope");
        for (int i = 0; codes != null && i < codes.length(); i++) {
            JSONObject code = codes.optJSONObject(i);
            if (code != null && !code.optString("code").isEmpty()) {
                scope.add(code.optString("code"));
            }
        }
        double min = msg.optDouble("min", 0);
        double max = msg.optDouble("max", Double.MAX_VALUE);
        ChatRequest r = newRequest(KIND_BROADCAST, sid, playerId, false, Math.max(1, msg.optInt("minutes", 30)),
                msg.optString("note"), msg.optString("couponid", null));
        Coupon coupon = r.couponId == null ? null : usableCoupon(playerId, r.couponId);

        List<Store.Avatar> inScope = new ArrayList<>();
        for (Store.Avatar a : store.avatars()) {
            if (available(a, playerId) && (scope.isEmpty() || scope.contains(character(a)))) {
                inScope.add(a);
            }
        }
        List<Store.Avatar> inRange = new ArrayList<>();
        for (Store.Avatar a : inScope) {
            if (a.price >= min && a.price <= max) {
                inRange.add(a);
            }
        }
        List<Store.Avatar> withCoupon = new ArrayList<>();
        for (Store.Avatar a : inRange) {
            if (r.couponId == null || (coupon != null && coupon.validFor(a.id, System.currentTimeMillis()))) {
                withCoupon.add(a);
            }
        }
        String result;
        String hint;
        if (inScope.isEmpty()) {
            result = "fail_no_match_for_condition";
            hint = "暂时没有符合条件的TA在线，请稍后再试";
        } else if (inRange.isEmpty()) {
            result = "fail_no_match_for_range";
            hint = "没有在您的费用区间内的TA，请调整费用区间";
        } else if (withCoupon.isEmpty()) {
            result = "fail_no_match_for_coupon";
            hint = "您选择的优惠券不可用于当前的TA";
        } else {
            long cheapest = Long.MAX_VALUE;
            for (Store.Avatar a : withCoupon) {
                cheapest = Math.min(cheapest, cost(a, r.minutes, coupon));
            }
            if (player.balance < cheapest) {
                result = "fail_balance_not_enough";
                hint = "您的TA币余额不足以支付本次订单";
            } else {
                result = "success";
                hint = "马上聊请求已发出，请等待TA接单";
            }
        }
        notify(playerId, 601007, "hint", hint, "requestid", r.id, "result", result);
        if (!"success".equals(result)) {
            r.state = CANCELLED;
            return;
        }
        offer(r, player, withCoupon, coupon);
    }

    /** Tells the owners of the avatars of a broadcast request about it (601001, one message per owner). */
    private void offer(ChatRequest r, Store.User player, List<Store.Avatar> avatars, Coupon coupon) {
        Map<Long, JSONArray> byOwner = new LinkedHashMap<>();
        for (Store.Avatar a : avatars) {
            long income = r.trial ? 0 : cost(a, r.minutes, coupon);
            r.candidates.put(a.id, income);
            JSONObject item = new JSONObject();
            Store.put(item, "id", a.id);
            Store.put(item, "income", String.valueOf(income));
            byOwner.computeIfAbsent(a.ownerId, k -> new JSONArray()).put(item);
        }
        for (Map.Entry<Long, JSONArray> e : byOwner.entrySet()) {
            r.owners.add(e.getKey());
            JSONObject msg = notification(601001, "player", person(player), "requestid", r.id,
                    "hint", player.name + (r.trial ? "发起了免费试聊请求" : "发起了马上聊请求（" + r.minutes + "分钟）"),
                    "minutes", r.minutes, "note", r.note, "avatars", e.getValue(), "trial", r.trial);
            if (r.couponId != null) {
                Store.put(msg, "couponid", r.couponId);
            }
            socket.send(e.getKey(), msg);
        }
    }

    /** socket chat_response {requestid, avatarid}: the first provider to take a broadcast request gets the session. */
    synchronized void take(long ownerId, int requestId, long avatarId) {
        ChatRequest r = requests.get(requestId);
        Store.Avatar a = store.avatar(avatarId);
        String error = null;
        if (r == null || r.kind != KIND_BROADCAST || !r.owners.contains(ownerId)) {
            error = "该马上聊请求不存在";
        } else if (r.state == TAKEN) {
            error = "来晚了，该请求已被其他TA接单";
        } else if (r.state != OPEN) {
            error = "该用户已经取消了请求";
        } else if (a == null || a.ownerId != ownerId || !r.candidates.containsKey(avatarId)) {
            error = "该化身不能接这个请求";
        }
        if (error != null) {
            notify(ownerId, 601005, "requestid", requestId, "hint", error, "callback", callback(ERR_STATE, error));
            return;
        }
        Store.User player = store.user(r.playerId);
        Coupon coupon = r.couponId == null ? null : usableCoupon(r.playerId, r.couponId);
        long cost = r.trial ? 0 : cost(a, r.minutes, coupon);
        if (player.balance < cost) {
            r.state = CANCELLED;
            String hint = "用户的TA币余额不足，请求已取消";
            notify(ownerId, 601005, "requestid", r.id, "hint", hint, "callback", callback(ERR_BALANCE, hint));
            notify(r.playerId, 601007, "hint", "您的TA币余额不足以支付本次订单", "requestid", r.id,
                    "result", "fail_balance_not_enough");
            for (long other : r.owners) {
                if (other != ownerId) {
                    notify(other, 601004, "requestid", r.id);
                }
            }
            return;
        }
        startSession(r, a, cost, coupon);
        String hint = "接单成功，现在可以和" + player.name + "聊天了（" + r.minutes + "分钟）";
        notify(ownerId, 601005, "requestid", r.id, "hint", hint, "callback", callback(0, ""));
        JSONObject avatar = new JSONObject();
        Store.put(avatar, "id", a.id);
        Store.put(avatar, "name", a.name);
        Store.put(avatar, "head", a.headIcon);
        Store.put(avatar, "character", character(a));
        notify(r.playerId, 601003, "requestid", r.id, "avatar", avatar,
                "status", json("code", store.onlineStatus(a)),
                "hint", a.name + "接受了您的" + (r.trial ? "免费试聊" : "马上聊") + "请求，现在开始聊天吧（" + r.minutes + "分钟）");
        for (long other : r.owners) {
            if (other != ownerId) {
                notify(other, 601006, "requestid", r.id, "hint", "该请求已被其他TA接单");
            }
        }
    }

    /** socket p2p_chat_request {sid, avatarid, minutes, note, couponid}: a paid request to one avatar. */
    synchronized void p2pRequest(long playerId, JSONObject msg) {
        Store.User player = store.user(playerId);
        long avatarId = msg.optLong("avatarid");
        ChatRequest r = newRequest(KIND_P2P, msg.optString("sid"), playerId, false, Math.max(1, msg.optInt("minutes", 30)),
                msg.optString("note"), msg.optString("couponid", null));
        r.avatarId = avatarId;
        Store.Avatar a = store.avatar(avatarId);
        Coupon coupon = r.couponId == null ? null : usableCoupon(playerId, r.couponId);
        String error = null;
        int code = ERR_STATE;
        if (a == null || !a.active) {
            error = "TA不存在或已停用";
        } else if (!available(a, playerId)) {
            error = "TA当前不在线，请稍后再试";
            code = ERR_OFFLINE;
        } else if (r.couponId != null && (coupon == null || !coupon.validFor(avatarId, System.currentTimeMillis()))) {
            error = "您选择的优惠券不可用";
            code = ERR_COUPON;
        } else {
            r.cost = cost(a, r.minutes, coupon);
            if (player.balance < r.cost) {
                error = "您的TA币余额不足以支付本次订单，请先充值";
                code = ERR_BALANCE;
            }
        }
        if (error != null) {
            r.state = CANCELLED;
            notify(playerId, 602004, "requestid", r.id, "hint", error, "sid", r.sid, "avatarid", avatarId,
                    "callback", callback(code, error));
            return;
        }
        put(r, player, a, "邀请您马上聊（" + r.minutes + "分钟）");
    }

    /** The request is in: 602004 to the player, 602001 to the avatar's owner. */
    private void put(ChatRequest r, Store.User player, Store.Avatar a, String what) {
        r.owners.add(a.ownerId);
        notify(r.playerId, 602004, "requestid", r.id, "hint", "请求已发送，请等待TA的回应", "sid", r.sid,
                "avatarid", a.id, "callback", callback(0, ""));
        notify(a.ownerId, 602001, "requestid", r.id, "playerid", r.playerId, "avatarid", a.id,
                "hint", player.name + what, "note", r.note);
    }

    /**
     * The owner's answer to a one-to-one request or a renewal (socket p2p_chat_response, POST /v2/chat/trial/resp,
     * GET /v2/chat/renew/action); null when done, else why not.
     */
    synchronized String answer(long ownerId, int requestId, boolean accept) {
        ChatRequest r = requests.get(requestId);
        Store.Avatar a = r == null || r.avatarId == null ? null : store.avatar(r.avatarId);
        String error = null;
        if (r == null || r.kind == KIND_BROADCAST || a == null || a.ownerId != ownerId) {
            error = "该请求不存在";
        } else if (r.state != OPEN) {
            error = r.state == CANCELLED ? "对方已经取消了请求" : "该请求已经处理过了";
        } else if (r.kind == KIND_RENEW && r.session.ended) {
            error = "本次马上聊已经结束";
        }
        if (error != null) {
            notify(ownerId, 602006, "requestid", requestId, "playerid", r == null ? 0 : r.playerId,
                    "avatarid", a == null ? 0 : a.id, "hint", error, "callback", callback(ERR_STATE, error));
            return error;
        }
        Store.User player = store.user(r.playerId);
        if (!accept) {
            r.state = REFUSED;
            if (r.kind == KIND_RENEW) {
                notify(r.playerId, 603004, "requestid", r.id, "hint", a.name + "拒绝了您的续聊请求",
                        "result", "DISAGREE", "avatarid", a.id);
            } else {
                notify(r.playerId, 602003, "requestid", r.id, "avatarid", a.id,
                        "hint", a.name + "拒绝了您的" + (r.trial ? "免费试聊" : "马上聊") + "请求");
            }
            return null;
        }
        Coupon coupon = r.couponId == null ? null : usableCoupon(r.playerId, r.couponId);
        long due = r.kind == KIND_RENEW ? details.get(r.session.order.id).quantity : 0;
        if (!r.trial && player.balance < due + r.cost) {
            r.state = CANCELLED;
            String hint = "对方的TA币余额不足，请求已取消";
            notify(ownerId, 602006, "requestid", r.id, "playerid", r.playerId, "avatarid", a.id, "hint", hint,
                    "callback", callback(ERR_BALANCE, hint));
            notify(r.playerId, 602007, "requestid", r.id, "hint", "您的TA币余额不足，请求未能开始", "sid", r.sid,
                    "avatarid", a.id, "cause", "balance_not_enough");
            return hint;
        }
        if (r.kind == KIND_RENEW) {
            Session s = r.session;
            OrderDetail d = details.get(s.order.id);
            r.state = TAKEN;
            s.requestIds.add(r.id);
            s.endAt += TimeUnit.MINUTES.toMillis(r.minutes);
            d.minutes += r.minutes;
            d.quantity += r.cost;
            if (coupon != null) {
                coupon.used = true;
                if (d.couponId == null) {
                    d.couponId = coupon.id;
                }
            }
            schedule(s);
            String hint = "续聊开始，本次马上聊延长" + r.minutes + "分钟";
            notify(r.playerId, 603004, "requestid", r.id, "hint", a.name + "同意了您的续聊请求", "result", "AGREE",
                    "avatarid", a.id);
            notify(r.playerId, 603006, "requestid", r.id, "orderid", s.order.id, "hint", hint, "avatarid", a.id);
            notify(ownerId, 603005, "requestid", r.id, "orderid", s.order.id, "hint", hint, "avatarid", a.id,
                    "playerid", r.playerId);
            notify(ownerId, 602006, "requestid", r.id, "playerid", r.playerId, "avatarid", a.id, "hint", hint,
                    "callback", callback(0, ""));
            return null;
        }
        startSession(r, a, r.trial ? 0 : r.cost, coupon);
        String what = r.trial ? "免费试聊" : "马上聊";
        notify(ownerId, 602006, "requestid", r.id, "playerid", r.playerId, "avatarid", a.id,
                "hint", "您接受了" + player.name + "的" + what + "请求，现在开始聊天吧（" + r.minutes + "分钟）",
                "callback", callback(0, ""));
        notify(r.playerId, 602002, "requestid", r.id, "avatarid", a.id,
                "hint", a.name + "接受了您的" + what + "请求，现在开始聊天吧（" + r.minutes + "分钟）");
        return null;
    }

    /** chat_request_cancel / p2p_chat_request_cancel / POST /v2/chat/trial/cancel {sid}: the player takes it back. */
    synchronized void cancelRequest(long playerId, String sid) {
        ChatRequest r = request(playerId, sid);
        if (r == null) {
            notify(playerId, 601008, "sid", sid == null ? "" : sid, "hint", "该请求不存在", "result", 1);
            return;
        }
        boolean p2p = r.kind != KIND_BROADCAST;
        if (r.state != OPEN) {
            String hint = r.state == TAKEN ? "TA已经接受了请求，无法取消" : "该请求已经结束";
            if (r.state == TAKEN) {
                notify(playerId, 604001, "requestid", r.id, "sid", r.sid);
            }
            if (p2p) {
                notify(playerId, 602008, "sid", r.sid, "hint", hint, "result", 1);
            } else {
                notify(playerId, 601002, "requestid", r.id, "hint", hint, "sid", r.sid,
                        "callback", callback(ERR_STATE, hint));
            }
            return;
        }
        r.state = CANCELLED;
        for (long owner : r.owners) {
            notify(owner, p2p ? 602005 : 601004, "requestid", r.id);
        }
        if (p2p) {
            notify(playerId, 602008, "sid", r.sid, "hint", "请求已取消", "result", 0);
        } else {
            notify(playerId, 601002, "requestid", r.id, "hint", "请求已取消", "sid", r.sid, "callback", callback(0, ""));
        }
    }

    /** Starts the timed session of a request with this avatar; its order is being served. */
    private void startSession(ChatRequest r, Store.Avatar a, long cost, Coupon coupon) {
        Store.Order order = store.createOrder(r.playerId, a.id, ORDER_SERVING);
        OrderDetail d = new OrderDetail();
        d.minutes = r.minutes;
        d.quantity = cost;
        d.startTime = Store.now();
        if (coupon != null) {
            coupon.used = true;
            d.couponId = coupon.id;
        }
        details.put(order.id, d);
        Session s = new Session(r.playerId, a.id, a.ownerId, r.trial, order);
        s.requestIds.add(r.id);
        s.endAt = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(r.minutes);
        sessionsByOrder.put(order.id, s);
        r.state = TAKEN;
        r.avatarId = a.id;
        r.session = s;
        if (r.trial) {
            trialsUsed.add(r.playerId + ":" + a.id);
        }
        schedule(s);
    }

    private void schedule(Session s) {
        if (s.warning != null) {
            s.warning.cancel(false);
        }
        if (s.end != null) {
            s.end.cancel(false);
        }
        long rest = Math.max(0, s.endAt - System.currentTimeMillis());
        s.warning = timer.schedule(() -> warn(s), Math.max(0, rest - WARN_BEFORE_MS), TimeUnit.MILLISECONDS);
        s.end = timer.schedule(() -> end(s), rest, TimeUnit.MILLISECONDS);
    }

    private synchronized void warn(Session s) {
        if (s.ended) {
            return;
        }
        long left = Math.max(0, (s.endAt - System.currentTimeMillis()) / 1000);
        String hint = "本次马上聊还剩不到1分钟，如需继续请续聊";
        notify(s.ownerId, 603001, "requestid", s.lastRequestId(), "avatarid", s.avatarId, "playerid", s.playerId,
                "timeLeft", left, "hint", hint);
        notify(s.playerId, 603002, "requestid", s.lastRequestId(), "avatarid", s.avatarId, "timeLeft", left,
                "hint", hint);
    }

    /** The session is over: its order waits for payment (or for a comment when there is nothing to pay). */
    private synchronized void end(Session s) {
        if (s.ended || s.endAt - System.currentTimeMillis() > 1000) {
            return; // a timer of an end that was moved later
        }
        s.ended = true;
        OrderDetail d = details.get(s.order.id);
        d.endTime = Store.now();
        if (d.quantity == 0) {
            s.order.status = ORDER_NOT_COMMENTED;
            d.dealTime = d.endTime;
        } else {
            s.order.status = ORDER_NOT_PAYED;
        }
        String hint = d.quantity == 0 ? "本次" + (s.trial ? "免费试聊" : "马上聊") + "已结束，欢迎评价"
                : "本次马上聊已结束，请支付聊单（" + d.quantity + "TA币）";
        notify(s.playerId, 604003, "requestid", s.lastRequestId(), "orderid", s.order.id, "avatarid", s.avatarId,
                "hint", hint);
    }

    /** GET /v2/chat/{requestId}/cancel: the player stops a running session; its order is cancelled, nothing to pay. */
    synchronized Object cancelSession(Request req) {
        Store.User user = req.user();
        Session s = session((int) req.paramLong("requestId"));
        if (s == null || s.playerId != user.id) {
            throw new ApiError(ERR_NOT_FOUND, "马上聊不存在");
        }
        if (s.ended) {
            throw new ApiError(ERR_STATE, "本次马上聊已经结束");
        }
        s.ended = true;
        s.warning.cancel(false);
        s.end.cancel(false);
        OrderDetail d = details.get(s.order.id);
        s.order.status = ORDER_CANCELED;
        d.cancelTime = Store.now();
        ChatRequest first = requests.get(s.requestIds.get(0));
        notify(s.ownerId, 604002, "requestid", s.lastRequestId(), "sid", first.sid == null ? "" : first.sid,
                "avatarid", s.avatarId, "orderid", s.order.id, "playerid", s.playerId, "hint", "对方取消了本次马上聊");
        return null;
    }

    /** GET /v2/chat/time_rest/{reqId} → {"rest": minutes left (rounded up), 0 when over}. */
    synchronized Object timeRest(Request req) {
        Store.User user = req.user();
        Session s = session((int) req.paramLong("reqId"));
        if (s == null || (s.playerId != user.id && s.ownerId != user.id)) {
            throw new ApiError(ERR_NOT_FOUND, "马上聊不存在");
        }
        long ms = s.ended ? 0 : Math.max(0, s.endAt - System.currentTimeMillis());
        return json("rest", (int) ((ms + 59_999) / 60_000));
    }

    /** POST /v2/chat/renew/submit {sid, correlationid, minutes, note, couponid}: asks the avatar's owner for more time. */
    synchronized Object renew(Request req) throws Exception {
        Store.User player = req.user();
        Session s = session(parseInt(req.field("correlationid")));
        if (s == null || s.playerId != player.id) {
            throw new ApiError(ERR_NOT_FOUND, "马上聊不存在");
        }
        if (s.ended) {
            throw new ApiError(ERR_STATE, "本次马上聊已经结束，不能续聊");
        }
        if (s.trial) {
            throw new ApiError(ERR_TRIAL, "免费试聊不能续聊");
        }
        int minutes = Math.max(1, parseInt(req.field("minutes")));
        ChatRequest r = newRequest(KIND_RENEW, req.field("sid"), player.id, false, minutes, req.field("note"),
                req.field("couponid"));
        Store.Avatar a = store.avatar(s.avatarId);
        Coupon coupon = r.couponId == null ? null : usableCoupon(player.id, r.couponId);
        if (r.couponId != null && (coupon == null || !coupon.validFor(a.id, System.currentTimeMillis()))) {
            r.state = CANCELLED;
            throw new ApiError(ERR_COUPON, "您选择的优惠券不可用");
        }
        r.cost = cost(a, minutes, coupon);
        r.avatarId = a.id;
        r.session = s;
        if (player.balance < details.get(s.order.id).quantity + r.cost) {
            r.state = CANCELLED;
            throw new ApiError(ERR_BALANCE, "您的TA币余额不足以支付本次续聊订单");
        }
        r.owners.add(a.ownerId);
        notify(a.ownerId, 603003, "requestid", r.id, "playerid", player.id, "avatarid", a.id,
                "hint", player.name + "请求续聊" + minutes + "分钟", "note", r.note == null ? "" : r.note);
        return json("requestid", r.id);
    }

    /** GET /v2/chat/trial/test?avatarid → {"result": whether the caller may have a free trial with that avatar}. */
    synchronized Object trialTest(Request req) {
        Store.User user = req.user();
        Store.Avatar a = store.avatar(req.queryInt("avatarid", 0));
        return json("result", a != null && trialAllowed(user, a) && available(a, user.id));
    }

    /** POST /v2/chat/trial/req {sid, type 1 (charids) | 2 (avatarid), note}: a free trial request (members only). */
    synchronized Object trialRequest(Request req) throws Exception {
        Store.User player = req.user();
        if (!player.member) {
            throw new ApiError(ERR_TRIAL, "您还不是会员，开通会员才能享受免费试聊");
        }
        String sid = req.field("sid");
        String note = req.field("note");
        if ("2".equals(req.field("type"))) {
            Store.Avatar a = store.avatar(parseInt(req.field("avatarid")));
            if (a == null || !trialAllowed(player, a)) {
                throw new ApiError(ERR_TRIAL, "您不能和TA免费试聊");
            }
            if (!available(a, player.id)) {
                throw new ApiError(ERR_OFFLINE, "TA当前不在线，请稍后再试");
            }
            ChatRequest r = newRequest(KIND_P2P, sid, player.id, true, TRIAL_MINUTES, note, null);
            r.avatarId = a.id;
            put(r, player, a, "邀请您免费试聊（" + TRIAL_MINUTES + "分钟）");
            return null;
        }
        Set<String> scope = new HashSet<>();
        String charids = req.field("charids");
        if (charids != null) {
            for (String code : charids.split(",")) {
                if (!code.trim().isEmpty()) {
                    scope.add(code.trim());
                }
            }
        }
        List<Store.Avatar> avatars = new ArrayList<>();
        for (Store.Avatar a : store.avatars()) {
            if (available(a, player.id) && trialAllowed(player, a) && (scope.isEmpty() || scope.contains(character(a)))) {
                avatars.add(a);
            }
        }
        if (avatars.isEmpty()) {
            throw new ApiError(ERR_TRIAL, "暂时没有可以免费试聊的TA在线，请稍后再试");
        }
        ChatRequest r = newRequest(KIND_BROADCAST, sid, player.id, true, TRIAL_MINUTES, note, null);
        offer(r, player, avatars, null);
        return null;
    }

    // ------------------------------------------------------------------ orders

    /** GET /v2/orders/{player|actor} (the list) or /v2/orders/{id} (one order, to its player or its avatar's owner). */
    synchronized Object ordersOrDetail(Request req) {
        String x = req.param("x");
        if ("player".equals(x) || "actor".equals(x)) {
            return orderList(req, "");
        }
        Store.User user = req.user();
        Store.Order o = store.order(req.paramLong("x"));
        if (o == null || details.get(o.id) == null
                || !(mine(store, o, user.id, false) || mine(store, o, user.id, true))) {
            throw new ApiError(ERR_NOT_FOUND, "聊单不存在");
        }
        return orderJson(o);
    }

    /** The caller's orders as a player or as a provider, newest first, in the state the path names. */
    synchronized Object orderList(Request req, String state) {
        Store.User user = req.user();
        boolean actor = asActor(req);
        List<JSONObject> list = new ArrayList<>();
        List<Store.Order> all = store.orders();
        Collections.reverse(all);
        for (Store.Order o : all) {
            if (details.get(o.id) == null || !mine(store, o, user.id, actor)) {
                continue;
            }
            boolean wanted;
            switch (state) {
                case "":
                    wanted = true;
                    break;
                case "before/pay":
                    wanted = o.status == ORDER_NOT_PAYED;
                    break;
                case "before/comment":
                    wanted = o.status == ORDER_NOT_COMMENTED;
                    break;
                case "finished":
                    wanted = o.status == ORDER_FINISHED;
                    break;
                case "canceled":
                    wanted = o.status == ORDER_CANCELED;
                    break;
                case "invalid":
                    wanted = o.status == ORDER_INVALID;
                    break;
                default:
                    throw new ApiError(ERR_NOT_FOUND, "没有这种聊单");
            }
            if (wanted) {
                list.add(orderJson(o));
            }
        }
        return VenusServer.page(list, req.page(), req.size());
    }

    /** Whether the path asks for the provider's orders (/v2/orders/actor/...) rather than the player's. */
    private static boolean asActor(Request req) {
        String role = req.param("role") != null ? req.param("role") : req.param("x");
        if (!"player".equals(role) && !"actor".equals(role)) {
            throw new ApiError(ERR_NOT_FOUND, "没有这种聊单");
        }
        return "actor".equals(role);
    }

    private Store.Order playersOrder(Request req, int status, String wrongState) {
        Store.User user = req.user();
        Store.Order o = store.order(req.paramLong("id"));
        if (o == null || details.get(o.id) == null || o.playerId != user.id) {
            throw new ApiError(ERR_NOT_FOUND, "聊单不存在");
        }
        if (status != 0 && o.status != status) {
            throw new ApiError(ERR_STATE, wrongState);
        }
        return o;
    }

    /** POST /v2/orders/{id}/pay: the player's wallet pays the order (a bill of it), the avatar's owner is credited. */
    synchronized Object pay(Request req) {
        Store.Order o = playersOrder(req, ORDER_NOT_PAYED, "该聊单不需要支付");
        OrderDetail d = details.get(o.id);
        WalletApi.Bill bill = WalletApi.spend(store, o.playerId, d.quantity, WalletApi.BILL_ORDER, "支付聊单");
        if (bill == null) {
            throw new ApiError(ERR_BALANCE, "您的TA币余额不足，请先充值");
        }
        store.credit(store.avatar(o.avatarId).ownerId, d.quantity);
        o.status = ORDER_NOT_COMMENTED;
        d.dealTime = Store.now();
        bill.order = orderJson(o);
        return null;
    }

    /** POST /v2/orders/{id}/comment {stars, comment}: a paid order is rated and finished. */
    synchronized Object comment(Request req) throws Exception {
        Store.Order o = playersOrder(req, ORDER_NOT_COMMENTED, "该聊单现在不能评价");
        int stars = parseInt(req.field("stars"));
        if (stars < 1 || stars > 5) {
            throw new ApiError(VenusServer.ERR_BAD_REQUEST, "请先给本次聊单打分");
        }
        OrderDetail d = details.get(o.id);
        d.stars = stars;
        d.comment = req.field("comment") == null ? "" : req.field("comment");
        d.commentTime = Store.now();
        o.status = ORDER_FINISHED;
        return null;
    }

    /** POST /v2/orders/{id}/complaint {reason}: a complaint about a paid order (one per order), in progress. */
    synchronized Object complain(Request req) throws Exception {
        Store.Order o = playersOrder(req, 0, null);
        OrderDetail d = details.get(o.id);
        if (o.status != ORDER_NOT_COMMENTED && o.status != ORDER_FINISHED) {
            throw new ApiError(ERR_STATE, "该聊单现在不能投诉");
        }
        if (d.complaint != null) {
            throw new ApiError(ERR_STATE, "您已经投诉过该聊单");
        }
        String reason = req.field("reason") == null ? "" : req.field("reason").trim();
        if (reason.isEmpty()) {
            throw new ApiError(VenusServer.ERR_BAD_REQUEST, "请填写投诉原因");
        }
        d.complaint = reason;
        d.complaintTime = Store.now();
        return null;
    }

    private JSONObject orderJson(Store.Order o) {
        OrderDetail d = details.get(o.id);
        Store.Avatar a = store.avatar(o.avatarId);
        Store.User player = store.user(o.playerId);
        JSONObject json = new JSONObject();
        Store.put(json, "id", o.id);
        if (a != null) {
            Store.put(json, "avatar", store.avatarJson(a));
            Store.put(json, "actor", store.avatarJson(a));
        }
        if (player != null) {
            Store.put(json, "player", store.playerJson(player));
        }
        Store.put(json, "minutes", String.valueOf(d.minutes));
        Store.put(json, "quantity", String.valueOf(d.quantity));
        Store.put(json, "createTime", o.createTime);
        Store.put(json, "startTime", d.startTime);
        Store.put(json, "endTime", d.endTime);
        Store.put(json, "dealTime", d.dealTime);
        Store.put(json, "cancelTime", d.cancelTime);
        Store.put(json, "status", o.status);
        if (d.commentTime != null) {
            JSONObject score = new JSONObject();
            Store.put(score, "id", o.id);
            Store.put(score, "stars", d.stars);
            Store.put(score, "comment", d.comment);
            Store.put(score, "createTime", d.commentTime);
            Store.put(json, "orderScore", score);
        }
        if (d.complaint != null) {
            JSONObject complaint = new JSONObject();
            Store.put(complaint, "id", o.id);
            Store.put(complaint, "status", 0);
            Store.put(complaint, "comment", d.complaint);
            Store.put(complaint, "response", "");
            Store.put(complaint, "createTime", d.complaintTime);
            Store.put(complaint, "closeTime", "");
            Store.put(json, "orderComplain", complaint);
        }
        Coupon c = coupon(d.couponId);
        if (c != null) {
            Store.put(json, "coupon", couponJson(c));
        }
        return json;
    }

    // ------------------------------------------------------------------ coupons

    /** GET /v2/coupons/users/{unused|used|expired|valid|supported}[?avatarid]: the caller's coupons in that state. */
    synchronized Object couponList(Request req) {
        Store.User user = req.user();
        String kind = req.param("kind");
        long now = System.currentTimeMillis();
        Long avatarId = "supported".equals(kind) ? Long.valueOf(req.queryInt("avatarid", 0)) : null;
        List<JSONObject> list = new ArrayList<>();
        for (Coupon c : coupons.values()) {
            if (c.ownerId != user.id) {
                continue;
            }
            boolean wanted;
            switch (kind) {
                case "unused":
                    wanted = c.status(now) == COUPON_UNUSED;
                    break;
                case "used":
                    wanted = c.status(now) == COUPON_USED;
                    break;
                case "expired":
                    wanted = c.status(now) == COUPON_EXPIRED;
                    break;
                case "valid":
                case "supported":
                    wanted = c.validFor(avatarId, now);
                    break;
                default:
                    throw new ApiError(ERR_NOT_FOUND, "没有这种优惠券");
            }
            if (wanted) {
                list.add(couponJson(c));
            }
        }
        return VenusServer.page(list, req.page(), req.size());
    }

    private JSONObject couponJson(Coupon c) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        JSONObject json = new JSONObject();
        Store.put(json, "id", c.id);
        Store.put(json, "name", c.name);
        Store.put(json, "type", c.type);
        Store.put(json, "discount", c.type == 1 ? trim(c.value) : "");
        Store.put(json, "quantity", c.type == 2 ? trim(c.value) : "");
        Store.put(json, "serialNo", c.serialNo);
        Store.put(json, "startTime", format.format(new Date(c.startAt)));
        Store.put(json, "expireTime", format.format(new Date(c.expireAt)));
        Store.put(json, "status", c.status(System.currentTimeMillis()));
        return json;
    }

    // ------------------------------------------------------------------ messages

    private void notify(long userId, int type, Object... keysAndValues) {
        socket.send(userId, notification(type, keysAndValues));
    }

    private static JSONObject notification(int type, Object... keysAndValues) {
        JSONObject msg = new JSONObject();
        Store.put(msg, "msg_type", "notify");
        Store.put(msg, "notify_type", type);
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            Store.put(msg, (String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return msg;
    }

    private static JSONObject callback(int errno, String errmsg) {
        JSONObject json = new JSONObject();
        Store.put(json, "errno", errno);
        Store.put(json, "errmsg", errmsg);
        return json;
    }

    private static JSONObject person(Store.User u) {
        JSONObject json = new JSONObject();
        Store.put(json, "id", u.id);
        Store.put(json, "name", u.name);
        Store.put(json, "head", u.headIcon);
        return json;
    }

    private static JSONObject json(String key, Object value) {
        JSONObject json = new JSONObject();
        Store.put(json, key, value);
        return json;
    }

    private static String trim(double v) {
        return v == Math.rint(v) ? String.valueOf((long) v) : String.valueOf(v);
    }

    private static int parseInt(String s) {
        try {
            return s == null ? 0 : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
