/*
 * Shows a paged, pull-to-refresh list of active group lectures and lets the user open, join or
 * create one. onCreate wires the views and calls getData(true). getData sets the RESET flag and
 * the page, and startQuery runs a QueryTask whose onPostExecute replaces or extends
 * groupLectureList and decides hasMore from the page size. Swipe refresh, load-more, an OK return
 * from the detail screen and a successful join all go back through getData. Joining runs
 * JoinGroupTask, which on success writes the lecture to the local ORMLite database through the
 * lazily obtained DatabaseHelper and then reloads from the first page; onDestroy releases that
 * helper and cancels any running query.
 */
package cn.torvivel.venus.activity.groupchat;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.torvivel.venus.R;
import cn.torvivel.venus.activity.BackActivity;
import cn.torvivel.venus.data.AccountManager;
import cn.torvivel.venus.data.ServiceManagerGroup;
import cn.torvivel.venus.domain.Account;
import cn.torvivel.venus.domain.GroupLecture;
import cn.torvivel.venus.domain.GroupLectureList;
import cn.torvivel.venus.domain.LectureUser;
import cn.torvivel.venus.domain.ServiceCallback;
import cn.torvivel.venus.domain.UserInfo;
import cn.torvivel.venus.domain.orm.Lecture;
import cn.torvivel.venus.swiperefreshandload.view.SwipeRefreshLayout;
import cn.torvivel.venus.toolkit.DatabaseHelper;
import cn.torvivel.venus.util.SessionContext;
import cn.torvivel.venus.util.Utils;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.weldefen.framework.kit.FileKit;
import com.weldefen.framework.log.Logger;
import com.weldefen.framework.view.MyToast;

import java.util.List;

public class GroupListActivityMain extends BackActivity{

    private final String TAG = getClass().getSimpleName();

    private DatabaseHelper databaseHelper;
    private ProgressDialog mProgressDialog;
    private ImageView mSearchBtn;
    private ListView mListView;
    private GroupLectureItemAdapter adapter;
    /**
     * Rows currently shown; the same list object is handed to the adapter, so appends and clears
     * in onPostExecute change what the adapter holds. Null until the first non-empty page arrives.
     */
    private List<GroupLecture> groupLectureList = null;
    private static final int PAGE_SIZE=10;
    private static final int REQUEST_REFRESH=100;
    private static final int REQUEST_CREATE=101;
    /**
     * Zero-based page index sent to the service; incremented before a load-more query and stepped
     * back when that page comes back empty.
     */
    private int mPage=0;
    /**
     * Becomes false once a page returns fewer than PAGE_SIZE rows, which stops onLoad from
     * requesting further pages until a later full page sets it true again.
     */
    private boolean hasMore=true;
    /**
     * True when the running query is a reload from page 0, telling onPostExecute to replace the
     * list instead of appending to it.
     */
    private boolean RESET=false;
    /**
     * Latest query task, kept so startQuery and onDestroy can cancel it.
     */
    QueryTask mQueryTask = null;
    private RelativeLayout mTopLayout;
    private PopupWindow mPopupWindowRight;
    private LinearLayout popLayoutRight;
    private TextView popLayoutRightMy;
    private TextView popLayoutRightCreate;


