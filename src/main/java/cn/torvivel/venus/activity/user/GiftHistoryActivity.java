/*
 * Shows a paged list of gift reward records, either for the actor named in the intent (type 1) or
 * for the current user, under a header with name, avatar and an optional received-count line.
 * Pull-down calls getData(true), which sets RESET and rewinds to page 0, while pull-up raises
 * mPage and calls getData(false). Both paths go through startQuery, which cancels any running
 * QueryTask first, so only the newest fetch delivers results. QueryTask reads type, actorId and
 * mPage in the background, then onPostExecute uses RESET to either replace or append rows in the
 * shared list given to GiftHistoryListAdapter, and updates hasMore.
 */
package cn.torvivel.venus.activity.user;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.torvivel.venus.R;
import cn.torvivel.venus.activity.BackActivity;
import cn.torvivel.venus.data.ServiceManager;
import cn.torvivel.venus.domain.RewardHistoryItem;
import cn.torvivel.venus.domain.RewardHistoryList;
import cn.torvivel.venus.swiperefreshandload.view.SwipeRefreshLayout;

import com.weldefen.framework.kit.StringKit;
import com.weldefen.framework.log.Logger;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class GiftHistoryActivity extends BackActivity {
	private final String TAG = getClass().getSimpleName();
	
	private static final int REQUEST_REFRESH = 100;
	/**
	 * Rows requested per page; a page shorter than this is taken as the last one.
	 */
	private static final int PAGE_SIZE = 10;
	
	private TextView mUserName, mGiftNum;
	private ImageView mUserHead;
	private ListView mListView;
	private SwipeRefreshLayout mSwipeLayout;
	private GiftHistoryListAdapter adapter;
	private String giftCount, userName, userIcon;
	private String actorId;
	private int type;
	private List<RewardHistoryItem> rewardHistoryList = null;
	/**
	 * Zero-based page index sent to the service; a refresh resets it to 0 and an empty load steps
	 * it back.
	 */
	private int mPage = 0;
	private boolean hasMore = true;
	/**
	 * Read in onPostExecute, so it reflects the most recent getData call: true replaces the list,
	 * false appends to it.
	 */
	private boolean RESET = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gift_history_listview);
		this.setTitle("礼物记录");
		
		actorId = getIntent().getStringExtra(".gift_his_actor_id");
		type = getIntent().getIntExtra(".gift_his_type", 0);
		userName = getIntent().getStringExtra(".gift_his_name");
		giftCount = getIntent().getStringExtra(".gift_avatar_count");
		userIcon = getIntent().getStringExtra(".gift_his_icon");
		
		initViews();
		getData(true);
	}
	
	
	private void initViews() {
		this.mUserName = (TextView) findViewById(R.id.gift_user_name);
		this.mUserHead = (ImageView) findViewById(R.id.gift_head_img);
		this.mGiftNum = (TextView) findViewById(R.id.gift_num_text);
		SpannableString ss = new SpannableString("已收到 " + giftCount + " 份打赏礼物");
		// The span runs from index 3 to length minus 5, covering the count and the two spaces
		// around it; with giftCount "12" the text has 12 characters and indices 3 to 7 (" 12 ")
		// turn orange.
		ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_orange)), 3, ss.length() - 5, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		mGiftNum.setText(ss);
		// The received-count line appears only in actor mode (type 1).
		mGiftNum.setVisibility(type == 1 ? View.VISIBLE : View.GONE);
		if (StringKit.isNotEmpty(userName)) {
			this.mUserName.setText(userName);
		}
		if (StringKit.isNotEmpty(userIcon)) {
			ImageLoader.getInstance().displayImage(userIcon, this.mUserHead);
		}
		
		mListView = (ListView) findViewById(R.id.gift_his_list);
		
		mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.gift_his_swipe_container);
        mSwipeLayout.setColor(
                android.R.color.holo_blue_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_green_light,
                android.R.color.holo_blue_light);
        mSwipeLayout.setMode(SwipeRefreshLayout.Mode.BOTH);
        mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                mSwipeLayout.setRefreshing(true);
                getData(true);
            }
        });
        mSwipeLayout.setOnLoadListener(new SwipeRefreshLayout.OnLoadListener() {
    		@Override
    		public void onLoad() {
    			mSwipeLayout.setLoading(true);
                // The page is advanced before the query so doInBackground asks for the next page;
                // with no more pages the loading indicator is just turned off.
                if (hasMore) {
                	mPage++;
    				getData(false);
    			} else {
    				mSwipeLayout.setLoading(false);
    			}
    		}
		});
        adapter = new GiftHistoryListAdapter(this);
        if (type == 1) {
        	adapter.setType(1);
        }
        mListView.setAdapter(adapter);
	}
	
	
	/**
	 * Sets the append-or-replace flag before the task starts; a refresh also rewinds to page 0 so
	 * the first page is fetched again.
	 */
	private void getData(boolean refresh) {
		if(refresh) {
			RESET = true;
			mPage = 0;
			startQuery();
		}
		else {
			RESET = false;
			startQuery();
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancelling here stops onPostExecute, which touches views and the adapter, from running
		// after the activity is destroyed.
		stopQuery();
	}
	
	
	private void startQuery() {
		// A cancelled AsyncTask calls onCancelled instead of onPostExecute, so a refresh started
		// during a load drops the older result.
		stopQuery();
		mQueryTask = new QueryTask();
		mQueryTask.execute(new String[0]);
	}
	
	private void stopQuery() {
		if (mQueryTask != null) {
			mQueryTask.cancel(true);
		}
	}
	
	
	QueryTask mQueryTask = null;
	class QueryTask extends AsyncTask<String, Integer, RewardHistoryList> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgress();
		}
		
		@Override
		protected RewardHistoryList doInBackground(String... params) {
			RewardHistoryList mList = null;
			try {
				// Type 1 fetches the given actor's history; any other value fetches the current
				// user's own history without actorId.
				if (type == 1) {
					mList = ServiceManager.getActorRewardHistoryList(GiftHistoryActivity.this, actorId, mPage, PAGE_SIZE);
				} else {
					mList = ServiceManager.getMyRewardHistoryList(GiftHistoryActivity.this, mPage, PAGE_SIZE);
				}
			} catch (Exception e) {
				Logger.e("", e.getMessage(), e);
			}
			return mList;
		}
		
		@Override
		protected void onPostExecute(RewardHistoryList result) {
			super.onPostExecute(result);
			hideProgress();
			mSwipeLayout.setRefreshing(false);
			mSwipeLayout.setLoading(false);
			if (result != null && result.getRewardHistoryList() != null
					&& result.getRewardHistoryList().size() != 0 ) {
				
				List<RewardHistoryItem> resultList = result.getRewardHistoryList();
				// A refresh discards earlier pages and keeps only the new one.
				if (RESET) {
					rewardHistoryList = resultList;
				} else {
					if (rewardHistoryList == null) {
						rewardHistoryList = resultList;
					} else {
						// Appending changes the same list instance the adapter already holds; it
						// is then set again and redrawn.
						rewardHistoryList.addAll(resultList);
					}
				}
				adapter.setmRewardHistoryItem(rewardHistoryList);
				adapter.notifyDataSetChanged();
				
				// For example, a full page of 10 keeps hasMore true, while a page of 4 stops
				// further loading until the next refresh.
				if (resultList.size() < PAGE_SIZE) {
					hasMore = false;
				} else {
					hasMore = true;
				}
			} else if (RESET) {
				if (rewardHistoryList != null) {
					rewardHistoryList.clear();
					adapter.setmRewardHistoryItem(rewardHistoryList);
					adapter.notifyDataSetChanged();
				} else {
					adapter.setmRewardHistoryItem(null);
					adapter.notifyDataSetChanged();
				}
			} else {
				// An empty or failed load undoes the increment from the load listener, so the same
				// page is requested next time.
				mPage--;
			}
		}
	}
}
