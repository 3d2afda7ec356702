// Stand-in for the Venus backend: accounts. SMS captcha and registration, the find-password pages, token login, the
// user's own profile, other users' profiles (robots, avatars, players), the partners a player follows, a provider's
// avatars and an avatar's followers (callers: LoginActivity, RegisterActivityNew, EmotionBrowserActivity, the
// AccountManager chain, FriendFragment, AvatarFriendsActivity, the profile screens, MessageReceiver).
package venus.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Objects;

import venus.stub.VenusServer.ApiError;
import venus.stub.VenusServer.Request;

public class AccountApi {

    public static final int ERR_PHONE_FORMAT = 41001;
    public static final int ERR_PHONE_REGISTERED = 41002;
    public static final int ERR_CAPTCHA_EXPIRED = 41003;
    public static final int ERR_CAPTCHA_WRONG = 41004;
    public static final int ERR_FIELD_MISSING = 41005;
    public static final int ERR_NO_ACCOUNT = 42001;
    public static final int ERR_PASSWORD_WRONG = 42002;
    public static final int ERR_GRANT_TYPE = 42003;
    public static final int ERR_NOT_FOUND = 40400;
    public static final int ERR_NOT_OWNER = 40300;

    public static void register(VenusServer server) {
        server.route("GET", "/v2/captcha/simple/sms/register/{phoneno}", AccountApi::sendCaptcha);
        server.route("POST", "/v2/captcha/simple/sms/register/{sessionid}", AccountApi::registerUser);
        server.route("POST", "/v2/token", AccountApi::token);
        server.route("GET", "/v2/users/infos", AccountApi::myInfo);
        server.route("GET", "/v2/users/infos/{type}/{id}", AccountApi::otherInfo);
        server.route("GET", "/v2/players/robots", AccountApi::myRobots);
        server.route("GET", "/v2/players/avatars", AccountApi::myFollowedAvatars);
        server.route("GET", "/v2/actors/avatars", AccountApi::myOwnAvatars);
        server.route("GET", "/v2/avatars/{id}/players", AccountApi::avatarFollowers);
        server.route("GET", "/web/user/findpsw/step1", req -> phonePage(""));
        server.route("GET", "/web/user/findpsw/step2", AccountApi::findPasswordCaptcha);
        server.route("POST", "/web/user/findpsw/step2", AccountApi::findPasswordReset);
        server.route("GET", "/web/discovery/serviceTerm", req -> VenusServer.html("服务条款",
                "<p>注册即表示同意本服务条款。</p>"));
    }

    /** GET /v2/captcha/simple/sms/register/{phoneno} → {"sessionid"}; the code is kept (Store.lastCaptcha). */
    static Object sendCaptcha(Request req) {
        Store.Captcha captcha = smsCaptcha(req, req.param("phoneno").trim(), false);
        JSONObject json = new JSONObject();
        Store.put(json, "sessionid", captcha.sessionId);
        return json;
    }

    /** "Sends" a captcha to a well-formed phone that is (registered) or is not yet (!registered) an account's. */
    static Store.Captcha smsCaptcha(Request req, String phone, boolean registered) {
        Store store = req.store();
        if (!isPhone(phone)) {
            throw new ApiError(ERR_PHONE_FORMAT, "手机号码格式不正确");
        }
        if (registered && store.userByPhone(phone) == null) {
            throw new ApiError(ERR_NO_ACCOUNT, "该手机号未注册");
        }
        if (!registered && store.userByPhone(phone) != null) {
            throw new ApiError(ERR_PHONE_REGISTERED, "该手机号已注册");
        }
        Store.Captcha captcha = store.newCaptcha(phone);
        req.log("sms to " + phone + ": 验证码 " + captcha.code);
        return captcha;
    }

    /** Refuses a captcha session that is gone, is another phone's or has another code. */
    static void checkCaptcha(Store.Captcha captcha, String phone, String code) {
        if (captcha == null) {
            throw new ApiError(ERR_CAPTCHA_EXPIRED, "验证码已失效，请重新获取");
        }
        if (!captcha.phone.equals(phone)) {
            throw new ApiError(ERR_CAPTCHA_WRONG, "手机号与验证码不匹配");
        }
        if (!captcha.code.equals(code)) {
            throw new ApiError(ERR_CAPTCHA_WRONG, "验证码错误");
        }
    }

