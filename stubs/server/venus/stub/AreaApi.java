// Stand-in for the Venus backend: service areas (prefectures) and certificates. The areas and the certificate types come
// from the catalogue (prefectures, certificates). A user binds an identity in an area with one of its identity codes,
// and enters an area by one of the ways it offers: directly (paid from the wallet when the area has a price), by an
// entering code (each code once), or by review of uploaded files (decided by staff: a test's own call, decideEntry).
// The certification record (base info with the ID card photos, qualifications, work and training history) is saved
// section by section; an application for a certificate takes a copy of it and waits for staff (review). Uploaded review
// files are served back at /v2/reviewFiles/{id}. Callers: activity/localarea/* (CertificateInfoActivity, the LocalArea*
// screens, MyLocalAreaListActivity, MyCertificateActivity, RenzhengDetailActivity, the Apply* steps,
// CertificateInfoDetailActivity), UserInfoNewActivity (completion), ChooseAvatarOrgNewActivity and
// ChooseCharactersActivity (entered areas, an area's characters) through data/ServiceManagerLocalArea; the H5 pages of
// the side menu's 申请认证 (/h5/certs) and of H5MyRegionActivity (/h5/prefecture/getPrefectureList/...).
package venus.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import venus.stub.VenusServer.ApiError;
import venus.stub.VenusServer.FilePart;
import venus.stub.VenusServer.Request;

public class AreaApi {

    public static final int ERR_NOT_FOUND = 48001;
    public static final int ERR_CODE = 48002;
    public static final int ERR_STATE = 48003;
    public static final int ERR_WAY = 48004;
    public static final int ERR_BALANCE = 48005;
    public static final int ERR_NO_FILE = 48006;
    public static final int ERR_FIELD = 48007;
    public static final int ERR_INCOMPLETE = 48008;

    /** A user's standing in an area, as LocalArea.status is read (LocalAreaItemAdapter, LocalAreaDetailActivity). */
    public static final int NONE = 0;
    public static final int BOUND = 1;
    public static final int REVIEWING = 2;
    public static final int ENTERED = 3;

    /** Certificate application status, as MyCertificateActivity and RenzhengDetailActivity compare it. */
    public static final String UNAPPLIED = "unapplyed";
    public static final String UNREVIEWED = "unreviewed";
    public static final String AUTHENTICATED = "authenticated";
    public static final String UNPASSED = "unpassed";

    /** billingType of the bill of a paid entering (the app shows it without a type text). */
    public static final int BILL_PREFECTURE = 8;

    /** The file kinds of POST /v2/certification/uploadReviewFile/{filename}. */
    private static final List<String> FILE_KINDS = List.of("idcardFront", "idcardBack", "proQualication",
            "trainHistory", "other");

    private static final String DATE = "\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?";

    /**
     * A list section of the certification record: its list and id keys as the app sends them, the fields (sent key,
     * shown key, message when missing), the file field and the kind of upload it takes.
     */
    private static class Section {
        final String list;
        final String idKey;
        final String[][] fields;
        final String fileKey;
        final String fileKind;

        Section(String list, String idKey, String fileKey, String fileKind, String[][] fields) {
            this.list = list;
            this.idKey = idKey;
            this.fileKey = fileKey;
            this.fileKind = fileKind;
            this.fields = fields;
        }
    }

    private static final Section PRO = new Section("proList", "proId", "proScan", "proQualication", new String[][] {
            {"proName", "name", "请填写资质名称"}, {"proNumber", "number", "请填写证书编号"}});
    private static final Section WORK = new Section("workList", "workingId", null, null, new String[][] {
            {"workingBegin", "beginTime", "请选择工作开始时间"}, {"workingEnd", "endTime", "请选择工作结束时间"},
            {"workingOrg", "organization", "请填写单位名称"}, {"workingJob", "job", "请填写职务名称"}});
    private static final Section TRAIN = new Section("trainList", "trainId", "trainScan", "trainHistory",
            new String[][] {{"trainBegin", "beginTime", "请选择培训开始时间"}, {"trainEnd", "endTime", "请选择培训结束时间"},
                    {"trainCourse", "courseName", "请填写培训课程名称"}, {"trainInstitution", "institution", "请填写培训机构名称"}});

    /** The base info keys of PUT /v2/baseInfo/updateInfo (and GET getInfo). */
    private static final List<String> BASE_KEYS = List.of("phone", "realname", "idcard", "idcardFront", "idcardBack",
            "country", "city");

    /** An uploaded review file (ID card photo, scan, attachment). */
    public static class Upload {
        public final String id;
        public final long ownerId;
        public final String kind;
        public final String filename;
        public final String contentType;
        public final byte[] data;

        Upload(String id, long ownerId, String kind, String filename, String contentType, byte[] data) {
            this.id = id;
            this.ownerId = ownerId;
            this.kind = kind;
            this.filename = filename;
            this.contentType = contentType;
            this.data = data;
        }
    }

    /** One entry of a list section: its id and its fields by the keys the app reads (scan = an upload id). */
    private static class Row {
        final long id;
        final Map<String, String> fields = new LinkedHashMap<>();

        Row(long id) {
            this.id = id;
        }
    }

    /** A user's membership of an area (staff may end it). */
    private static class Entry {
        boolean ended;
    }

