/*
 * Shows the user's joined local areas, fetched in a single request with no paging. The search bar
 * is hidden and the swipe gestures are disabled, so onCreate is the only place a load starts. An
 * empty or failed result hides the swipe container and shows the empty view in its place. Tapping
 * an item opens the detail screen for it.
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
import cn.torvivel.venus.swiperefreshandload.view.SwipeRefreshLayout;

import com.weldefen.framework.log.Logger;

import java.util.List;

/***
 * 我的服务专区列表
 * 
 *
 */
public class LocalAreaListMyActivity extends BackActivity {
	
	private final String TAG = getClass().getSimpleName() ;
	
	
	private SwipeRefreshLayout mSwipeLayout ;
	
	private ListView mListView ;
	
	/**顶部搜索入口**/
	private LinearLayout topLayout;
	
	/**
	 * Holds the most recent non-empty successful result given to the adapter.
	 */
	private List<LocalArea> mList ;
	
	private LocalAreaItemAdapter adapter ;
	
	private View mEmptyView ;
	
	
	

	private final int PAGE_SIZE = 10 ;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.local_area_list_activity);
		setTitle("我的入驻");
		
		
		
		topLayout = (LinearLayout) findViewById(R.id.local_area_top_layout) ;
		topLayout.setVisibility(View.GONE);
		
		mEmptyView = findViewById(R.id.list_empty_view);
		
		mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.local_area_swipe_container);
		// DISABLED turns off both refresh and load-more, so the list is fetched once per activity
		// creation.
		mSwipeLayout.setMode(SwipeRefreshLayout.Mode.DISABLED);
		
		mListView = (ListView) findViewById(R.id.local_area_list);

	
		adapter = new LocalAreaItemAdapter(this);
		
		mListView.setAdapter(adapter) ;
		
		mListView.setOnItemClickListener(onItemClick) ;
		// Type 1 is set on the adapter here, while the area list and search screens leave the
		// adapter's default.
		adapter.setType(1);
		
		// The task is started without keeping a reference to it; each creation of the activity
		// runs one fetch.
		new GetLocalAreaListTask().execute();
		

	}
	

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			LocalArea item = (LocalArea) parent.getItemAtPosition(position);
			if (item != null) {
				
				// Every item opens the detail screen whatever its status, with a plain start, so
				// returning from it does not reload the list.
				Intent intent = new Intent(LocalAreaListMyActivity.this,LocalAreaDetailActivity.class);
				intent.putExtra(".local_area_info", item);
				startActivity(intent);
				
			}
		}
	};
	
	
	
	class GetLocalAreaListTask extends AsyncTask<String, Integer, LocalAreaList> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected LocalAreaList doInBackground(String... params) {
			LocalAreaList mList = null;
			try {
				mList =  ServiceManagerLocalArea.getMyLocalAreaList(LocalAreaListMyActivity.this) ;
			} catch (Exception e) {
				Logger.e("", e.getMessage(), e);
			}
			return mList;
		}

		@Override
		protected void onPostExecute(LocalAreaList result) {
			super.onPostExecute(result);
			if (result != null && result.isSuccess()) {
				List<LocalArea> resultList = result.getLocalAreaList() ;
				// A null or empty list, like a failed call, hides the swipe container and the list
				// inside it and shows mEmptyView; no later code in this class shows the list
				// again.
				if(resultList == null || resultList.size() == 0 ){
					mSwipeLayout.setVisibility(View.GONE);
					mEmptyView.setVisibility(View.VISIBLE);
				}else{
					mList = resultList ;
					adapter.setItems(mList);
					adapter.notifyDataSetChanged();
				}
			} else {
				mSwipeLayout.setVisibility(View.GONE);
				mEmptyView.setVisibility(View.VISIBLE);
			}
		}
	}
	
	
}
