// Stand-in for the Venus backend: lectures (group chats). A provider hosts a lecture with one of their avatars; it
// waits for the staff's approval (a test's own call: approve / reject), is ready, runs from its start time for its
// length, then is finished; the host may cancel it before it runs. Players join a ready lecture (capacity, a ticket
// paid from the wallet), quit it before it starts, and chat in it: the socket's lecture_chat messages are relayed to
// the host and every member, the lecture_event messages (start soon, started, finished, speaking control) go out at
// their times (a test may move a lecture's clock). Icons are uploaded and served back. Callers: the screens of
// activity/groupchat, data/ServiceManagerGroup, data/AccountManager.requestHostLecture, xzg/DiffManager. Its H5 pages
// (xzg/H5GroupEntryActivity, H5MyGroupActivity) list lectures from this state; their scripts call this API with the
// page's token, then the NativeApp_group bridge (xzg/H5NativeGroupInterface).
package venus.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import venus.stub.VenusServer.ApiError;
import venus.stub.VenusServer.FilePart;
import venus.stub.VenusServer.Request;

public class LectureApi {

    public static final int ERR_NOT_FOUND = 47001;
    public static final int ERR_NOT_HOST = 47002;
    public static final int ERR_STATE = 47003;
    public static final int ERR_FULL = 47004;
    public static final int ERR_BALANCE = 47005;
    public static final int ERR_JOINED = 47006;
    public static final int ERR_NOT_MEMBER = 47007;
    public static final int ERR_FIELD = 47008;
    public static final int ERR_NO_FILE = 47009;
    public static final int ERR_AVATAR = 47010;
    public static final int ERR_SPEAK = 47011;

    /** The process codes the app compares (GroupLecture, GroupLectureItemAdapter, MyGroupListFragmentActivity). */
    public static final String WAITING = "waiting";
    public static final String READY = "ready";
    public static final String RUNNING = "running";
    public static final String FINISHED = "finished";
    public static final String CANCELLED = "cancelled";
    public static final String REARRANGE = "rearrange";

    /** lecture_start_soon goes out this many minutes before the start. */
    public static final int SOON_MINUTES = 10;

    /** Category labels by the numbers the create wizard sends (CreateGroupStep2Activity, SearchGroupActivity). */
    static final String[] CATEGORIES = {"", "婚姻情感", "情绪交流", "青春成长", "亲子教育", "职场社交", "其他"};

    private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    public static class Lecture {
        public final long id;
        public final long hostId;
        public final long avatarId;
        public String topic;
        public String remarks = "";
        public String icon = "";
        /** "yyyy-MM-dd HH:mm:ss" */
        public String startTime;
        /** Minutes. */
        public int length;
        public int category = 6;
        public boolean capacityLimit;
        public int capacity;
        public boolean payNeed;
        public long ticketPrice;
        public String process = WAITING;
        /** The staff's note when the lecture was sent back (rearrange). */
        public String approveRemarks = "";
        public final String createTime;
        public long updateTime;
        /** Members (listeners) in the order they joined. */
        public final List<Long> members = new ArrayList<>();
        /** Speaking control: only the host may speak. */
        public boolean controlled;
        /** How far this lecture's clock is ahead of the real one (moveClock), ms. */
        public long clockOffset;
        boolean soonSent;

        Lecture(long id, long hostId, long avatarId, String createTime) {
            this.id = id;
            this.hostId = hostId;
            this.avatarId = avatarId;
            this.createTime = createTime;
            this.updateTime = System.currentTimeMillis();
        }

        public long now() {
            return System.currentTimeMillis() + clockOffset;
        }

        public long startMillis() {
            return parseTime(startTime);
        }

        void touch() {
            updateTime = Math.max(System.currentTimeMillis(), updateTime + 1);
        }
    }

    private static class Icon {
        final String contentType;
        final byte[] data;

        Icon(String contentType, byte[] data) {
            this.contentType = contentType;
            this.data = data;
        }
    }

    /** This area's state, one per stand-in. */
    private static class State {
        final Map<Long, Lecture> lectures = new LinkedHashMap<>();
        final Map<String, Icon> icons = new HashMap<>();
        long nextLectureId = 700001;
        long nextIconId = 1;
        long nextMessageId = 7000001;
        ChatSocket socket;
        ScheduledExecutorService clock;
    }

    private static final Map<Store, State> STATES = Collections.synchronizedMap(new WeakHashMap<>());

    private static State state(Store store) {
        synchronized (STATES) {
            return STATES.computeIfAbsent(store, k -> new State());
        }
    }