    /** A user's certification record, and copies of it taken by the applications. */
    private static class Record {
        final Map<String, String> base = new LinkedHashMap<>();
        final Map<Section, List<Row>> rows = new HashMap<>();
        final List<String> others = new ArrayList<>();
        String status = UNAPPLIED;
        long applicationId;
        String applyTime = "";
        String approveTime = "";

        List<Row> rows(Section s) {
            return rows.computeIfAbsent(s, k -> new ArrayList<>());
        }

        Record copy() {
            Record r = new Record();
            r.base.putAll(base);
            for (Map.Entry<Section, List<Row>> e : rows.entrySet()) {
                for (Row row : e.getValue()) {
                    Row c = new Row(row.id);
                    c.fields.putAll(row.fields);
                    r.rows(e.getKey()).add(c);
                }
            }
            return r;
        }
    }

    private static class State {
        long nextId = 1;
        final Map<String, Upload> uploads = new LinkedHashMap<>();
        /** area id → the users who bound an identity in it. */
        final Map<Long, Set<Long>> identities = new HashMap<>();
        final Map<Long, Map<Long, Entry>> entries = new HashMap<>();
        /** area id → user id → the files of the entering review waiting for staff. */
        final Map<Long, Map<Long, List<String>>> reviews = new HashMap<>();
        /** "areaId:code" of the entering codes used. */
        final Set<String> usedCodes = new HashSet<>();
        final Map<Long, Record> records = new HashMap<>();
        /** user id → certificate id → the application (a copy of the record when it was made). */
        final Map<Long, Map<Long, Record>> applications = new HashMap<>();

        Record record(long userId) {
            return records.computeIfAbsent(userId, k -> new Record());
        }

        int standing(long areaId, long userId) {
            Entry e = entries.getOrDefault(areaId, Collections.emptyMap()).get(userId);
            if (e != null && !e.ended) {
                return ENTERED;
            }
            if (reviews.getOrDefault(areaId, Collections.emptyMap()).containsKey(userId)) {
                return REVIEWING;
            }
            return identities.getOrDefault(areaId, Collections.emptySet()).contains(userId) ? BOUND : NONE;
        }
    }

    private static final Map<Store, State> STATES = Collections.synchronizedMap(new WeakHashMap<>());

    private static State state(Store store) {
        synchronized (STATES) {
            return STATES.computeIfAbsent(store, k -> new State());
        }
    }

    public static void register(VenusServer server) {
        server.route("GET", "/v2/prefecture/getPrefectureList/{kind}", AreaApi::areaList);
        server.route("GET", "/v2/prefecture/{id}/getInfo", AreaApi::areaDetail);
        server.route("GET", "/v2/prefecture/{id}/getServiceList", AreaApi::serviceList);
        server.route("GET", "/v2/prefecture/{id}/getPrefectureCharList", AreaApi::areaCharacters);
        server.route("GET", "/v2/prefecture/{id}/canCreate/{prototypeId}", AreaApi::canCreate);
        server.route("POST", "/v2/prefecture/{id}/bindingIdentity", AreaApi::bindIdentity);
        server.route("GET", "/v2/prefecture/{id}/enterway", req -> {
            req.user();
            JSONObject json = new JSONObject();
            Store.put(json, "enterway", area(req).optJSONArray("enterway"));
            return json;
        });
        server.route("POST", "/v2/prefecture/{id}/enterDirect", AreaApi::enterDirect);
        server.route("POST", "/v2/prefecture/{id}/enterByCode", AreaApi::enterByCode);
        server.route("POST", "/v2/prefecture/{id}/enterByReview", AreaApi::enterByReview);
        server.route("POST", "/v2/prefecture/uploadReviewFile", req -> uploaded(keep(req, "prefecture")));
        server.route("POST", "/v2/certification/uploadReviewFile/{filename}", req -> {
            if (!FILE_KINDS.contains(req.param("filename"))) {
                throw new ApiError(ERR_NOT_FOUND, "不支持的文件类型");
            }
            return uploaded(keep(req, req.param("filename")));
        });
        server.route("GET", "/v2/reviewFiles/{id}", req -> {
            Upload u = upload(req.store(), req.param("id"));
            if (u == null) {
                throw new ApiError(ERR_NOT_FOUND, "文件不存在");
            }
            return new VenusServer.Bytes(u.contentType, u.data);
        });
        server.route("GET", "/v2/actors/infocompletion", AreaApi::completion);
        server.route("GET", "/v2/baseInfo/getInfo", req -> {
            State state = state(req.store());
            synchronized (state) {
                return baseJson(req, state.record(req.user().id));
            }
        });
        server.route("PUT", "/v2/baseInfo/updateInfo", AreaApi::saveBase);
        section(server, "proQualication", PRO);
        section(server, "workhistory", WORK);
        section(server, "trainhistory", TRAIN);
        server.route("GET", "/v2/certification/getAll", AreaApi::certificates);
        server.route("GET", "/v2/certification/{id}/getApplyInfo", AreaApi::applyInfo);
        server.route("POST", "/v2/certification/{id}/apply", AreaApi::apply);
        server.route("GET", "/v2/certification/{id}/getInfo", AreaApi::applicationInfo);
        server.route("GET", "/h5/certs", AreaApi::certsPage);
        server.route("GET", "/h5/certs/{id}", AreaApi::certPage);
        server.route("GET", "/h5/prefecture/getPrefectureList/binding", req -> areaPage(req, true));
        server.route("GET", "/h5/prefecture/getPrefectureList/unbinding", req -> areaPage(req, false));
    }

