/*
 * Pages through the user's local areas in a pull-to-refresh list, with two header tabs that switch
 * between bound and unbound areas. Refresh, load-more, tab switches and successful returns from
 * the detail screen all go through getData, which sets the page and the RESET flag before starting
 * a background query. startQuery cancels any running query first, so only the latest one can
 * deliver results. Its onPostExecute either replaces or extends the shared item list, then decides
 * from the page size whether more pages remain.
 */
package cn.torvivel.venus.activity.localarea;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import cn.torvivel.venus.R;
import cn.torvivel.venus.activity.BackActivity;
import cn.torvivel.venus.data.ServiceManagerLocalArea;
import cn.torvivel.venus.domain.LocalArea;
import cn.torvivel.venus.domain.LocalAreaList;
import cn.torvivel.venus.swiperefreshandload.view.SwipeRefreshLayout;

import com.weldefen.framework.log.Logger;
import com.weldefen.framework.view.MyToast;

import java.util.List;

public class MyLocalAreaListActivity extends BackActivity{
	
	private final String TAG = this.getClass().getSimpleName();
	
	private ListView mListView;
	private LocalAreaItemAdapter adapter;
	private ProgressBar mProgressBar;
	private SwipeRefreshLayout mSwipeLayout;
	
	private List<LocalArea> mList;
	
	/**
	 * Screens started with REQUEST_CODE_REFRESH reload the list on RESULT_OK; for
	 * REQUEST_CODE_ADD, RESULT_OK is passed on to this activity's caller.
	 */
	private int REQUEST_CODE_REFRESH = 100;
	private int REQUEST_CODE_ADD = 101;
	
