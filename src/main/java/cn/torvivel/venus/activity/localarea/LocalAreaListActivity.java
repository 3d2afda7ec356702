/*
 * Shows a paged list of local areas that the user can refresh by pulling down and extend by
 * pulling up, ten items per page. Every fetch goes through getData and startQuery, which run one
 * GetLocalAreaListTask at a time against ServiceManagerLocalArea. The UI thread and the task share
 * mPage, RESET and hasMore: mPage chooses the page to request, RESET chooses between replacing and
 * appending the result, and hasMore decides whether a pull-up sends a request. Tapping an item
 * opens a detail or friends screen. Returning RESULT_OK from a screen started for result reloads
 * from page 0.
 */
package cn.torvivel.venus.activity.localarea;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import cn.torvivel.venus.R;
import cn.torvivel.venus.activity.BackActivity;
import cn.torvivel.venus.data.ServiceManagerLocalArea;
import cn.torvivel.venus.domain.LocalArea;
import cn.torvivel.venus.domain.LocalAreaList;
import cn.torvivel.venus.domain.StringServiceCallback;
import cn.torvivel.venus.swiperefreshandload.view.SwipeRefreshLayout;

import com.weldefen.framework.log.Logger;
import com.weldefen.framework.view.MyToast;

import java.util.List;

/***
 * 服务专区列表
 * 
 *
 */
public class LocalAreaListActivity extends BackActivity {
	
	private final String TAG = getClass().getSimpleName() ;
	
	
	private SwipeRefreshLayout mSwipeLayout ;
	
	private ListView mListView ;
	
	/**顶部搜索入口**/
	private LinearLayout mTopLayout;
	
	private List<LocalArea> mList ;
	
	private LocalAreaItemAdapter adapter ;
	
	
	
	/**
	 * Used for the detail and settle screens started for result; onActivityResult reloads page 0
	 * only when this code comes back with RESULT_OK.
	 */
	private int REQUEST_CODE_REFRESH = 100 ;
	

	private final int PAGE_SIZE = 10 ;
	

	/**
	 * Written by getData before each task starts and read in onPostExecute: true replaces mList
	 * with the new page, false appends the page to it.
	 */
	private boolean RESET = false ;

	/**
	 * Zero-based page index sent to the service; getData(true) sets it to 0, and onLoad raises it
	 * by one before each load-more.
	 */
	private int mPage = 0 ;
	
	/**
	 * Recomputed after every response; it is false after a short page, a null list or a failed
	 * call, so the next pull-up only clears the loading indicator.
	 */
	private boolean hasMore = true ;
	
	private int visitType = 0 ;
	
	/**
	 * Items with status 0 open the detail screen for result, so a RESULT_OK return refreshes the
	 * list; any other status opens the friends screen with a plain start. Null items are ignored.
	 */
	AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			LocalArea item = (LocalArea) parent.getItemAtPosition(position);
			if (item != null) {
				//未入驻,进入专区详情
				if(item.getStatus() == 0){
					Intent intent = new Intent(LocalAreaListActivity.this,LocalAreaDetailActivity.class);
					intent.putExtra(".local_area_info", item);
					startActivityForResult(intent,REQUEST_CODE_REFRESH);
				}else{
					//已入驻
					Intent intent = new Intent(LocalAreaListActivity.this,LocalAreaFreeFriendsActivity.class);
					intent.putExtra(".local_area_info", item);
					startActivity(intent);
				}
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.local_area_list_activity);
		setTitle("服务专区");
		visitType = getIntent().getIntExtra(".local_area_list_visit", 0);
		
		
		mTopLayout = (LinearLayout) findViewById(R.id.local_area_top_layout) ;
		

		mListView = (ListView) findViewById(R.id.local_area_list);

		mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.local_area_swipe_container);
		
		mSwipeLayout.setColor(android.R.color.holo_blue_light, android.R.color.holo_orange_light,
						android.R.color.holo_green_light, android.R.color.holo_blue_light) ;
		
		
		adapter = new LocalAreaItemAdapter(this);
		
		mListView.setAdapter(adapter) ;
		
		mListView.setOnItemClickListener(onItemClick) ;
		
		mSwipeLayout.setMode(SwipeRefreshLayout.Mode.BOTH) ;
		
		// The page is raised before the query so the task requests the next page. For example,
		// after page 0 returns 10 items, hasMore is true and mPage becomes 1.
		mSwipeLayout.setOnLoadListener(new SwipeRefreshLayout.OnLoadListener() {// 上拉加载
			@Override
			public void onLoad() {
				mSwipeLayout.setLoading(true);
				if (hasMore) {
					mPage++ ;
					getData(false) ;
				} else {
					mSwipeLayout.setLoading(false);
				}
			}
		});
		
		
		mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {// 下拉刷新
			@Override
			public void onRefresh() {
				mSwipeLayout.setRefreshing(true);
				getData(true) ;
			}
		});
		
		
		
		// The first load runs as a refresh, so RESET is true and the list is filled from page 0.
		getData(true);
		
		
		mTopLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LocalAreaListActivity.this,LocalAreaListSearchActivity.class) ;
				startActivity(intent);
			}
		});
		

	}
	
	/**
	 * A refresh resets the page and marks the result to replace the list; a load-more keeps mPage
	 * as onLoad left it and appends. Both paths cancel any query already running.
	 */
	private void getData(boolean refresh) {

		if (refresh) {
			RESET = true ;
			mPage = 0 ;
			startQuery();
		}else{
			
			RESET = false ;
			startQuery();
		}
	}
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancelling the running task means AsyncTask skips onPostExecute, so no result reaches
		// the views after the activity is gone.
		stopQuery();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_REFRESH && resultCode == RESULT_OK) {
			getData(true);
		}
	}
	
	GetLocalAreaListTask mQueryTask = null;

	/**
	 * Only the newest query can deliver a result; for example, a pull-down during a load-more
	 * cancels the load-more, and its page is never appended.
	 */
	private void startQuery() {
		stopQuery();
		mQueryTask = new GetLocalAreaListTask();
		mQueryTask.execute();
	}

	private void stopQuery() {
		if (mQueryTask != null) {
			mQueryTask.cancel(true);
		}
	}
	
	
	/**
	 * Fetches page mPage of size PAGE_SIZE in the background. An exception is logged and becomes a
	 * null result, which onPostExecute treats as a failure.
	 */
	class GetLocalAreaListTask extends AsyncTask<String, Integer, LocalAreaList> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected LocalAreaList doInBackground(String... params) {
			LocalAreaList mList = null;
			try {
				mList =  ServiceManagerLocalArea.getAllLocalAreaList(LocalAreaListActivity.this, mPage, PAGE_SIZE) ;
			} catch (Exception e) {
				Logger.e("", e.getMessage(), e);
			}
			return mList;
		}

		@Override
		protected void onPostExecute(LocalAreaList result) {
			super.onPostExecute(result);
			
			// Both indicators are cleared whichever gesture started the query, including on
			// failure.
			mSwipeLayout.setRefreshing(false);
			mSwipeLayout.setLoading(false);
			if (result != null && result.isSuccess()) {
				List<LocalArea> resultList = result.getLocalAreaList() ;
				if(resultList != null){
					if (RESET) {
						mList = resultList ;
					} else {
						if (mList == null) {
							mList = resultList ;
						} else {
							mList.addAll(resultList);
						}
					}

					adapter.setItems(mList);
					adapter.notifyDataSetChanged();

					// A full page means more may follow: 10 items set hasMore to true, and 7 set
					// it to false. An empty page also sets it to false.
					if (resultList.size() < PAGE_SIZE) {
						hasMore = false ;
					} else {
						hasMore = true ;
					}
				}else{
					hasMore = false ;
				}
			} else {
				hasMore = false ;
			}
		}
	}
	
	
	
	/**
	 * Asks the service for the settle types of one area and opens a matching settle screen for
	 * result. The checks run in order: a list containing "straight" opens the direct screen, then
	 * any two-element list gives settle type 2, then a list containing "audit" gives type 1, and
	 * any other list gives type 0.
	 */
	class GetLocalSettleTypeTask extends AsyncTask<Void, Void, List<String>> {

		private LocalArea mLocalArea ;
		
		public GetLocalSettleTypeTask(LocalArea mLocalArea) {
			this.mLocalArea = mLocalArea ;
		}
		
		@Override
		protected List<String> doInBackground(Void... params) {
			List<String> list = null ;
			try {
				// An exception leaves list null, which onPostExecute reports as a network error.
				list = ServiceManagerLocalArea.getLocalSettleType(LocalAreaListActivity.this,mLocalArea.getId()) ;
			} catch (Exception e) {
				
			}
			return list;
		}

		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		@Override
		protected void onPostExecute(List<String> result) {
			if(result == null || result.size() == 0 ){//网络错误
				MyToast.show("网络错误");
			}else{
				if(result.contains("straight")){
					Intent intent = new Intent(LocalAreaListActivity.this,LocalAreaSettleDirectActivity.class);
					intent.putExtra(".local_area_info", mLocalArea);
					startActivityForResult(intent, REQUEST_CODE_REFRESH);
				}else if(result.size() == 2){//    //结算表单组合结算
					Intent intent = new Intent(LocalAreaListActivity.this,LocalAreaSettleActivity.class);
					intent.putExtra(".local_area_settle_type", 2);
					intent.putExtra(".local_area_info", mLocalArea);
					startActivityForResult(intent, REQUEST_CODE_REFRESH);
				}else if(result.contains("audit")){//    //结算表单审核
					Intent intent = new Intent(LocalAreaListActivity.this,LocalAreaSettleActivity.class);
					intent.putExtra(".local_area_settle_type", 1);
					intent.putExtra(".local_area_info", mLocalArea);
					startActivityForResult(intent, REQUEST_CODE_REFRESH);
				}else{
					Intent intent = new Intent(LocalAreaListActivity.this,LocalAreaSettleActivity.class);
					intent.putExtra(".local_area_settle_type", 0);
					intent.putExtra(".local_area_info", mLocalArea);
					startActivityForResult(intent, REQUEST_CODE_REFRESH);
				}
			}
		}
	}
	
	
	
	/**
	 * Fetches the user's settle state for localId. On success it shows a toast only when isEnter
	 * is true; a failed call or a null result shows the network error toast.
	 */
	class GetUserLocalAreaSettleTask extends AsyncTask<Void, Void, StringServiceCallback> {

		private String localId ;
		
		public GetUserLocalAreaSettleTask(String localId) {
			this.localId = localId ;
		}
		
		@Override
		protected StringServiceCallback doInBackground(Void... params) {
			StringServiceCallback info = null ;
			try {
				info = ServiceManagerLocalArea.getUserLocalAreaSettle(LocalAreaListActivity.this,localId) ;
			} catch (Exception e) {
				
			}
			return info;
		}

		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		@Override
		protected void onPostExecute(StringServiceCallback result) {
			if(result == null || !result.isSuccess() ){//网络错误
				MyToast.show("网络错误");
			}else{
				boolean isEnter = result.isEnter();
				if(isEnter){
					MyToast.show("您已经成功入驻该专区");
				}
			}
		}
	}
	
	
	
	
	
	
	
	/**
	 * Fetches an identity result for localId while a progress dialog is shown, and shows the
	 * network error toast when the call fails or returns null.
	 */
	class GetUserLocalAreaRenzhengTask extends AsyncTask<Void, Void, StringServiceCallback> {

		private String localId ;
		
		public GetUserLocalAreaRenzhengTask(String localId) {
			this.localId = localId ;
		}
		
		@Override
		protected StringServiceCallback doInBackground(Void... params) {
			StringServiceCallback info = null ;
			try {
				info = ServiceManagerLocalArea.getUserLocalAreaRenzheng(LocalAreaListActivity.this,localId) ;
			} catch (Exception e) {
				
			}
			return info;
		}

		
		@Override
		protected void onPreExecute() {
			showProgressDialog() ;
		}
		@Override
		protected void onPostExecute(StringServiceCallback result) {
			super.onPostExecute(result);
			// The dialog is hidden before the result is checked, so both the failure path and the
			// success path close it.
			hideProgressDialog() ;
			if(result == null || !result.isSuccess() ){//网络错误
				MyToast.show("网络错误");
			}else{
				result.getIdentity();
			}
		}
	}
	
	
	
	
}
