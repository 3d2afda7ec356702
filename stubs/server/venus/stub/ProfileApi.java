// Stand-in for the Venus backend: profiles and avatars. Editing the own profile (codes kept, names answered), head /
// figure / album uploads served back by URL, following robots and avatars, a provider's avatars (create, edit, status,
// free trial, price, album, delete), the lookup lists, avatar search and the avatar lists (callers: UserInfoNewActivity,
// EditUserInfoActivity and the Edit* screens, AvatarInfoNewActivity, UserInfoRobotActivity, EditAvatarInfoActivity,
// EditAvatarPriceActivity, AvatarUploadPictureActivity, AvatarHeadNameActivity, ChooseCharactersActivity,
// ChooseAvatarOrg(New)Activity, SearchFriends(Role)Activity, NewFreeFriendsActivity, ActiveFriendsActivity,
// UserInfoActivity). An avatar's last five gifts are read from WalletApi's presents. A new follower of an avatar is told
// to its owner, when online, as the socket's "subscription" message (SocketClient.handleSubscription).
package venus.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;

import venus.stub.VenusServer.ApiError;
import venus.stub.VenusServer.Request;

public class ProfileApi {

    public static final int ERR_ALREADY_FOLLOWING = 60000;
    public static final int ERR_BAD_VALUE = 44001;
    public static final int ERR_NO_PICTURE = 44002;
    public static final int ERR_NOT_PROVIDER = 44003;
    public static final int ERR_PRICE_RANGE = 44004;
    public static final int ERR_ALBUM_FULL = 44005;

    /** Photos an avatar's album holds at most (AvatarUploadPictureActivity.maxNum). */
    public static final int ALBUM_MAX = 6;

    /** The lookup each coded key of PUT /v2/users/infos and PUT /v2/actors/avatars/{id} takes its names from. */
    private static final Map<String, String> CODED = new HashMap<>();

    static {
        CODED.put("gender", "gender");
        CODED.put("marriage", "marriage");
        CODED.put("bloodType", "bloodType");
        CODED.put("education", "education");
        CODED.put("zodiac", "zodiac");
        CODED.put("jobspecialty", "jobspecialty");
        CODED.put("jobSpecialty", "jobspecialty");
        CODED.put("organization", "avatar_org");
    }

    /** Coded keys of the own profile (PUT /v2/users/infos). */
    private static final List<String> USER_CODED = Arrays.asList("gender", "marriage", "bloodType", "education", "zodiac",
            "jobspecialty");

    /** Plain-text keys of the base profile (PUT /v2/users/infos). */
    private static final List<String> USER_TEXT = Arrays.asList("city", "selfdescription", "jobdetail", "birthday", "qqno");

    /** Which avatar characters each avatar list of NewFreeFriendsActivity shows ("other" = none of these). */
    private static final Map<String, List<String>> KINDS = new HashMap<>();

    static {
        KINDS.put("qinggan", Arrays.asList("情感陪聊师", "两性专家"));
        KINDS.put("xinli", Arrays.asList("心理咨询"));
        KINDS.put("careerPlanning", Arrays.asList("职业规划师"));
    }

    /** An uploaded picture (head, figure or album photo), served at /v2/pictures/{id}. */
    public static class Picture {
        public final String id;
        public final long ownerId;
        public final String contentType;
        public final byte[] data;
        public final int width;
        public final int height;
        /** Its address, as the app is given it. */
        public final String url;

        Picture(String id, long ownerId, String contentType, byte[] data, int width, int height, String url) {
            this.id = id;
            this.ownerId = ownerId;
            this.contentType = contentType;
            this.data = data;
            this.width = width;
            this.height = height;
            this.url = url;
        }
    }

    /** This area's state, one per stand-in: uploads, albums and the codes the clients sent. */
    private static class State {
        long nextPicture = 1;
        final Map<String, Picture> pictures = new LinkedHashMap<>();
        /** Avatar id → the ids of its album's pictures, in the order they were added. */
        final Map<Long, List<String>> albums = new HashMap<>();
        /** User id → key → the code last sent by PUT /v2/users/infos. */
        final Map<Long, Map<String, String>> userCodes = new HashMap<>();
        /** Avatar id → key → the code last sent by PUT /v2/actors/avatars/{id}. */
        final Map<Long, Map<String, String>> avatarCodes = new HashMap<>();
        /** Ids of the subscription messages sent to the owners of followed avatars. */
        final AtomicLong nextMessageId = new AtomicLong(8000001);
    }