    public static void register(VenusServer server) {
        Store store = server.store();
        State state = state(store);
        state.socket = server.socket();
        state.clock = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "venus-stub-lecture-clock");
            t.setDaemon(true);
            return t;
        });
        state.clock.scheduleWithFixedDelay(() -> tickAll(store), 1, 1, TimeUnit.SECONDS);
        server.socket().onMessage("lecture_chat", (conn, msg) -> chat(store, conn, msg));

        server.route("GET", "/v2/lecture/getReadyLecture", LectureApi::readyList);
        server.route("GET", "/v2/lecture/queryList", LectureApi::query);
        server.route("GET", "/v2/lecture/getUserLectureList", LectureApi::userList);
        server.route("GET", "/v2/lecture/getLecture/{id}", LectureApi::detail);
        server.route("GET", "/v2/lecture/getApproveInfo/{id}", LectureApi::approveInfo);
        server.route("GET", "/v2/lecture/getMemberList/{id}", LectureApi::memberList);
        server.route("POST", "/v2/lecture/joinLecture/{id}", LectureApi::join);
        server.route("PUT", "/v2/lecture/quitLecture/{id}", LectureApi::quit);
        server.route("PUT", "/v2/lecture/cancel/{id}", LectureApi::cancel);
        server.route("POST", "/v2/lecture/uploadIcon", LectureApi::uploadIcon);
        server.route("GET", "/v2/lecture/icon/{iconId}", LectureApi::icon);
        server.route("POST", "/v2/lecture/{avatarId}/create", LectureApi::create);
        server.route("PUT", "/v2/lecture/update/{id}", LectureApi::update);
        server.route("PUT", "/v2/lecture/{avatarId}/update/{id}", LectureApi::editField);
        server.route("GET", "/v2/lecture/getControlInfo/{id}", LectureApi::controlInfo);
        server.route("PUT", "/v2/lecture/updateControlInfo/{id}", LectureApi::updateControl);
        server.route("PUT", "/v2/lecture/differences", LectureApi::differences);
        server.route("GET", "/h5/lecture/home", LectureApi::homePage);
        server.route("GET", "/h5/lecture/getUserLectureList/listener", req -> myPage(req, false));
        server.route("GET", "/h5/lecture/getUserLectureList/lecturer", req -> myPage(req, true));
        server.route("GET", "/h5/lecture/detail", LectureApi::detailPage);
        server.route("GET", "/h5/lecture/create", LectureApi::createPage);
    }

    // ------------------------------------------------------------------ test hooks

    /** A new lecture of the host's avatar, waiting for approval: free, no capacity limit, category 6. */
    public static Lecture create(Store store, long hostId, long avatarId, String topic, String startTime, int length) {
        State state = state(store);
        synchronized (state) {
            Lecture l = new Lecture(state.nextLectureId++, hostId, avatarId, Store.now());
            l.topic = topic;
            l.startTime = startTime;
            l.length = length;
            state.lectures.put(l.id, l);
            return l;
        }
    }

    public static Lecture lecture(Store store, long id) {
        State state = state(store);
        synchronized (state) {
            return state.lectures.get(id);
        }
    }

    public static List<Lecture> lectures(Store store) {
        State state = state(store);
        synchronized (state) {
            return new ArrayList<>(state.lectures.values());
        }
    }

    /** The staff approve a waiting lecture: it is ready (and runs at its time). */
    public static void approve(Store store, long id) {
        State state = state(store);
        synchronized (state) {
            Lecture l = state.lectures.get(id);
            if (l != null && WAITING.equals(l.process)) {
                l.process = READY;
                l.touch();
            }
        }
        tick(store, id);
    }

    /** The staff send a waiting lecture back to its host with a note (rearrange). */
    public static void reject(Store store, long id, String remarks) {
        State state = state(store);
        synchronized (state) {
            Lecture l = state.lectures.get(id);
            if (l != null && WAITING.equals(l.process)) {
                l.process = REARRANGE;
                l.approveRemarks = remarks;
                l.touch();
            }
        }
    }

    /** The member joins as the app's join would (no ticket taken); for setting up a lecture's audience. */
    public static void addMember(Store store, long id, long userId) {
        State state = state(store);
        synchronized (state) {
            Lecture l = state.lectures.get(id);
            if (l != null && !l.members.contains(userId)) {
                l.members.add(userId);
            }
        }
    }

    /** Moves the lecture's clock on by the minutes and sends the events that fall due. */
    public static void moveClock(Store store, long id, long minutes) {
        State state = state(store);
        synchronized (state) {
            Lecture l = state.lectures.get(id);
            if (l != null) {
                l.clockOffset += minutes * 60000L;
            }
        }
        tick(store, id);
    }

    /** An uploaded icon's bytes, or null. */
    public static byte[] iconData(Store store, String iconId) {
        State state = state(store);
        synchronized (state) {
            Icon icon = state.icons.get(iconId);
            return icon == null ? null : icon.data;
        }
    }

    // ------------------------------------------------------------------ the clock

    private static void tickAll(Store store) {
        try {
            for (Lecture l : lectures(store)) {
                tick(store, l.id);
            }
        } catch (RuntimeException e) {
            System.err.println("venus stub lectures: clock failed: " + e);
        }
    }

    /** Moves a ready or running lecture on by its clock, and tells its people. */
    private static void tick(Store store, long id) {
        State state = state(store);
        List<JSONObject> events = new ArrayList<>();
        List<Long> people;
        synchronized (state) {
            Lecture l = state.lectures.get(id);
            if (l == null || !(READY.equals(l.process) || RUNNING.equals(l.process))) {
                return;
            }
            long now = l.now();
            long start = l.startMillis();
            long end = start + l.length * 60000L;
            if (READY.equals(l.process) && now < start) {
                if (!l.soonSent && start - now <= SOON_MINUTES * 60000L) {
                    l.soonSent = true;
                    events.add(event(state, l, "lecture_start_soon", minutesUp(start - now)));
                }
            } else if (READY.equals(l.process)) {
                l.process = RUNNING;
                l.touch();
                if (now < end) {
                    events.add(event(state, l, "lecture_started", minutesUp(end - now)));
                }
            }
            if (RUNNING.equals(l.process) && now >= end) {
                l.process = FINISHED;
                l.touch();
                events.add(event(state, l, "lecture_finished", -1));
            }
            people = people(l);
        }
        for (JSONObject event : events) {
            for (long userId : people) {
                state.socket.send(userId, event);
            }
        }
    }

    private static int minutesUp(long ms) {
        return (int) ((ms + 59999) / 60000);
    }

    private static JSONObject event(State state, Lecture l, String eventId, int left) {
        JSONObject json = new JSONObject();
        Store.put(json, "id", state.nextMessageId++);
        Store.put(json, "msg_type", "lecture_event");
        Store.put(json, "lecture_event_id", eventId);
        Store.put(json, "lecture_id", l.id);
        if (left >= 0) {
            Store.put(json, "left", left);
        }
        return json;
    }

    /** The host and the members. */
    private static List<Long> people(Lecture l) {
        List<Long> list = new ArrayList<>();
        list.add(l.hostId);
        list.addAll(l.members);
        return list;
    }

    // ------------------------------------------------------------------ chat relay

    /** lecture_chat from the host or a member → every other one of them, as io/SocketClient reads it. */
    static void chat(Store store, ChatSocket.Connection conn, JSONObject msg) throws Exception {
        State state = state(store);
        long sender = conn.userId();
        String chatType = msg.optString("chat_type");
        JSONObject body = msg.optJSONObject(chatType);
        List<Long> people;
        long hostId = 0;
        JSONObject out = new JSONObject();
        String refusal = null;
        synchronized (state) {
            Lecture l = state.lectures.get(msg.optLong("lecture_id"));
            boolean isHost = l != null && l.hostId == sender;
            if (l == null || !(isHost || l.members.contains(sender))) {
                refusal = "您不是该讲座的成员";
            } else if (!(READY.equals(l.process) || RUNNING.equals(l.process))) {
                refusal = "讲座已结束";
            } else if (!isHost && l.controlled) {
                refusal = "主讲人已开启全员禁言";
            } else if (body == null || !Arrays.asList("text", "voice", "image", "video").contains(chatType)) {
                refusal = "消息格式错误";
            }
            if (refusal != null) {
                people = Collections.emptyList();
            } else {
                Store.put(out, "id", state.nextMessageId++);
                Store.put(out, "msg_type", "lecture_chat");
                Store.put(out, "chat_type", chatType);
                Store.put(out, "lecture_id", l.id);
                Store.put(out, "sender_type", isHost ? "host" : "guest");
                if (!isHost) {
                    Store.put(out, "user_id", sender);
                }
                Store.put(out, "date_time", Store.now());
                Store.put(out, chatType, body);
                people = people(l);
                people.remove(Long.valueOf(sender));
                hostId = l.hostId;
            }
        }
        if (refusal != null) {
            JSONObject error = new JSONObject();
            Store.put(error, "msg_type", "error");
            Store.put(error, "errcode", ERR_SPEAK);
            Store.put(error, "errmsg", refusal);
            conn.send(error);
            return;
        }
        for (long userId : people) {
            JSONObject copy = new JSONObject(out.toString());
            Store.put(copy, "receiver_type", userId == hostId ? "host" : "guest");
            state.socket.send(userId, copy);
        }
    }

    // ------------------------------------------------------------------ lists

    /** GET /v2/lecture/getReadyLecture?page&size → the ready lectures, soonest first. */
    static Object readyList(Request req) {
        Store.User me = req.user();
        return page(req, me, ready(req.store()));
    }

    /** The lectures open to join: the ready ones, soonest first. */
    private static List<Lecture> ready(Store store) {
        List<Lecture> list = new ArrayList<>();
        for (Lecture l : sorted(store)) {
            if (READY.equals(l.process)) {
                list.add(l);
            }
        }
        return list;
    }

    /** GET /v2/lecture/queryList?page&size&topic&avatar&categoryId&startDay&endDay → the approved lectures that match. */
    static Object query(Request req) {
        Store.User me = req.user();
        String topic = req.query("topic", "");
        String avatar = req.query("avatar", "");
        String category = req.query("categoryId", "");
        String startDay = req.query("startDay", "");
        String endDay = req.query("endDay", "");
        long from = startDay.isEmpty() ? Long.MIN_VALUE : dayOf(startDay);
        long to = endDay.isEmpty() ? Long.MAX_VALUE : dayOf(endDay) + 24 * 3600000L;
        List<Lecture> list = new ArrayList<>();
        for (Lecture l : sorted(req.store())) {
            boolean approved = READY.equals(l.process) || RUNNING.equals(l.process) || FINISHED.equals(l.process);
            long start = l.startMillis();
            if (approved && l.topic.contains(topic)
                    && (avatar.isEmpty() || avatar.equals(String.valueOf(l.avatarId)))
                    && (category.isEmpty() || category.equals(String.valueOf(l.category)))
                    && start >= from && start < to) {
                list.add(l);
            }
        }
        return page(req, me, list);
    }

    /** GET /v2/lecture/getUserLectureList?userIdentity=lecturer|listener&process&page&size (no process = all). */
    static Object userList(Request req) {
        Store.User me = req.user();
        boolean lecturer = "lecturer".equals(req.query("userIdentity"));
        return page(req, me, userLectures(req.store(), me, lecturer, req.query("process", "")));
    }

    /** The lectures the user hosts (lecturer) or has joined, in the process (empty: all). */
    private static List<Lecture> userLectures(Store store, Store.User me, boolean lecturer, String process) {
        List<Lecture> list = new ArrayList<>();
        for (Lecture l : sorted(store)) {
            boolean mine = lecturer ? l.hostId == me.id : l.members.contains(me.id);
            if (mine && (process.isEmpty() || process.equals(l.process))) {
                list.add(l);
            }
        }
        return list;
    }

    private static JSONObject page(Request req, Store.User me, List<Lecture> lectures) {
        List<JSONObject> list = new ArrayList<>();
        for (Lecture l : lectures) {
            list.add(lectureJson(req, l, me.id));
        }
        return VenusServer.page(list, req.page(), req.size());
    }

    private static List<Lecture> sorted(Store store) {
        List<Lecture> list = lectures(store);
        list.sort(Comparator.comparingLong(Lecture::startMillis).thenComparingLong(l -> l.id));
        return list;
    }

    // ------------------------------------------------------------------ one lecture

    /** GET /v2/lecture/getLecture/{id} → {lecture, threeListenerlist}. */
    static Object detail(Request req) {
        Store.User me = req.user();
        Lecture l = find(req);
        JSONObject json = new JSONObject();
        synchronized (state(req.store())) {
            Store.put(json, "lecture", lectureJson(req, l, me.id));
            Store.put(json, "threeListenerlist", new JSONArray(listeners(req.store(), l, 3)));
        }
        return json;
    }

    /** GET /v2/lecture/getApproveInfo/{id} → {remarks}: the staff's note of a lecture sent back (host only). */
    static Object approveInfo(Request req) {
        Store.User me = req.user();
        Lecture l = find(req);
        synchronized (state(req.store())) {
            if (l.hostId != me.id) {
                throw new ApiError(ERR_NOT_HOST, "只有主讲人可以查看审核意见");
            }
            if (!REARRANGE.equals(l.process)) {
                throw new ApiError(ERR_STATE, "该讲座没有未通过的审核意见");
            }
            JSONObject json = new JSONObject();
            Store.put(json, "id", l.id);
            Store.put(json, "remarks", l.approveRemarks);
            return json;
        }
    }

    /** GET /v2/lecture/getMemberList/{id}?pageOrNot=true&page&size → {lecturer, listenerPage}; pageOrNot=false → {lecturer, listenerList}. */
    static Object memberList(Request req) {
        req.user();
        Lecture l = find(req);
        Store store = req.store();
        JSONObject json = new JSONObject();
        synchronized (state(store)) {
            Store.Avatar avatar = store.avatar(l.avatarId);
            Store.put(json, "lecturer", avatar == null ? null : store.avatarJson(avatar));
            List<JSONObject> listeners = listeners(store, l, Integer.MAX_VALUE);
            if ("false".equals(req.query("pageOrNot"))) {
                Store.put(json, "listenerList", new JSONArray(listeners));
            } else {
                Store.put(json, "listenerPage", VenusServer.page(listeners, req.page(), req.size()));
            }
        }
        return json;
    }

    private static List<JSONObject> listeners(Store store, Lecture l, int max) {
        List<JSONObject> list = new ArrayList<>();
        for (long userId : l.members) {
            Store.User u = store.user(userId);
            if (u != null && list.size() < max) {
                list.add(store.playerJson(u));
            }
        }
        return list;
    }

    /** POST /v2/lecture/joinLecture/{id}: a ready lecture, not full; the ticket is paid from the wallet. */
    static Object join(Request req) {
        Store.User me = req.user();
        Lecture l = find(req);
        Store store = req.store();
        synchronized (state(store)) {
            if (l.hostId == me.id) {
                throw new ApiError(ERR_JOINED, "您是该讲座的主讲人");
            }
            if (l.members.contains(me.id)) {
                throw new ApiError(ERR_JOINED, "您已加入该讲座");
            }
            if (!READY.equals(l.process)) {
                throw new ApiError(ERR_STATE, "该讲座现在不能加入");
            }
            if (l.capacityLimit && l.members.size() >= l.capacity) {
                throw new ApiError(ERR_FULL, "讲座人数已满");
            }
            if (l.payNeed && l.ticketPrice > 0) {
                WalletApi.Bill bill = WalletApi.spend(store, me.id, l.ticketPrice, WalletApi.BILL_ORDER,
                        "讲座门票：" + l.topic);
                if (bill == null) {
                    throw new ApiError(ERR_BALANCE, "余额不足，请先充值");
                }
                JSONObject order = new JSONObject();
                Store.put(order, "id", l.id);
                Store.put(order, "quantity", l.ticketPrice);
                Store.put(order, "createTime", Store.now());
                Store.put(order, "lecture", lectureJson(req, l, me.id));
                bill.order = order;
            }
            l.members.add(me.id);
            return lectureJson(req, l, me.id);
        }
    }

    /** PUT /v2/lecture/quitLecture/{id}: a member leaves a lecture before it starts (the ticket is not refunded). */
    static Object quit(Request req) {
        Store.User me = req.user();
        Lecture l = find(req);
        synchronized (state(req.store())) {
            if (!l.members.contains(me.id)) {
                throw new ApiError(ERR_NOT_MEMBER, "您没有加入该讲座");
            }
            if (!READY.equals(l.process)) {
                throw new ApiError(ERR_STATE, "讲座已开始或已结束，不能退出");
            }
            l.members.remove(Long.valueOf(me.id));
            return lectureJson(req, l, me.id);
        }
    }

    /** PUT /v2/lecture/cancel/{id} → {id, process}: the host cancels a lecture that has not started. */
    static Object cancel(Request req) {
        Store.User me = req.user();
        Lecture l = find(req);
        synchronized (state(req.store())) {
            if (l.hostId != me.id) {
                throw new ApiError(ERR_NOT_HOST, "只有主讲人可以取消讲座");
            }
            if (!(READY.equals(l.process) || WAITING.equals(l.process) || REARRANGE.equals(l.process))) {
                throw new ApiError(ERR_STATE, "讲座已开始或已结束，不能取消");
            }
            l.process = CANCELLED;
            l.touch();
            return lectureJson(req, l, me.id);
        }
    }

    // ------------------------------------------------------------------ icons, create, update

    /** POST /v2/lecture/uploadIcon (multipart, part fileUpload) → {iconId}. */
    static Object uploadIcon(Request req) throws Exception {
        req.user();
        FilePart file = req.file("fileUpload");
        if (file == null || file.data.length == 0) {
            throw new ApiError(ERR_NO_FILE, "请选择图片");
        }
        State state = state(req.store());
        String iconId;
        synchronized (state) {
            iconId = String.valueOf(state.nextIconId++);
            String type = file.contentType.startsWith("image/") ? file.contentType : "image/jpeg";
            state.icons.put(iconId, new Icon(type, file.data));
        }
        JSONObject json = new JSONObject();
        Store.put(json, "iconId", iconId);
        return json;
    }

    /** GET /v2/lecture/icon/{iconId} → the image. */
    static Object icon(Request req) {
        State state = state(req.store());
        synchronized (state) {
            Icon icon = state.icons.get(req.param("iconId"));
            if (icon == null) {
                throw new ApiError(ERR_NOT_FOUND, "图片不存在");
            }
            return new VenusServer.Bytes(icon.contentType, icon.data);
        }
    }

    /** POST /v2/lecture/{avatarId}/create → {id, topic, process, icon, updateTime, ...}: waits for approval. */
    static Object create(Request req) throws Exception {
        Store.User me = req.user();
        Store store = req.store();
        Store.Avatar avatar = store.avatar(req.paramLong("avatarId"));
        if (avatar == null || avatar.ownerId != me.id) {
            throw new ApiError(ERR_AVATAR, "请选择您自己的化身主讲");
        }
        State state = state(store);
        synchronized (state) {
            Lecture l = new Lecture(state.nextLectureId, me.id, avatar.id, Store.now());
            apply(state, l, req.form());
            state.nextLectureId++;
            state.lectures.put(l.id, l);
            return lectureJson(req, l, me.id);
        }
    }

    /** PUT /v2/lecture/update/{id} (JSON) → {id, process, ...}: the host's new version of a lecture not yet approved. */
    static Object update(Request req) throws Exception {
        Store.User me = req.user();
        Lecture l = find(req);
        State state = state(req.store());
        synchronized (state) {
            if (l.hostId != me.id) {
                throw new ApiError(ERR_NOT_HOST, "只有主讲人可以修改讲座");
            }
            if (!(WAITING.equals(l.process) || REARRANGE.equals(l.process))) {
                throw new ApiError(ERR_STATE, "讲座已通过审核，不能修改");
            }
            Lecture checked = new Lecture(l.id, l.hostId, l.avatarId, l.createTime);
            apply(state, checked, req.form());
            apply(state, l, req.form());
            l.process = WAITING;
            l.approveRemarks = "";
            l.touch();
            return lectureJson(req, l, me.id);
        }
    }

    /** The fields of the create form (all strings: capacityLimit, payNeed, capacity, ticketPrice, icon, ...). */
    private static void apply(State state, Lecture l, Map<String, String> form) {
        String topic = trim(form.get("topic"));
        if (topic.isEmpty()) {
            throw new ApiError(ERR_FIELD, "请填写讲座名称");
        }
        String icon = trim(form.get("icon"));
        if (!state.icons.containsKey(icon)) {
            throw new ApiError(ERR_FIELD, "请上传讲座头像");
        }
        String startTime = trim(form.get("startTime"));
        if (parseTime(startTime) == Long.MIN_VALUE) {
            throw new ApiError(ERR_FIELD, "开始时间格式错误");
        }
        if (parseTime(startTime) <= System.currentTimeMillis()) {
            throw new ApiError(ERR_FIELD, "开始时间必须晚于现在");
        }
        int length = number(form.get("length"), "讲座时长");
        int category = number(form.get("category"), "讲座类别");
        if (category > 6) {
            throw new ApiError(ERR_FIELD, "讲座类别错误");
        }
        boolean capacityLimit = "true".equals(trim(form.get("capacityLimit")));
        boolean payNeed = "true".equals(trim(form.get("payNeed")));
        l.topic = topic;
        l.icon = icon;
        l.remarks = trim(form.get("remarks"));
        l.startTime = startTime;
        l.length = length;
        l.category = category;
        l.capacityLimit = capacityLimit;
        l.capacity = capacityLimit ? number(form.get("capacity"), "讲座人数") : 0;
        l.payNeed = payNeed;
        l.ticketPrice = payNeed ? number(form.get("ticketPrice"), "讲座价格") : 0;
    }

    /** PUT /v2/lecture/{avatarId}/update/{id} {icon|topic|remarks}: the host edits one field (EditGroup* screens). */
    static Object editField(Request req) throws Exception {
        Store.User me = req.user();
        Lecture l = find(req);
        State state = state(req.store());
        Map<String, String> form = req.form();
        synchronized (state) {
            if (l.hostId != me.id || !req.param("avatarId").equals(String.valueOf(l.avatarId))) {
                throw new ApiError(ERR_NOT_HOST, "只有主讲人可以修改讲座");
            }
            if (FINISHED.equals(l.process) || CANCELLED.equals(l.process)) {
                throw new ApiError(ERR_STATE, "讲座已结束，不能修改");
            }
            if (form.containsKey("topic")) {
                if (trim(form.get("topic")).isEmpty()) {
                    throw new ApiError(ERR_FIELD, "请填写讲座名称");
                }
                l.topic = trim(form.get("topic"));
            }
            if (form.containsKey("remarks")) {
                l.remarks = trim(form.get("remarks"));
            }
            if (form.containsKey("icon")) {
                if (!state.icons.containsKey(trim(form.get("icon")))) {
                    throw new ApiError(ERR_FIELD, "请上传讲座头像");
                }
                l.icon = trim(form.get("icon"));
            }
            l.touch();
            return lectureJson(req, l, me.id);
        }
    }

    // ------------------------------------------------------------------ speaking control

    /** GET /v2/lecture/getControlInfo/{id} → {controlInfo}: whether only the host may speak. */
    static Object controlInfo(Request req) {
        Store.User me = req.user();
        Lecture l = find(req);
        synchronized (state(req.store())) {
            if (l.hostId != me.id && !l.members.contains(me.id)) {
                throw new ApiError(ERR_NOT_MEMBER, "您没有加入该讲座");
            }
            JSONObject json = new JSONObject();
            Store.put(json, "controlInfo", l.controlled);
            return json;
        }
    }

    /** PUT /v2/lecture/updateControlInfo/{id}?controlled=true|false: the host mutes or frees the listeners. */
    static Object updateControl(Request req) throws Exception {
        Store.User me = req.user();
        Lecture l = find(req);
        State state = state(req.store());
        String controlled = req.query("controlled", req.field("controlled"));
        JSONObject event;
        List<Long> people;
        synchronized (state) {
            if (l.hostId != me.id) {
                throw new ApiError(ERR_NOT_HOST, "只有主讲人可以设置禁言");
            }
            if (!(READY.equals(l.process) || RUNNING.equals(l.process))) {
                throw new ApiError(ERR_STATE, "讲座已结束");
            }
            if (!"true".equals(controlled) && !"false".equals(controlled)) {
                throw new ApiError(ERR_FIELD, "参数错误：controlled");
            }
            l.controlled = "true".equals(controlled);
            event = event(state, l, "lecture_speak_controll", -1);
            Store.put(event, "controlled", l.controlled);
            people = people(l);
        }
        for (long userId : people) {
            state.socket.send(userId, event);
        }
        return null;
    }

    // ------------------------------------------------------------------ sync

    /** PUT /v2/lecture/differences [{id, ts}] → [{id, topic, process, relation, icon, updateTime}] of the changed or new. */
    static Object differences(Request req) throws Exception {
        Store.User me = req.user();
        JSONArray known = req.jsonArrayBody();
        Map<Long, Long> ts = new HashMap<>();
        for (int i = 0; i < known.length(); i++) {
            JSONObject item = known.optJSONObject(i);
            if (item != null) {
                ts.put(item.optLong("id"), item.optLong("ts"));
            }
        }
        JSONArray list = new JSONArray();
        for (Lecture l : sorted(req.store())) {
            synchronized (state(req.store())) {
                String relation = l.hostId == me.id ? "lecturer" : l.members.contains(me.id) ? "listener" : null;
                Long knownTs = ts.get(l.id);
                if (relation != null && (knownTs == null || knownTs != l.updateTime)) {
                    JSONObject json = new JSONObject();
                    Store.put(json, "id", l.id);
                    Store.put(json, "topic", l.topic);
                    Store.put(json, "process", l.process);
                    Store.put(json, "relation", relation);
                    Store.put(json, "icon", iconUrl(req, l));
                    Store.put(json, "updateTime", l.updateTime);
                    list.put(json);
                }
            }
        }
        return list;
    }

    // ------------------------------------------------------------------ H5 pages

    /**
     * The script of every lecture page: the token (also left as a cookie, for the detail page the bridge opens after
     * create, whose address has none), the call of this API with it (an error is shown by NativeApp.show), and
     * group(l): an answer's lecture as NativeApp_group's onPost* read it (host {id}, updateTime "yyyy-MM-dd HH:mm:ss").
     */
    private static final String SCRIPT = "<script>\n"
            + "var token = \"%s\";\n"
            + "document.cookie = \"token=\" + token + \"; path=/h5\";\n"
            + "function api(method, path, body, done) {\n"
            + "    var x = new XMLHttpRequest();\n"
            + "    x.open(method, path + \"?token=\" + token);\n"
            + "    if (typeof body == \"string\") x.setRequestHeader(\"Content-Type\", \"application/json\");\n"
            + "    x.onload = function () {\n"
            + "        var answer = JSON.parse(x.responseText);\n"
            + "        if (answer.errcode) NativeApp.show(answer.errmsg); else done(answer);\n"
            + "    };\n"
            + "    x.send(body);\n"
            + "}\n"
            + "function group(l) {\n"
            + "    var t = new Date(l.updateTime), two = function (n) { return (n < 10 ? \"0\" : \"\") + n; };\n"
            + "    l.host = {id: l.hostId};\n"
            + "    l.updateTime = t.getFullYear() + \"-\" + two(t.getMonth() + 1) + \"-\" + two(t.getDate()) + \" \"\n"
            + "            + two(t.getHours()) + \":\" + two(t.getMinutes()) + \":\" + two(t.getSeconds());\n"
            + "    return JSON.stringify(l);\n"
            + "}\n"
            + "</script>\n";

    /** The page's token: token= of its address, else the cookie an earlier lecture page left. */
    private static String pageToken(Request req) {
        String token = req.token();
        String cookie = req.header("Cookie");
        if (token == null && cookie != null) {
            for (String c : cookie.split(";")) {
                if (c.trim().startsWith("token=")) {
                    token = c.trim().substring("token=".length());
                }
            }
        }
        return token;
    }

    /** A lecture page of the signed-in user: the script with the token, then the body. */
    private static VenusServer.Html lecturePage(String token, String title, String body) {
        return VenusServer.html(title, String.format(SCRIPT, VenusServer.escape(token)) + body);
    }

    /** GET /h5/lecture/home?token= (H5GroupEntryActivity): the lectures open to join, each opening its detail. */
    static Object homePage(Request req) {
        String token = pageToken(req);
        Store.User me = req.store().userByToken(token);
        if (me == null) {
            return VenusServer.html("讲座", "<p>登录已失效，请重新登录</p>");
        }
        return lecturePage(token, "讲座", list(req, token, me, ready(req.store()), "现在没有可以加入的讲座"));
    }

    /** GET /h5/lecture/getUserLectureList/listener|lecturer?token= (H5MyGroupActivity): the lectures I joined / host. */
    static Object myPage(Request req, boolean lecturer) {
        String title = lecturer ? "我主讲的讲座" : "我参加的讲座";
        String token = pageToken(req);
        Store.User me = req.store().userByToken(token);
        if (me == null) {
            return VenusServer.html(title, "<p>登录已失效，请重新登录</p>");
        }
        return lecturePage(token, title, list(req, token, me, userLectures(req.store(), me, lecturer, ""),
                lecturer ? "你还没有主讲讲座" : "你还没有参加讲座"));
    }

    /** The lectures as links to their detail pages, with their host, time, people, ticket and state. */
    private static String list(Request req, String token, Store.User me, List<Lecture> lectures, String none) {
        if (lectures.isEmpty()) {
            return "<p>" + none + "</p>";
        }
        StringBuilder html = new StringBuilder("<ul>\n");
        synchronized (state(req.store())) {
            for (Lecture l : lectures) {
                html.append("<li><a href=\"/h5/lecture/detail?id=").append(l.id).append("&amp;token=")
                        .append(VenusServer.escape(token)).append("\">").append(VenusServer.escape(l.topic)).append("</a> ")
                        .append(VenusServer.escape(summary(req.store(), l, me))).append("</li>\n");
            }
        }
        return html.append("</ul>").toString();
    }

    /** "主讲：… · 开始：… · 60分钟 · 人数：3/20 · 门票：10 TA币 · 待进行" as the app's lecture lists show it. */
    private static String summary(Store store, Lecture l, Store.User me) {
        Store.Avatar avatar = store.avatar(l.avatarId);
        String state = l.members.contains(me.id) && READY.equals(l.process) ? "已加入" : processText(l.process);
        return "主讲：" + (avatar == null ? "" : avatar.name) + " · 开始：" + l.startTime + " · " + l.length + "分钟"
                + " · 人数：" + l.members.size() + (l.capacityLimit ? "/" + l.capacity : "")
                + " · 门票：" + (l.payNeed ? l.ticketPrice + " TA币" : "免费") + " · " + state;
    }

    /** The process as GroupLectureItemAdapter shows it. */
    private static String processText(String process) {
        switch (process) {
            case READY: return "待进行";
            case RUNNING: return "进行中";
            case FINISHED: return "已结束";
            case CANCELLED: return "已取消";
            case WAITING: return "审核中";
            default: return "未通过";
        }
    }

    /**
     * GET /h5/lecture/detail?id= (token= or the cookie): one lecture and the actions open to this user, each through
     * this API and then NativeApp_group: join, quit, cancel (then the page reloads), enter, and the host's update form.
     */
    static Object detailPage(Request req) {
        String token = pageToken(req);
        Store store = req.store();
        Store.User me = store.userByToken(token);
        if (me == null) {
            return VenusServer.html("讲座详情", "<p>登录已失效，请重新登录</p>");
        }
        Lecture l = lecture(store, req.queryInt("id", 0));
        if (l == null) {
            return VenusServer.html("讲座详情", "<p>讲座不存在</p>");
        }
        StringBuilder html = new StringBuilder();
        synchronized (state(store)) {
            boolean host = l.hostId == me.id;
            boolean member = l.members.contains(me.id);
            String done = "function (l) { NativeApp_group.%s(group(l)); location.reload(); }";
            html.append("<h1>").append(VenusServer.escape(l.topic)).append("</h1>\n");
            if (!l.icon.isEmpty()) {
                html.append("<p><img src=\"").append(VenusServer.escape(iconUrl(req, l))).append("\" alt=\"讲座头像\"></p>\n");
            }
            html.append("<p>").append(VenusServer.escape(summary(store, l, me))).append("</p>\n")
                    .append("<p>类别：").append(CATEGORIES[l.category]).append("</p>\n")
                    .append("<p>简介：").append(VenusServer.escape(l.remarks)).append("</p>\n");
            if (host && REARRANGE.equals(l.process)) {
                html.append("<p>审核意见：").append(VenusServer.escape(l.approveRemarks)).append("</p>\n");
            }
            html.append("<p>\n");
            if (!host && !member && READY.equals(l.process)) {
                html.append(button("加入讲座", "POST", "joinLecture", l, String.format(done, "onPostJoin")));
            }
            if (member && READY.equals(l.process)) {
                html.append(button("退出讲座", "PUT", "quitLecture", l, String.format(done, "onPostQuit")));
            }
            if ((host || member) && (READY.equals(l.process) || RUNNING.equals(l.process))) {
                html.append("<button onclick=\"NativeApp_group.enter(").append(l.id).append(")\">进入讲座</button>\n");
            }
            if (host && (READY.equals(l.process) || WAITING.equals(l.process) || REARRANGE.equals(l.process))) {
                html.append(button("撤销讲座", "PUT", "cancel", l, String.format(done, "onPostCancel")));
            }
            if (host && (WAITING.equals(l.process) || REARRANGE.equals(l.process))) {
                html.append("<a href=\"/h5/lecture/create?id=").append(l.id).append("&amp;token=")
                        .append(VenusServer.escape(token)).append("\">修改讲座</a>\n");
            }
            html.append("</p>");
        }
        return lecturePage(token, "讲座详情", html.toString());
    }

    private static String button(String text, String method, String action, Lecture l, String done) {
        return "<button onclick=\"api('" + method + "', '/v2/lecture/" + action + "/" + l.id + "', null, " + done
                + ")\">" + text + "</button>\n";
    }

    /**
     * GET /h5/lecture/create?token= (the hall's menu): the form of a new lecture (POST /v2/lecture/{avatarId}/create,
     * then onPostCreate); with id= the host's lecture not yet approved (PUT /v2/lecture/update/{id}, then onPostUpdate
     * and back to the detail page). A chosen picture is uploaded first (uploadIcon).
     */
    static Object createPage(Request req) {
        String token = pageToken(req);
        Store store = req.store();
        Store.User me = store.userByToken(token);
        String id = req.query("id");
        String title = id == null ? "创建讲座" : "修改讲座";
        if (me == null) {
            return VenusServer.html(title, "<p>登录已失效，请重新登录</p>");
        }
        Lecture l = id == null ? new Lecture(0, me.id, 0, "") : lecture(store, req.queryInt("id", 0));
        if (l == null || l.hostId != me.id) {
            return VenusServer.html(title, "<p>只有主讲人可以修改讲座</p>");
        }
        StringBuilder avatars = new StringBuilder();
        for (Store.Avatar a : store.avatarsOf(me.id)) {
            if (a.active) {
                avatars.append("<option value=\"").append(a.id).append("\">").append(VenusServer.escape(a.name))
                        .append("</option>");
            }
        }
        if (id == null && avatars.length() == 0) {
            return lecturePage(token, title, "<p>请先创建一个化身，再由它主讲讲座</p>");
        }
        StringBuilder html = new StringBuilder("<form onsubmit=\"save(); return false;\">\n");
        if (id == null) {
            html.append("<p>主讲化身：<select name=\"avatar\">").append(avatars).append("</select></p>\n");
        }
        synchronized (state(store)) {
            StringBuilder categories = new StringBuilder();
            for (int i = 1; i < CATEGORIES.length; i++) {
                categories.append("<option value=\"").append(i).append(i == l.category ? "\" selected>" : "\">")
                        .append(CATEGORIES[i]).append("</option>");
            }
            html.append("<p>讲座名称：<input name=\"topic\" value=\"").append(VenusServer.escape(l.topic)).append("\"></p>\n")
                    .append("<p>讲座简介：<textarea name=\"remarks\">").append(VenusServer.escape(l.remarks)).append("</textarea></p>\n")
                    .append("<p>讲座头像：<input type=\"file\" name=\"fileUpload\" accept=\"image/*\">")
                    .append("<input type=\"hidden\" name=\"icon\" value=\"").append(VenusServer.escape(l.icon)).append("\"></p>\n")
                    .append("<p>开始时间：<input name=\"startTime\" placeholder=\"").append(TIME_FORMAT).append("\" value=\"")
                    .append(VenusServer.escape(l.startTime)).append("\"></p>\n")
                    .append("<p>时长（分钟）：<input name=\"length\" value=\"").append(l.length == 0 ? "" : l.length).append("\"></p>\n")
                    .append("<p>类别：<select name=\"category\">").append(categories).append("</select></p>\n")
                    .append("<p><label><input type=\"checkbox\" name=\"capacityLimit\"").append(l.capacityLimit ? " checked" : "")
                    .append(">限制人数</label> <input name=\"capacity\" value=\"").append(l.capacity == 0 ? "" : l.capacity).append("\"></p>\n")
                    .append("<p><label><input type=\"checkbox\" name=\"payNeed\"").append(l.payNeed ? " checked" : "")
                    .append(">收费</label> 门票（TA币）：<input name=\"ticketPrice\" value=\"")
                    .append(l.ticketPrice == 0 ? "" : l.ticketPrice).append("\"></p>\n");
        }
        html.append("<p><button>").append(id == null ? "创建讲座" : "保存修改").append("</button></p>\n</form>\n<script>\n")
                .append("function field(name) { return document.getElementsByName(name)[0]; }\n")
                .append("function save() {\n")
                .append("    if (field(\"fileUpload\").files.length == 0) { send(field(\"icon\").value); return; }\n")
                .append("    var data = new FormData();\n")
                .append("    data.append(\"fileUpload\", field(\"fileUpload\").files[0]);\n")
                .append("    api(\"POST\", \"/v2/lecture/uploadIcon\", data, function (answer) { send(answer.iconId); });\n")
                .append("}\n")
                .append("function send(icon) {\n")
                .append("    var body = JSON.stringify({topic: field(\"topic\").value, remarks: field(\"remarks\").value,\n")
                .append("        icon: icon, startTime: field(\"startTime\").value, length: field(\"length\").value,\n")
                .append("        category: field(\"category\").value, capacityLimit: String(field(\"capacityLimit\").checked),\n")
                .append("        capacity: field(\"capacity\").value, payNeed: String(field(\"payNeed\").checked),\n")
                .append("        ticketPrice: field(\"ticketPrice\").value});\n");
        if (id == null) {
            html.append("    api(\"POST\", \"/v2/lecture/\" + field(\"avatar\").value + \"/create\", body, ")
                    .append("function (l) { NativeApp_group.onPostCreate(group(l)); });\n");
        } else {
            html.append("    api(\"PUT\", \"/v2/lecture/update/").append(l.id).append("\", body, ")
                    .append("function (l) { NativeApp_group.onPostUpdate(group(l)); NativeApp.closeWindow(true); });\n");
        }
        html.append("}\n</script>");
        return lecturePage(token, title, html.toString());
    }

    // ------------------------------------------------------------------ JSON and helpers

    /** A lecture as domain.GroupLecture reads it. */
    private static JSONObject lectureJson(Request req, Lecture l, long viewerId) {
        Store store = req.store();
        JSONObject json = new JSONObject();
        Store.put(json, "id", l.id);
        Store.put(json, "hostId", l.hostId);
        Store.Avatar avatar = store.avatar(l.avatarId);
        Store.put(json, "avatar", avatar == null ? null : store.avatarJson(avatar));
        Store.put(json, "topic", l.topic);
        Store.put(json, "remarks", l.remarks);
        Store.put(json, "icon", iconUrl(req, l));
        Store.put(json, "capacityLimit", l.capacityLimit);
        Store.put(json, "capacity", l.capacity);
        Store.put(json, "count", l.members.size());
        Store.put(json, "payNeed", l.payNeed);
        Store.put(json, "ticketPrice", l.ticketPrice);
        Store.put(json, "createTime", l.createTime);
        Store.put(json, "startTime", l.startTime);
        Store.put(json, "length", l.length);
        Store.put(json, "time", READY.equals(l.process) ? Math.max(0, l.startMillis() - l.now()) : 0);
        Store.put(json, "category", l.category);
        Store.put(json, "lectureCategory", l.category >= 1 && l.category <= 6 ? CATEGORIES[l.category] : "");
        Store.put(json, "process", l.process);
        Store.put(json, "hasJoin", l.members.contains(viewerId));
        Store.put(json, "updateTime", l.updateTime);
        return json;
    }

    /** The icon's address on this server (GroupLecture.getIcon takes a full address as it is). */
    private static String iconUrl(Request req, Lecture l) {
        return l.icon.isEmpty() ? "" : "http://" + req.header("Host") + "/v2/lecture/icon/" + l.icon;
    }

    private static Lecture find(Request req) {
        Lecture l = lecture(req.store(), req.paramLong("id"));
        if (l == null) {
            throw new ApiError(ERR_NOT_FOUND, "讲座不存在");
        }
        return l;
    }

    private static String trim(String s) {
        return s == null ? "" : s.trim();
    }

    private static int number(String value, String what) {
        try {
            int n = Integer.parseInt(trim(value));
            if (n > 0) {
                return n;
            }
        } catch (NumberFormatException e) {
            // below
        }
        throw new ApiError(ERR_FIELD, what + "错误");
    }

    static long parseTime(String text) {
        try {
            SimpleDateFormat format = new SimpleDateFormat(TIME_FORMAT);
            format.setLenient(false);
            return format.parse(text).getTime();
        } catch (ParseException | NullPointerException e) {
            return Long.MIN_VALUE;
        }
    }

    private static long dayOf(String text) {
        long t = parseTime(text.length() == 10 ? text + " 00:00:00" : text);
        if (t == Long.MIN_VALUE) {
            throw new ApiError(ERR_FIELD, "日期格式错误");
        }
        return t;
    }

    /** "yyyy-MM-dd HH:mm:ss" of a time (for tests that pick a start time). */
    public static String format(long time) {
        return new SimpleDateFormat(TIME_FORMAT).format(new Date(time));
    }
}
