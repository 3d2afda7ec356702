/*
 * Keeps the local lecture and discovery tables of the logged-in account in line with the server.
 * For each table it sends the ids and timestamps it already holds in a PUT request. The server's
 * JSON array reply is merged back in the Volley callback: items missing locally are created and
 * existing rows are overwritten field by field. Both syncs go independently through the shared
 * request queue, so their replies may arrive in either order. A single eagerly created instance is
 * reached through getInstance.
 */
package cn.torvivel.venus.xzg;

import android.content.Context;
import android.util.Log;

import cn.torvivel.venus.domain.LectureUser;
import cn.torvivel.venus.domain.orm.Discovery;
import cn.torvivel.venus.domain.orm.Lecture;
import cn.torvivel.venus.toolkit.DatabaseHelper;
import cn.torvivel.venus.util.PropUtils;
import cn.torvivel.venus.util.SessionContext;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonRequest;
import com.android.volley.toolbox.VenusJsonArrayRequest;
import com.android.volley.toolbox.VolleySingleton;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * 与服务器同步本地的讲座和发现数据。
 *
 */
public class DiffManager {

    private static String tag = DiffManager.class.getName();

    private static DiffManager manager = new DiffManager();

    private DiffManager() {

    }

    public static DiffManager getInstance() {
        return manager;
    }