    private static final Map<Store, State> STATES = Collections.synchronizedMap(new WeakHashMap<>());

    private static State state(Store store) {
        synchronized (STATES) {
            return STATES.computeIfAbsent(store, k -> new State());
        }
    }

    public static void register(VenusServer server) {
        server.route("PUT", "/v2/users/infos", ProfileApi::editMyInfo);
        server.route("POST", "/v2/portrait/upload", req -> upload(req, "portrait"));
        server.route("POST", "/v2/figure/upload", req -> upload(req, "figure"));
        server.route("GET", "/v2/pictures/{id}", ProfileApi::picture);
        server.route("POST", "/v2/players/avatars", req -> follow(req, false));
        server.route("POST", "/v2/players/robots", req -> follow(req, true));
        server.route("GET", "/v2/lookup/{type}", ProfileApi::lookupList);
        server.route("GET", "/v2/actors/avatars/characters", ProfileApi::characters);
        server.route("GET", "/v2/prefecture/canCreate/{prototypeId}", ProfileApi::canCreate);
        server.route("POST", "/v2/actors/avatars", ProfileApi::createAvatar);
        server.route("PUT", "/v2/actors/avatars/{id}", ProfileApi::editAvatar);
        server.route("DELETE", "/v2/actors/avatars/{id}", ProfileApi::deleteAvatar);
        server.route("PUT", "/v2/avatars/status", ProfileApi::avatarStatus);
        server.route("PUT", "/v2/avatars/{id}/profiles", ProfileApi::joinChatTrial);
        server.route("GET", "/v2/avatars/{id}/price_range", ProfileApi::priceRange);
        server.route("PUT", "/v2/avatars/price", ProfileApi::setPrice);
        server.route("GET", "/v2/photo_album", ProfileApi::album);
        server.route("POST", "/v2/photo_album/upload", ProfileApi::albumUpload);
        server.route("POST", "/v2/photo_album/delete", ProfileApi::albumDelete);
        server.route("GET", "/v2/search/avatars", ProfileApi::search);
        server.route("GET", "/v2/users/robots", ProfileApi::robots);
        server.route("GET", "/v2/lovers/{kind}", ProfileApi::lovers);
        server.route("GET", "/v2/users/lovers/{page}/{size}", ProfileApi::allLovers);
        server.route("GET", "/v2/users/avatars/{kind}/{page}/{size}", req -> avatarsOfKind(req, req.param("kind"),
                (int) req.paramLong("page"), (int) req.paramLong("size")));
        server.route("GET", "/v2/avatars/getAvatars/{kind}", req -> avatarsOfKind(req, req.param("kind"), req.page(),
                req.size()));
        server.route("GET", "/v2/active_avatars", ProfileApi::activeAvatars);
        server.route("GET", "/v2/gifts/{avatarid}/receive/lastFive", ProfileApi::lastFiveGifts);
    }

    // ------------------------------------------------------------------ test hooks

    /** The code the user last sent for a coded key of the own profile (e.g. "zodiac" → "1003"), or null. */
    public static String userCode(Store store, long userId, String key) {
        State state = state(store);
        synchronized (state) {
            return state.userCodes.getOrDefault(userId, Collections.emptyMap()).get(key);
        }
    }

    /** The code last sent for a coded key of an avatar (e.g. "education" → "3005"), or null. */
    public static String avatarCode(Store store, long avatarId, String key) {
        State state = state(store);
        synchronized (state) {
            return state.avatarCodes.getOrDefault(avatarId, Collections.emptyMap()).get(key);
        }
    }

    /** An uploaded picture, or null. */
    public static Picture picture(Store store, String id) {
        State state = state(store);
        synchronized (state) {
            return state.pictures.get(id);
        }
    }

    /** The picture ids of an avatar's album, in order. */
    public static List<String> album(Store store, long avatarId) {
        State state = state(store);
        synchronized (state) {
            return new ArrayList<>(state.albums.getOrDefault(avatarId, Collections.emptyList()));
        }
    }

    /** Test hook: a photo the avatar's owner has put into its album (as an upload would). */
    public static Picture addToAlbum(VenusServer server, long avatarId, byte[] jpeg) {
        Store store = server.store();
        Picture p = keep(store, store.avatar(avatarId).ownerId, "127.0.0.1:" + server.httpPort(), jpeg, "image/jpeg");
        State state = state(store);
        synchronized (state) {
            state.albums.computeIfAbsent(avatarId, k -> new ArrayList<>()).add(p.id);
        }
        return p;
    }

