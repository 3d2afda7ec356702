/*
 * Shows the details of one lecture, whose id comes from the ".group_lecture_id" intent extra, and
 * offers the actions the current account may take on it. GetGroupInfoTask loads the detail off the
 * main thread and stores it in mGroupLecture. setData then fills the views, starts the countdown,
 * and wires the bottom and cancel buttons. The buttons depend on whether the session account is
 * the host and whether a local Lecture row shows it has joined. Joining, quitting, cancelling and
 * editing each call the server, update the local ORMLite tables and then either reload the detail
 * or rewire the bottom button directly, so every later step reads mGroupLecture and lectureId as
 * shared state.
 */
package cn.torvivel.venus.activity.groupchat;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.torvivel.venus.R;
import cn.torvivel.venus.activity.BackActivity;
import cn.torvivel.venus.data.ServiceManagerGroup;
import cn.torvivel.venus.domain.Account;
import cn.torvivel.venus.domain.GroupLecture;
import cn.torvivel.venus.domain.GroupLectureDetail;
import cn.torvivel.venus.domain.LectureUser;
import cn.torvivel.venus.domain.ServiceCallback;
import cn.torvivel.venus.domain.UserInfo;
import cn.torvivel.venus.domain.orm.Lecture;
import cn.torvivel.venus.toolkit.DatabaseHelper;
import cn.torvivel.venus.util.PropUtils;
import cn.torvivel.venus.util.SessionContext;
import cn.torvivel.venus.util.Utils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.VolleySingleton;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.weldefen.framework.kit.StringKit;
import com.weldefen.framework.log.Logger;
import com.weldefen.framework.view.MyToast;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupInfoDetailActivity extends BackActivity {
    private TextView mGroupId;
    private TextView mGroupType;
    private ImageView mGroupHead;
    private ImageView mGroupHostHead;
    private TextView mGroupHostName;
    private ImageView mGroupMoreMember;
    private TextView mGroupName;
    private TextView mGroupPrice;
    private TextView mGroupMemberNum;
    private TextView mGroupStartDate;
    private TextView mGroupContent;
    private TextView mGroupLong;
    private TextView mGroupCountDown;
    private LinearLayout mGroupCountDownLayout;
    private LinearLayout mGroupTop;
    private TextView mUnpassReason;
    /**
     * Only one timer is kept. setData cancels the previous one before it may start a new one, so
     * reloading after an edit or a cancel never leaves two timers writing to the countdown text.
     */
    private CountDownTimer mCountDownTimer;
    private Button mBottomBtn;
    private Button groupCancelBtn;

    /**
     * The raw id string from the intent. It is passed to every server call, and it is parsed to a
     * long when the chat screen is opened.
     */
    private String lectureId;
    /**
     * Null until GetGroupInfoTask delivers a successful result. setData and every action handler
     * read it, so none of them may run before the first load completes.
     */
    private GroupLecture mGroupLecture;

    /**
     * Created in setData just before formatRestTime is first called. formatRestTime relies on it
     * being set to the GMT time zone.
     */
    private SimpleDateFormat formatter;

    /**
     * Bound to the same view id as mUnpassReason. The unpass reason request writes its text
     * through this reference.
     */
    private TextView unpassReasonView;
    private final String TAG = this.getClass().getSimpleName();

    private LinearLayout mGroupMemberList;

    /**
     * Identifies the edit screen's result in onActivityResult, so that only a successful edit
     * triggers a reload.
     */
    private static final int REQUEST_CODE_UPDATE = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.group_info_detail_activity);
        setTitle("讲座详情");

        Intent intent = getIntent();
        // May be null or empty when the extra is absent. In that case no load starts and the
        // layout stays unfilled.
        lectureId = intent.getStringExtra(".group_lecture_id");

        initViews();

        if (StringKit.isNotEmpty(lectureId)) {
            GetGroupInfoTask task = new GetGroupInfoTask(this.lectureId);
            task.execute();
        }
    }

    private void initViews() {

        mGroupTop = (LinearLayout) findViewById(R.id.group_top);
        unpassReasonView = (TextView) findViewById(R.id.unpass_reason_view);
        mGroupHead = (ImageView) findViewById(R.id.group_head_img);
        mUnpassReason = (TextView) findViewById(R.id.unpass_reason_view);
        // Lets a long unpass reason scroll inside the view's own bounds instead of stretching the
        // header.
        mUnpassReason.setMovementMethod(new ScrollingMovementMethod());

        mGroupName = (TextView) findViewById(R.id.group_name);
        // Sets the gap between the lecture name and the status icon that setData places on its
        // right side.
        mGroupName.setCompoundDrawablePadding(10);
        mGroupType = (TextView) findViewById(R.id.group_type);
        mGroupId = (TextView) findViewById(R.id.group_id);
        mGroupPrice = (TextView) findViewById(R.id.group_price);
        mGroupMemberNum = (TextView) findViewById(R.id.group_member_count);

        mGroupHostHead = (ImageView) findViewById(R.id.group_lecturer_img);
        mGroupHostName = (TextView) findViewById(R.id.group_lecturer_name);
        mGroupMemberList = (LinearLayout) findViewById(R.id.group_member_view_list);
        mGroupMoreMember = (ImageView) findViewById(R.id.more_member_icon);

        mGroupContent = (TextView) findViewById(R.id.group_content_text);
        mGroupStartDate = (TextView) findViewById(R.id.group_date_text);
        mGroupLong = (TextView) findViewById(R.id.group_long_text);
        mGroupCountDown = (TextView) findViewById(R.id.group_count_down_text);
        mGroupCountDownLayout = (LinearLayout) findViewById(R.id.group_count_down_layout);

        mBottomBtn = (Button) findViewById(R.id.group_bottom_btn);
        groupCancelBtn = (Button) findViewById(R.id.group_cancel_btn);

        // Only the member icon is wired here. The bottom and cancel buttons get listeners in
        // setData, because their role depends on the loaded lecture and on the user's relation to
        // it.
        mGroupMoreMember.setOnClickListener(onClick);
    }

    View.OnClickListener onClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.more_member_icon:
                    // Ignores taps that arrive before the detail has loaded, because the member
                    // list screen needs the lecture id from mGroupLecture.
                    if (mGroupLecture == null) {
                        break;
                    }
                    Intent intent = new Intent(GroupInfoDetailActivity.this, GroupMemberListActivity.class);
                    intent.putExtra(".group_lecture_id", mGroupLecture.getId());
                    startActivity(intent);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Precondition: mGroupLecture is non-null. GetGroupInfoTask checks this before calling. The
     * method runs again on every reload, so it clears the member row and the timer before
     * refilling them.
     */
    private void setData(List<UserInfo> listenerList) {
        if (StringKit.isNotEmpty(mGroupLecture.getIcon())) {
            ImageLoader.getInstance().displayImage(mGroupLecture.getIcon(), mGroupHead);
        } else {
            mGroupHead.setImageResource(R.drawable.image_loader_default);
        }
        mGroupName.setText(mGroupLecture.getGroupName());
        mGroupId.setText("讲座ID:" + mGroupLecture.getId());
        mGroupType.setText("类型:" + mGroupLecture.getGroupType());

        // 设置状态
        if ("ready".equals(mGroupLecture.getProcess())) {
            mGroupName.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.group_status_waiting, 0);
        } else if ("waiting".equals(mGroupLecture.getProcess())) {
            mGroupName.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.group_status_checking, 0);
        } else if ("running".equals(mGroupLecture.getProcess())) {
            mGroupName.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.group_status_ing, 0);
        } else if ("finished".equals(mGroupLecture.getProcess())) {
            mGroupName.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.group_status_end, 0);
        } else if ("cancelled".equals(mGroupLecture.getProcess())) {
            mGroupName.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.group_status_cancel, 0);
        } else if ("rearrange".equals(mGroupLecture.getProcess())) {
            mGroupName.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.group_status_unpass, 0);
            GetGroupUnpassReasonTask task = new GetGroupUnpassReasonTask();
            task.execute();
        }

        mGroupPrice.setText("费用:" + mGroupLecture.getTicketPrice() + "TA币");
        if (mGroupLecture.isCapacityLimit()) {
            // For a limited lecture with count 3 and capacity 20, this shows "(3/20)". Without a
            // limit it shows only "(3)".
            mGroupMemberNum.setText("(" + mGroupLecture.getCount() + "/" + mGroupLecture.getCapacity() + ")");
        } else {
            mGroupMemberNum.setText("(" + mGroupLecture.getCount() + ")");
        }
        mGroupContent.setText(mGroupLecture.getGroupRemarks());
        mGroupStartDate.setText(mGroupLecture.getStartTime());
        mGroupLong.setText(mGroupLecture.getGroupLength() + "分钟");

        UserInfo host = mGroupLecture.getAvatarInfo();
        if (host != null) {
            if (StringKit.isNotEmpty(host.getHeadIcon())) {
                ImageLoader.getInstance().displayImage(host.getHeadIcon(), mGroupHostHead);
            } else {
                mGroupHostHead.setImageResource(R.drawable.default_nor_avatar);
            }
            mGroupHostName.setText(host.getName());
        }

        //    判讲 主管人
        Long hostId = mGroupLecture.getHostId();
        // When the lecture has no host id, the action buttons are left untouched.
        if (hostId != null) {
            Long myId = SessionContext.getInstance(GroupInfoDetailActivity.this).getAccountNO();
            // Compares by value because both ids are Long objects. The == operator would compare
            // references.
            if (myId.equals(hostId)) {
                //    是主管人 显示 修改 || 讲座
                if (mGroupLecture.isEditable()) {   //可修改按钮
                    mBottomBtn.setVisibility(View.VISIBLE);
                    mBottomBtn.setText("编辑讲座");
                    mBottomBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startEdit();
                        }
                    });
                }
                if (mGroupLecture.isCancelAllowed()) {
                    groupCancelBtn.setVisibility(View.VISIBLE);
                    groupCancelBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Asks for confirmation first. Only the positive button sends the
                            // cancel request, and the negative button just dismisses the dialog.
                            new AlertDialog.Builder(GroupInfoDetailActivity.this)
                                    .setTitle(R.string.dialog_prompt)
                                    .setMessage("是否要取消讲座")
                                    .setPositiveButton(android.R.string.ok,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    try {
                                                        doCancelLectureTask();
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            })
                                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    }).show();
                        }
                    });
                }
                // The host can enter the chat whenever this is allowed, with no join check,
                // because the host is never looked up in the local join table here.
                if (mGroupLecture.isEnterAllowed()) { //可进入讲座
                    mBottomBtn.setVisibility(View.VISIBLE);
                    mBottomBtn.setText("进入讲座");
                    mBottomBtn.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(GroupInfoDetailActivity.this, GroupChatActivity.class);
                            // The chat screen takes the lecture id as a long under "target_id", so
                            // it is parsed from the intent string.
                            intent.putExtra("target_id", Long.parseLong(lectureId));
                            startActivity(intent);
                        }
                    });
                }
            } else {
                //  不是主管人 查询改群组是否加入
                boolean joined = isHasJoin(mGroupLecture.getId());
                if (joined) {   // 已加入群组
                    // 进入讲座
                    mBottomBtn.setVisibility(View.VISIBLE);
                    mBottomBtn.setText("进入讲座");
                    mBottomBtn.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(GroupInfoDetailActivity.this, GroupChatActivity.class);
                            intent.putExtra("target_id", Long.parseLong(lectureId));
                            startActivity(intent);
                        }
                    });
                    // A joined member may quit only while joining is still allowed. The same flag
                    // that opens joining also allows quitting.
                    if (mGroupLecture.isJoinAllowed()) {    // 开始前可退出讲座
                        groupCancelBtn.setText("退出讲座");
                        groupCancelBtn.setVisibility(View.VISIBLE);
                        groupCancelBtn.setOnClickListener(v -> new QuitGroupTask().execute());
                    }
                } else {        // 未加入群组
                    // A non-member sees no bottom button unless the lecture accepts joins.
                    if (mGroupLecture.isJoinAllowed()) {      //可加入 显示加入按钮
                        mBottomBtn.setVisibility(View.VISIBLE);
                        mBottomBtn.setText("加入讲座");
                        mBottomBtn.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                new JoinGroupTask().execute();
                            }
                        });
                    }
                }
            }
        }

        // Clears the member row first, so a reload replaces the members instead of appending
        // duplicates.
        mGroupMemberList.removeAllViews();
        if (listenerList != null && listenerList.size() != 0) {

            for (int i = 0; i < listenerList.size(); i++) {
                UserInfo item = listenerList.get(i);
                mGroupMemberList.addView(getUserIconView(item));
            }
        }

        //倒记时
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }
        if (mGroupLecture.hasCountDownTime()) {
            long rest = mGroupLecture.getRestTime();
            // Counts down only when less than ten days remain, that is, between 0 and 864,000,000
            // ms exclusive. Otherwise the countdown layout is hidden.
            if (rest > 0 && rest < 10 * 24 * 60 * 60 * 1000) {
                mGroupCountDownLayout.setVisibility(View.VISIBLE);
                formatter = new SimpleDateFormat("HH:mm:ss", Locale.CHINA);
                // GMT keeps the remaining milliseconds from being shifted by the device's
                // time-zone offset when they are formatted as a clock time.
                formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
                mGroupCountDown.setText(formatRestTime(rest));

                // Ticks every 1000 ms, so the text counts down one second at a time from the
                // remaining time.
                mCountDownTimer = new CountDownTimer(rest, 1000) {

                    @Override
                    public void onTick(long millisUntilFinished) {
                        mGroupCountDown.setText(formatRestTime(millisUntilFinished));
                    }

                    @Override
                    public void onFinish() {

                    }
                };
                mCountDownTimer.start();
            } else {
                mGroupCountDownLayout.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Formats a duration by treating it as an instant after the epoch. Only the hour, minute and
     * second fields are read from that instant, and whole days are prefixed separately. For
     * 90,061,000 ms: days = 1, and the GMT clock reads 01:01:01, giving "01天 01:01:01". Under one
     * day, only the clock part is returned.
     */
    private String formatRestTime(long millis) {
        long days = millis / (24 * 60 * 60 * 1000);
        String time = formatter.format(new Date(millis));
        return days > 0 ? String.format(Locale.CHINA, "%02d天 ", days) + time : time;
    }

    /**
     * Returns true when a local Lecture row exists for this lecture and the session account. A
     * SQLException is printed and counts as not joined.
     */
    private boolean isHasJoin(String lectureId) {
        boolean isHasJoined = false;
        DatabaseHelper helper = getDatabaseHelper();
        RuntimeExceptionDao<Lecture, Long> lectureDao = helper.getLectureDao();
        QueryBuilder<Lecture, Long> queryBuilder = lectureDao.queryBuilder();
        try {
            Long accountNO = SessionContext.getInstance(this.getApplicationContext()).getAccountNO();
            queryBuilder.where().eq("lecture_id", lectureId).and().eq("user_id", accountNO);
            Lecture lecture = queryBuilder.queryForFirst();
            if (lecture != null) {
                isHasJoined = true;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return isHasJoined;
    }

    /**
     * Opens the first creation step in edit mode with the current model attached. The result comes
     * back to onActivityResult under REQUEST_CODE_UPDATE.
     */
    private void startEdit() {

        Intent toInnovateIntent = new Intent(GroupInfoDetailActivity.this, CreateGroupStep1Activity.class);

        toInnovateIntent.putExtra("extra_action", 2);
        toInnovateIntent.putExtra(".group_lecture_model", mGroupLecture);

        startActivityForResult(toInnovateIntent, REQUEST_CODE_UPDATE);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_UPDATE && resultCode == RESULT_OK) {
            // Hides the bottom button before reloading. setData only ever makes it visible, so
            // without this a button that no longer applies after the edit would stay on screen.
            mBottomBtn.setVisibility(View.GONE);
            GroupInfoDetailActivity.GetGroupInfoTask mGetGroupInfoTask = new GroupInfoDetailActivity.GetGroupInfoTask(lectureId);
            mGetGroupInfoTask.execute();
        }
    }

    /**
     * Sends a PUT to the cancel endpoint, with the session token as a query parameter. Volley
     * delivers the reply on the main thread, so the listeners can touch views directly.
     */
    private void doCancelLectureTask() throws JSONException {
        String url = PropUtils.getApiHost(this) + "/v2/lecture/cancel/" + this.mGroupLecture.getId()
                + "?token=" + SessionContext.getInstance(this).getToken();
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.PUT, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // The server signals failure only by including an "errcode" key. Any
                            // reply without it counts as success.
                            boolean success = !response.has("errcode");
                            if (success) {
                                try {
                                    String process = response.getString("process");
                                    RuntimeExceptionDao<Lecture, Long> lectureDao = getDatabaseHelper().getLectureDao();
                                    UpdateBuilder<Lecture, Long> updateBuilder = lectureDao.updateBuilder();
                                    Long userId = SessionContext.getInstance(getApplicationContext()).getAccountNO();
                                    // Copies the returned process into the local Lecture row for
                                    // this lecture and account, so the local record reflects the
                                    // cancellation.
                                    updateBuilder.updateColumnValue("process", process)
                                            .where().eq("lecture_id", lectureId).and().eq("user_id", userId);
                                    updateBuilder.update();
                                } catch (SQLException e) {
                                    e.printStackTrace();
                                }

                                // Hides the header, the cancel button and the countdown before the
                                // reload, because setData does not hide them itself.
                                mGroupTop.setVisibility(View.GONE);
                                groupCancelBtn.setVisibility(View.GONE);
                                mGroupCountDownLayout.setVisibility(View.GONE);
                                GetGroupInfoTask task = new GetGroupInfoTask(lectureId);
                                task.execute();
                            } else {
                                MyToast.show(response.getString("errmsg"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        MyToast.show("取消讲座请求失败");
                    }
                }
        );

        VolleySingleton volleySingleton = VolleySingleton.getInstance(GroupInfoDetailActivity.this);
        volleySingleton.addToRequestQueue(request);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the timer so its ticks do not keep updating views after the activity is gone.
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }
    }

    /**
     * Builds one member cell with a name and an avatar, falling back to the default avatar when
     * there is no icon URL. Returns null for a null item.
     */
    private View getUserIconView(UserInfo item) {
        View view = null;
        if (item != null) {
            view = View.inflate(this, R.layout.group_detail_user_item, null);
            TextView name = (TextView) view.findViewById(R.id.group_user_name);
            ImageView icon = (ImageView) view.findViewById(R.id.group_user_head);
            name.setText(item.getName());
            if (StringKit.isNotEmpty(item.getHeadIcon())) {
                ImageLoader.getInstance().displayImage(item.getHeadIcon(), icon);
            } else {
                icon.setImageResource(R.drawable.default_nor_avatar);
            }

            // Converts 10 dp to pixels for the right margin that spaces the cells in the
            // horizontal row.
            int margin = Utils.dip2px(this, 5 * 2);
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            param.setMargins(0, 0, margin, 0);
            view.setLayoutParams(param);
        }
        return view;
    }


    /**
     * Calls the quit service off the main thread. On success it removes the local membership
     * records and turns the bottom button back into a join button, without reloading the detail.
     */
    class QuitGroupTask extends AsyncTask<Void, Void, ServiceCallback> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog();
        }

        @Override
        protected ServiceCallback doInBackground(Void... arg0) {
            ServiceCallback callback = null;
            try {
                // Any exception is logged and leaves callback null, which onPostExecute reports as
                // a failed quit.
                callback = ServiceManagerGroup.userQuitGroup(GroupInfoDetailActivity.this, lectureId);
            } catch (Exception e) {
                Logger.e(TAG, e.toString());
            }
            return callback;
        }

        @Override
        protected void onPostExecute(ServiceCallback result) {
            super.onPostExecute(result);
            hideProgressDialog();
            if (result != null && result.isSuccess()) {
                // Sets RESULT_OK so that a caller started for a result learns the membership
                // changed.
                setResult(RESULT_OK);
                try {
                    // Deletes this account's Lecture row and the LectureUser entry keyed by the
                    // lecture id. After that, isHasJoin returns false for this lecture.
                    DeleteBuilder<Lecture, Long> deleteBuilder = getDatabaseHelper().getLectureDao().deleteBuilder();
                    deleteBuilder.where().eq("lecture_id", lectureId).and().eq("user_id", SessionContext.getInstance(GroupInfoDetailActivity.this).getAccountNO());
                    deleteBuilder.delete();
                    getDatabaseHelper().getLectureUserDao().deleteById(Long.parseLong(lectureId));
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                groupCancelBtn.setVisibility(View.GONE);

                MyToast.show("退出成功");
                // Leaves the button visible and only changes its text and listener, so the user
                // can rejoin from the same screen.
                mBottomBtn.setText("加入讲座");

                mBottomBtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        new JoinGroupTask().execute();
                    }
                });

            } else if (result != null) {
                MyToast.show(result.getMessage());
            } else {
                MyToast.show("退出失败");
            }
        }
    }

    /**
     * Calls the join service off the main thread. On success it writes the local membership
     * records and turns the bottom button into an enter button.
     */
    class JoinGroupTask extends AsyncTask<Void, Void, ServiceCallback> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog();
        }

        @Override
        protected ServiceCallback doInBackground(Void... arg0) {
            ServiceCallback callback = null;
            try {
                // Any exception is logged and leaves callback null, which onPostExecute reports as
                // a failed join.
                callback = ServiceManagerGroup.userJoinGroup(GroupInfoDetailActivity.this, lectureId);
            } catch (Exception e) {
                Logger.e(TAG, e.toString());
            }
            return callback;
        }

        @Override
        protected void onPostExecute(ServiceCallback result) {
            super.onPostExecute(result);
            hideProgressDialog();
            if (result != null && result.isSuccess()) {
                setResult(RESULT_OK);

                //更新本地数据库群成员

                try {
                    LectureUser lectureUser = new LectureUser();
                    // The LectureUser is keyed by the numeric lecture id and holds the lecture's
                    // icon, name and process, so other code can show it without the server.
                    lectureUser.setId(Long.parseLong(mGroupLecture.getId()));
                    lectureUser.setHead(mGroupLecture.getIcon());
                    lectureUser.setName(mGroupLecture.getGroupName());
                    lectureUser.setProcess(mGroupLecture.getProcess());

                    // Obtains the database helper through OpenHelperManager, and it is released
                    // after the writes below.
                    DatabaseHelper helper = OpenHelperManager.getHelper(GroupInfoDetailActivity.this, DatabaseHelper.class);
                    Long accountNO = SessionContext.getInstance(GroupInfoDetailActivity.this).getAccountNO();
                    Account account = (Account) helper.getAccountDao().queryForId(accountNO);
                    lectureUser.setAccount(account);

                    UserInfo host = mGroupLecture.getAvatarInfo();
                    if (host != null) {
                        lectureUser.setHostHead(host.getHeadIcon());
                        lectureUser.setHostName(host.getName());
                        // Stores the host id as a long, parsed from the host's user id string.
                        lectureUser.setHostId(Long.parseLong(host.getUserId()));
                    }

                    // Uses createOrUpdate, so an existing entry with the same lecture id is
                    // replaced rather than duplicated.
                    helper.getLectureUserDao().createOrUpdate(lectureUser);
                    // Inserts the Lecture row that isHasJoin looks up by lecture_id and user_id.
                    helper.getLectureDao().create(new Lecture(lectureUser.getId(), accountNO, lectureUser.getName(), lectureUser.getProcess(), 2, mGroupLecture.getIcon(), 0L));

                    OpenHelperManager.releaseHelper();
                } catch (Exception e) {
                }

                MyToast.show("加入成功");
                mBottomBtn.setText("进入讲座");
                mBottomBtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent chatIntent = new Intent(GroupInfoDetailActivity.this, GroupChatActivity.class);
                        chatIntent.putExtra("target_id", Long.parseLong(lectureId));
                        startActivity(chatIntent);
                    }
                });
            } else if (result != null) {
                MyToast.show(result.getMessage());
            } else {
                MyToast.show("加入失败");
            }
        }
    }

    /**
     * The background step only builds and queues a Volley GET for the approval info. The reply
     * arrives later through the listeners, not through onPostExecute.
     */
    class GetGroupUnpassReasonTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            Context applicationContext = getApplicationContext();
            String url = PropUtils.getApiHost(applicationContext) + "/v2/lecture/getApproveInfo/" + lectureId + "?token=" + SessionContext.getInstance(applicationContext).getToken();
            Response.Listener<JSONObject> completeAdapter = new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        if (response.has("errcode")) {
                            MyToast.show(response.getString("errmsg"));
                        } else {
                            // The "remarks" field holds the reason. It is shown in the unpass
                            // view, and the top panel that contains it is made visible.
                            String reason = response.getString("remarks");
                            unpassReasonView.setText(reason);
                            mGroupTop.setVisibility(View.VISIBLE);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            };

            Response.ErrorListener errorAdapter = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    MyToast.show("请求获取审核未通过原因时失败");
                }
            };
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, completeAdapter, errorAdapter);
            VolleySingleton volleySingleton = VolleySingleton.getInstance(applicationContext);
            volleySingleton.addToRequestQueue(request);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }
    }

    /**
     * Loads the lecture detail and its listener list off the main thread. It is used for the first
     * load, after an edit, and after a cancel.
     */
    class GetGroupInfoTask extends AsyncTask<Void, Void, GroupLectureDetail> {
        /**
         * Holds the lecture id string. Inside this task it hides the activity's TextView of the
         * same name.
         */
        private String mGroupId;

        public GetGroupInfoTask(String groupId) {
            mGroupId = groupId;
        }

        @Override
        protected void onPreExecute() {
            showProgress();
        }

        @Override
        protected GroupLectureDetail doInBackground(Void... arg0) {
            GroupLectureDetail str = null;
            try {
                str = ServiceManagerGroup.getGroupLectureDetail(GroupInfoDetailActivity.this,
                        mGroupId);
            } catch (Exception e) {
                // Any exception is logged and null is returned. onPostExecute treats null as a
                // network failure.
                Logger.e(TAG, e.getMessage(), e);
            }
            return str;
        }

        @Override
        protected void onPostExecute(GroupLectureDetail result) {
            hideProgress();
            // A null result shows the network failure message. An unsuccessful result shows the
            // server message only when that message is non-empty.
            if (result != null) {
                if (result.isSuccess()) {
                    mGroupLecture = result.getGroupLecture();
                    List<UserInfo> listenerList = result.getListenerList();
                    // Renders only when the result carries a lecture. Otherwise the screen keeps
                    // its previous contents.
                    if (mGroupLecture != null) {
                        setData(listenerList);
                    }
                } else {
                    String message = result.getMessage();
                    if (StringKit.isNotEmpty(message)) {
                        MyToast.show(result.getMessage());
                    }
                }
            } else {
                MyToast.show(R.string.msg_network_fail);
            }
        }
    }

}
