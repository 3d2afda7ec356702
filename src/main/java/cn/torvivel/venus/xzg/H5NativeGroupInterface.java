/*
 * Exposes native operations to a group web page through JavaScript bridge methods that open group
 * chat and keep the local ORM tables in step after the page joins, quits, cancels, creates or
 * edits a group. Each handler takes the group as a JSON string, reads the id, icon, topic,
 * process, avatar and updateTime fields, and writes LectureUser or LectureHost rows plus matching
 * Lecture rows through the activity's DatabaseHelper. Rows are tied to the logged-in account that
 * SessionContext reports. Join and create also insert a Lecture through LectureService, while
 * update and cancel only change a Lecture row that already exists.
 */
package cn.torvivel.venus.xzg;

import android.content.Intent;
import android.util.Log;
import android.webkit.JavascriptInterface;

import cn.torvivel.venus.activity.groupchat.GroupChatActivity;
import cn.torvivel.venus.domain.Account;
import cn.torvivel.venus.domain.LectureHost;
import cn.torvivel.venus.domain.LectureUser;
import cn.torvivel.venus.domain.orm.Lecture;
import cn.torvivel.venus.service.LectureService;
import cn.torvivel.venus.toolkit.DatabaseHelper;
import cn.torvivel.venus.util.PropUtils;
import cn.torvivel.venus.util.SessionContext;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class H5NativeGroupInterface {
    private static final String tag = H5NativeGroupInterface.class.getName();

    /**
     * Owning activity, used as the Context for intents and as the source of the database helper
     * and session.
     */
    private H5BaseActivity h5BaseActivity;

    public H5NativeGroupInterface(H5BaseActivity h5BaseActivity) {
        this.h5BaseActivity = h5BaseActivity;
    }

    /**
     * 进入团体聊天页面
     *
     * @param groupId  团体ID
     */
    @JavascriptInterface
    public void enter(long groupId) {
        // The group id travels as a long extra under "target_id", so the receiving activity has to
        // read it as a long.
        Intent intent = new Intent(h5BaseActivity, GroupChatActivity.class);
        intent.putExtra("target_id", groupId);
        h5BaseActivity.startActivity(intent);
    }

    /**
     * 参加团体后调用（做参加团体相关的数据更新）
     *
     * @param groupData 团体数据json串
     * @return 是否保存成功
     */
    @JavascriptInterface
    public boolean onPostJoin(String groupData) {
        // Stays false unless every step below finishes; any exception, including a missing
        // "avatar" object, lands in the outer catch and the page gets false.
        boolean success = false;
        try {
            Log.d(tag, groupData);
            JSONObject jGroup = new JSONObject(groupData);
            // optLong yields 0 when "id" is absent, so a malformed payload writes a row keyed 0
            // rather than failing.
            Long groupId = jGroup.optLong("id");
            String icon = jGroup.optString("icon");
            String topic = jGroup.optString("topic");
            String process = jGroup.optString("process");
            JSONObject jAvatar = jGroup.optJSONObject("avatar");
            // optJSONObject returns null when "avatar" is missing, so this dereference throws and
            // the whole join reports failure.
            String hostHeadID = jAvatar.optString("headIcon");
            String hostName = jAvatar.optString("name");
            Long hostId = jAvatar.optLong("id");

            //把团体数据添加到本地数据库
            LectureUser lectureUser = new LectureUser();
            lectureUser.setId(groupId);
            lectureUser.setHead(icon);
            lectureUser.setName(topic);
            lectureUser.setProcess(process);

            DatabaseHelper db = h5BaseActivity.getDatabaseHelper();
            Long accountNO = SessionContext.getInstance(h5BaseActivity).getAccountNO();
            Account account = db.getAccountDao().queryForId(accountNO);
            lectureUser.setAccount(account);
            lectureUser.setHostHead(hostHeadID);
            lectureUser.setHostName(hostName);
            lectureUser.setHostId(hostId);

            // createOrUpdate keys on the group id, so joining the same group twice overwrites the
            // member row instead of duplicating it.
            db.getLectureUserDao().createOrUpdate(lectureUser);

            // Falls back to 0 when updateTime is missing or does not match "yyyy-MM-dd HH:mm:ss";
            // that parse error is caught here so the join still succeeds.
            Long updateTime = 0l;
            try {
                String sUpdateTime = jGroup.optString("updateTime");
                // Parsed in the device's default time zone and stored as epoch milliseconds.
                updateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                        .parse(sUpdateTime)
                        .getTime();
            } catch (ParseException e1) {
                e1.printStackTrace();
            }

            // The joiner's own account number is stored as the Lecture's user, with 2 as the fifth
            // argument where save passes 1.
            Lecture lecture = new Lecture(groupId, accountNO, topic, process, 2, icon, updateTime);
            RuntimeExceptionDao<Lecture, Long> dao = db.getLectureDao();
            LectureService lectureService = new LectureService(dao);

            lectureService.create(lecture);
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return success;
    }

    /**
     * 成员退出团体后调用（做退出团体相关的数据更新）
     *
     * @param groupData 团体数据json串
     * @return 是否删除成功
     */
    @JavascriptInterface
    public boolean onPostQuit(String groupData) {
        // Reports true only after both deletes run; a bad JSON string or a database error returns
        // false.
        boolean success = false;

        try {
            Log.d(tag, groupData);
            JSONObject jGroup = new JSONObject(groupData);
            Long groupId = jGroup.optLong("id");
            Long accountNO = SessionContext.getInstance(h5BaseActivity).getAccountNO();

            DatabaseHelper db = h5BaseActivity.getDatabaseHelper();
            // The member row is removed by group id alone, while the Lecture delete below is
            // narrowed to the current account.
            db.getLectureUserDao().deleteById(groupId);
            DeleteBuilder<Lecture, Long> deleteLectureBuilder = db.getLectureDao().deleteBuilder();
            // Both conditions are required so that only this account's Lecture entry for the group
            // is removed.
            deleteLectureBuilder.where().eq("lecture_id", groupId).and().eq("user_id", accountNO);
            deleteLectureBuilder.delete();
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return success;
    }

    /**
     * 撤销团体时调用，将本地团体状态置为已撤销
     *
     * @param groupData 团体数据json串
     * @return 是否处理成功
     */
    @JavascriptInterface
    public boolean onPostCancel(String groupData) {
        boolean success = false;

        try {
            Log.d(tag, groupData);
            JSONObject jGroup = new JSONObject(groupData);
            Long groupId = jGroup.optLong("id");
            Long accountNO = SessionContext.getInstance(h5BaseActivity).getAccountNO();

            DatabaseHelper db = h5BaseActivity.getDatabaseHelper();
            // queryForFirst returns null when this account has no Lecture for the group.
            Lecture lecture = db.getLectureDao().queryBuilder().where().eq("lecture_id", groupId).and().eq("user_id", accountNO).queryForFirst();

            if (null != lecture) {
                //如果存在 update
                lecture.setProcess("cancelled");
                db.getLectureDao().update(lecture);
            }
            // True even when no row matched, since a missing local row counts as already handled.
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return success;
    }

    /**
     * 团体创建成功后调用,跳转到团体详情页面。
     *
     * @param groupData 团体数据json串
     */
    @JavascriptInterface
    public void onPostCreate(String groupData) {
        try {
            Log.d(tag, groupData);
            JSONObject jGroup = new JSONObject(groupData);
            // getLong throws JSONException when "id" is missing, so neither save nor the redirect
            // runs for such a payload.
            long groupId = jGroup.getLong("id");

            /** 保存团体数据 */
            this.save(jGroup);

            // 跳转至详情页面
            redirectToDetailPage(groupId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 更新或修改团体数据时调用。
     *
     * @param groupData 团体数据json串
     */
    @JavascriptInterface
    public void onPostUpdate(String groupData) {
        try {
            Log.d(tag, groupData);
            JSONObject jGroup = new JSONObject(groupData);

            /** 更新团体数据 */
            this.update(jGroup);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Upserts the LectureHost row for the group, then refreshes the matching Lecture row's status,
     * topic, timestamp and icon if it exists.
     */
    private void update(JSONObject jData) {
        Long groupId = jData.optLong("id");
        String icon = jData.optString("icon");
        String topic = jData.optString("topic");
        String process = jData.optString("process");

        JSONObject jAvatar = jData.optJSONObject("avatar");
        String hostHeadID = jAvatar.optString("headIcon");
        String hostName = jAvatar.optString("name");
        Long hostId = jAvatar.optLong("id");

        Long updateTime = 0l;

        try {
            String sUpdateTime = jData.optString("updateTime");
            updateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                    .parse(sUpdateTime)
                    .getTime();
        } catch (ParseException e1) {
            e1.printStackTrace();
        }
        JSONObject jHost = jData.optJSONObject("host");
        // The host's id, not the session account, selects which Lecture row gets refreshed below.
        Long userId = jHost.optLong("id");

        DatabaseHelper db = h5BaseActivity.getDatabaseHelper();

        LectureHost lectureHost = new LectureHost();
        lectureHost.setId(groupId);
        lectureHost.setHead(icon);
        lectureHost.setName(topic);
        lectureHost.setProcess(process);
        Long accountNO = SessionContext.getInstance(h5BaseActivity).getAccountNO();
        Account account = db.getAccountDao().queryForId(accountNO);
        lectureHost.setAccount(account);
        lectureHost.setHostHead(hostHeadID);
        lectureHost.setHostName(hostName);
        lectureHost.setHostId(hostId);
        // The LectureHost row is written before the Lecture lookup, so it is saved even if that
        // lookup throws SQLException.
        db.getLectureHostDao().createOrUpdate(lectureHost);


        try {
            RuntimeExceptionDao<Lecture, Long> lectureDao = db.getLectureDao();
            // A group with no Lecture row for this host is left without one; this path never
            // creates it.
            Lecture lecture = lectureDao.queryBuilder().where().eq("lecture_id", groupId).and().eq("user_id", userId).queryForFirst();
            if (null != lecture) {
                lecture.setProcess(process);
                lecture.setTopic(topic);
                lecture.setTs(updateTime);
                lecture.setIcon(icon);
                lectureDao.update(lecture);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores a newly created group as a LectureHost row owned by the session account and inserts a
     * Lecture row keyed to the host's id.
     */
    private void save(JSONObject jGroup) {
        Long groupId = jGroup.optLong("id");
        String icon = jGroup.optString("icon");
        String topic = jGroup.optString("topic");
        String process = jGroup.optString("process");

        JSONObject jAvatar = jGroup.optJSONObject("avatar");
        String hostHeadID = jAvatar.optString("headIcon");
        String hostName = jAvatar.optString("name");
        Long hostId = jAvatar.optLong("id");

        Long updateTime = 0l;

        try {
            String sUpdateTime = jGroup.optString("updateTime");
            updateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                    .parse(sUpdateTime)
                    .getTime();
        } catch (ParseException e1) {
            e1.printStackTrace();
        }
        JSONObject jHost = jGroup.optJSONObject("host");
        Long userId = jHost.optLong("id");


        DatabaseHelper db = h5BaseActivity.getDatabaseHelper();

        LectureHost lectureHost = new LectureHost();
        lectureHost.setId(groupId);
        lectureHost.setHead(icon);
        lectureHost.setName(topic);
        lectureHost.setProcess(process);
        Long accountNO = SessionContext.getInstance(h5BaseActivity).getAccountNO();
        Account account = db.getAccountDao().queryForId(accountNO);
        lectureHost.setAccount(account);
        lectureHost.setHostHead(hostHeadID);
        lectureHost.setHostName(hostName);
        lectureHost.setHostId(hostId);
        db.getLectureHostDao().createOrUpdate(lectureHost);


        // Unlike onPostJoin, the Lecture's user is the host id from the payload, and the fifth
        // argument is 1.
        Lecture lecture = new Lecture(groupId, userId, topic, process, 1, icon, updateTime);
        RuntimeExceptionDao<Lecture, Long> dao = db.getLectureDao();
        LectureService lectureService = new LectureService(dao);
        lectureService.create(lecture);
    }

    // 在手机端加载团体详情页面
    private void redirectToDetailPage(long groupId) {
        String h5Host = PropUtils.getH5Host(h5BaseActivity);

        // For group id 42 this gives the configured H5 host followed by "/lecture/detail?id=42".
        String url = h5Host.concat("/lecture/detail?id=" + groupId);

        H5GroupEntryActivity.open(h5BaseActivity, url);
    }

}
