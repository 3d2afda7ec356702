// Stand-in for the Venus backend: its state, kept in memory. It starts from the catalogue data file (catalogue.json:
// robots, avatar characters, lookups, ...) and changes only by what clients do and by the test hooks below
// (plain public methods: lastCaptcha, createUser, createAvatar, follow..., credit, ...).
package venus.stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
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
import java.util.UUID;

public class Store {

    /** Account type of an ordinary user (a "player"). */
    public static final String TYPE_USER = "7001";
    /** Account type of a service provider, who owns avatars. */
    public static final String TYPE_PROVIDER = "7003";

    /** Online status codes (io.OnlineStatus of the app). */
    public static final int STATUS_ONLINE = 1;
    public static final int STATUS_OFFLINE = 5;

    /** Where the catalogue is read from when it isn't on the class path (relative to the project folder). */
    public static final String CATALOGUE_FILE = "stubs/server/venus/stub/catalogue.json";

    public static class User {
        public final long id;
        public String phone;
        public String password;
        public String name;
        public String headIcon = "";
        /** Display text, "男" / "女", or "" when not set. */
        public String gender = "";
        public String type = TYPE_USER;
        public String email = "";
        public String selfDesc = "";
        public final String regTime;
        /**
         * The base profile (baseUserInfo): display texts by the keys of PUT /v2/users/infos (birthday, bloodType,
         * zodiac, marriage, education, jobspecialty, jobdetail, city, qqno, selfdescription).
         */
        public final Map<String, String> profile = new LinkedHashMap<>();
        /** Wallet, in TA coins. */
        public long balance;
        public boolean member;

        User(long id, String regTime) {
            this.id = id;
            this.regTime = regTime;
        }

        public boolean isProvider() {
            return TYPE_PROVIDER.equals(type);
        }
    }

    public static class Robot {
        public long id;
        public String name;
        public String headIcon;
        public String character;
        public String gender;
        public String selfDesc;
    }

    /** An avatar character ("prototype") a provider's avatar is made from. */
    public static class Prototype {
        public long id;
        public String name;
        public String headIcon;
        public String character;
        public String gender;
        public String selfDesc;
    }

    /** A provider's persona ("化身"). */
    public static class Avatar {
        public final long id;
        public final long ownerId;
        public long prototypeId;
        public String name;
        public String headIcon = "";
        public String figure = "";
        public String organization = "";
        public String selfDesc = "";
        public Long prefectureId;
        public boolean active = true;
        /** The status its owner chose (1 online ... 5 offline); shown only while the owner is connected. */
        public int status = STATUS_ONLINE;
        /** TA coins per 30 minutes. */
        public long price;
        public boolean joinChatTrial;
        public final String createTime;
        /** The avatar's own profile fields, by the keys of PUT /v2/actors/avatars/{id} (city, education, jobSpecialty, jobDetail). */
        public final Map<String, String> profile = new LinkedHashMap<>();

        Avatar(long id, long ownerId, String createTime) {
            this.id = id;
            this.ownerId = ownerId;
            this.createTime = createTime;
        }
    }

    /** An SMS captcha the stand-in "sent": its session id, the phone and the code. */
    public static class Captcha {
        public final String sessionId;
        public final String phone;
        public final String code;

        Captcha(String sessionId, String phone, String code) {
            this.sessionId = sessionId;
            this.phone = phone;
            this.code = code;
        }
    }

    private final JSONObject catalogue;
    private final SecureRandom random = new SecureRandom();
    private long nextUserId = 100001;
    private long nextAvatarId = 200001;

    private final Map<Long, User> users = new LinkedHashMap<>();
    private final Map<String, Long> tokens = new HashMap<>();
    private final Map<String, Captcha> captchas = new HashMap<>();
    private final Map<String, Captcha> lastCaptchaByPhone = new HashMap<>();
    private final Map<Long, Robot> robots = new LinkedHashMap<>();
    private final Map<Long, Prototype> prototypes = new LinkedHashMap<>();
    private final Map<Long, Avatar> avatars = new LinkedHashMap<>();
    private final Map<Long, Set<Long>> robotFollows = new HashMap<>();
    private final Map<Long, Set<Long>> avatarFollows = new HashMap<>();
    private final Set<Long> online = new HashSet<>();

