package cn.torvivel.venus.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.AbsListView;
import android.widget.ListView;

import cn.torvivel.venus.R;
import cn.torvivel.venus.adapter.PushMsgListAdapter;
import cn.torvivel.venus.data.ServiceManager;
import cn.torvivel.venus.domain.PushMsgList;
import cn.torvivel.venus.toolkit.NewMessageNotification;
import cn.torvivel.venus.util.SessionContext;

import com.weldefen.framework.kit.FileKit;
import com.weldefen.framework.kit.PreferenceKit;
import com.weldefen.framework.log.Logger;

import java.util.Collections;
import java.util.List;

public class PushMsgListActivity extends BackActivity {

    private final String TAG = this.getClass().getSimpleName();

    private ListView mListView;
    private PushMsgListAdapter adapter;
    private List<PushMsgList.PushInsideList> mPushList;

    private final int PAGE_SIZE = 10;
    private boolean RESET = false;  //判断刷新还是加载
    private int mPage = 0;
    private boolean hasMore = true;//为listview 的滚动事件服务

    private int firstVisibleItem;   //当前第一个可见的item

    GetPushListTask mQueryTask = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.push_msg_list_activity);

        String title = getIntent().getStringExtra("extra_push_msg_name");
        setTitle(title);

        mListView = (ListView) findViewById(R.id.push_msg_list_view);
        adapter = new PushMsgListAdapter(this);
        adapter.setTitle(title);
        mListView.setAdapter(adapter);
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

                switch (scrollState) {
                    case SCROLL_STATE_IDLE:
                        if (firstVisibleItem == 0 && hasMore && (mQueryTask == null || mQueryTask.getStatus() == AsyncTask.Status.FINISHED)) {
                            mPage++;
                            getData(false);
                        }
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                PushMsgListActivity.this.firstVisibleItem = firstVisibleItem;
            }
        });

        // 清零未读消息数
        String accountNo = String.valueOf(SessionContext.getInstance(PushMsgListActivity.this).getAccountNO());
        PreferenceKit.putInt(PushMsgListActivity.this, "un_read_count" + accountNo, 0);
        // 取消通知
        try {
            NewMessageNotification.cancel(PushMsgListActivity.this, 101);
        } catch (Exception e){

        }

        mPushList = (List<PushMsgList.PushInsideList>) FileKit.getObject(this, "local_push_msg_list"+accountNo);

        if (mPushList != null && mPushList.size() != 0) {
            adapter.setItems(mPushList);
            adapter.notifyDataSetChanged();
            mListView.setSelection(mPushList.size() - 1);
        }

        getData(true);

    }

    //刷新消息
    private void getData(boolean refresh) {
        if (refresh) {
            RESET = true;
            mPage = 0;
            startQuery();
        } else {
            RESET = false;
            startQuery();
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopQuery();
    }

    private void startQuery() {
        stopQuery();
        mQueryTask = new GetPushListTask();
        mQueryTask.execute();
    }

    private void stopQuery() {
        if (mQueryTask != null) {
            mQueryTask.cancel(true);
        }
    }

    class GetPushListTask extends AsyncTask<String, Integer, PushMsgList> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected PushMsgList doInBackground(String... params) {
            PushMsgList mList = null;
            try {
                mList = ServiceManager.getPushMsgList(PushMsgListActivity.this, mPage, PAGE_SIZE);
            } catch (Exception e) {
                Logger.e("", e.getMessage(), e);
            }
            return mList;
        }

        @Override
        protected void onPostExecute(PushMsgList result) {
            super.onPostExecute(result);

            if (result == null) {
                hasMore = false;
            } else {
                if (result.getPushInsideList() != null && result.getPushInsideList().size() != 0) {
                    List<PushMsgList.PushInsideList> resultList = result.getPushInsideList();
                    Collections.reverse(resultList);

                    if (RESET) {
                        mPushList = resultList;
                        // 缓存第一页推送消息
                        String accountNo = String.valueOf(SessionContext.getInstance(PushMsgListActivity.this).getAccountNO());
                        FileKit.save(PushMsgListActivity.this, resultList, "local_push_msg_list" + accountNo);
                    } else {
                        if (mPushList == null) {
                            mPushList = resultList;
                        } else {
                            mPushList.addAll(0, resultList);
                        }
                    }

                    adapter.setItems(mPushList);
                    adapter.notifyDataSetChanged();
                    if (RESET) {
                        mListView.setSelection(mPushList.size() - 1);
                    }

                    if (resultList.size() < PAGE_SIZE) {
                        hasMore = false;
                    } else {
                        hasMore = true;
                    }
                } else {
                    hasMore = false;
                }

            }
        }
    }

}