    /** POST /v2/captcha/simple/sms/register/{sessionid} {phoneno,password,captcha,name} → {"id"} (no errcode). */
    static Object registerUser(Request req) throws Exception {
        Store store = req.store();
        JSONObject body = req.jsonBody();
        String phone = body.optString("phoneno").trim();
        String password = body.optString("password");
        String code = body.optString("captcha").trim();
        String name = body.optString("name").trim();

        Store.Captcha captcha = store.captcha(req.param("sessionid"));
        checkCaptcha(captcha, phone, code);
        if (name.isEmpty()) {
            throw new ApiError(ERR_FIELD_MISSING, "昵称不能为空");
        }
        if (password.isEmpty()) {
            throw new ApiError(ERR_FIELD_MISSING, "密码不能为空");
        }
        Store.User user;
        synchronized (store) {
            if (store.userByPhone(phone) != null) {
                throw new ApiError(ERR_PHONE_REGISTERED, "该手机号已注册");
            }
            user = store.createUser(phone, password, name, Store.TYPE_USER);
            store.useCaptcha(captcha.sessionId);
        }
        JSONObject json = new JSONObject();
        Store.put(json, "id", user.id);
        return json;
    }

    /** GET /web/user/findpsw/step2?phoneno= → an SMS captcha to that account's phone and the new password form. */
    static Object findPasswordCaptcha(Request req) {
        try {
            return resetPage(smsCaptcha(req, req.query("phoneno", "").trim(), true), "");
        } catch (ApiError e) {
            return phonePage(e.getMessage());
        }
    }

    /** POST /web/user/findpsw/step2 {phoneno,sessionid,captcha,password} → the account's password is the new one. */
    static Object findPasswordReset(Request req) throws Exception {
        Store store = req.store();
        String phone = Objects.toString(req.field("phoneno"), "").trim();
        String code = Objects.toString(req.field("captcha"), "").trim();
        String password = Objects.toString(req.field("password"), "");
        Store.Captcha captcha = store.captcha(req.field("sessionid"));
        try {
            checkCaptcha(captcha, phone, code);
            if (password.isEmpty()) {
                throw new ApiError(ERR_FIELD_MISSING, "密码不能为空");
            }
        } catch (ApiError e) {
            return captcha == null ? phonePage(e.getMessage()) : resetPage(captcha, e.getMessage());
        }
        synchronized (store) {
            store.userByPhone(phone).password = password;
            store.useCaptcha(captcha.sessionId);
        }
        return VenusServer.html("找回密码", "<p>密码已重置，请返回用新密码登录</p>");
    }

    /** The find-password form asking for the phone, under a message when there is one. */
    static VenusServer.Html phonePage(String message) {
        return VenusServer.html("找回密码", note(message)
                + "<form method=\"get\" action=\"step2\">手机号 <input name=\"phoneno\"> <button>获取验证码</button></form>");
    }

    /** The find-password form for the captcha sent to the phone and the new password. */
    static VenusServer.Html resetPage(Store.Captcha captcha, String message) {
        return VenusServer.html("找回密码", note(message)
                + "<p>验证码已发送至 " + VenusServer.escape(captcha.phone) + "</p>\n"
                + "<form method=\"post\" action=\"step2\">"
                + "<input type=\"hidden\" name=\"phoneno\" value=\"" + VenusServer.escape(captcha.phone) + "\">"
                + "<input type=\"hidden\" name=\"sessionid\" value=\"" + VenusServer.escape(captcha.sessionId) + "\">"
                + "验证码 <input name=\"captcha\"> 新密码 <input type=\"password\" name=\"password\"> "
                + "<button>重置密码</button></form>");
    }

    private static String note(String message) {
        return message.isEmpty() ? "" : "<p>" + VenusServer.escape(message) + "</p>\n";
    }

