/*
 * Searches local areas by keyword and shows the results as a paged list, ten items per page.
 * Pressing the search button stores the trimmed keyword and reloads from page 0. Pulling up loads
 * the next page with the same keyword. The UI thread and the single GetLocalAreaListTask share
 * mPage, RESET, hasMore and searchText in the same way as the main area list. Nothing is fetched
 * until the search button is pressed.
 */
package cn.torvivel.venus.activity.localarea;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import cn.torvivel.venus.R;
import cn.torvivel.venus.activity.BackActivity;
import cn.torvivel.venus.data.ServiceManagerLocalArea;
import cn.torvivel.venus.domain.LocalArea;
import cn.torvivel.venus.domain.LocalAreaList;
import cn.torvivel.venus.swiperefreshandload.view.SwipeRefreshLayout;

import com.weldefen.framework.kit.StringKit;
import com.weldefen.framework.log.Logger;

import java.util.List;

/***
 * 服务专区列表
 * 
 *
 */
public class LocalAreaListSearchActivity extends BackActivity {
	
	private final String TAG = getClass().getSimpleName() ;
	
	
	private SwipeRefreshLayout mSwipeLayout ;
	
	private ListView mListView ;
	
	private Button mSearchBtn ;
	
	private EditText mSearchEdit ;
	
	private List<LocalArea> mList ;
	
	private LocalAreaItemAdapter adapter ;
	
	
	/**
	 * onActivityResult reloads page 0 only when this code returns with RESULT_OK.
	 */
	private int REQUEST_CODE_REFRESH = 100 ;
	

	private final int PAGE_SIZE = 10 ;
	

	private boolean RESET = false ;

	private int mPage = 0 ;
	
	private boolean hasMore = true ;
	
	/**
	 * The keyword sent with each page request; it changes only when the search button is pressed,
	 * so every load-more reuses the last search.
	 */
	private String searchText = "" ;
	
	AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Items with status 0 open the detail screen, and any other status opens the friends
			// screen; both use a plain start.
			LocalArea item = (LocalArea) parent.getItemAtPosition(position);
			if (item != null) {
				//未入驻,进入专区详情
				if(item.getStatus() == 0){
					Intent intent = new Intent(LocalAreaListSearchActivity.this,LocalAreaDetailActivity.class);
					intent.putExtra(".local_area_info", item);
					startActivity(intent);
				}else{
					//已入驻
					Intent intent = new Intent(LocalAreaListSearchActivity.this,LocalAreaFreeFriendsActivity.class);
					intent.putExtra(".local_area_info", item);
					startActivity(intent);
				}
				
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.local_area_search_activity);
		setTitle("服务专区");
		
		
		mSearchBtn = (Button) findViewById(R.id.search_button) ;
		mSearchEdit = (EditText) findViewById(R.id.search_guanjianzi_et);
		

		mListView = (ListView) findViewById(R.id.search_local_list);

		mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.search_local_container);
		
		mSwipeLayout.setColor(android.R.color.holo_blue_light, android.R.color.holo_orange_light,
						android.R.color.holo_green_light, android.R.color.holo_blue_light) ;
		
		
		adapter = new LocalAreaItemAdapter(this);
		
		mListView.setAdapter(adapter) ;
		
		mListView.setOnItemClickListener(onItemClick) ;
		
		// Only pull-up is enabled and no refresh listener is set, so a new search through the
		// button is the only way to restart from page 0.
		mSwipeLayout.setMode(SwipeRefreshLayout.Mode.PULL_FROM_END) ;
		
		mSwipeLayout.setOnLoadListener(new SwipeRefreshLayout.OnLoadListener() {// 上拉加载
			@Override
			public void onLoad() {
				// Raises the page and appends only while hasMore is true; otherwise it just clears
				// the loading indicator.
				mSwipeLayout.setLoading(true);
				if (hasMore) {
					mPage++ ;
					getData(false) ;
				} else {
					mSwipeLayout.setLoading(false);
				}
			}
		});
		
		
		mSearchBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The input is trimmed, so "  abc " searches "abc", and input made only of spaces
				// becomes the empty string.
				String text = mSearchEdit.getText().toString().trim() ;
				if(StringKit.isNotEmpty(text)){
					searchText = text ;
				}else{
					searchText = "" ;
				}
				// Each search restarts at page 0 and replaces the list, so results from the
				// previous keyword are dropped.
				getData(true) ;
			}
		}) ;
		

	}
	
	/**
	 * A refresh resets mPage and marks the result to replace the list; a load-more keeps the page
	 * onLoad set and appends.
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
	 * Cancelling first means a new search made during a load-more discards the older query's
	 * result.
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
	
	
	class GetLocalAreaListTask extends AsyncTask<String, Integer, LocalAreaList> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected LocalAreaList doInBackground(String... params) {
			LocalAreaList mList = null;
			try {
				// mPage and searchText are read when the background work runs, so the request uses
				// the values set by the last getData call.
				mList =  ServiceManagerLocalArea.searchAllLocalAreaList(LocalAreaListSearchActivity.this, mPage, PAGE_SIZE,searchText) ;
			} catch (Exception e) {
				Logger.e("", e.getMessage(), e);
			}
			return mList;
		}

		@Override
		protected void onPostExecute(LocalAreaList result) {
			super.onPostExecute(result);
			
			mSwipeLayout.setRefreshing(false);
			mSwipeLayout.setLoading(false);
			if (result != null && result.isSuccess()) {
				List<LocalArea> resultList = result.getLocalAreaList() ;
				if(resultList != null){
					// A refresh replaces the list with the new page; a load-more appends the page,
					// or adopts it when no list exists yet.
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

					// A full page of 10 keeps load-more enabled; a shorter or empty page turns it
					// off until the next search.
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
	
	
	
	
	
}
