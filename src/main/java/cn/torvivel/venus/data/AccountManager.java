/*
 * Pulls the signed-in user's profile, friend robots, friend avatars, own avatars with their
 * players, and hosted lectures from the HTTP API through Volley, then writes them into the local
 * database via ORMLite DAOs and notifies optional callbacks. The profile and the two friend lists
 * are also written to FileKit cache files keyed by account number. Every URL is the configured API
 * host plus a path plus the session token, and every request gets the same retry policy and no
 * HTTP caching. Array endpoints share requestList, where an ItemSaver persists each element and
 * may return a Lover for the cache file. refreshAllData starts the requests and, for an account of
 * type 7003, loads own avatars before their players because requestUsersAvatarPlayers reads those
 * avatar rows from the database.
 */
package cn.torvivel.venus.data;

import android.content.Context;
import android.util.Log;

import cn.torvivel.venus.domain.Account;
import cn.torvivel.venus.domain.Actor;
import cn.torvivel.venus.domain.AvatarCharacterList;
import cn.torvivel.venus.domain.GroupLecture;
import cn.torvivel.venus.domain.GroupLectureList;
import cn.torvivel.venus.domain.LectureHost;
import cn.torvivel.venus.domain.MyAvatar;
import cn.torvivel.venus.domain.Player;
import cn.torvivel.venus.domain.Robot;
import cn.torvivel.venus.domain.UserInfo;
import cn.torvivel.venus.domain.orm.Lecture;
import cn.torvivel.venus.pojo.Lover;
import cn.torvivel.venus.toolkit.DatabaseHelper;
import cn.torvivel.venus.util.PropUtils;
import cn.torvivel.venus.util.SessionContext;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.VolleySingleton;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.weldefen.framework.kit.FileKit;
import com.weldefen.framework.kit.StringKit;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 账号数据管理：本人资料、好友（机器人、化身）、我的化身及其好友、我主讲的讲座。
 * 从服务器取得后保存到本地数据库和缓存文件，然后回调。
 */
public class AccountManager {

    /**
     * Log tag for every message this class writes.
     */
    private static final String tag = AccountManager.class.getName();

    /**
     * 本人资料刷新的回调
     */
    public interface UserInfoCallback {
        /**
         * Fires once per requestUserInfoData call, after a stored profile, a server-reported
         * failure, a parse exception or a network error alike. Receiving it does not mean the data
         * changed.
         */
        void onUserInfoRefresh();
    }

    /**
     * 好友、化身数据刷新的回调
     */
    public interface AccountManagerCallback {
        /** 我的化身 */
        void onUsersActorsAvatars();

        /** 好友机器人 */
        void onUsersPlayersRobots();

        /** 好友化身 */
        void onUsersPlayersAvatars();

        /** 我的化身的好友（玩家） */
        void onUsersActorsPlayers();
    }

    /**
     * All members are static, so no instance is ever made.
     */
    private AccountManager() {
    }

    /**
     * The path is appended to the host with no separator, then the token goes in the query. For
     * example, host H, path /v2/players/robots and token T give H/v2/players/robots?token=T.
     * Callers that need more parameters must add them with "&".
     */
    private static String buildUrl(Context context, String path) {
        return new StringBuilder(PropUtils.getApiHost(context)).append(path).append("?token=")
                .append(SessionContext.getInstance(context).getToken()).toString();
    }

    private static <T> void addToQueue(Context context, Request<T> request) {
        // Tagging with the context lets Volley's cancelAll(context) drop this context's requests.
        // DefaultRetryPolicy(2500, 3, 2.0F) adds timeout × 2 to the timeout on each retry, so the
        // four attempts wait 2500, 7500, 22500 and 67500 ms.
        request.setTag(context).setRetryPolicy(new DefaultRetryPolicy(2500, 3, 2.0F));
        // Volley's response cache is bypassed, so every call goes to the network.
        request.setShouldCache(false);
        VolleySingleton.getInstance(context).addToRequestQueue(request);
    }

    /**
     * Returns null when no account row exists yet. Callers then attach a null account to the rows
     * they save.
     */
    private static Account queryAccount(Context context, DatabaseHelper helper) {
        return helper.getAccountDao().queryForId(SessionContext.getInstance(context).getAccountNO());
    }