    /** The name a lookup gives a code, or null when the lookup has no such code. */
    public static String nameOf(Store store, String lookup, String code) {
        JSONArray items = store.lookup(lookup);
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item.optString("code").equals(code)) {
                return item.optString("name");
            }
        }
        return null;
    }

    /** The highest price (TA coins per 30 minutes) an avatar may ask. */
    public static long priceLimit(Store store) {
        JSONObject prices = store.catalogue().optJSONObject("avatar_price");
        return prices == null ? 0 : prices.optLong("limit");
    }

    // ------------------------------------------------------------------ the own profile

    /** PUT /v2/users/infos {key: value}: coded keys keep the code and show its name; headIcon takes an uploaded portrait. */
    static Object editMyInfo(Request req) throws Exception {
        Store store = req.store();
        Store.User user = req.user();
        Map<String, String> form = req.form();
        if (form.isEmpty()) {
            throw new ApiError(VenusServer.ERR_BAD_REQUEST, "没有要修改的资料");
        }
        State state = state(store);
        synchronized (store) {
            for (Map.Entry<String, String> e : form.entrySet()) {
                String key = e.getKey();
                String value = e.getValue() == null ? "" : e.getValue().trim();
                if (USER_CODED.contains(key)) {
                    String name = named(store, key, value);
                    synchronized (state) {
                        state.userCodes.computeIfAbsent(user.id, k -> new HashMap<>()).put(key, value);
                    }
                    if ("gender".equals(key)) {
                        user.gender = name;
                    } else {
                        user.profile.put(key, name);
                    }
                } else if ("name".equals(key)) {
                    if (value.isEmpty()) {
                        throw new ApiError(ERR_BAD_VALUE, "昵称不能为空");
                    }
                    user.name = value;
                } else if ("headIcon".equals(key)) {
                    user.headIcon = ownPicture(store, user, value).url;
                } else if (USER_TEXT.contains(key)) {
                    user.profile.put(key, value);
                } else {
                    throw new ApiError(ERR_BAD_VALUE, "不能修改的资料：" + key);
                }
            }
        }
        return VenusServer.ok();
    }

    /** The name of a code of the lookup a key takes its values from; an unknown code is refused. */
    private static String named(Store store, String key, String code) {
        String name = nameOf(store, CODED.get(key), code);
        if (name == null) {
            throw new ApiError(ERR_BAD_VALUE, "无效的取值：" + key + "=" + code);
        }
        return name;
    }

    // ------------------------------------------------------------------ pictures

    /** POST /v2/portrait/upload | /v2/figure/upload (multipart fileUpload) → {"portrait":{"portrait_id"}} | {"figure":{"figure_id"}}. */
    static Object upload(Request req, String kind) throws Exception {
        Picture p = keep(req, req.user());
        JSONObject inner = new JSONObject();
        Store.put(inner, kind + "_id", p.id);
        JSONObject json = new JSONObject();
        Store.put(json, kind, inner);
        return json;
    }

    /** Keeps the uploaded file part "fileUpload" as a picture of the user. */
    private static Picture keep(Request req, Store.User user) throws Exception {
        VenusServer.FilePart file = req.file("fileUpload");
        if (file == null || file.data.length == 0) {
            throw new ApiError(VenusServer.ERR_BAD_REQUEST, "没有收到图片");
        }
        String host = req.header("Host");
        return keep(req.store(), user.id, host == null ? "127.0.0.1" : host, file.data, file.contentType);
    }

    private static Picture keep(Store store, long ownerId, String host, byte[] data, String contentType) {
        int width = 0;
        int height = 0;
        try {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
            if (image != null) {
                width = image.getWidth();
                height = image.getHeight();
            }
        } catch (Exception e) {
            // not an image the JDK reads: kept as it is, without a size
        }
        State state = state(store);
        synchronized (state) {
            String id = String.valueOf(state.nextPicture++);
            String url = "http://" + host + "/v2/pictures/" + id;
            String type = contentType == null || contentType.startsWith("application/octet") ? "image/jpeg" : contentType;
            Picture p = new Picture(id, ownerId, type, data, width, height, url);
            state.pictures.put(id, p);
            return p;
        }
    }

    /** One of the user's own uploads, by id; anything else is refused. */
    private static Picture ownPicture(Store store, Store.User user, String id) {
        Picture p = picture(store, id);
        if (p == null || p.ownerId != user.id) {
            throw new ApiError(ERR_NO_PICTURE, "图片不存在，请重新上传");
        }
        return p;
    }

    /** GET /v2/pictures/{id} → the picture's bytes. */
    static Object picture(Request req) {
        Picture p = picture(req.store(), req.param("id"));
        if (p == null) {
            throw new ApiError(AccountApi.ERR_NOT_FOUND, "图片不存在");
        }
        return new VenusServer.Bytes(p.contentType, p.data);
    }

    /** The uploaded picture an address names, or null. */
    private static Picture pictureAt(Store store, String url) {
        State state = state(store);
        synchronized (state) {
            for (Picture p : state.pictures.values()) {
                if (p.url.equals(url)) {
                    return p;
                }
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ following

    /** POST /v2/players/avatars | /v2/players/robots {avatarId, ...}: the caller follows it (an avatar's owner is told); 60000 when already. */
    static Object follow(Request req, boolean robot) throws Exception {
        Store store = req.store();
        Store.User user = req.user();
        long id;
        try {
            id = Long.parseLong(String.valueOf(req.field("avatarId")).trim());
        } catch (NumberFormatException e) {
            throw new ApiError(VenusServer.ERR_BAD_REQUEST, "参数错误：avatarId");
        }
        boolean added;
        if (robot) {
            if (store.robot(id) == null) {
                throw new ApiError(AccountApi.ERR_NOT_FOUND, "机器人不存在");
            }
            added = store.followRobot(user.id, id);
        } else {
            Store.Avatar avatar = store.avatar(id);
            if (avatar == null || !avatar.active) {
                throw new ApiError(AccountApi.ERR_NOT_FOUND, "化身不存在");
            }
            added = store.followAvatar(user.id, id);
        }
        if (!added) {
            throw new ApiError(ERR_ALREADY_FOLLOWING, "您已经添加过该好友");
        }
        if (!robot) {
            subscribed(store, req.socket(), user, store.avatar(id));
        }
        return VenusServer.ok();
    }

    /** Tells an online owner of the avatar's new follower: {"msg_type":"subscription", subscriber, csid, hint, date_time}. */
    private static void subscribed(Store store, ChatSocket socket, Store.User follower, Store.Avatar avatar) {
        if (avatar.ownerId == follower.id) {
            return;
        }
        JSONObject subscriber = new JSONObject();
        Store.put(subscriber, "id", follower.id);
        Store.put(subscriber, "name", follower.name);
        Store.put(subscriber, "head", follower.headIcon);
        JSONObject msg = new JSONObject();
        Store.put(msg, "msg_type", "subscription");
        Store.put(msg, "id", state(store).nextMessageId.getAndIncrement());
        Store.put(msg, "subscriber", subscriber);
        Store.put(msg, "csid", avatar.id);
        Store.put(msg, "hint", "关注了你的化身" + avatar.name);
        Store.put(msg, "date_time", Store.now());
        socket.send(avatar.ownerId, msg);
    }

    // ------------------------------------------------------------------ lookups and characters

    /** GET /v2/lookup/{type} → {"items":[{code, name}]}. */
    static Object lookupList(Request req) {
        req.user();
        JSONArray items = req.store().lookup(req.param("type"));
        if (items == null) {
            throw new ApiError(AccountApi.ERR_NOT_FOUND, "没有这个字典：" + req.param("type"));
        }
        JSONObject json = new JSONObject();
        Store.put(json, "items", items);
        return json;
    }

    /** GET /v2/actors/avatars/characters → {"results":[avatar characters]}. */
    static Object characters(Request req) {
        Store store = req.store();
        req.user();
        JSONArray list = new JSONArray();
        for (Store.Prototype p : store.prototypes()) {
            list.put(store.prototypeJson(p));
        }
        JSONObject json = new JSONObject();
        Store.put(json, "results", list);
        return json;
    }

    /** GET /v2/prefecture/canCreate/{prototypeId} → {"canCreate"}: a provider may make avatars of any character. */
    static Object canCreate(Request req) {
        Store.User user = req.user();
        boolean known = req.store().prototype(req.paramLong("prototypeId")) != null;
        JSONObject json = new JSONObject();
        Store.put(json, "canCreate", known && user.isProvider());
        return json;
    }

    // ------------------------------------------------------------------ my avatars

    /** POST /v2/actors/avatars {prototypeId, name, headIcon, figure, organization, selfDesc[, prefectureId]} → the avatar. */
    static Object createAvatar(Request req) throws Exception {
        Store store = req.store();
        Store.User user = req.user();
        if (!user.isProvider()) {
            throw new ApiError(ERR_NOT_PROVIDER, "只有服务者才能创建化身");
        }
        Map<String, String> form = req.form();
        Store.Prototype prototype;
        try {
            prototype = store.prototype(Long.parseLong(String.valueOf(form.get("prototypeId")).trim()));
        } catch (NumberFormatException e) {
            prototype = null;
        }
        if (prototype == null) {
            throw new ApiError(ERR_BAD_VALUE, "请先选择角色原型");
        }
        String name = text(form.get("name"));
        if (name.isEmpty()) {
            throw new ApiError(ERR_BAD_VALUE, "昵称不能为空");
        }
        Picture head = ownPicture(store, user, text(form.get("headIcon")));
        String figureId = text(form.get("figure"));
        Picture figure = figureId.isEmpty() ? null : ownPicture(store, user, figureId);
        String org = text(form.get("organization"));
        String orgName = org.isEmpty() ? "" : named(store, "organization", org);
        Store.Avatar avatar;
        synchronized (store) {
            avatar = store.createAvatar(user.id, prototype.id, name);
            avatar.headIcon = head.url;
            avatar.organization = orgName;
            avatar.selfDesc = text(form.get("selfDesc"));
            JSONObject prices = store.catalogue().optJSONObject("avatar_price");
            avatar.price = prices == null ? 0 : prices.optLong("default");
            String pref = text(form.get("prefectureId"));
            if (pref.matches("\\d+")) {
                avatar.prefectureId = Long.parseLong(pref);
            }
            if (figure != null) {
                avatar.figure = figure.url;
            }
        }
        State state = state(store);
        synchronized (state) {
            if (!org.isEmpty()) {
                state.avatarCodes.computeIfAbsent(avatar.id, k -> new HashMap<>()).put("organization", org);
            }
            if (figure != null) {
                state.albums.computeIfAbsent(avatar.id, k -> new ArrayList<>()).add(figure.id);
            }
        }
        return store.avatarJson(avatar);
    }

    /** One of the caller's own avatars; another's, or none, is refused. */
    private static Store.Avatar ownAvatar(Request req, String id) {
        Store.User user = req.user();
        Store.Avatar avatar;
        try {
            avatar = req.store().avatar(Long.parseLong(String.valueOf(id).trim()));
        } catch (NumberFormatException e) {
            avatar = null;
        }
        if (avatar == null) {
            throw new ApiError(AccountApi.ERR_NOT_FOUND, "化身不存在");
        }
        if (avatar.ownerId != user.id) {
            throw new ApiError(AccountApi.ERR_NOT_OWNER, "这不是您的化身");
        }
        return avatar;
    }

    /** PUT /v2/actors/avatars/{id} {key: value}: name, city, jobSpecialty, jobDetail, selfDesc, education, headIcon, figure, organization. */
    static Object editAvatar(Request req) throws Exception {
        Store store = req.store();
        Store.Avatar avatar = ownAvatar(req, req.param("id"));
        Store.User user = req.user();
        Map<String, String> form = req.form();
        if (form.isEmpty()) {
            throw new ApiError(VenusServer.ERR_BAD_REQUEST, "没有要修改的资料");
        }
        State state = state(store);
        synchronized (store) {
            for (Map.Entry<String, String> e : form.entrySet()) {
                String key = e.getKey();
                String value = e.getValue() == null ? "" : e.getValue().trim();
                switch (key) {
                    case "name":
                        if (value.isEmpty()) {
                            throw new ApiError(ERR_BAD_VALUE, "昵称不能为空");
                        }
                        avatar.name = value;
                        break;
                    case "selfDesc":
                        avatar.selfDesc = value;
                        break;
                    case "city":
                    case "jobDetail":
                        avatar.profile.put(key, value);
                        break;
                    case "education":
                    case "jobSpecialty":
                    case "organization": {
                        String name = named(store, key, value);
                        synchronized (state) {
                            state.avatarCodes.computeIfAbsent(avatar.id, k -> new HashMap<>()).put(key, value);
                        }
                        if ("organization".equals(key)) {
                            avatar.organization = name;
                        } else {
                            avatar.profile.put(key, name);
                        }
                        break;
                    }
                    case "headIcon":
                        avatar.headIcon = ownPicture(store, user, value).url;
                        break;
                    case "figure": {
                        Picture p = ownPicture(store, user, value);
                        avatar.figure = p.url;
                        synchronized (state) {
                            List<String> album = state.albums.computeIfAbsent(avatar.id, k -> new ArrayList<>());
                            if (!album.contains(p.id)) {
                                album.add(0, p.id);
                            }
                        }
                        break;
                    }
                    default:
                        throw new ApiError(ERR_BAD_VALUE, "不能修改的资料：" + key);
                }
            }
        }
        return VenusServer.ok();
    }

    /** DELETE /v2/actors/avatars/{id}: the avatar is no longer active (and no one follows it any more). */
    static Object deleteAvatar(Request req) {
        Store.Avatar avatar = ownAvatar(req, req.param("id"));
        req.store().removeAvatar(avatar.id);
        State state = state(req.store());
        synchronized (state) {
            state.albums.remove(avatar.id);
            state.avatarCodes.remove(avatar.id);
        }
        return VenusServer.ok();
    }

    /** PUT /v2/avatars/status {code, id}: 1 online, 4 / 5 invisible / offline. */
    static Object avatarStatus(Request req) throws Exception {
        Store.Avatar avatar = ownAvatar(req, req.field("id"));
        String code = text(req.field("code"));
        if (!code.equals("1") && !code.equals("4") && !code.equals("5")) {
            throw new ApiError(ERR_BAD_VALUE, "无效的状态：" + code);
        }
        synchronized (req.store()) {
            avatar.status = Integer.parseInt(code);
        }
        PushApi.avatarStatusChanged(req.store(), req.socket(), avatar);
        return VenusServer.ok();
    }

    /** PUT /v2/avatars/{id}/profiles {joinChatTrial: "true"|"false"}. */
    static Object joinChatTrial(Request req) throws Exception {
        Store.Avatar avatar = ownAvatar(req, req.param("id"));
        String value = text(req.field("joinChatTrial"));
        if (!value.equals("true") && !value.equals("false")) {
            throw new ApiError(ERR_BAD_VALUE, "无效的取值：joinChatTrial=" + value);
        }
        synchronized (req.store()) {
            avatar.joinChatTrial = Boolean.parseBoolean(value);
        }
        return VenusServer.ok();
    }

    /** GET /v2/avatars/{id}/price_range → {"limitPrice"}. */
    static Object priceRange(Request req) {
        ownAvatar(req, req.param("id"));
        JSONObject json = new JSONObject();
        Store.put(json, "limitPrice", priceLimit(req.store()));
        return json;
    }

    /** PUT /v2/avatars/price {id, price}: 0 ≤ price ≤ limitPrice, else refused as the app says it. */
    static Object setPrice(Request req) throws Exception {
        Store.Avatar avatar = ownAvatar(req, req.field("id"));
        long price;
        try {
            price = Long.parseLong(text(req.field("price")));
        } catch (NumberFormatException e) {
            throw new ApiError(ERR_PRICE_RANGE, "不在允许的定价区间内，请重新设置");
        }
        if (price < 0 || price > priceLimit(req.store())) {
            throw new ApiError(ERR_PRICE_RANGE, "不在允许的定价区间内，请重新设置");
        }
        synchronized (req.store()) {
            avatar.price = price;
        }
        return VenusServer.ok();
    }

    // ------------------------------------------------------------------ the album

    /** GET /v2/photo_album?avatarid= → [{mediaid, url, figure}] (anyone may look). */
    static Object album(Request req) {
        Store store = req.store();
        req.user();
        Store.Avatar avatar = store.avatar(parseId(req.query("avatarid")));
        if (avatar == null) {
            throw new ApiError(AccountApi.ERR_NOT_FOUND, "化身不存在");
        }
        JSONArray list = new JSONArray();
        for (String id : album(store, avatar.id)) {
            Picture p = picture(store, id);
            JSONObject json = new JSONObject();
            Store.put(json, "mediaid", p.id);
            Store.put(json, "url", p.url);
            Store.put(json, "figure", p.url.equals(avatar.figure));
            list.put(json);
        }
        return list;
    }

    /** POST /v2/photo_album/upload?avatarid= (multipart fileUpload) → {"photos":[{"photo_id"}]}. */
    static Object albumUpload(Request req) throws Exception {
        Store.Avatar avatar = ownAvatar(req, req.query("avatarid"));
        State state = state(req.store());
        synchronized (state) {
            if (state.albums.getOrDefault(avatar.id, Collections.emptyList()).size() >= ALBUM_MAX) {
                throw new ApiError(ERR_ALBUM_FULL, "相册最多" + ALBUM_MAX + "张照片");
            }
        }
        Picture p = keep(req, req.user());
        synchronized (state) {
            state.albums.computeIfAbsent(avatar.id, k -> new ArrayList<>()).add(p.id);
        }
        JSONObject photo = new JSONObject();
        Store.put(photo, "photo_id", p.id);
        JSONObject json = new JSONObject();
        Store.put(json, "photos", new JSONArray().put(photo));
        return json;
    }

    /** POST /v2/photo_album/delete?avatarid= ["photoId", ...]: the photos leave the album (the figure too, if it was one). */
    static Object albumDelete(Request req) throws Exception {
        Store.Avatar avatar = ownAvatar(req, req.query("avatarid"));
        JSONArray ids = req.jsonArrayBody();
        State state = state(req.store());
        List<String> urls = new ArrayList<>();
        synchronized (state) {
            List<String> album = state.albums.getOrDefault(avatar.id, new ArrayList<>());
            for (int i = 0; i < ids.length(); i++) {
                if (!album.contains(ids.optString(i))) {
                    throw new ApiError(AccountApi.ERR_NOT_FOUND, "照片不存在");
                }
            }
            for (int i = 0; i < ids.length(); i++) {
                album.remove(ids.optString(i));
                urls.add(state.pictures.get(ids.optString(i)).url);
            }
        }
        synchronized (req.store()) {
            if (urls.contains(avatar.figure)) {
                avatar.figure = "";
            }
        }
        return VenusServer.ok();
    }

    // ------------------------------------------------------------------ search and lists

    /** GET /v2/search/avatars?page&size&name&status&orgs&character&pref → a page of the active avatars that match. */
    static Object search(Request req) {
        Store store = req.store();
        req.user();
        String name = req.query("name", "");
        String status = req.query("status", "");
        String org = req.query("orgs", "");
        String orgName = org.isEmpty() ? "" : nameOf(store, "avatar_org", org);
        String character = req.query("character", "");
        String pref = req.query("pref", "");
        List<JSONObject> found = new ArrayList<>();
        for (Store.Avatar a : store.avatars()) {
            JSONObject json = store.avatarJson(a);
            int online = json.optInt("onlineStatus");
            if (!a.active
                    || !name.isEmpty() && !a.name.contains(name)
                    || status.equals("1") && online != Store.STATUS_ONLINE
                    || status.equals("5") && online == Store.STATUS_ONLINE
                    || !org.isEmpty() && !a.organization.equals(orgName)
                    || !character.isEmpty() && !character.equals(json.optString("character"))
                    || !pref.isEmpty() && !pref.equals(String.valueOf(a.prefectureId))) {
                continue;
            }
            found.add(json);
        }
        return VenusServer.page(found, req.page(), req.size());
    }

    /** GET /v2/users/robots → [every robot]. */
    static Object robots(Request req) {
        Store store = req.store();
        req.user();
        JSONArray list = new JSONArray();
        for (Store.Robot r : store.robots()) {
            list.put(store.robotJson(r));
        }
        return list;
    }

    /** An avatar as the avatar lists show it: with modelClass and its figure as photo {url, width, height}. */
    private static JSONObject listed(Store store, Store.Avatar a) {
        JSONObject json = store.avatarJson(a);
        Store.put(json, "modelClass", "avatar");
        if (a.figure != null && !a.figure.isEmpty()) {
            Picture p = pictureAt(store, a.figure);
            JSONObject photo = new JSONObject();
            Store.put(photo, "url", a.figure);
            Store.put(photo, "width", p == null ? 0 : p.width);
            Store.put(photo, "height", p == null ? 0 : p.height);
            Store.put(json, "photo", photo);
        }
        return json;
    }

    /** The active avatars, each with how many follow it. */
    private static List<Store.Avatar> activeAvatars(Store store) {
        List<Store.Avatar> list = new ArrayList<>();
        for (Store.Avatar a : store.avatars()) {
            if (a.active) {
                list.add(a);
            }
        }
        return list;
    }

    /**
     * GET /v2/lovers/{market_promotion|hottest|latest|trial}?page&size: the cheapest first, the most followed first,
     * the newest first, or those that take free trial chats.
     */
    static Object lovers(Request req) {
        Store store = req.store();
        req.user();
        List<Store.Avatar> list = activeAvatars(store);
        switch (req.param("kind")) {
            case "market_promotion":
                list.sort((x, y) -> Long.compare(x.price, y.price));
                break;
            case "hottest":
                list.sort((x, y) -> store.followersOf(y.id).size() - store.followersOf(x.id).size());
                break;
            case "latest":
                Collections.reverse(list);
                break;
            case "trial":
                list.removeIf(a -> !a.joinChatTrial);
                break;
            default:
                throw new ApiError(AccountApi.ERR_NOT_FOUND, "没有这个列表");
        }
        List<JSONObject> page = new ArrayList<>();
        for (Store.Avatar a : list) {
            page.add(listed(store, a));
        }
        return VenusServer.page(page, req.page(), req.size());
    }

    /** GET /v2/users/lovers/{page}/{size} → every robot, then the active avatars newest first, each as {"ref":{"@type", ...}}. */
    static Object allLovers(Request req) {
        Store store = req.store();
        req.user();
        List<JSONObject> all = new ArrayList<>();
        for (Store.Robot r : store.robots()) {
            JSONObject ref = store.robotJson(r);
            Store.put(ref, "@type", "robot");
            all.add(new JSONObject(Collections.singletonMap("ref", ref)));
        }
        List<Store.Avatar> avatars = activeAvatars(store);
        Collections.reverse(avatars);
        for (Store.Avatar a : avatars) {
            JSONObject ref = listed(store, a);
            Store.put(ref, "@type", "avatar");
            all.add(new JSONObject(Collections.singletonMap("ref", ref)));
        }
        return VenusServer.page(all, (int) req.paramLong("page"), (int) req.paramLong("size"));
    }

    /** The active avatars of one kind of character (qinggan, xinli, careerPlanning; "other" = the rest), newest first. */
    static Object avatarsOfKind(Request req, String kind, int page, int size) {
        Store store = req.store();
        req.user();
        if (!KINDS.containsKey(kind) && !"other".equals(kind)) {
            throw new ApiError(AccountApi.ERR_NOT_FOUND, "没有这个列表");
        }
        List<JSONObject> found = new ArrayList<>();
        for (Store.Avatar a : activeAvatars(store)) {
            JSONObject json = listed(store, a);
            String character = json.optString("character");
            boolean in;
            if ("other".equals(kind)) {
                in = true;
                for (List<String> characters : KINDS.values()) {
                    in &= !characters.contains(character);
                }
            } else {
                in = KINDS.get(kind).contains(character);
            }
            if (in) {
                found.add(0, json);
            }
        }
        return VenusServer.page(found, page, size);
    }

    /** GET /v2/active_avatars?page&size → the active avatars, those online first, then the most followed, then the newest. */
    static Object activeAvatars(Request req) {
        Store store = req.store();
        req.user();
        List<JSONObject> list = new ArrayList<>();
        for (Store.Avatar a : activeAvatars(store)) {
            JSONObject json = store.avatarJson(a);
            Store.put(json, "followers", store.followersOf(a.id).size());
            list.add(0, json);
        }
        list.sort((x, y) -> {
            boolean xOn = x.optInt("onlineStatus") == Store.STATUS_ONLINE;
            boolean yOn = y.optInt("onlineStatus") == Store.STATUS_ONLINE;
            return xOn != yOn ? (xOn ? -1 : 1) : y.optInt("followers") - x.optInt("followers");
        });
        return VenusServer.page(list, req.page(), req.size());
    }

    /** GET /v2/gifts/{avatarid}/receive/lastFive → {count: gifts received in all, list: the last five presents}. */
    static Object lastFiveGifts(Request req) {
        req.user();
        if (req.store().avatar(req.paramLong("avatarid")) == null) {
            throw new ApiError(AccountApi.ERR_NOT_FOUND, "化身不存在");
        }
        List<JSONObject> received = WalletApi.receivedGifts(req.store(), req.paramLong("avatarid"));
        long count = 0;
        for (JSONObject present : received) {
            count += present.optLong("quantity");
        }
        JSONObject json = new JSONObject();
        Store.put(json, "count", count);
        Store.put(json, "list", new JSONArray(received.subList(0, Math.min(5, received.size()))));
        return json;
    }

    // ------------------------------------------------------------------ helpers

    private static String text(String value) {
        return value == null || "null".equals(value) ? "" : value.trim();
    }

    private static long parseId(String text) {
        try {
            return Long.parseLong(String.valueOf(text).trim());
        } catch (NumberFormatException e) {
            throw new ApiError(VenusServer.ERR_BAD_REQUEST, "参数错误：avatarid");
        }
    }
}
