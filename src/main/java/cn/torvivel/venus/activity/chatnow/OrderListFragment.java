/*
 * Shows one tab of orders with pull-down refresh and pull-up paging, fetching pages of ten through
 * a background QueryTask. A refresh resets to page 0 and replaces the list, while a load-more
 * advances the page and appends. Starting a query cancels any running one, so only the latest
 * request updates the list. Tapping an order opens its detail screen for a result; RESULT_OK
 * reloads from page 0 and asks the host activity to refresh its badge counts.
 */
package cn.torvivel.venus.activity.chatnow;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.torvivel.venus.R;
import cn.torvivel.venus.data.ServiceManager;
import cn.torvivel.venus.domain.OrderInfo;
import cn.torvivel.venus.domain.OrderList;
import cn.torvivel.venus.swiperefreshandload.view.SwipeRefreshLayout;

import com.weldefen.framework.log.Logger;

import java.util.List;

public class OrderListFragment extends Fragment {
	private final String TAG = this.getClass().getSimpleName();
	private ListView mListView;
	private View mEmptyView;
	private OrderListAdapter adapter;
	private SwipeRefreshLayout mSwipeLayout;
	/**
	 * Stays null until a query returns orders; onResume uses null to decide whether an initial
	 * load is still needed.
	 */
	private List<OrderInfo> orderList = null;
	
	private int type;
	/**
	 * Zero-based page index read by QueryTask on its background thread; rolled back in
	 * onPostExecute when a later page brings nothing.
	 */
	private int mPage = 0;
	private static final int PAGE_SIZE=10;
	/**
	 * Cleared when a page returns fewer than PAGE_SIZE orders, which stops further load-more
	 * requests.
	 */
	private boolean hasMore=true;
	/**
	 * Set by getData before each query and read in onPostExecute to choose between replacing and
	 * appending.
	 */
	private boolean RESET=false;
	
	private static final int REQUEST_REFRESH=100;
	
	private int orderType=0;
	
    /**
     * type is passed unchanged to the service as the list category; orderType 1 selects the actor
     * endpoints and adapter mode, any other value the player ones.
     */
    public static Fragment newInstance(int type,int orderType) {
        OrderListFragment fragment = new OrderListFragment();
        Bundle bdl=new Bundle();
        bdl.putInt(".chatnow_order_list_type", type);
        bdl.putInt(".chatnow_order_actor_type", orderType);
        fragment.setArguments(bdl);
        return fragment;
    }
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both values default to 0 when the arguments lack the keys.
		type=getArguments().getInt(".chatnow_order_list_type", 0);
		orderType=getArguments().getInt(".chatnow_order_actor_type",0);
        
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view=inflater.inflate(R.layout.my_order_listview, null);
		mListView=(ListView)view.findViewById(R.id.order_list);
		mEmptyView=(View)view.findViewById(R.id.list_empty_view);
		mSwipeLayout=(SwipeRefreshLayout)view.findViewById(R.id.order_swipe_container);

