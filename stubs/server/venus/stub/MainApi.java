// Stand-in for the Venus backend: the main screen and the account. Unfollowing a partner (FriendFragment), the side
// menu's order reminder (counted from Store's orders), the discovery items' sync (DiffManager), change password,
// feedback and the help page (SettingsActivity, ChangePasswordActivity, AboutAppActivity, FeedbackActivity).
package venus.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import venus.stub.VenusServer.ApiError;
import venus.stub.VenusServer.Request;

public class MainApi {

    public static final int ERR_NOT_FOLLOWING = 43001;
    public static final int ERR_OLD_PASSWORD = 43002;
    public static final int ERR_NEW_PASSWORD = 43003;
    public static final int ERR_EMPTY_FEEDBACK = 43004;

    /** A feedback a user sent from the app. */
    public static class Feedback {
        public final long userId;
        public final int versionCode;
        public final String content;
        public final String time;

        Feedback(long userId, int versionCode, String content, String time) {
            this.userId = userId;
            this.versionCode = versionCode;
            this.content = content;
            this.time = time;
        }
    }

    /** This area's state, one per stand-in: the discovery items (from the catalogue) and the feedback received. */
    private static class State {
        final Map<Long, JSONObject> discovery = new LinkedHashMap<>();
        final List<Feedback> feedback = new ArrayList<>();
    }

    private static final Map<Store, State> STATES = Collections.synchronizedMap(new WeakHashMap<>());

    private static State state(Store store) {
        synchronized (STATES) {
            State state = STATES.get(store);
            if (state == null) {
                state = new State();
                JSONArray items = store.catalogue().optJSONArray("discovery_items");
                for (int i = 0; items != null && i < items.length(); i++) {
                    JSONObject item = items.optJSONObject(i);
                    state.discovery.put(item.optLong("id"), copy(item));
                }
                STATES.put(store, state);
            }
            return state;
        }
    }

    public static void register(VenusServer server) {
        server.route("DELETE", "/v2/players/robots/{id}", MainApi::unfollowRobot);
        server.route("DELETE", "/v2/players/avatars/{id}", MainApi::unfollowAvatar);
        server.route("PUT", "/v2/discovery_items/diff", MainApi::discoveryDiff);
        server.route("POST", "/v2/users/modify/passwd", MainApi::changePassword);
        server.route("POST", "/v2/feedback/submit/android/{code}", MainApi::feedback);
        server.route("GET", "/web/app/show/title/android/{code}", MainApi::helpPage);
    }

    /** DELETE /v2/players/robots/{id} → {"errcode":0}; the caller no longer follows the robot. */
    static Object unfollowRobot(Request req) {
        if (!req.store().unfollowRobot(req.user().id, req.paramLong("id"))) {
            throw new ApiError(ERR_NOT_FOLLOWING, "尚未关注该伴侣");
        }
        return VenusServer.ok();
    }

    /** DELETE /v2/players/avatars/{id} → {"errcode":0}; the caller no longer follows the avatar. */
    static Object unfollowAvatar(Request req) {
        if (!req.store().unfollowAvatar(req.user().id, req.paramLong("id"))) {
            throw new ApiError(ERR_NOT_FOLLOWING, "尚未关注该伴侣");
        }
        return VenusServer.ok();
    }

    /**
     * PUT /v2/discovery_items/diff [{id,ts}] (what the app holds) → [{id,label,icon,introduction,open,ts}]: the items it
     * lacks and those changed since (another ts).
     */
    static Object discoveryDiff(Request req) throws Exception {
        req.user();
        Map<Long, Long> held = new HashMap<>();
        JSONArray body = req.jsonArrayBody();
        for (int i = 0; i < body.length(); i++) {
            JSONObject json = body.optJSONObject(i);
            if (json != null) {
                held.put(json.optLong("id"), json.optLong("ts"));
            }
        }
        JSONArray list = new JSONArray();
        State state = state(req.store());
        synchronized (state) {
            for (JSONObject item : state.discovery.values()) {
                Long ts = held.get(item.optLong("id"));
                if (ts == null || ts != item.optLong("ts")) {
                    list.put(copy(item));
                }
            }
        }
        return list;
    }

    private static JSONObject copy(JSONObject json) {
        try {
            return new JSONObject(json.toString());
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Test hook: the server changes a discovery item (label and whether it is open by default); its ts moves on. */
    public static void changeDiscoveryItem(Store store, long id, String label, boolean open) {
        State state = state(store);
        synchronized (state) {
            JSONObject item = state.discovery.get(id);
            Store.put(item, "label", label);
            Store.put(item, "open", open);
            Store.put(item, "ts", Math.max(System.currentTimeMillis() / 1000, item.optLong("ts") + 1));
        }
    }

    /** POST /v2/users/modify/passwd {oldPasswd,newPasswd} → {"errcode":0} once the old password is right. */
    static Object changePassword(Request req) throws Exception {
        Store.User user = req.user();
        String oldPassword = req.field("oldPasswd");
        String newPassword = req.field("newPasswd");
        synchronized (req.store()) {
            if (!user.password.equals(oldPassword)) {
                throw new ApiError(ERR_OLD_PASSWORD, "原密码错误");
            }
            if (newPassword == null || newPassword.isEmpty()) {
                throw new ApiError(ERR_NEW_PASSWORD, "新密码不能为空");
            }
            user.password = newPassword;
        }
        return VenusServer.ok();
    }

    /** POST /v2/feedback/submit/android/{code} {content} → {"errcode":0}; the feedback is kept. */
    static Object feedback(Request req) throws Exception {
        Store.User user = req.user();
        String content = req.field("content");
        if (content == null || content.trim().isEmpty()) {
            throw new ApiError(ERR_EMPTY_FEEDBACK, "反馈内容不能为空");
        }
        State state = state(req.store());
        synchronized (state) {
            state.feedback.add(new Feedback(user.id, (int) req.paramLong("code"), content.trim(), Store.now()));
        }
        return VenusServer.ok();
    }

    /** Test hook: the feedback received so far, oldest first. */
    public static List<Feedback> feedback(Store store) {
        State state = state(store);
        synchronized (state) {
            return new ArrayList<>(state.feedback);
        }
    }

    /** GET /web/app/show/title/android/{code}: the help page for that version of the app. */
    static Object helpPage(Request req) {
        long code = req.paramLong("code");
        return VenusServer.html("帮助", "<h3>使用帮助（Android 版本号 " + code + "）</h3>"
                + "<p>伙伴：在“伙伴”页长按一位伙伴可以取消关注。</p>"
                + "<p>消息：在“消息”页长按一条会话可以删除聊天记录。</p>"
                + "<p>发现：点“更多”可以开启或关闭发现页的功能。</p>");
    }
}