    /**
     * 本人资料：GET /v2/users/infos，保存 Account 及 preference_local_userinfo&lt;accountNO&gt;
     */
    public static void requestUserInfoData(final Context context, final DatabaseHelper helper,
                                           final UserInfoCallback callback) {
        String url = buildUrl(context, "/v2/users/infos");

        // GET with no request body. Both listeners end by firing the callback, so the caller hears
        // back exactly once.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    UserInfo userInfo = UserInfo.fromJson(response);
                    // A null parse result skips both branches and writes nothing.
                    if (userInfo != null && userInfo.isSuccess()) {
                        Long accountNo = SessionContext.getInstance(context).getAccountNO();

                        // Reuses the existing row when there is one, so columns set elsewhere are
                        // kept. Otherwise it starts a new row whose id is the session account
                        // number.
                        Account account = helper.getAccountDao().queryForId(accountNo);
                        if (account == null) {
                            account = new Account();
                            account.setId(accountNo);
                        }
                        // TA号即登录返回的 userid（好友缓存文件也以它为键）
                        account.setAccountno(String.valueOf(accountNo));
                        account.setNickname(userInfo.getName());
                        account.setHeadIcon(userInfo.getHeadIcon());
                        // parseType never returns null, so a row saved here always has a non-null
                        // type.
                        account.setType(parseType(userInfo.getRoleType()));
                        helper.getAccountDao().createOrUpdate(account);

                        // Cache key is the prefix plus the account number; account 42 gives
                        // preference_local_userinfo42.
                        FileKit.save(context, userInfo, "preference_local_userinfo" + accountNo);
                    } else if (userInfo != null) {
                        Log.e(tag, "users/infos: " + userInfo.getMessage());
                    }
                } catch (Exception ex) {
                    Log.e(tag, "Exception", ex);
                }
                if (callback != null) {
                    callback.onUserInfoRefresh();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network failure nothing is written locally.
                Log.e(tag, "VolleyError", error.getCause());
                if (callback != null) {
                    callback.onUserInfoRefresh();
                }
            }
        });
        addToQueue(context, request);
    }

    /**
     * Turns the role text into an Integer: " 7003 " is trimmed to 7003. Non-numeric text such as
     * "x7" hits the caught NumberFormatException and falls through to 0, as does any value
     * StringKit.isNotEmpty rejects.
     */
    private static Integer parseType(String roleType) {
        try {
            if (StringKit.isNotEmpty(roleType)) {
                return Integer.valueOf(roleType.trim());
            }
        } catch (NumberFormatException ignore) {
        }
        return 0;
    }

    /**
     * 列表的一项：保存到数据库，返回好友缓存文件里的一项（不写好友缓存时返回 null）
     */
    private interface ItemSaver {
        /**
         * May throw JSONException to skip just this element. Any other exception ends the whole
         * list early.
         */
        Lover save(JSONObject json, Account account);
    }

    /**
     * GET path 得到一个数组，逐项交给 saver；loverKey 不为 null 时把各项存为好友缓存文件 loverKey&lt;accountNO&gt;；
     * 成功、失败都调用 done
     */
    private static void requestList(final Context context, final DatabaseHelper helper, String path,
                                    final String loverKey, final ItemSaver saver, final Runnable done) {
        String url = buildUrl(context, path);

        // This constructor issues a GET. The response must be a top-level JSON array.
        JsonArrayRequest request = new JsonArrayRequest(url, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                try {
                    // Looked up once per response and shared by every saved item.
                    Account account = queryAccount(context, helper);
                    List<Lover> loverList = new ArrayList<Lover>();
                    int length = response.length();
                    for (int i = 0; i < length; i++) {
                        // A JSONException skips one element and the loop continues. Other
                        // exceptions, such as DAO failures, jump to the outer catch, abandon the
                        // remaining elements and skip the cache write.
                        try {
                            Lover item = saver.save(response.getJSONObject(i), account);
                            if (item != null) {
                                loverList.add(item);
                            }
                        } catch (JSONException ex) {
                            Log.e(tag, "JSONException", ex);
                        }
                    }
                    // The list is saved even when empty, so an empty array leaves an empty friend
                    // cache. Key example: friends_robot_ with account 42 gives friends_robot_42.
                    if (loverKey != null) {
                        FileKit.save(context, loverList, loverKey + SessionContext.getInstance(context).getAccountNO());
                    }
                } catch (Exception ex) {
                    Log.e(tag, "Exception", ex);
                }
                // Runs exactly once per response, after success or a caught exception, so the
                // caller is always notified.
                done.run();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(tag, "VolleyError", error.getCause());
                // On network failure the database and cache file are left as they were.
                done.run();
            }
        });
        addToQueue(context, request);
    }

    /**
     * Builds a friend-cache entry. Callers pass type 1 for robots and 2 for avatars; note status
     * comes before id in the argument order.
     */
    private static Lover newLover(int type, int status, Long id, String head, String name, String gender,
                                  String character) {
        Lover item = new Lover();
        item.type = type;
        item.status = status;
        item.head = head;
        item.id = id;
        item.name = name;
        item.gender = gender;
        item.character = character;
        return item;
    }

    /**
     * 好友机器人：GET /v2/players/robots，保存 Robot 及 friends_robot_&lt;accountNO&gt;
     */
    public static void requestUsersPlayersRobots(final Context context, final DatabaseHelper helper,
                                                 final AccountManagerCallback callback) {
        // optLong gives 0 for a missing id, so every id-less robot lands on row 0 and overwrites
        // the previous one.
        requestList(context, helper, "/v2/players/robots", "friends_robot_", new ItemSaver() {
            @Override
            public Lover save(JSONObject json, Account account) {
                Robot robot = new Robot();
                robot.setId(json.optLong("id"));
                robot.setHead(json.optString("headIcon"));
                robot.setName(json.optString("name"));
                robot.setAccount(account);
                robot.setCharacter(json.optString("character"));
                robot.setGender(json.optString("gender"));
                helper.getRobotDao().createOrUpdate(robot);

                // Robots are always cached with status 1, since the response carries no online
                // status for them.
                return newLover(1, 1, robot.getId(), robot.getHead(), robot.getName(), robot.getGender(),
                        robot.getCharacter());
            }
        }, new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onUsersPlayersRobots();
                }
            }
        });
    }

    /**
     * 好友化身：GET /v2/players/avatars，保存 Actor 及 friends_actor_&lt;accountNO&gt;
     */
    public static void requestUsersPlayersAvatars(final Context context, final DatabaseHelper helper,
                                                  final AccountManagerCallback callback) {
        // Same flow as robots, but written to the actor table and the friends_actor_ cache.
        requestList(context, helper, "/v2/players/avatars", "friends_actor_", new ItemSaver() {
            @Override
            public Lover save(JSONObject json, Account account) {
                Actor actor = new Actor();
                actor.setId(json.optLong("id"));
                actor.setHead(json.optString("headIcon"));
                actor.setName(json.optString("name"));
                // A missing onlineStatus is stored as 5.
                actor.setStatus(json.optInt("onlineStatus", 5));
                actor.setAccount(account);
                // Character and gender come from the nested prototype object. Without it they stay
                // as a new Actor has them.
                JSONObject ch0 = json.optJSONObject("prototype");
                if (ch0 != null) {
                    actor.setCharacter(ch0.optString("character"));
                    actor.setGender(ch0.optString("gender"));
                }
                helper.getActorDao().createOrUpdate(actor);

                return newLover(2, actor.getStatus(), actor.getId(), actor.getHead(), actor.getName(),
                        actor.getGender(), actor.getCharacter());
            }
        }, new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onUsersPlayersAvatars();
                }
            }
        });
    }

    /**
     * 我的化身：GET /v2/actors/avatars，保存 MyAvatar
     */
    public static void requestUsersActorsAvatars(final Context context, final DatabaseHelper helper,
                                                 final AccountManagerCallback callback) {
        // A null cache key means no file is written. Returning null below also means no Lover list
        // is built.
        requestList(context, helper, "/v2/actors/avatars", null, new ItemSaver() {
            @Override
            public Lover save(JSONObject json, Account account) {
                MyAvatar myAvatar = new MyAvatar();
                myAvatar.setId(json.optLong("id"));
                myAvatar.setHead(json.optString("headIcon"));
                myAvatar.setName(json.optString("name"));
                myAvatar.setStatus(json.optInt("onlineStatus", 5));
                // optBoolean gives false when active is absent.
                myAvatar.setActive(json.optBoolean("active"));
                myAvatar.setAccount(account);
                JSONObject ch0 = json.optJSONObject("prototype");
                if (ch0 != null) {
                    myAvatar.setCharacter(ch0.optString("character"));
                    myAvatar.setGender(ch0.optString("gender"));
                }
                helper.getMyAvatarDao().createOrUpdate(myAvatar);
                return null;
            }
        }, new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onUsersActorsAvatars();
                }
            }
        });
    }

    /**
     * 我的化身的好友：对本地每个 MyAvatar 请求 GET /v2/avatars/{id}/players，保存 Player；
     * 全部完成后回调 onUsersActorsPlayers
     */
    public static void requestUsersAvatarPlayers(final Context context, final DatabaseHelper helper,
                                                 final AccountManagerCallback callback) {
        // Reads own avatars from the database rather than the network, so it only sees rows a
        // finished requestUsersActorsAvatars has stored.
        List<MyAvatar> myAvatars = null;
        try {
            myAvatars = helper.getMyAvatarDao().queryForEq("account_id",
                    SessionContext.getInstance(context).getAccountNO());
        } catch (Exception ex) {
            Log.e(tag, "Exception", ex);
        }
        // With no avatars the callback fires at once, on the calling thread, before this method
        // returns.
        if (myAvatars == null || myAvatars.isEmpty()) {
            if (callback != null) {
                callback.onUsersActorsPlayers();
            }
            return;
        }

        // 未完成的请求数
        final int[] pending = {myAvatars.size()};
        for (MyAvatar myAvatar : myAvatars) {
            // One request per avatar id, for example /v2/avatars/15/players.
            String url = buildUrl(context, "/v2/avatars/" + myAvatar.getId() + "/players");

            JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        AvatarCharacterList result = AvatarCharacterList.fromJson(response);
                        List<UserInfo> userInfos = result != null ? result.getCharacterList() : null;
                        if (userInfos != null) {
                            Account account = queryAccount(context, helper);
                            for (UserInfo userInfo : userInfos) {
                                try {
                                    Player player = new Player();
                                    // A null or non-numeric userId throws here. Only that player
                                    // is skipped by the inner catch.
                                    player.setId(Long.parseLong(userInfo.getUserId()));
                                    player.setHead(userInfo.getHeadIcon());
                                    player.setName(userInfo.getName());
                                    player.setStatus(userInfo.getStatus());
                                    player.setCharacter(userInfo.getCharacter());
                                    player.setGender(userInfo.getGender());
                                    player.setAccount(account);
                                    helper.getPlayerDao().createOrUpdate(player);
                                } catch (Exception ex) {
                                    Log.e(tag, "Exception", ex);
                                }
                            }
                        }
                    } catch (Exception ex) {
                        Log.e(tag, "Exception", ex);
                    }
                    // Counted on every path through onResponse, so one bad response cannot keep
                    // the count above zero.
                    onAvatarPlayersDone(pending, callback);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e(tag, "VolleyError", error.getCause());
                    // Failures count as done too.
                    onAvatarPlayersDone(pending, callback);
                }
            });
            addToQueue(context, request);
        }
    }

    /**
     * Decrements the shared count and calls back only when it reaches exactly zero. For example, 2
     * goes to 1 (no call) and then to 0 (call).
     */
    private static void onAvatarPlayersDone(int[] pending, AccountManagerCallback callback) {
        pending[0]--;
        if (pending[0] == 0 && callback != null) {
            callback.onUsersActorsPlayers();
        }
    }

    /**
     * 刷新全部数据（socket 登录成功后）
     */
    public static void refreshAllData(final Context context, final DatabaseHelper helper) {
        // Robot and avatar friend lists load in parallel with no callback, so their completion is
        // not observed here.
        requestUsersPlayersRobots(context, helper, null);
        requestUsersPlayersAvatars(context, helper, null);
        Account account = null;
        // A failed account lookup is logged and treated like a missing account, so only the friend
        // lists load.
        try {
            account = queryAccount(context, helper);
        } catch (Exception ex) {
            Log.e(tag, "Exception", ex);
        }
        // Comparing Integer with equals(7003) means a null or any other type skips the own-avatar
        // branch.
        if (account != null && account.getType() != null && account.getType().equals(7003)) {
            // Chained so that MyAvatar rows exist before requestUsersAvatarPlayers queries them.
            // Only onUsersActorsAvatars is fired by requestUsersActorsAvatars, so the other
            // methods stay empty.
            requestUsersActorsAvatars(context, helper, new AccountManagerCallback() {
                @Override
                public void onUsersActorsAvatars() {
                    requestUsersAvatarPlayers(context, helper, null);
                    requestHostLecture(context, helper, null);
                }

                @Override
                public void onUsersPlayersRobots() {
                }

                @Override
                public void onUsersPlayersAvatars() {
                }

                @Override
                public void onUsersActorsPlayers() {
                }
            });
        }
    }

    /**
     * 我主讲的讲座：GET /v2/lecture/getUserLectureList?userIdentity=lecturer，保存 LectureHost 及 Lecture（type 1 讲师）
     *
     * @param callback 不回调（调用方传 null）
     */
    public static void requestHostLecture(final Context context, final DatabaseHelper helper,
                                          final AccountManagerCallback callback) {
        // buildUrl already opened the query with "?token=", so more parameters join with "&". Only
        // page 0 with size 100 is ever requested.
        String url = buildUrl(context, "/v2/lecture/getUserLectureList") + "&userIdentity=lecturer&page=0&size=100";

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    GroupLectureList result = GroupLectureList.fromJson(response);
                    List<GroupLecture> groupList = result != null ? result.getGroupList() : null;
                    // Returning inside the try ends the handler with nothing written.
                    if (groupList == null) {
                        return;
                    }
                    Long accountNo = SessionContext.getInstance(context).getAccountNO();
                    Account account = queryAccount(context, helper);
                    // Fetched once and reused for every lecture in the loop.
                    RuntimeExceptionDao<Lecture, Long> lectureDao = helper.getLectureDao();
                    for (GroupLecture groupLecture : groupList) {
                        try {
                            // A non-numeric id throws and skips only this lecture, through the
                            // inner catch.
                            Long lectureId = Long.parseLong(groupLecture.getId());

                            LectureHost lectureHost = new LectureHost();
                            lectureHost.setId(lectureId);
                            lectureHost.setHead(groupLecture.getIcon());
                            lectureHost.setName(groupLecture.getGroupName());
                            lectureHost.setProcess(groupLecture.getProcess());
                            lectureHost.setAccount(account);
                            UserInfo host = groupLecture.getAvatarInfo();
                            if (host != null) {
                                lectureHost.setHostHead(host.getHeadIcon());
                                lectureHost.setHostName(host.getName());
                                // Host id is set only when the text is non-empty. Otherwise the
                                // column keeps whatever the new object holds.
                                if (StringKit.isNotEmpty(host.getUserId())) {
                                    lectureHost.setHostId(Long.parseLong(host.getUserId()));
                                }
                            }
                            helper.getLectureHostDao().createOrUpdate(lectureHost);

                            // Lecture rows are matched on the pair (lecture_id, user_id) rather
                            // than the primary key, so one lecture can have a row for each user.
                            Lecture lecture = lectureDao.queryBuilder().where().eq("lecture_id", lectureId)
                                    .and().eq("user_id", accountNo).queryForFirst();
                            // A new row gets type 1 and 0L for the last constructor argument. An
                            // existing row is updated in place, so its other columns are kept.
                            if (lecture == null) {
                                lecture = new Lecture(lectureId, accountNo, groupLecture.getGroupName(),
                                        groupLecture.getProcess(), 1, groupLecture.getIcon(), 0L);
                                lectureDao.create(lecture);
                            } else {
                                lecture.setTopic(groupLecture.getGroupName());
                                lecture.setProcess(groupLecture.getProcess());
                                lecture.setIcon(groupLecture.getIcon());
                                lecture.setType(1);
                                lectureDao.update(lecture);
                            }
                        } catch (Exception ex) {
                            Log.e(tag, "Exception", ex);
                        }
                    }
                } catch (Exception ex) {
                    Log.e(tag, "Exception", ex);
                }
            }
        }, new Response.ErrorListener() {
            // A failed request only logs; no partial data is written.
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(tag, "VolleyError", error.getCause());
            }
        });
        addToQueue(context, request);
    }
}