    public Store(JSONObject catalogue) {
        this.catalogue = catalogue;
        JSONArray list = catalogue.optJSONArray("robots");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject json = list.optJSONObject(i);
            Robot r = new Robot();
            r.id = json.optLong("id");
            r.name = json.optString("name");
            r.headIcon = json.optString("headIcon");
            r.character = json.optString("character");
            r.gender = json.optString("gender");
            r.selfDesc = json.optString("selfDesc");
            robots.put(r.id, r);
        }
        list = catalogue.optJSONArray("characters");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject json = list.optJSONObject(i);
            Prototype p = new Prototype();
            p.id = json.optLong("id");
            p.name = json.optString("name");
            p.headIcon = json.optString("headIcon");
            p.character = json.optString("character");
            p.gender = json.optString("gender");
            p.selfDesc = json.optString("selfDesc");
            prototypes.put(p.id, p);
        }
    }

    /** Reads catalogue.json: system property venus.catalogue, else the class path, else {@link #CATALOGUE_FILE}. */
    public static JSONObject loadCatalogue() throws IOException {
        String file = System.getProperty("venus.catalogue");
        InputStream in = file == null ? Store.class.getResourceAsStream("catalogue.json") : null;
        byte[] data;
        if (in != null) {
            try (InputStream input = in) {
                data = input.readAllBytes();
            }
        } else {
            data = Files.readAllBytes(catalogueFile());
        }
        try {
            return new JSONObject(new String(data, StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException("catalogue.json: " + e.getMessage(), e);
        }
    }

    /** A file that comes with the catalogue (its pictures: static/...), by its path beside catalogue.json. */
    public static byte[] dataFile(String name) throws IOException {
        return Files.readAllBytes(catalogueFile().resolveSibling(name));
    }

    private static Path catalogueFile() {
        String file = System.getProperty("venus.catalogue");
        Path path = Paths.get(file != null ? file : CATALOGUE_FILE);
        if (!Files.exists(path) && file == null) {
            // run from another folder of the project (e.g. a module's directory): look upwards
            Path dir = Paths.get("").toAbsolutePath();
            while (dir != null && !Files.exists(dir.resolve(CATALOGUE_FILE))) {
                dir = dir.getParent();
            }
            if (dir != null) {
                path = dir.resolve(CATALOGUE_FILE);
            }
        }
        return path;
    }

    /** The whole catalogue data (areas read their own parts: gifts, prices, ...). */
    public JSONObject catalogue() {
        return catalogue;
    }

    /** The entries of a lookup (data dictionary) of the catalogue, e.g. "avatar_org"; null when there is none. */
    public JSONArray lookup(String type) {
        JSONObject lookups = catalogue.optJSONObject("lookups");
        return lookups == null ? null : lookups.optJSONArray(type);
    }

    public static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    // ------------------------------------------------------------------ users and tokens

    public synchronized User createUser(String phone, String password, String name, String type) {
        User u = new User(nextUserId++, now());
        u.phone = phone;
        u.password = password;
        u.name = name;
        u.type = type == null ? TYPE_USER : type;
        users.put(u.id, u);
        return u;
    }

    public synchronized User user(long id) {
        return users.get(id);
    }

    public synchronized User userByPhone(String phone) {
        if (phone == null) {
            return null;
        }
        for (User u : users.values()) {
            if (phone.equals(u.phone)) {
                return u;
            }
        }
        return null;
    }

    /** The user an account text names: a phone number or a user id (TA号). */
    public synchronized User userByAccount(String account) {
        if (account == null) {
            return null;
        }
        account = account.trim();
        User u = userByPhone(account);
        if (u == null && account.matches("\\d{1,18}")) {
            u = users.get(Long.parseLong(account));
        }
        return u;
    }

    public synchronized List<User> users() {
        return new ArrayList<>(users.values());
    }

    /** Makes the user a provider (type 7003) or an ordinary user again. */
    public synchronized void setType(long userId, String type) {
        User u = users.get(userId);
        if (u != null) {
            u.type = type;
        }
    }

    public synchronized String newToken(long userId) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, userId);
        return token;
    }

    public synchronized User userByToken(String token) {
        if (token == null) {
            return null;
        }
        Long id = tokens.get(token);
        return id == null ? null : users.get(id);
    }

    /** Makes every token of the user invalid (e.g. after a password change). */
    public synchronized void dropTokens(long userId) {
        tokens.values().removeIf(id -> id == userId);
    }

    // ------------------------------------------------------------------ captchas

    /** "Sends" a 6-digit code to the phone and opens a captcha session for it. */
    public synchronized Captcha newCaptcha(String phone) {
        String code = String.format("%06d", random.nextInt(1000000));
        Captcha c = new Captcha(UUID.randomUUID().toString().replace("-", ""), phone, code);
        captchas.put(c.sessionId, c);
        lastCaptchaByPhone.put(phone, c);
        return c;
    }

    public synchronized Captcha captcha(String sessionId) {
        return sessionId == null ? null : captchas.get(sessionId);
    }

    /** Closes a captcha session (after a successful registration). */
    public synchronized void useCaptcha(String sessionId) {
        Captcha c = captchas.remove(sessionId);
        if (c != null && lastCaptchaByPhone.get(c.phone) == c) {
            lastCaptchaByPhone.remove(c.phone);
        }
    }

    /** Test hook: the code last "sent" to this phone and not used yet, or null. */
    public synchronized String lastCaptcha(String phone) {
        Captcha c = lastCaptchaByPhone.get(phone);
        return c == null ? null : c.code;
    }

    // ------------------------------------------------------------------ robots, characters, avatars

    public synchronized Robot robot(long id) {
        return robots.get(id);
    }

    public synchronized List<Robot> robots() {
        return new ArrayList<>(robots.values());
    }

    public synchronized Prototype prototype(long id) {
        return prototypes.get(id);
    }

    public synchronized List<Prototype> prototypes() {
        return new ArrayList<>(prototypes.values());
    }

    /** A new avatar of a provider, made from an avatar character; its head is the character's until changed. */
    public synchronized Avatar createAvatar(long ownerId, long prototypeId, String name) {
        Avatar a = new Avatar(nextAvatarId++, ownerId, now());
        a.prototypeId = prototypeId;
        a.name = name;
        Prototype p = prototypes.get(prototypeId);
        if (p != null) {
            a.headIcon = p.headIcon;
        }
        avatars.put(a.id, a);
        return a;
    }

    public synchronized Avatar avatar(long id) {
        return avatars.get(id);
    }

    /** The avatars a provider owns (active or not). */
    public synchronized List<Avatar> avatarsOf(long ownerId) {
        List<Avatar> list = new ArrayList<>();
        for (Avatar a : avatars.values()) {
            if (a.ownerId == ownerId) {
                list.add(a);
            }
        }
        return list;
    }

    public synchronized List<Avatar> avatars() {
        return new ArrayList<>(avatars.values());
    }

    /** The avatar stays its owner's, no longer active, and no one follows it any more. */
    public synchronized void removeAvatar(long avatarId) {
        avatars.get(avatarId).active = false;
        for (Set<Long> s : avatarFollows.values()) {
            s.remove(avatarId);
        }
    }

    // ------------------------------------------------------------------ follows

    /** The user follows the robot; false when already following. */
    public synchronized boolean followRobot(long userId, long robotId) {
        return robotFollows.computeIfAbsent(userId, k -> new LinkedHashSet<>()).add(robotId);
    }

    public synchronized boolean unfollowRobot(long userId, long robotId) {
        Set<Long> s = robotFollows.get(userId);
        return s != null && s.remove(robotId);
    }

    public synchronized List<Robot> followedRobots(long userId) {
        List<Robot> list = new ArrayList<>();
        for (long id : robotFollows.getOrDefault(userId, Collections.emptySet())) {
            Robot r = robots.get(id);
            if (r != null) {
                list.add(r);
            }
        }
        return list;
    }

    /** The user follows the avatar; false when already following. */
    public synchronized boolean followAvatar(long userId, long avatarId) {
        return avatarFollows.computeIfAbsent(userId, k -> new LinkedHashSet<>()).add(avatarId);
    }

    public synchronized boolean unfollowAvatar(long userId, long avatarId) {
        Set<Long> s = avatarFollows.get(userId);
        return s != null && s.remove(avatarId);
    }

    public synchronized boolean follows(long userId, long avatarId) {
        return avatarFollows.getOrDefault(userId, Collections.emptySet()).contains(avatarId);
    }

    public synchronized List<Avatar> followedAvatars(long userId) {
        List<Avatar> list = new ArrayList<>();
        for (long id : avatarFollows.getOrDefault(userId, Collections.emptySet())) {
            Avatar a = avatars.get(id);
            if (a != null) {
                list.add(a);
            }
        }
        return list;
    }

    /** The users who follow the avatar, in the order they started. */
    public synchronized List<User> followersOf(long avatarId) {
        List<User> list = new ArrayList<>();
        for (User u : users.values()) {
            if (avatarFollows.getOrDefault(u.id, Collections.emptySet()).contains(avatarId)) {
                list.add(u);
            }
        }
        return list;
    }

    // ------------------------------------------------------------------ presence and wallet

    /** Set by the chat socket when the user's connection logs in or goes away. */
    public synchronized void setOnline(long userId, boolean isOnline) {
        if (isOnline) {
            online.add(userId);
        } else {
            online.remove(userId);
        }
    }

    public synchronized boolean isOnline(long userId) {
        return online.contains(userId);
    }

    /** An avatar's status as players see it: what its owner chose while connected, else offline (5). */
    public synchronized int onlineStatus(Avatar a) {
        return online.contains(a.ownerId) ? a.status : STATUS_OFFLINE;
    }

    /** Test hook: adds TA coins to the wallet (a recharge is never credited by the stand-in itself). */
    public synchronized void credit(long userId, long amount) {
        User u = users.get(userId);
        if (u != null) {
            u.balance += amount;
        }
    }

    /** Takes TA coins from the wallet; false (and nothing taken) when the balance is too low. */
    public synchronized boolean debit(long userId, long amount) {
        User u = users.get(userId);
        if (u == null || u.balance < amount) {
            return false;
        }
        u.balance -= amount;
        return true;
    }

    public synchronized long balance(long userId) {
        User u = users.get(userId);
        return u == null ? 0 : u.balance;
    }

    // ------------------------------------------------------------------ orders (shared: made by the chat-now area, counted by the side menu)

    /** Order status as the app reads it (OrderInfo.status): 3 waits for payment, 4 waits for a comment. */
    public static final int ORDER_NOT_PAYED = 3;
    public static final int ORDER_NOT_COMMENTED = 4;

    /** An order of a paid chat: the player who asked, the avatar that served, its status (1 待服务 ... 7 已失效). */
    public static class Order {
        public final long id;
        public final long playerId;
        public final long avatarId;
        public int status;
        public final String createTime;

        Order(long id, long playerId, long avatarId, int status, String createTime) {
            this.id = id;
            this.playerId = playerId;
            this.avatarId = avatarId;
            this.status = status;
            this.createTime = createTime;
        }
    }

    private long nextOrderId = 300001;
    private final Map<Long, Order> orders = new LinkedHashMap<>();

    public synchronized Order createOrder(long playerId, long avatarId, int status) {
        Order o = new Order(nextOrderId++, playerId, avatarId, status, now());
        orders.put(o.id, o);
        return o;
    }

    public synchronized Order order(long id) {
        return orders.get(id);
    }

    /** Every order, in the order they were made. */
    public synchronized List<Order> orders() {
        return new ArrayList<>(orders.values());
    }

    // ------------------------------------------------------------------ JSON views (shared by every area)

    // Keys as domain.UserInfo reads them (see the JSON-keys note for the app's domain classes): the "non-avatar
    // shape" (character and gender at the top) for robots, players and the own profile; the "avatar shape"
    // (character and gender in prototype, city/education/jobSpecialty/jobDetail at the top) for avatars.

    /** A robot as the partner lists and its profile show it (roleType "1" marks a robot). */
    public synchronized JSONObject robotJson(Robot r) {
        JSONObject json = new JSONObject();
        put(json, "id", r.id);
        put(json, "name", r.name);
        put(json, "headIcon", r.headIcon);
        put(json, "character", r.character);
        put(json, "gender", r.gender);
        put(json, "selfDesc", r.selfDesc);
        put(json, "onlineStatus", STATUS_ONLINE);
        put(json, "roleType", "1");
        return json;
    }

    /** An avatar character (prototype) as a list item (non-avatar shape; id is the prototype id). */
    public synchronized JSONObject prototypeJson(Prototype p) {
        JSONObject json = new JSONObject();
        put(json, "id", p.id);
        put(json, "name", p.name);
        put(json, "headIcon", p.headIcon);
        put(json, "character", p.character);
        put(json, "gender", p.gender);
        put(json, "selfDesc", p.selfDesc);
        return json;
    }

    /**
     * An avatar as lists and its profile show it. prototype is always present (the app reads it with getString);
     * the avatar's own profile fields are at the top, its owner's base profile is baseUserInfo (the fallback the
     * profile screens show).
     */
    public synchronized JSONObject avatarJson(Avatar a) {
        Prototype p = prototypes.get(a.prototypeId);
        JSONObject prototype = new JSONObject();
        put(prototype, "id", a.prototypeId);
        put(prototype, "name", p == null ? "" : p.name);
        put(prototype, "character", p == null ? "" : p.character);
        put(prototype, "gender", p == null ? "" : p.gender);

        JSONObject json = new JSONObject();
        put(json, "id", a.id);
        put(json, "name", a.name);
        put(json, "headIcon", a.headIcon);
        put(json, "figure", a.figure);
        put(json, "onlineStatus", onlineStatus(a));
        put(json, "active", a.active);
        put(json, "prototype", prototype);
        put(json, "character", prototype.optString("character"));
        put(json, "gender", prototype.optString("gender"));
        put(json, "selfDesc", a.selfDesc);
        put(json, "organization", a.organization);
        put(json, "price", String.valueOf(a.price));
        put(json, "joinChatTrial", a.joinChatTrial);
        put(json, "createTime", a.createTime);
        if (a.prefectureId != null) {
            put(json, "prefectureId", a.prefectureId);
            JSONArray areas = catalogue.optJSONArray("prefectures");
            for (int i = 0; areas != null && i < areas.length(); i++) {
                JSONObject area = areas.optJSONObject(i);
                if (area.optLong("id") == a.prefectureId) {
                    JSONObject shown = new JSONObject();
                    for (String key : new String[]{"id", "name", "signature", "icon"}) {
                        put(shown, key, area.opt(key));
                    }
                    put(json, "prefecture", shown);
                }
            }
        }
        for (Map.Entry<String, String> e : a.profile.entrySet()) {
            put(json, e.getKey(), e.getValue());
        }
        User owner = users.get(a.ownerId);
        put(json, "baseUserInfo", new JSONObject(owner == null ? Collections.emptyMap() : owner.profile));
        return json;
    }

    /** A user as others see them (a player in an avatar's follower list, a chat partner, ...). */
    public synchronized JSONObject playerJson(User u) {
        JSONObject json = new JSONObject();
        put(json, "id", u.id);
        put(json, "name", u.name);
        put(json, "headIcon", u.headIcon);
        put(json, "character", "");
        put(json, "gender", u.gender);
        put(json, "onlineStatus", online.contains(u.id) ? STATUS_ONLINE : STATUS_OFFLINE);
        put(json, "selfDesc", u.selfDesc);
        put(json, "roleType", u.type);
        put(json, "baseUserInfo", new JSONObject(u.profile));
        return json;
    }

    /** The user's own profile (GET /v2/users/infos). */
    public synchronized JSONObject profileJson(User u) {
        JSONObject json = playerJson(u);
        put(json, "phoneNo", u.phone);
        put(json, "email", u.email);
        put(json, "regTime", u.regTime);
        put(json, "isMember", u.member);
        return json;
    }

    static void put(JSONObject json, String key, Object value) {
        try {
            json.put(key, value == null ? JSONObject.NULL : value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