    /***********************************
     * 维护本地数据
     ************************************/
    public void diff(Context context, DatabaseHelper databaseHelper) {
        // Lectures are queued before discovery items, but only the requests are ordered; each
        // merge runs whenever its reply arrives. A JSONException while building the lecture body
        // also skips the discovery sync.
        try {
            diffLectures(context, databaseHelper);
            diffDiscoveryItems(context, databaseHelper);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * data 格式：
     * [{
     *     "id": 1,
     *     "label": "订票",
     *     "icon": "https://static.example/app/venus/discovery/order.png",
     *     "introduction": "想订机票看这里！",
     *     "open": true,
     *     "ts": 1626617926
     * }]
     */
    public void diffDiscoveryItems(Context context, DatabaseHelper databaseHelper) throws JSONException {

        // The session's account number scopes every local query and is stored in each new row.
        final Long userId = this.getUserId(context);
        final RuntimeExceptionDao<Discovery, Long> dao = databaseHelper.getDiscoveryDao();

        List<Discovery> list = dao.queryForEq("user_id", userId);
        Iterator<Discovery> it = list.iterator();

        // The body lists the rows already stored as id and ts pairs, for example
        // [{"id":1,"ts":1626617926}]. An empty table sends [].
        JSONArray array = new JSONArray();
        while (it.hasNext()) {
            Discovery next = it.next();
            JSONObject json = new JSONObject();
            json.put("id", next.getItemId());
            json.put("ts", next.getTs());
            array.put(json);
        }

        VolleySingleton singleton = VolleySingleton.getInstance(context);
        String url = PropUtils.getApiHost(context) + "/v2/discovery_items/diff" + "?token=" + SessionContext.getInstance(context).getToken();
        String requestBody = array.toString();

        // The listener runs after this method has returned, so userId and dao are captured as
        // finals for use inside it.
        JsonRequest<JSONArray> request = new VenusJsonArrayRequest(Request.Method.PUT, url, requestBody, response -> {

            int len = response.length();
            Log.i(tag, "拉取了【" + len + "】条【发现】差异数据.");

            int linesChanged = 0;
            for (int i = 0; i < len; i++) {
                try {
                    JSONObject json = response.getJSONObject(i);
                    Log.d(tag, json.toString());

                    // The opt getters never throw. A missing id or ts becomes 0, a missing text
                    // becomes an empty string and a missing open becomes false, so an incomplete
                    // item is still written.
                    final Long itemId = json.optLong("id");
                    final String label = json.optString("label");
                    final String icon = json.optString("icon");
                    final String introduction = json.optString("introduction");
                    final Boolean open = json.optBoolean("open");
                    final Long ts = json.optLong("ts");

                    Map<String, Object> args = new HashMap<>();
                    args.put("user_id", userId);
                    args.put("item_id", itemId);
                    // Matching on both user_id and item_id keeps one account's sync from touching
                    // rows that belong to another account.
                    List<Discovery> lines = dao.queryForFieldValuesArgs(args);

                    if (lines.isEmpty()) {
                        Discovery data = new Discovery(itemId, userId, label, icon, introduction, open, null, ts);
                        int linesCreated = dao.create(data);
                        linesChanged += linesCreated;
                        Log.d(tag, linesCreated + " lines created.");
                        Log.d(tag, data.toString());
                    } else {
                        // If several rows share the pair, only the first one is updated.
                        Discovery old = lines.get(0);
                        old.setIcon(icon);
                        old.setLabel(label);
                        old.setIntroduction(introduction);
                        old.setOpen(open);
                        old.setTs(ts);
                        int linesUpdated = dao.update(old);
                        linesChanged += linesUpdated;
                        Log.d(tag, linesUpdated + " lines updated.");
                        Log.d(tag, old.toString());
                    }

                } catch (JSONException e) {
                    // A malformed element is logged and skipped, and the loop goes on with the
                    // next one.
                    Log.e(tag, "差异数据【发现】合并失败.", e);
                }
            }

            // The total sums the values returned by create and update, normally one per merged
            // item.
            Log.d(tag, "总共合并【" + linesChanged + "】条【发现】差异数据.");

        }, error -> Log.e(tag, "差异数据【发现】拉取失败.", error.getCause()));
        // Caching is switched off so that each sync sends a fresh request.
        request.setShouldCache(false);
        singleton.addToRequestQueue(request);
    }

    public void diffLectures(Context context, DatabaseHelper databaseHelper) throws JSONException {

        final Long userId = this.getUserId(context);
        final RuntimeExceptionDao<Lecture, Long> dao = databaseHelper.getLectureDao();

        List<Lecture> list = dao.queryForEq("user_id", userId);
        Iterator<Lecture> it = list.iterator();

        JSONArray array = new JSONArray();
        while (it.hasNext()) {
            Lecture next = it.next();
            JSONObject json = new JSONObject();
            json.put("id", next.getLectureId());
            json.put("ts", next.getTs());
            array.put(json);
        }

        VolleySingleton singleton = VolleySingleton.getInstance(context);
        String url = PropUtils.getApiHost(context) + "/v2/lecture/differences" + "?token=" + SessionContext.getInstance(context).getToken();
        String requestBody = array.toString();

        JsonRequest<JSONArray> request = new VenusJsonArrayRequest(Request.Method.PUT, url, requestBody, response -> {

            int len = response.length();
            Log.i(tag, "拉取了【" + len + "】条【讲座】差异数据.");

            int linesChanged = 0;
            for (int i = 0; i < len; i++) {
                try {
                    JSONObject json = response.getJSONObject(i);
                    Log.d(tag, json.toString());

                    final Long lectureId = json.optLong("id");
                    final String topic = json.optString("topic");
                    final String process = json.optString("process");
                    final String relation = json.optString("relation");
                    // 1：讲师，2：听众
                    int type = 1;
                    // Any other relation, including a missing one, keeps the default of 1.
                    if ("lecturer".equals(relation)) {
                        type = 1;
                    } else if ("listener".equals(relation)) {
                        type = 2;
                    }
                    final String icon = json.optString("icon");
                    // The lecture reply carries its timestamp under updateTime, while the request
                    // body and the local row use ts.
                    final Long ts = json.optLong("updateTime");

                    Map<String, Object> args = new HashMap<>();
                    args.put("user_id", userId);
                    args.put("lecture_id", lectureId);
                    List<Lecture> lines = dao.queryForFieldValuesArgs(args);

                    if (lines.isEmpty()) {
                        Lecture data = new Lecture(lectureId, userId, topic, process, type, icon, ts);
                        int linesCreated = dao.create(data);
                        // This runs only for a newly created listener lecture. The queryForId
                        // check, keyed by the lecture id, stops a second insert when a
                        // lecture_user row with that id already exists, for example one made by an
                        // earlier sync. Lecturer lectures get no such row.
                        if (type == 2 && databaseHelper.getLectureUserDao().queryForId(lectureId) == null) {
                            // 聊天页面和收到的讲座消息按 lecture_user 查找听众的讲座
                            LectureUser lectureUser = new LectureUser();
                            lectureUser.setId(lectureId);
                            lectureUser.setName(topic);
                            lectureUser.setHead(icon);
                            lectureUser.setProcess(process);
                            // Links the account loaded by the same account number; if none is
                            // stored, queryForId gives null and the link stays empty.
                            lectureUser.setAccount(databaseHelper.getAccountDao().queryForId(userId));
                            databaseHelper.getLectureUserDao().create(lectureUser);
                        }
                        // Only the lecture row counts toward linesChanged; the lecture_user insert
                        // is not counted.
                        linesChanged += linesCreated;
                        Log.d(tag, linesCreated + " lines created.");
                        Log.d(tag, data.toString());
                    } else {
                        // Updates also rewrite type, so a lecture whose relation changed switches
                        // between lecturer and listener. No lecture_user row is added or removed
                        // on this path.
                        Lecture old = lines.get(0);
                        old.setIcon(icon);
                        old.setTopic(topic);
                        old.setProcess(process);
                        old.setTs(ts);
                        old.setType(type);
                        int linesUpdated = dao.update(old);
                        linesChanged += linesUpdated;
                        Log.d(tag, linesUpdated + " lines updated.");
                        Log.d(tag, old.toString());
                    }

                } catch (JSONException e) {
                    Log.e(tag, "差异数据【讲座】合并失败.", e);
                }
            }
            Log.d(tag, "总共合并【" + linesChanged + "】条【讲座】差异数据.");
        }, (error) -> Log.e(tag, "差异数据【讲座】拉取失败.", error.getCause()));
        request.setShouldCache(false);
        singleton.addToRequestQueue(request);
    }


    private Long getUserId(Context context) {
        return SessionContext.getInstance(context).getAccountNO();
    }

}