    /**
     * Opens the detail screen for the tapped lecture and passes its id under the same extra key
     * the member list reads; it is started for result so that a RESULT_OK return reloads this
     * list.
     */
    AdapterView.OnItemClickListener itemClick = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int position,
                                long arg3) {
			
			/* 处理数据 */
            try {
                GroupLecture item = (GroupLecture) arg0
                        .getItemAtPosition(position);
                if (item != null) {

                    Intent intent = new Intent(GroupListActivityMain.this,
                            GroupInfoDetailActivity.class);
                    intent.putExtra(".group_lecture_id",
                            item.getId());
                    startActivityForResult(intent, REQUEST_REFRESH);
                }
            } catch (Exception e) {
                Logger.e(TAG, e.getMessage(), e);
            }
        }

    };
    private SwipeRefreshLayout mSwipeLayout;
    private ImageView moreIcon;
    private ImageView popLayoutLine;

    /**
     * Obtains the ORMLite helper on first use and caches it, and onDestroy releases it once.
     * JoinGroupTask reads the field directly, so onCreate calls this early to make it non-null.
     */
    private DatabaseHelper getHelper() {
        if (databaseHelper == null) {
            databaseHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
        }
        return databaseHelper;
    }

	/* ***************生命周期************** */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.group_list_free_fragment);
        setTitle("讲座");
        // The inherited title-bar button becomes the menu button that opens the popup set up in
        // initPopupWindowRight.
        mBtnImg1.setImageResource(R.drawable.group_more_icon);
        mBtnImg1.setVisibility(View.VISIBLE);
        initViews();
        getHelper();
        getData(true);

    }

    public void initViews(){
        mSearchBtn=(ImageView)findViewById(R.id.group_free_search_btn);
        moreIcon=(ImageView)findViewById(R.id.group_more);
        mTopLayout=(RelativeLayout)findViewById(R.id.top);
        mListView=(ListView)findViewById(R.id.group_free_list);
        mSwipeLayout=(SwipeRefreshLayout)findViewById(R.id.group_free_swipe_container);
        mSearchBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent=new Intent(GroupListActivityMain.this,SearchGroupActivity.class);
                startActivity(intent);
            }
        });
        //下拉刷新
        mSwipeLayout.setColor(android.R.color.holo_blue_light,android.R.color.holo_orange_light,android.R.color.holo_green_light,android.R.color.holo_blue_light);
        // BOTH enables the pull-down refresh listener and the pull-up load listener below.
        mSwipeLayout.setMode(SwipeRefreshLayout.Mode.BOTH);
        mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                mSwipeLayout.setRefreshing(true);
                getData(true);
            }
        });
        //上拉加载更多
        mSwipeLayout.setOnLoadListener(new SwipeRefreshLayout.OnLoadListener() {

            @Override
            public void onLoad() {
                mSwipeLayout.setLoading(true);
                // With no more pages the loading indicator is cleared at once, because no query
                // will run to clear it in onPostExecute.
                if (hasMore) {
                    mPage++;
                    getData(false);
                } else {
                    mSwipeLayout.setLoading(false);
                }

            }
        });
        adapter=new GroupLectureItemAdapter(this);
        adapter.setOnJoinClickListener(onJoinClick);
        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(itemClick);
        initPopupWindowRight();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (databaseHelper != null) {
            OpenHelperManager.releaseHelper();
            databaseHelper = null;
        }
        stopQuery();
    }

    private void initPopupWindowRight(){
        mBtnImg1.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                // y places the popup 26dp below the bottom of the button. The horizontal offset
                // passed on is a fiftieth of the display width, measured from the right edge
                // because of RIGHT gravity; a 1080 px wide display gives 21 px. x itself only
                // feeds y.
                int x = Utils.dip2px(GroupListActivityMain.this, 26);//推算条目在界面中的位置
                int y = mBtnImg1.getBottom() + x;
                int xn = getWindowManager().getDefaultDisplay().getWidth()/50;
                showPopupWindowRight(xn,y);
            }

        });
    }

    private void showPopupWindowRight(int x,int y){
        // The popup and its layout are rebuilt on every tap, so the role check below uses the
        // stored user info as it is when the menu opens.
        popLayoutRight=(LinearLayout)LayoutInflater.from(this).inflate(R.layout.popup_dialog_right, null);
        popLayoutRightMy=(TextView)popLayoutRight.findViewById(R.id.group_popup_my);
        popLayoutRightCreate=(TextView)popLayoutRight.findViewById(R.id.group_popup_create);
        popLayoutLine=(ImageView)popLayoutRight.findViewById(R.id.group_popup_line);
        mPopupWindowRight=new PopupWindow(this);
        // 设置PopupWindow的背景
        mPopupWindowRight.setBackgroundDrawable(new BitmapDrawable());
        // Width is one third of the display width.
        mPopupWindowRight.setWidth(this.getWindowManager().getDefaultDisplay().getWidth() / 3);
        //获取当前角色
        UserInfo  myUserInfo=(UserInfo)FileKit.getObject(this,
                "preference_local_userinfo" + SessionContext.getInstance(this).getAccountNO());
        // Only the role type compared here shows the create entry and its separator, and the
        // height grows from 45dp to 88dp to fit the second item. A missing stored user info gives
        // the shorter menu.
        if(myUserInfo!=null&&myUserInfo.getRoleType().equals("7003")){
            //讲者
            popLayoutRightCreate.setVisibility(View.VISIBLE);
            popLayoutLine.setVisibility(View.VISIBLE);
            mPopupWindowRight.setHeight(Utils.dip2px(this, 88));
        }else{
            popLayoutRightCreate.setVisibility(View.GONE);
            popLayoutLine.setVisibility(View.GONE);
            mPopupWindowRight.setHeight(Utils.dip2px(this, 45));
        }
        mPopupWindowRight.setOutsideTouchable(true);
        mPopupWindowRight.setFocusable(true);
        mPopupWindowRight.setContentView(popLayoutRight);
        mPopupWindowRight.setAnimationStyle(R.style.AnimationPreview);
        // The background drawable set above together with outside-touchable and focusable lets a
        // tap outside the popup dismiss it.
        mPopupWindowRight.showAtLocation(mTopLayout, Gravity.TOP | Gravity.RIGHT, x, y);
        popLayoutRightMy.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent=new Intent(GroupListActivityMain.this,MyGroupListFragmentActivity.class);
                startActivity(intent);
            }
        });
        popLayoutRightCreate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent=new Intent(GroupListActivityMain.this,CreateGroupChooseAvatarActivity.class);
                startActivityForResult(intent, REQUEST_CREATE);
            }
        });
    }

    /**
     * true resets to page 0 and replaces the list; false keeps mPage, which onLoad has already
     * advanced, and appends.
     */
    private void getData(boolean isSuccessful) {

        if(isSuccessful){
            RESET=true;
            mPage=0;
            startQuery();
        }else{
            RESET=false;
            startQuery();
        }
    }

    private void startQuery() {
        // Cancelling the previous task first means only the newest query delivers results. A task
        // cancelled with cancel(true) gets onCancelled instead of onPostExecute, so it cannot
        // overwrite the list or clear the swipe indicators.
        stopQuery();
        mQueryTask = new QueryTask();
        mQueryTask.execute(new String[0]);
    }

    private void stopQuery() {
        if (mQueryTask != null) {
            mQueryTask.cancel(true);
        }
    }

    class QueryTask extends AsyncTask<String, Integer, GroupLectureList> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected  GroupLectureList doInBackground(String... params) {
            // Any exception leaves a null result, which onPostExecute handles like an empty page.
            GroupLectureList mList=null;
            try {
                //获取活跃群组
                mList=ServiceManagerGroup.getActiveGroupLectureList(
                        GroupListActivityMain.this,
                        mPage,
                        PAGE_SIZE);
            }  catch (Exception e) {
                Logger.e("", e.getMessage(), e);
            }
            return mList;
        }

        @Override
        protected void onPostExecute(GroupLectureList result) {
            super.onPostExecute(result);
            // Both indicators are cleared whatever the outcome, since the same task serves refresh
            // and load-more.
            mSwipeLayout.setRefreshing(false);
            mSwipeLayout.setLoading(false);
            if(result!=null&&result.getGroupList()!=null&&result.getGroupList().size()!=0){
                List<GroupLecture> resultList=result.getGroupList();
                if(RESET){
                    //重新出数据
                    groupLectureList=resultList;
                }else{
                    // The list can still be null on an append when all earlier pages were empty,
                    // and then this page becomes the list.
                    if(groupLectureList==null){
                        groupLectureList=resultList;
                    }else{
                        groupLectureList.addAll(resultList);
                    }
                }
                adapter.setItems(groupLectureList);
                adapter.notifyDataSetChanged();
                // A short page ends paging. With PAGE_SIZE 10, a page of 7 rows sets hasMore
                // false, while a page of exactly 10 keeps it true and the next pull asks for
                // another page.
                if(resultList.size()<PAGE_SIZE){
                    hasMore=false;
                }else{
                    hasMore=true;
                }
            }else{
                // An empty or failed first page clears the shown list. An empty later page steps
                // mPage back: if page 2 comes back empty, mPage returns to 1 and the next pull
                // requests page 2 again. hasMore is left unchanged in this branch.
                if(mPage==0){
                    if(groupLectureList!=null){
                        groupLectureList.clear();
                        adapter.setItems(groupLectureList);
                        adapter.notifyDataSetChanged();
                    }else{
                        adapter.setItems(null);
                        adapter.notifyDataSetChanged();
                    }
                }else{
                    mPage--;
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK from the detail screen triggers a reload from page 0; other result codes
        // leave the list as it is.
        if ( requestCode==REQUEST_REFRESH) {
            if (resultCode == RESULT_OK) {
                getData(true);
            }
        }else if(requestCode==REQUEST_CREATE){
            // After a successful creation the host lecture data is requested through
            // AccountManager with the shared helper; the list itself is not reloaded here.
            if (resultCode == RESULT_OK) {
                //创建成功
                AccountManager.requestHostLecture(GroupListActivityMain.this, getHelper(), null);
            }
        }
    }
    GroupLectureItemAdapter.OnJoinClickListener onJoinClick = new GroupLectureItemAdapter.OnJoinClickListener() {
        @Override
        public void onJoinClick(GroupLecture e, int position) {
            // Ignores rows without an id or with a negative position, so JoinGroupTask always
            // receives a non-null group id.
            if (e == null || position < 0)
                return;
            if (e.getId() == null) return;

            new JoinGroupTask(e.getId(), position)
                    .execute();
        }
    };
    /**
     * 异步数据库加入讲座
     *
     */
    class JoinGroupTask extends AsyncTask<Void, Void, ServiceCallback> {

        /**
         * Index into groupLectureList, used after the join to pick the row that is copied into the
         * local database.
         */
        private String groupId;
        private int position;

        public JoinGroupTask(String groupId, int position) {
            this.groupId = groupId;
            this.position = position;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog carries the please-wait message, and onPostExecute hides it.
            mProgressDialog=new ProgressDialog(GroupListActivityMain.this);
            mProgressDialog.setMessage(getString(R.string.dialog_please_wait));
        }

        @Override
        protected ServiceCallback doInBackground(Void... params) {
            ServiceCallback callback;
            try {
                callback = ServiceManagerGroup.userJoinGroup(
                        GroupListActivityMain.this,
                        groupId);
            } catch (Exception e) {
                // A failed call becomes a null callback, which is reported with the generic
                // join-failure text.
                Logger.e(TAG, e.toString());
                callback =null;
            }
            return callback;
        }

        @Override
        protected void onPostExecute(ServiceCallback result) {
            super.onPostExecute(result);
            mProgressDialog.hide();
            if (result!=null&&result.isSuccess()) {

                // The local copy is written only when the position still lies inside the current
                // list and the helper is open. Otherwise the join is still reported as successful.
                if (groupLectureList != null
                        && groupLectureList.size() > position
                        && databaseHelper != null) {
                    try {
                        GroupLecture groupLecture =  groupLectureList.get(position);
                        LectureUser lectureUser=new LectureUser();
                        // The lecture and host ids are strings parsed into longs. A non-numeric id
                        // throws, which skips the rest of the local write and is caught below.
                        lectureUser.setId(Long.parseLong(groupLecture.getId()));
                        lectureUser.setHead(groupLecture.getIcon());
                        lectureUser.setName(groupLecture.getGroupName());
                        lectureUser.setProcess(groupLecture.getProcess());
                        // The current account row is looked up by the session account number and
                        // attached to the stored LectureUser.
                        Account account=(Account)databaseHelper.getAccountDao().queryForId(SessionContext.getInstance(GroupListActivityMain.this).getAccountNO());
                        lectureUser.setAccount(account);
                        UserInfo host=groupLecture.getAvatarInfo();
                        if(host!=null){
                            lectureUser.setHostHead(host.getHeadIcon());
                            lectureUser.setHostName(host.getName());
                            lectureUser.setHostId(Long.parseLong(host.getUserId()));
                        }
                        //存储到本地
                        databaseHelper.getLectureUserDao().createOrUpdate(lectureUser);
                        // The LectureUser is written with createOrUpdate, so an existing row for
                        // this id is accepted. The Lecture row, by contrast, is inserted with
                        // create.
                        databaseHelper.getLectureDao().create(new Lecture(lectureUser.getId(), SessionContext.getInstance(GroupListActivityMain.this).getAccountNO(), lectureUser.getName(), lectureUser.getProcess(), 2, groupLecture.getIcon(), 0L));
                    } catch (Exception e) {
                    }
                }
                MyToast.show("加入成功");
                // Reload from page 0 so the list reflects the new membership.
                getData(true);
            }else{
                // A service-side failure shows the service's message; a null callback shows the
                // generic failure text.
                if(result!=null){
                    MyToast.show(result.getMessage());
                }else{
                    MyToast.show("加入失败");
                }
            }
        }
    }
}
