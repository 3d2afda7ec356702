/*
 * Shows the members of one group lecture, identified by the id passed in the launching intent,
 * with the lecturer's profile in a list header above a paged member list. onCreate builds the
 * header and adapter, installs a scroll listener and loads page 0. getData and startQuery follow
 * the same reset-or-append scheme as the lecture list screen, and GetMemberListTask fetches one
 * page in the background. Its onPostExecute fills the header only on a reset load and then
 * replaces or extends the member list. hasMore and the running task's status decide whether
 * scrolling asks for another page.
 */
package cn.torvivel.venus.activity.groupchat;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.torvivel.venus.R;
import cn.torvivel.venus.activity.BackActivity;
import cn.torvivel.venus.data.ServiceManagerGroup;
import cn.torvivel.venus.domain.GroupLectureMemberInfo;
import cn.torvivel.venus.domain.UserInfo;

import com.weldefen.framework.kit.StringKit;
import com.weldefen.framework.log.Logger;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class GroupMemberListActivity extends BackActivity{

    private final String TAG = getClass().getSimpleName();
    private ListView mListView;
    private String mGroupId;
    //顶部
    private ImageView lecturerHead;
    private TextView lecturerLevel;
    private TextView lecturerName;
    private TextView lecturerCharacter;
    private TextView lecturerDes;
    private ImageView lecturerStatus;
    private ImageView lecturerGender;

    private LecturePlayerListAdapter adapter;
    private List<UserInfo> mUserIList;
    private final int PAGE_SIZE=10;
    private boolean RESET=false;
    private int mPage=0;
    private boolean hasMore=true;
    GetMemberListTask mQueryTask = null;
    private int firstVisibleItem;
    private UserInfo mHostInfo;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.group_member_list_activity);
        setTitle("讲座成员");

        // Read with the same extra key the lecture list screen uses when opening a detail screen.
        mGroupId=getIntent().getStringExtra(".group_lecture_id");

        mListView=(ListView)findViewById(R.id.group_member_list_view);
        //设置头部
        View header = View.inflate(GroupMemberListActivity.this, R.layout.group_member_list_top, null);
        lecturerHead=(ImageView)header.findViewById(R.id.lecturer_headView);
        lecturerLevel=(TextView)header.findViewById(R.id.lecturer_level);
        lecturerName=(TextView)header.findViewById(R.id.lecturer_nicknameView);
        lecturerStatus=(ImageView)header.findViewById(R.id.lecturer_statusView);
        lecturerGender=(ImageView)header.findViewById(R.id.lecturer_type);
        lecturerCharacter=(TextView)header.findViewById(R.id.lecturer_characterView);
        lecturerDes=(TextView)header.findViewById(R.id.lecturer_signature_text);
        // The header counts as a list row, so getCount in the scroll listener includes it.
        mListView.addHeaderView(header);
        adapter=new LecturePlayerListAdapter(GroupMemberListActivity.this);
        mListView.setAdapter(adapter);
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

                switch (scrollState) {
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                        // A new page is requested only when scrolling stops with the last row
                        // visible, more pages remain and no query is pending or running. This
                        // keeps a page from being requested twice while its task is still running.
                        if (view.getLastVisiblePosition() == view.getCount() - 1) {
                            if (hasMore && (mQueryTask == null || mQueryTask.getStatus() == AsyncTask.Status.FINISHED)) {
                                mPage++;
                                getData(false);
                            }
                        }

                        break;
                    default:
                        break;
                }

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // Stores the first visible position on every scroll callback.
                GroupMemberListActivity.this.firstVisibleItem = firstVisibleItem;

            }
        });
        getData(true);
    }
    /**
     * true restarts from page 0 and marks the load as a reset; false requests the mPage the scroll
     * listener has already advanced.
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

    @Override
    public void onDestroy() {
        super.onDestroy();

        stopQuery();
    }
    private void startQuery() {
        // Cancels the previous task so that only the latest load reaches onPostExecute.
        stopQuery();
        mQueryTask = new GetMemberListTask();
        mQueryTask.execute(new String[0]);
    }
    private void stopQuery() {
        if (mQueryTask != null) {
            mQueryTask.cancel(true);
        }
    }
    class GetMemberListTask extends AsyncTask<String, Integer, GroupLectureMemberInfo> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected  GroupLectureMemberInfo doInBackground(String... params) {
            GroupLectureMemberInfo mList=null;
            try {
                mList=ServiceManagerGroup.getGroupLectureMemberInfo(
                        GroupMemberListActivity.this,
                        mGroupId,
                        mPage,
                        PAGE_SIZE
                   );

            }  catch (Exception e) {
                // Exceptions leave a null result, which onPostExecute treats as a failure.
                Logger.e("", e.getMessage(), e);
            }
            return mList;
        }

        @Override
        protected void onPostExecute(GroupLectureMemberInfo result) {
            super.onPostExecute(result);

            if(result!=null&&result.isSuccess()){
                //讲者
                mHostInfo=result.getLecturerInfo();
                // The lecturer header is redrawn only on reset loads, so later pages leave it
                // untouched.
                if(mHostInfo!=null&&RESET){
                    if (StringKit.isNotEmpty(mHostInfo.getHeadIcon())) {
                        ImageLoader.getInstance().displayImage(mHostInfo.getHeadIcon(), lecturerHead);
                    } else {
                        lecturerHead.setImageResource(R.drawable.default_nor_avatar);
                    }

                    lecturerName.setText(mHostInfo.getName());
                    // Status 4 or 5 shows the offline icon; 1 and any other value show the online
                    // icon.
                    if(mHostInfo.getStatus()==5||mHostInfo.getStatus()==4){
                        lecturerStatus.setImageResource(R.drawable.friend_icon_not_online);
                    }else if(mHostInfo.getStatus()==1){
                        lecturerStatus.setImageResource(R.drawable.friend_icon_online);
                    }else{
                        lecturerStatus.setImageResource(R.drawable.friend_icon_online);
                    }

                    // The male value is matched exactly and the female value without regard to
                    // case; anything else, including null, shows the question-mark icon.
                    if ("男".equals(mHostInfo.getGender())) {
                        lecturerGender.setImageResource(R.drawable.find_ic_avatar);
                    } else if ("女".equalsIgnoreCase(mHostInfo.getGender())) {
                        lecturerGender.setImageResource(R.drawable.find_ic_avatar_women);
                    } else {
                        lecturerGender.setImageResource(R.drawable.friend_ic_wenhao);
                    }
                    lecturerCharacter.setText(mHostInfo.getCharacter());
                    lecturerDes.setText(mHostInfo.getSelfDesc());
                }
                //成员
                List<UserInfo> resultList= result.getMemberList();
                if(resultList!=null){
                    if(RESET){
                        //重新出数据
                        mUserIList=resultList;
                    }else{
                        if(mUserIList==null){
                            mUserIList=resultList;
                        }else{
                            mUserIList.addAll(resultList);
                        }
                    }
                    adapter.setItems(mUserIList);
                    adapter.notifyDataSetChanged();
                    // A page shorter than PAGE_SIZE ends paging; with 10 per page, a page of 4
                    // members sets hasMore false.
                    if(resultList.size()<PAGE_SIZE){
                        hasMore=false;
                    }else{
                        hasMore=true;
                    }
                }else{
                    // A missing member list or a failed response also sets hasMore false and keeps
                    // the members already shown. Because the scroll listener checks hasMore, no
                    // further pages are requested after this point.
                    hasMore=false;
                }
            }else{
               hasMore=false;
            }
        }
    }
}