    private static void section(VenusServer server, String path, Section s) {
        server.route("GET", "/v2/" + path + "/getInfo", req -> {
            State state = state(req.store());
            synchronized (state) {
                return rowsJson(req, state, state.record(req.user().id).rows(s), s);
            }
        });
        server.route("POST", "/v2/" + path + "/createInfo", req -> saveRows(req, s, false));
        server.route("PUT", "/v2/" + path + "/updateInfo", req -> saveRows(req, s, true));
    }

    // ------------------------------------------------------------------ for tests (staff's own calls) and other areas

    /** Staff decide the user's entering review of the area: passed, the user has entered; else it is dropped. */
    public static boolean decideEntry(Store store, long userId, long areaId, boolean pass) {
        State state = state(store);
        synchronized (state) {
            if (state.reviews.getOrDefault(areaId, Collections.emptyMap()).remove(userId) == null) {
                return false;
            }
            if (pass) {
                state.entries.computeIfAbsent(areaId, k -> new HashMap<>()).put(userId, new Entry());
            }
            return true;
        }
    }

    /** Staff end the user's membership of the area (it stays in the entered list with include=true). */
    public static void endEntry(Store store, long userId, long areaId) {
        State state = state(store);
        synchronized (state) {
            Entry e = state.entries.getOrDefault(areaId, Collections.emptyMap()).get(userId);
            if (e != null) {
                e.ended = true;
            }
        }
    }

    /** Staff decide the user's application for the certificate (authenticated or unpassed). */
    public static boolean review(Store store, long userId, long certificateId, boolean pass) {
        State state = state(store);
        synchronized (state) {
            Record app = state.applications.getOrDefault(userId, Collections.emptyMap()).get(certificateId);
            if (app == null || !UNREVIEWED.equals(app.status)) {
                return false;
            }
            app.status = pass ? AUTHENTICATED : UNPASSED;
            app.approveTime = Store.now();
            return true;
        }
    }

    /** The user's standing in the area (NONE, BOUND, REVIEWING, ENTERED). */
    public static int standing(Store store, long userId, long areaId) {
        State state = state(store);
        synchronized (state) {
            return state.standing(areaId, userId);
        }
    }

    /** The status of the user's application for the certificate (unapplyed when there is none). */
    public static String certificateStatus(Store store, long userId, long certificateId) {
        State state = state(store);
        synchronized (state) {
            Record app = state.applications.getOrDefault(userId, Collections.emptyMap()).get(certificateId);
            return app == null ? UNAPPLIED : app.status;
        }
    }

    /**
     * The user's certification record as the app is given it: base (GET baseInfo/getInfo) and the lists proList,
     * workList, trainList; the application for a certificate when certificateId is not null (GET certification/{id}/getInfo).
     */
    public static JSONObject record(Store store, long userId, Long certificateId) {
        State state = state(store);
        synchronized (state) {
            Record r = certificateId == null ? state.record(userId)
                    : state.applications.getOrDefault(userId, Collections.emptyMap()).get(certificateId);
            return r == null ? null : recordJson(null, state, r);
        }
    }

    /** An uploaded review file by its id, or null. */
    public static Upload upload(Store store, String id) {
        State state = state(store);
        synchronized (state) {
            return id == null ? null : state.uploads.get(id);
        }
    }

    // ------------------------------------------------------------------ areas

    private static List<JSONObject> areas(Store store) {
        List<JSONObject> list = new ArrayList<>();
        JSONArray all = store.catalogue().optJSONArray("prefectures");
        for (int i = 0; all != null && i < all.length(); i++) {
            list.add(all.optJSONObject(i));
        }
        return list;
    }

    private static JSONObject area(Request req) {
        String id = req.param("id");
        for (JSONObject a : areas(req.store())) {
            if (String.valueOf(a.optLong("id")).equals(id)) {
                return a;
            }
        }
        throw new ApiError(ERR_NOT_FOUND, "专区不存在");
    }

    private static boolean offers(JSONObject area, String way) {
        JSONArray ways = area.optJSONArray("enterway");
        for (int i = 0; ways != null && i < ways.length(); i++) {
            if (way.equals(ways.optString(i))) {
                return true;
            }
        }
        return false;
    }

    /** An area as the lists show it (LocalArea), with the user's standing in it. */
    private static JSONObject areaJson(State state, JSONObject a, long userId) {
        JSONObject json = new JSONObject();
        for (String key : new String[] {"id", "name", "signature", "icon", "introduction", "createTime"}) {
            Store.put(json, key, a.opt(key));
        }
        JSONArray ways = a.optJSONArray("enterway");
        List<String> list = new ArrayList<>();
        for (int i = 0; ways != null && i < ways.length(); i++) {
            list.add(ways.optString(i));
        }
        Store.put(json, "enterway", String.join(",", list));
        Store.put(json, "status", state.standing(a.optLong("id"), userId));
        return json;
    }