	private final int PAGE_SIZE = 10;
	private boolean RESET = false;
	/**
	 * mPage is the zero-based page index sent to the server; hasMore gates load-more; type 0
	 * selects the "binding" query and type 1 the "unbinding" query.
	 */
	private int mPage = 0;
	private boolean hasMore = true;
	private int type = 0;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.local_area_list_activity_my);
		
		myGroupTop.setVisibility(View.VISIBLE);	
		mTvText.setVisibility(View.GONE);
		
		myGroupTopButton1.setText("已认证");
		myGroupTopButton2.setText("未认证");
		myGroupTopButton1.setOnClickListener(onClick);
		myGroupTopButton2.setOnClickListener(onClick);
		
		mListView = (ListView) findViewById(R.id.my_local_area_list);
		mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
		mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.my_local_area_swipe_container);

		mSwipeLayout.setColor(android.R.color.holo_blue_light, 
								android.R.color.holo_orange_light,
								android.R.color.holo_green_light, 
								android.R.color.holo_blue_light);
	
		adapter = new LocalAreaItemAdapter(MyLocalAreaListActivity.this);
		// Adapter type 2 goes with tab type 0 and adapter type 0 with tab type 1; the tab listener
		// keeps the two in step.
		adapter.setType(2);
		mListView.setAdapter(adapter);
		mListView.setOnItemClickListener(onItemClick);
		mSwipeLayout.setMode(SwipeRefreshLayout.Mode.BOTH);
		mSwipeLayout.setOnLoadListener(new SwipeRefreshLayout.OnLoadListener() 
		{

			@Override
			public void onLoad() 
			{
				mSwipeLayout.setLoading(true);
				// The page index moves forward only when the last response was a full page;
				// otherwise the loading indicator is simply turned off again.
				if (hasMore) 
				{
					mPage++;
					getData(false);
				} else 
				{
					mSwipeLayout.setLoading(false);
				}
			}

		});
		mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() 
		{
			@Override
			public void onRefresh() 
			{
				mSwipeLayout.setRefreshing(true);
				getData(true);
			}
		});
		
		getData(true);
	}
	
	/**
	 * A refresh restarts at page 0 and marks the result to replace the list, while load-more keeps
	 * mPage as already advanced and appends.
	 */
	private void getData(boolean refresh) 
	{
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
		// Cancels any running query so its result is not delivered after the activity is gone.
		stopQuery();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_REFRESH) 
		{
			if (resultCode == RESULT_OK) 
			{
				getData(true);
			}
		}
		else if(requestCode == REQUEST_CODE_ADD) 
		{
			if (resultCode == RESULT_OK) 
			{
				// Passes a successful add back to whatever screen started this one.
				this.setResult(RESULT_OK);
			}
		}
	}
	GetLocalAreaListTask mQueryTask = null;
	private void startQuery() {
		// AsyncTask does not call onPostExecute for a cancelled task, so an older page cannot be
		// merged after a newer query has started.
		stopQuery();
		mQueryTask = new GetLocalAreaListTask();
		mQueryTask.execute();
	}

	private void stopQuery() {
		if (mQueryTask != null) {
			mQueryTask.cancel(true);
		}
	}
	
	View.OnClickListener onClick = new View.OnClickListener() 
	{	
		@Override
		public void onClick(View v) 
		{
			// A tab tap reloads only when it changes the current type; tapping the tab that is
			// already active does nothing.
			switch (v.getId()) {
			case R.id.group_top_radio_1:
				if (type == 1) 
				{
					type = 0;
					adapter.setType(2);
					getData(true);
				}
				break;
			case R.id.group_top_radio_2:
				if (type == 0) 
				{
					type = 1;
					adapter.setType(0);
					getData(true);
				}
				break;
			default:
				break;
			}
		}
	};
    
	AdapterView.OnItemClickListener onItemClick=new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,long id) 
		{
			LocalArea item = (LocalArea) parent.getItemAtPosition(position);
			if (item != null) 
			{
				Intent intent = new Intent(MyLocalAreaListActivity.this,LocalAreaDetailActivity.class);
				intent.putExtra(".local_area_info", item);
				startActivityForResult(intent, REQUEST_CODE_REFRESH);
			}
		}
	};
	
	class GetLocalAreaListTask extends AsyncTask<String, Integer, LocalAreaList>{
		@Override
		protected void onPreExecute() 
		{	
			super.onPreExecute();
			mProgressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected LocalAreaList doInBackground(String... params) 
		{
			// This local shadows the activity's mList; it is left null when the service call
			// throws, and onPostExecute treats null like an unsuccessful result.
			LocalAreaList mList = null;
			try {
				if(type == 1)
				{
					mList = ServiceManagerLocalArea.getUserLocalAreaList(MyLocalAreaListActivity.this,"unbinding",mPage,PAGE_SIZE);
				} else{
					mList = ServiceManagerLocalArea.getUserLocalAreaList(MyLocalAreaListActivity.this,"binding",mPage,PAGE_SIZE);
				}
			} catch (Exception e) {
				Logger.e("",e.getMessage(),e);
			}
			return mList;
		}

		@Override
		protected void onPostExecute(LocalAreaList result) 
		{		
			super.onPostExecute(result);
			mSwipeLayout.setRefreshing(false);
			mSwipeLayout.setLoading(false);
			mProgressBar.setVisibility(View.GONE);
			// On failure the shown items stay, but hasMore becomes false, so load-more stops until
			// the next refresh.
			if(result == null || !result.isSuccess())
			{
				hasMore = false;
			}
			else{
				List<LocalArea> resultList=result.getLocalAreaList();
				if(resultList !=null)
				{
					// A refresh replaces the list with the new page; load-more appends the new
					// page to the existing list, or adopts it if there is no list yet.
					if (RESET) {
						mList = resultList;
					} else {
						if (mList == null) {
							mList = resultList;
						} else {
							mList.addAll(resultList);
						}
					}
					
					adapter.setItems(mList);
					adapter.notifyDataSetChanged();
					
					// A short page marks the end: with PAGE_SIZE 10, a response of 7 items sets
					// hasMore to false, while exactly 10 allows another load.
					if (resultList.size() < PAGE_SIZE) {
						hasMore = false;
					} else {
						hasMore = true;
					}
				}
				else
				{
					hasMore = false;
				}
			}
		}
	}
	
	/**
	 * Asks the server which settle types an area supports and opens the matching settle screen for
	 * that area.
	 */
	class GetLocalSettleTypeTask extends AsyncTask<Void, Void, List<String>> 
	{
		private LocalArea mLocalArea;

		public GetLocalSettleTypeTask(LocalArea mLocalArea) 
		{
			this.mLocalArea = mLocalArea;
		}

		@Override
		protected List<String> doInBackground(Void... params) 
		{
			List<String> list = null;
			try 
			{
				// Exceptions leave the list null, which onPostExecute reports with the same toast
				// as an empty list.
				list = ServiceManagerLocalArea.getLocalSettleType(MyLocalAreaListActivity.this, mLocalArea.getId());
			} catch (Exception e) 
			{

			}
			return list;
		}

		@Override
		protected void onPreExecute() 
		{
		}

		@Override
		protected void onPostExecute(List<String> result) 
		{
			if (result != null && result.size() != 0)
			{
				// The checks run in this order: "straight" wins first, then any two-entry list
				// gives settle type 0x2, then "audit" gives 0x1, and anything else gives 0x0. For
				// example, ["audit", "x"] yields 0x2, not 0x1, because the size check comes before
				// the "audit" check.
				if (result.contains("straight")) 
				{
					Intent intent = new Intent(MyLocalAreaListActivity.this,LocalAreaSettleDirectActivity.class);
					intent.putExtra(".local_area_info", mLocalArea);
					startActivityForResult(intent, REQUEST_CODE_REFRESH);
				}
				else if (result.size() == 2) 
				{
					Intent intent = new Intent(MyLocalAreaListActivity.this,LocalAreaSettleActivity.class);
					intent.putExtra(".local_area_settle_type",0x2);
					intent.putExtra(".local_area_info", mLocalArea);
					startActivityForResult(intent, REQUEST_CODE_REFRESH);
				}
				else if (result.contains("audit")) 
				{
					Intent intent = new Intent(MyLocalAreaListActivity.this,LocalAreaSettleActivity.class);
					intent.putExtra(".local_area_settle_type",0x1);
					intent.putExtra(".local_area_info", mLocalArea);
					startActivityForResult(intent, REQUEST_CODE_REFRESH);
				}
				else
				{
					Intent intent = new Intent(MyLocalAreaListActivity.this,LocalAreaSettleActivity.class);
					intent.putExtra(".local_area_settle_type",0x0);
					intent.putExtra(".local_area_info", mLocalArea);
					startActivityForResult(intent, REQUEST_CODE_REFRESH);
				}
			} 
			else
			{
				MyToast.show("网络错误");
			}
		}
	}
}