		mListView.setEmptyView(mEmptyView);
		mSwipeLayout.setColor(android.R.color.holo_blue_light, android.R.color.holo_orange_light,  
	                android.R.color.holo_green_light, android.R.color.holo_blue_light);
		// BOTH enables pull-down refresh and pull-up load-more on the same list.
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
				// With no more pages the spinner is cleared at once and no request is made.
				if(hasMore){
					// The page is advanced before the query because doInBackground reads mPage
					// directly.
					mPage++;
					getData(false);
				}else{
					mSwipeLayout.setLoading(false);
				}
			
			}
		});
		
		adapter=new OrderListAdapter(getActivity());
		if(orderType==1){
			adapter.setType(1);
		}
		mListView.setAdapter(adapter);
		mListView.setOnItemClickListener(itemClick);
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Loads only when no orders are held, so returning from the detail screen does not reload;
		// that case is handled by onActivityResult.
		if(orderList==null){
			getData(true);
		}
	}
	
	private void getData(boolean refresh){
		if(refresh){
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
		// A cancelled AsyncTask skips onPostExecute, so a late result does not touch this
		// fragment's views after it is destroyed.
		stopQuery();
	}

	private void startQuery(){
		// Cancelling first keeps an older request from overwriting a newer one, for example a
		// load-more still running when the user refreshes.
		stopQuery();
		mQueryTask=new QueryTask();
		mQueryTask.execute();
	}
	
	private void stopQuery(){
		if(mQueryTask!=null){
			mQueryTask.cancel(true);
		}
		
	}
	QueryTask mQueryTask=null;
	class QueryTask extends AsyncTask<String, Integer, OrderList> {
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if(OrderListFragmentActivity.getInstance()!=null){
				OrderListFragmentActivity.getInstance().showProgress();
			}
			
		}

		@Override
		protected OrderList doInBackground(String... params) {
			// Stays null when the service call throws; onPostExecute treats null as a failed page.
			OrderList mList=null;
			try{
				if(orderType==1){
					mList = ServiceManager.getActorOrderList(getActivity(), type, mPage, PAGE_SIZE);
				}else{
					mList = ServiceManager.getPlayerOrderList(getActivity(), type, mPage, PAGE_SIZE);
				}
				
			}catch(Exception e){
				Logger.e("", e.getMessage(), e);
			}
			return mList;
		}

		@Override
		protected void onPostExecute(OrderList result) {
			super.onPostExecute(result);

			// Both spinners are cleared because either a refresh or a load-more may have started
			// this task.
			mSwipeLayout.setRefreshing(false);
			mSwipeLayout.setLoading(false);
			if(OrderListFragmentActivity.getInstance()!=null){
				OrderListFragmentActivity.getInstance().hideProgress();
			}
			
			if(result != null && result.getOrderInfoList()!=null && result.getOrderInfoList().size() != 0){
				List<OrderInfo> resultList=result.getOrderInfoList();
				if(RESET){
					orderList=resultList;
				}else{
					if(orderList==null){
						orderList=resultList;
					}else{
						// Appends into the same list object the adapter already holds.
						orderList.addAll(resultList);
					}
				}
				
				adapter.setOrderInfoList(orderList);
				adapter.notifyDataSetChanged();
				//没有更多数据了
				if(resultList.size()<PAGE_SIZE){
					// A full page keeps paging open; for example 10 results leave hasMore true, 7
					// results set it false.
					hasMore=false;
				}else{
					hasMore=true;
				}
			} else {
				// An empty or failed first page clears the shown orders so the empty view appears.
				if(mPage == 0){
					if(orderList!=null){
						orderList.clear();
						adapter.setOrderInfoList(orderList);
						adapter.notifyDataSetChanged();
					}else{
						adapter.setOrderInfoList(null);
						adapter.notifyDataSetChanged();
					}
				}else{
					// Stepping back lets the next load-more retry the same page; only a non-null
					// answer with no orders ends paging, while a null from an exception leaves
					// hasMore as it was.
					mPage--;
					if(result != null){
						hasMore=false;
					}
				}
			}
		}

	}

	AdapterView.OnItemClickListener itemClick=new AdapterView.OnItemClickListener(){

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			try{
				 OrderInfo item = (OrderInfo) parent.getItemAtPosition(position);
				 
				 if(item!=null){
						Intent intent=new Intent(getActivity(),ChatNowOrderDetailActivity.class);
						 // A non-numeric order id throws while parsing, is logged by the catch
						 // below, and no screen opens.
						 intent.putExtra(".chatnow_order_id", Long.parseLong(item.getOrderId()));
						 intent.putExtra(".chatnow_order_actor_type", orderType);
	    				 startActivityForResult(intent, REQUEST_REFRESH);
					}
				 
				 
			}catch(Exception e){
				Logger.e(TAG, e.getMessage(), e);
			}
			
			
			
		}};
	
		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			// Only a RESULT_OK return from the detail screen triggers the reload and badge
			// refresh.
			if (requestCode == REQUEST_REFRESH && resultCode == Activity.RESULT_OK) {
				getData(true);
				if(OrderListFragmentActivity.getInstance()!=null){
					OrderListFragmentActivity.getInstance().refreshRemind();
				}
				
			}
		}
		
		
}