    /** GET /v2/prefecture/getPrefectureList/{all|binding|unbinding}?page&size[&name] → a page; /entered?include → an array. */
    static Object areaList(Request req) {
        Store.User user = req.user();
        String kind = req.param("kind");
        List<JSONObject> list = areaList(req.store(), user.id, kind, req.query("name", ""),
                "true".equals(req.query("include")));
        return "entered".equals(kind) ? new JSONArray(list) : VenusServer.page(list, req.page(), req.size());
    }

    /** The areas of a list kind (all|binding|unbinding|entered), each with the user's standing in it. */
    private static List<JSONObject> areaList(Store store, long userId, String kind, String name, boolean include) {
        State state = state(store);
        synchronized (state) {
            List<JSONObject> list = new ArrayList<>();
            for (JSONObject a : areas(store)) {
                long id = a.optLong("id");
                boolean bound = state.identities.getOrDefault(id, Collections.emptySet()).contains(userId);
                Entry entry = state.entries.getOrDefault(id, Collections.emptyMap()).get(userId);
                boolean shown;
                switch (kind) {
                    case "all":
                        shown = a.optString("name").contains(name);
                        break;
                    case "binding":
                        shown = bound;
                        break;
                    case "unbinding":
                        shown = !bound;
                        break;
                    case "entered":
                        shown = entry != null && (include || !entry.ended);
                        break;
                    default:
                        throw new ApiError(ERR_NOT_FOUND, "不支持的列表");
                }
                if (shown) {
                    list.add(areaJson(state, a, userId));
                }
            }
            return list;
        }
    }