    /** POST /v2/token?grant_type=password {field,password} → {access_token, token_type, userid}. */
    static Object token(Request req) throws Exception {
        Store store = req.store();
        if (!"password".equals(req.query("grant_type"))) {
            throw new ApiError(ERR_GRANT_TYPE, "不支持的授权方式");
        }
        JSONObject body = req.jsonBody();
        String account = body.optString("field").trim();
        String password = body.optString("password");
        Store.User user = store.userByAccount(account);
        if (user == null) {
            throw new ApiError(ERR_NO_ACCOUNT, "账号不存在");
        }
        if (!user.password.equals(password)) {
            throw new ApiError(ERR_PASSWORD_WRONG, "密码错误");
        }
        JSONObject json = new JSONObject();
        Store.put(json, "access_token", store.newToken(user.id));
        Store.put(json, "token_type", "bearer");
        Store.put(json, "userid", user.id);
        return json;
    }

    /** GET /v2/users/infos → the caller's own profile. */
    static Object myInfo(Request req) {
        return req.store().profileJson(req.user());
    }

    /** GET /v2/users/infos/{robots|avatars|players}/{id} → that robot's, avatar's or user's profile. */
    static Object otherInfo(Request req) {
        Store store = req.store();
        req.user();
        long id = req.paramLong("id");
        switch (req.param("type")) {
            case "robots": {
                Store.Robot robot = store.robot(id);
                if (robot == null) {
                    throw new ApiError(ERR_NOT_FOUND, "用户不存在");
                }
                return store.robotJson(robot);
            }
            case "avatars": {
                Store.Avatar avatar = store.avatar(id);
                if (avatar == null) {
                    throw new ApiError(ERR_NOT_FOUND, "用户不存在");
                }
                return store.avatarJson(avatar);
            }
            case "players": {
                Store.User user = store.user(id);
                if (user == null) {
                    throw new ApiError(ERR_NOT_FOUND, "用户不存在");
                }
                return store.playerJson(user);
            }
            default:
                throw new ApiError(ERR_NOT_FOUND, "用户不存在");
        }
    }

    /** GET /v2/players/robots → array of the robots the caller follows. */
    static Object myRobots(Request req) {
        Store store = req.store();
        JSONArray list = new JSONArray();
        for (Store.Robot r : store.followedRobots(req.user().id)) {
            list.put(store.robotJson(r));
        }
        return list;
    }

    /** GET /v2/players/avatars → array of the (active) avatars the caller follows. */
    static Object myFollowedAvatars(Request req) {
        Store store = req.store();
        JSONArray list = new JSONArray();
        for (Store.Avatar a : store.followedAvatars(req.user().id)) {
            if (a.active) {
                list.put(store.avatarJson(a));
            }
        }
        return list;
    }

    /** GET /v2/actors/avatars → array of the caller's own avatars (with "active"); empty for an ordinary user. */
    static Object myOwnAvatars(Request req) {
        Store store = req.store();
        JSONArray list = new JSONArray();
        for (Store.Avatar a : store.avatarsOf(req.user().id)) {
            list.put(store.avatarJson(a));
        }
        return list;
    }

    /** GET /v2/avatars/{id}/players → {"results":[followers]} of one of the caller's avatars. */
    static Object avatarFollowers(Request req) {
        Store store = req.store();
        Store.User user = req.user();
        Store.Avatar avatar = store.avatar(req.paramLong("id"));
        if (avatar == null) {
            throw new ApiError(ERR_NOT_FOUND, "化身不存在");
        }
        if (avatar.ownerId != user.id) {
            throw new ApiError(ERR_NOT_OWNER, "只能查看自己化身的关注者");
        }
        JSONArray list = new JSONArray();
        for (Store.User u : store.followersOf(avatar.id)) {
            list.put(store.playerJson(u));
        }
        JSONObject json = new JSONObject();
        Store.put(json, "results", list);
        return json;
    }

    static boolean isPhone(String text) {
        return text.matches("1\\d{10}");
    }
}