    /**
     * GET /h5/prefecture/getPrefectureList/{binding|unbinding}?token= (H5MyRegionActivity's two pages) → the areas the
     * user has entered (getPrefectureList/entered), or the others with the user's standing and the ways to enter.
     */
    static Object areaPage(Request req, boolean entered) {
        String title = entered ? "已入驻" : "未入驻";
        Store.User user = req.store().userByToken(req.token());
        if (user == null) {
            return WebApi.userPage(req, title, "");
        }
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject a : areaList(req.store(), user.id, entered ? "entered" : "all", "", false)) {
            if (entered || a.optInt("status") != ENTERED) {
                list.add(a);
            }
        }
        if (list.isEmpty()) {
            return WebApi.userPage(req, title, entered ? "<p>还没有入驻的专区</p>" : "<p>没有可入驻的专区</p>");
        }
        String[] standings = {"未认证", "已认证", "入驻审核中", "已入驻"};
        Map<String, String> ways = Map.of("straight", "直接入驻", "code", "入驻码入驻", "audit", "审核入驻");
        StringBuilder body = new StringBuilder("<ul>");
        for (JSONObject a : list) {
            body.append("\n<li>").append(VenusServer.escape(a.optString("name"))).append("（")
                    .append(VenusServer.escape(a.optString("signature"))).append("）：")
                    .append(standings[a.optInt("status")]);
            if (!entered) {
                List<String> names = new ArrayList<>();
                for (String way : a.optString("enterway").split(",")) {
                    names.add(ways.getOrDefault(way, way));
                }
                body.append("，").append(VenusServer.escape(String.join("、", names)));
            }
            body.append("</li>");
        }
        return WebApi.userPage(req, title, body.append("\n</ul>").toString());
    }

    /** GET /v2/prefecture/{id}/getInfo → the area with its counts and characters (LocalAreaDetail). */
    static Object areaDetail(Request req) {
        Store.User user = req.user();
        JSONObject a = area(req);
        long id = a.optLong("id");
        State state = state(req.store());
        synchronized (state) {
            JSONObject json = areaJson(state, a, user.id);
            Store.put(json, "verificationCount", state.identities.getOrDefault(id, Collections.emptySet()).size());
            int entered = 0;
            for (Entry e : state.entries.getOrDefault(id, Collections.emptyMap()).values()) {
                entered += e.ended ? 0 : 1;
            }
            Store.put(json, "enteredCount", entered);
            Store.put(json, "charList", characters(req.store(), a));
            return json;
        }
    }

    private static JSONArray characters(Store store, JSONObject a) {
        JSONArray list = new JSONArray();
        JSONArray ids = a.optJSONArray("characters");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            Store.Prototype p = store.prototype(ids.optLong(i));
            if (p != null) {
                list.put(store.prototypeJson(p));
            }
        }
        return list;
    }

    /** GET /v2/prefecture/{id}/getPrefectureCharList → {"content":[the area's characters]}. */
    static Object areaCharacters(Request req) {
        req.user();
        JSONObject json = new JSONObject();
        Store.put(json, "content", characters(req.store(), area(req)));
        return json;
    }

    /** GET /v2/prefecture/{id}/canCreate/{prototypeId} → {"canCreate"}: a provider who entered it, one of its characters. */
    static Object canCreate(Request req) {
        Store.User user = req.user();
        JSONObject a = area(req);
        boolean can = false;
        JSONArray ids = a.optJSONArray("characters");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            can |= String.valueOf(ids.optLong(i)).equals(req.param("prototypeId"));
        }
        JSONObject json = new JSONObject();
        Store.put(json, "canCreate", can && user.isProvider()
                && standing(req.store(), user.id, a.optLong("id")) == ENTERED);
        return json;
    }

    /** GET /v2/prefecture/{id}/getServiceList?page&size → a page of its robots and avatars (modelClass robot|avatar). */
    static Object serviceList(Request req) {
        req.user();
        Store store = req.store();
        JSONObject a = area(req);
        List<JSONObject> list = new ArrayList<>();
        JSONArray robots = a.optJSONArray("robots");
        for (int i = 0; robots != null && i < robots.length(); i++) {
            Store.Robot r = store.robot(robots.optLong(i));
            if (r != null) {
                JSONObject json = store.robotJson(r);
                Store.put(json, "modelClass", "robot");
                list.add(json);
            }
        }
        for (Store.Avatar av : store.avatars()) {
            if (av.active && av.prefectureId != null && av.prefectureId == a.optLong("id")) {
                JSONObject json = store.avatarJson(av);
                Store.put(json, "modelClass", "avatar");
                list.add(json);
            }
        }
        return VenusServer.page(list, req.page(), req.size());
    }

    /** POST /v2/prefecture/{id}/bindingIdentity?code= → the user's identity in the area, by one of its identity codes. */
    static Object bindIdentity(Request req) {
        Store.User user = req.user();
        JSONObject a = area(req);
        String code = req.query("code", "").trim();
        if (code.isEmpty()) {
            throw new ApiError(ERR_CODE, "请输入认证码");
        }
        if (!listed(a.optJSONArray("identityCodes"), code)) {
            throw new ApiError(ERR_CODE, "认证码不正确");
        }
        State state = state(req.store());
        synchronized (state) {
            if (!state.identities.computeIfAbsent(a.optLong("id"), k -> new HashSet<>()).add(user.id)) {
                throw new ApiError(ERR_STATE, "您已认证该专区");
            }
        }
        return null;
    }

    private static boolean listed(JSONArray list, String value) {
        for (int i = 0; list != null && i < list.length(); i++) {
            if (value.equals(list.optString(i))) {
                return true;
            }
        }
        return false;
    }

    /** Refuses to enter an area the user is in or waits for; the area must offer the way. */
    private static void mayEnter(State state, JSONObject a, long userId, String way, String wayName) {
        if (!offers(a, way)) {
            throw new ApiError(ERR_WAY, "该专区不支持" + wayName);
        }
        int standing = state.standing(a.optLong("id"), userId);
        if (standing == ENTERED) {
            throw new ApiError(ERR_STATE, "您已入驻该专区");
        }
        if (standing == REVIEWING) {
            throw new ApiError(ERR_STATE, "入驻申请正在审核中，请耐心等待");
        }
    }

    private static void enter(State state, JSONObject a, long userId) {
        state.entries.computeIfAbsent(a.optLong("id"), k -> new HashMap<>()).put(userId, new Entry());
    }

    /** POST /v2/prefecture/{id}/enterDirect → entered; an area with a price takes it from the wallet. */
    static Object enterDirect(Request req) {
        Store.User user = req.user();
        JSONObject a = area(req);
        State state = state(req.store());
        synchronized (state) {
            mayEnter(state, a, user.id, "straight", "直接入驻");
            long price = a.optLong("price");
            if (price > 0 && WalletApi.spend(req.store(), user.id, price, BILL_PREFECTURE,
                    "入驻专区：" + a.optString("name")) == null) {
                throw new ApiError(ERR_BALANCE, "余额不足，请先充值");
            }
            enter(state, a, user.id);
        }
        return null;
    }

    /** POST /v2/prefecture/{id}/enterByCode?code= → entered with one of the area's entering codes (each once). */
    static Object enterByCode(Request req) {
        Store.User user = req.user();
        JSONObject a = area(req);
        String code = req.query("code", "").trim();
        State state = state(req.store());
        synchronized (state) {
            mayEnter(state, a, user.id, "code", "入驻码入驻");
            if (code.isEmpty()) {
                throw new ApiError(ERR_CODE, "请输入入驻码");
            }
            if (!listed(a.optJSONArray("enterCodes"), code)) {
                throw new ApiError(ERR_CODE, "入驻码不正确");
            }
            if (!state.usedCodes.add(a.optLong("id") + ":" + code)) {
                throw new ApiError(ERR_CODE, "入驻码已被使用");
            }
            enter(state, a, user.id);
        }
        return null;
    }

    /** POST /v2/prefecture/{id}/enterByReview {"filename":[upload ids]} → waits for staff (decideEntry). */
    static Object enterByReview(Request req) throws Exception {
        Store.User user = req.user();
        JSONObject a = area(req);
        JSONArray names = req.jsonBody().optJSONArray("filename");
        State state = state(req.store());
        synchronized (state) {
            mayEnter(state, a, user.id, "audit", "审核入驻");
            if (names == null || names.length() == 0) {
                throw new ApiError(ERR_NO_FILE, "请上传审核附件");
            }
            List<String> files = new ArrayList<>();
            for (int i = 0; i < names.length(); i++) {
                files.add(own(state, user, names.optString(i), "prefecture").id);
            }
            state.reviews.computeIfAbsent(a.optLong("id"), k -> new HashMap<>()).put(user.id, files);
        }
        return null;
    }

    // ------------------------------------------------------------------ uploads

    private static Upload keep(Request req, String kind) throws Exception {
        Store.User user = req.user();
        FilePart file = req.file("fileUpload");
        if (file == null || file.data.length == 0) {
            throw new ApiError(ERR_NO_FILE, "没有收到文件");
        }
        String type = file.contentType == null || file.contentType.startsWith("application/octet") ? "image/jpeg"
                : file.contentType;
        State state = state(req.store());
        synchronized (state) {
            Upload u = new Upload("rf" + state.nextId++, user.id, kind, file.filename, type, file.data);
            state.uploads.put(u.id, u);
            return u;
        }
    }

    private static JSONObject uploaded(Upload u) {
        JSONObject json = new JSONObject();
        Store.put(json, "fileList", new JSONArray().put(u.id));
        return json;
    }

    /** One of the user's own uploads of this kind; anything else is refused. */
    private static Upload own(State state, Store.User user, String id, String kind) {
        Upload u = state.uploads.get(id);
        if (u == null || u.ownerId != user.id || !u.kind.equals(kind)) {
            throw new ApiError(ERR_NO_FILE, "文件不存在，请重新上传");
        }
        return u;
    }

    /** Where an upload is served ("" for none); the host the caller used (none: kept as the id). */
    private static String url(Request req, String id) {
        if (id == null || id.isEmpty()) {
            return "";
        }
        return req == null ? id : "http://" + req.header("Host") + "/v2/reviewFiles/" + id;
    }

    // ------------------------------------------------------------------ the certification record

    private static JSONObject baseJson(Request req, Record r) {
        JSONObject json = new JSONObject();
        for (String key : BASE_KEYS) {
            String v = r.base.getOrDefault(key, "");
            Store.put(json, key, photo(key) ? url(req, v) : v);
        }
        Store.put(json, "applyTime", r.applyTime);
        Store.put(json, "approveTime", r.approveTime);
        return json;
    }

    private static boolean photo(String baseKey) {
        return baseKey.equals("idcardFront") || baseKey.equals("idcardBack");
    }

    private static JSONArray rowsJson(Request req, State state, List<Row> rows, Section s) {
        JSONArray list = new JSONArray();
        for (Row row : rows) {
            JSONObject json = new JSONObject();
            Store.put(json, "id", row.id);
            for (String[] f : s.fields) {
                Store.put(json, f[1], row.fields.getOrDefault(f[1], ""));
            }
            if (s.fileKey != null) {
                String scan = row.fields.getOrDefault("scan", "");
                Store.put(json, "scanPic", url(req, scan));
                Store.put(json, "filename", scan.isEmpty() ? "" : state.uploads.get(scan).filename);
            }
            list.put(json);
        }
        return list;
    }

    private static JSONObject recordJson(Request req, State state, Record r) {
        JSONObject json = new JSONObject();
        Store.put(json, "base", baseJson(req, r));
        for (Section s : new Section[] {PRO, WORK, TRAIN}) {
            Store.put(json, s.list, rowsJson(req, state, r.rows(s), s));
        }
        Store.put(json, "otherFile", new JSONArray(r.others));
        return json;
    }

    /** PUT /v2/baseInfo/updateInfo, flat pairs (made on the first save): a pair sent as null (absent) keeps its value. */
    static Object saveBase(Request req) throws Exception {
        Store.User user = req.user();
        Map<String, String> form = req.form();
        State state = state(req.store());
        synchronized (state) {
            Map<String, String> base = new LinkedHashMap<>(state.record(user.id).base);
            for (String key : BASE_KEYS) {
                String v = form.get(key);
                if (v == null) {
                    continue;
                }
                v = v.trim();
                if (photo(key)) {
                    if (!v.isEmpty()) {
                        base.put(key, own(state, user, v, key).id);
                    }
                } else if (key.equals("phone") && !v.matches("^1[3-9]\\d{9}$")) {
                    throw new ApiError(ERR_FIELD, "请输入正确的手机号码");
                } else if (key.equals("idcard") && !v.isEmpty() && !v.matches("^(\\d{15}|\\d{17}[0-9Xx])$")) {
                    throw new ApiError(ERR_FIELD, "请输入正确的身份证号码");
                } else {
                    base.put(key, v);
                }
            }
            state.record(user.id).base.putAll(base);
        }
        return null;
    }

    /**
     * POST /v2/{section}/createInfo adds the entries; PUT .../updateInfo changes the entries it names by id and adds the
     * others. A field sent as null (absent) keeps its value, a file field naming no upload keeps its file; every
     * entry must end up complete. Nothing is saved when one entry is refused.
     */
    static Object saveRows(Request req, Section s, boolean update) throws Exception {
        Store.User user = req.user();
        JSONArray items = req.jsonBody().optJSONArray(s.list);
        if (items == null || items.length() == 0) {
            throw new ApiError(ERR_FIELD, "没有要保存的内容");
        }
        State state = state(req.store());
        synchronized (state) {
            List<Row> rows = state.record(user.id).rows(s);
            Map<Long, Row> changed = new LinkedHashMap<>();
            List<Row> added = new ArrayList<>();
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item == null) {
                    throw new ApiError(ERR_FIELD, "请求格式错误");
                }
                Row row = null;
                if (update && !item.optString(s.idKey, "").isEmpty()) {
                    for (Row r : rows) {
                        row = String.valueOf(r.id).equals(item.optString(s.idKey)) ? r : row;
                    }
                    if (row == null) {
                        throw new ApiError(ERR_NOT_FOUND, "记录不存在");
                    }
                }
                Row next = new Row(row == null ? state.nextId++ : row.id);
                if (row != null) {
                    next.fields.putAll(row.fields);
                }
                for (String[] f : s.fields) {
                    if (item.has(f[0]) && !item.isNull(f[0])) {
                        next.fields.put(f[1], item.optString(f[0]).trim());
                    }
                    String v = next.fields.getOrDefault(f[1], "");
                    if (v.isEmpty()) {
                        throw new ApiError(ERR_FIELD, f[2]);
                    }
                    if (f[1].endsWith("Time") && !v.matches(DATE)) {
                        throw new ApiError(ERR_FIELD, "日期格式不正确");
                    }
                }
                String file = s.fileKey == null ? "" : item.optString(s.fileKey, "").trim();
                if (!file.isEmpty() && !file.equals("null")) {
                    next.fields.put("scan", own(state, user, file, s.fileKind).id);
                }
                if (row == null) {
                    added.add(next);
                } else {
                    changed.put(row.id, next);
                }
            }
            for (int i = 0; i < rows.size(); i++) {
                Row c = changed.get(rows.get(i).id);
                if (c != null) {
                    rows.set(i, c);
                }
            }
            rows.addAll(added);
        }
        return null;
    }

    /** GET /v2/actors/infocompletion → {"completion"}: 20 for each of base, ID card, qualification, work, training. */
    static Object completion(Request req) {
        Store.User user = req.user();
        State state = state(req.store());
        int n = 0;
        synchronized (state) {
            Record r = state.record(user.id);
            n += baseComplete(r) ? 20 : 0;
            n += !r.base.getOrDefault("idcard", "").isEmpty() && r.base.containsKey("idcardFront")
                    && r.base.containsKey("idcardBack") ? 20 : 0;
            for (Section s : new Section[] {PRO, WORK, TRAIN}) {
                n += r.rows(s).isEmpty() ? 0 : 20;
            }
        }
        JSONObject json = new JSONObject();
        Store.put(json, "completion", n);
        return json;
    }

    private static boolean baseComplete(Record r) {
        for (String key : new String[] {"phone", "realname", "country", "city"}) {
            if (r.base.getOrDefault(key, "").isEmpty()) {
                return false;
            }
        }
        return true;
    }

    // ------------------------------------------------------------------ certificates

    private static JSONObject certificate(Store store, String id) {
        JSONArray all = store.catalogue().optJSONArray("certificates");
        for (int i = 0; all != null && i < all.length(); i++) {
            if (String.valueOf(all.optJSONObject(i).optLong("id")).equals(id)) {
                return all.optJSONObject(i);
            }
        }
        throw new ApiError(ERR_NOT_FOUND, "证书不存在");
    }

    private static String statusOf(State state, long userId, long certificateId) {
        Record app = state.applications.getOrDefault(userId, Collections.emptyMap()).get(certificateId);
        return app == null ? UNAPPLIED : app.status;
    }

    /** GET /v2/certification/getAll → [{"certification":{id,name,instruction},"status"}]. */
    static Object certificates(Request req) {
        Store.User user = req.user();
        JSONArray list = new JSONArray();
        JSONArray all = req.store().catalogue().optJSONArray("certificates");
        State state = state(req.store());
        synchronized (state) {
            for (int i = 0; all != null && i < all.length(); i++) {
                JSONObject c = all.optJSONObject(i);
                JSONObject cert = new JSONObject();
                Store.put(cert, "id", c.optLong("id"));
                Store.put(cert, "name", c.optString("name"));
                Store.put(cert, "instruction", c.optString("instruction"));
                JSONObject json = new JSONObject();
                Store.put(json, "certification", cert);
                Store.put(json, "status", statusOf(state, user.id, c.optLong("id")));
                list.put(json);
            }
        }
        return list;
    }

    /** A certificate application status as the page shows it. */
    private static String statusText(String status) {
        switch (status) {
            case UNREVIEWED:
                return "待审核";
            case AUTHENTICATED:
                return "已认证";
            case UNPASSED:
                return "未通过";
            default:
                return "未申请";
        }
    }

    /** GET /h5/certs?token= (side menu 申请认证) → the certificates with the user's status (getAll), each linking its page. */
    static Object certsPage(Request req) {
        if (req.store().userByToken(req.token()) == null) {
            return WebApi.userPage(req, "申请认证", "");
        }
        JSONArray list = (JSONArray) certificates(req);
        StringBuilder body = new StringBuilder("<ul>");
        for (int i = 0; i < list.length(); i++) {
            JSONObject c = list.optJSONObject(i).optJSONObject("certification");
            body.append("\n<li><a href=\"/h5/certs/").append(c.optLong("id")).append("?token=")
                    .append(VenusServer.escape(req.token())).append("\">").append(VenusServer.escape(c.optString("name")))
                    .append("</a>：").append(statusText(list.optJSONObject(i).optString("status"))).append("</li>");
        }
        return WebApi.userPage(req, "申请认证", body.append("\n</ul>").toString());
    }

    /**
     * GET /h5/certs/{id}?token= → one certificate: what it asks for, the user's status and the characters it unlocks
     * (getApplyInfo); its button closes the window so that the list reloads.
     */
    static Object certPage(Request req) {
        if (req.store().userByToken(req.token()) == null) {
            return WebApi.userPage(req, "认证", "");
        }
        JSONObject c = certificate(req.store(), req.param("id"));
        JSONObject info = (JSONObject) applyInfo(req);
        StringBuilder body = new StringBuilder();
        body.append("<p>").append(VenusServer.escape(c.optString("instruction"))).append("</p>\n<p>状态：")
                .append(statusText(info.optString("status"))).append("</p>\n<p>认证后可使用的角色：</p>\n<ul>");
        JSONArray characters = info.optJSONArray("prototypeList");
        for (int i = 0; i < characters.length(); i++) {
            body.append("\n<li>").append(VenusServer.escape(characters.optJSONObject(i).optString("name"))).append("</li>");
        }
        body.append("\n</ul>\n<p><button onclick=\"NativeApp.closeWindow(true)\">返回</button></p>");
        return WebApi.userPage(req, c.optString("name"), body.toString());
    }

    /** GET /v2/certification/{id}/getApplyInfo → {"status", "prototypeList":[the characters it unlocks]}. */
    static Object applyInfo(Request req) {
        Store.User user = req.user();
        JSONObject c = certificate(req.store(), req.param("id"));
        JSONObject json = new JSONObject();
        State state = state(req.store());
        synchronized (state) {
            Store.put(json, "status", statusOf(state, user.id, c.optLong("id")));
        }
        Store.put(json, "prototypeList", characters(req.store(), c));
        return json;
    }

    /**
     * POST /v2/certification/{id}/apply {["otherFile":[upload ids]]} → waits for staff (review). The record must hold
     * what the certificate requires (base, pro, work, train); a copy of it goes with the application.
     */
    static Object apply(Request req) throws Exception {
        Store.User user = req.user();
        JSONObject c = certificate(req.store(), req.param("id"));
        JSONArray others = req.jsonBody().optJSONArray("otherFile");
        State state = state(req.store());
        synchronized (state) {
            String status = statusOf(state, user.id, c.optLong("id"));
            if (UNREVIEWED.equals(status)) {
                throw new ApiError(ERR_STATE, "申请已提交，请耐心等待审核");
            }
            if (AUTHENTICATED.equals(status)) {
                throw new ApiError(ERR_STATE, "您已获得该认证");
            }
            Record r = state.record(user.id);
            JSONArray requires = c.optJSONArray("requires");
            for (int i = 0; requires != null && i < requires.length(); i++) {
                String need = requires.optString(i);
                if (need.equals("base") && !baseComplete(r)) {
                    throw new ApiError(ERR_INCOMPLETE, "请先完善基本信息");
                }
                Section s = need.equals("pro") ? PRO : need.equals("work") ? WORK : need.equals("train") ? TRAIN : null;
                if (s != null && r.rows(s).isEmpty()) {
                    throw new ApiError(ERR_INCOMPLETE, "请先填写" + (s == PRO ? "资质证书" : s == WORK ? "工作经历" : "培训经历"));
                }
            }
            Record app = r.copy();
            for (int i = 0; others != null && i < others.length(); i++) {
                app.others.add(own(state, user, others.optString(i), "other").id);
            }
            app.status = UNREVIEWED;
            app.applicationId = state.nextId++;
            app.applyTime = Store.now();
            state.applications.computeIfAbsent(user.id, k -> new HashMap<>()).put(c.optLong("id"), app);
        }
        return null;
    }

    /** GET /v2/certification/{id}/getInfo → what the application holds (ZhengshuAllInfo). */
    static Object applicationInfo(Request req) {
        Store.User user = req.user();
        JSONObject c = certificate(req.store(), req.param("id"));
        State state = state(req.store());
        synchronized (state) {
            Record app = state.applications.getOrDefault(user.id, Collections.emptyMap()).get(c.optLong("id"));
            if (app == null) {
                throw new ApiError(ERR_NOT_FOUND, "尚未提交申请");
            }
            JSONObject json = new JSONObject();
            Store.put(json, "applyCertifiId", app.applicationId);
            JSONObject main = baseJson(req, app);
            JSONObject id = new JSONObject();
            Store.put(id, "identity", main.optString("idcard"));
            Store.put(id, "idcardFront", main.optString("idcardFront"));
            Store.put(id, "idcardBack", main.optString("idcardBack"));
            Store.put(json, "identifiInfo", id);
            Store.put(json, "mainInfo", main);
            String[] keys = {"proInfo", "workInfo", "trainInfo"};
            Section[] sections = {PRO, WORK, TRAIN};
            for (int i = 0; i < keys.length; i++) {
                JSONObject part = new JSONObject();
                Store.put(part, sections[i].list, rowsJson(req, state, app.rows(sections[i]), sections[i]));
                Store.put(json, keys[i], part);
            }
            JSONArray files = new JSONArray();
            for (String f : app.others) {
                JSONObject file = new JSONObject();
                Store.put(file, "id", f);
                Store.put(file, "scanPic", url(req, f));
                Store.put(file, "filename", state.uploads.get(f).filename);
                files.put(file);
            }
            JSONObject other = new JSONObject();
            Store.put(other, "otherList", files);
            Store.put(json, "otherFileInfo", other);
            return json;
        }
    }
}
