/*
 * Shows one page of coupons in a pull-to-refresh list, loading them page by page in a background
 * QueryTask that asks ServiceManager for a plain coupon list when useType is 0 and for the coupons
 * usable by an actor otherwise. Pulling down resets to page 0 and marks RESET, so the reply
 * replaces the list, while pulling up advances mPage and appends the reply. The fields
 * couponsInfoList, mPage, hasMore and RESET are shared between the listeners and the task.
 * startQuery cancels any running task before starting another. Tapping an item either returns it
 * to the hosting activity or opens its web page.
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
import android.widget.RelativeLayout;

import cn.torvivel.venus.R;
import cn.torvivel.venus.activity.EmotionBrowserActivity;
import cn.torvivel.venus.data.ServiceManager;
import cn.torvivel.venus.domain.CouponsInfo;
import cn.torvivel.venus.domain.CouponsList;
import cn.torvivel.venus.swiperefreshandload.view.SwipeRefreshLayout;
import cn.torvivel.venus.util.PropUtils;

import com.weldefen.framework.log.Logger;

import java.util.List;

public class CouponsListFragment extends Fragment {

	private final String TAG = getClass().getSimpleName();
	private static final int REQUEST_REFRESH = 100;
	/**
	 * Number of items asked for per page; a reply shorter than this is taken as the last page and
	 * sets hasMore to false.
	 */
	private static final int PAGE_SIZE = 10;

	private int type;
	private int useType;
	private Long actorId;
	private ListView mListView;
	private SwipeRefreshLayout mSwipeLayout;
	private RelativeLayout mProgress;
	private CouponsListAdapter adapter;
	private View mEmptyView;

	private List<CouponsInfo> couponsInfoList = null;
	/**
	 * Zero-based index of the last requested page; onLoad increments it before querying, and
	 * onPostExecute steps it back when a later page comes back empty.
	 */
	private int mPage = 0;
	private boolean hasMore = true;
	/**
	 * Read by onPostExecute to decide whether a reply replaces couponsInfoList (true) or is
	 * appended to it (false).
	 */
	private boolean RESET = false;

	/**
	 * The three values go into the arguments bundle so they survive re-creation of the fragment,
	 * and onCreate reads them back with 0 as default; actorId must not be null because putLong
	 * unboxes it.
	 */
	public static Fragment newInstance(int type, int useType, Long actorId) {
		CouponsListFragment f = new CouponsListFragment();
		Bundle bdl = new Bundle();
		bdl.putInt(".coupons_list_type", type);
		bdl.putInt(".use_coupons_type", useType);
		bdl.putLong(".coupons_actor_id", actorId);
		f.setArguments(bdl);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		type = getArguments().getInt(".coupons_list_type", 0);
		useType = getArguments().getInt(".use_coupons_type", 0);
		actorId = getArguments().getLong(".coupons_actor_id", 0L);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.coupons_fragment_listview, null);

		mListView = (ListView) view.findViewById(R.id.coupons_list);
		mEmptyView = (View) view.findViewById(R.id.list_empty_view);
		mSwipeLayout = (SwipeRefreshLayout) view
				.findViewById(R.id.coupons_swipe_container);
		mProgress = (RelativeLayout) view.findViewById(R.id.progressLayout);

		mListView.setEmptyView(mEmptyView);
		mSwipeLayout.setColor(android.R.color.holo_blue_light,
				android.R.color.holo_orange_light,
				android.R.color.holo_green_light,
				android.R.color.holo_blue_light);
		mSwipeLayout.setMode(SwipeRefreshLayout.Mode.BOTH);

		mSwipeLayout
				.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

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
				// When the last reply was shorter than PAGE_SIZE, no request is sent and the
				// loading indicator is turned straight off again.
				if (hasMore) {
					mPage = mPage + 1;
					getData(false);
				} else {
					mSwipeLayout.setLoading(false);
				}
			}
		});

		adapter = new CouponsListAdapter(getActivity());
		mListView.setAdapter(adapter);

		// A nonzero useType means the list is opened to pick a coupon, so a tap returns the
		// choice; with 0 a tap opens the coupon's page instead.
		if (useType != 0) {
			mListView.setOnItemClickListener(itemClick);
		} else {
			mListView.setOnItemClickListener(itemClickDetail);
		}
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// couponsInfoList becomes non-null only after a non-empty reply, so each resume queries
		// again until one arrives and later resumes keep the list already shown.
		if (couponsInfoList == null) {
			getData(true);
		}
	}

	/**
	 * 获取数据
	 * 
	 * @param refresh
	 *            是否刷新
	 */
	private void getData(boolean refresh) {
		if (refresh) {// 刷新或首次进入
			RESET = true;
			// A refresh always restarts from page 0, so the reply replaces everything loaded so
			// far.
			mPage = 0; // 重置page
			startQuery();
		} else {// 加载更多
			RESET = false;
			startQuery();
		}
	}

	AdapterView.OnItemClickListener itemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			try {
				CouponsInfo item = (CouponsInfo) parent
						.getItemAtPosition(position);
				if (item != null) {
					Intent intent = new Intent();
					intent.putExtra(".use_coupons_id",
							item.getId());
					intent.putExtra(".use_coupons_name",
							item.getName());
					// The id and name are set as the hosting activity's result, which is then
					// finished through its static instance so that result is delivered.
					getActivity().setResult(Activity.RESULT_OK, intent);

					if (CouponsListFragmentActivity.getInstance() != null) {
						CouponsListFragmentActivity.getInstance().finish();
					}
				}
			} catch (Exception e) {
				Logger.e(TAG, e.getMessage(), e);
			}
		}
	};

	AdapterView.OnItemClickListener itemClickDetail = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			try {
				CouponsInfo item = (CouponsInfo) parent
						.getItemAtPosition(position);
				if (item != null) {

					// The address is the web host from PropUtils plus the coupon id, e.g. id 7
					// gives the host followed by /activity/couponToActivity/7.
					String url = PropUtils.getWebHost(getActivity()) + "/activity/couponToActivity/"
							+ item.getId();
					
					Intent intent = new Intent(getActivity(),
							EmotionBrowserActivity.class);
					intent.putExtra("url", url);
					intent.putExtra(".emotion_title", "优惠活动");
					intent.putExtra(".web_no_title", true);
					startActivity(intent);
				}
			} catch (Exception e) {
				Logger.e(TAG, e.getMessage(), e);
			}
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		stopQuery();
	}

	QueryTask mQueryTask = null;

	private void startQuery() {
		// A cancelled AsyncTask does not run onPostExecute, so only the newest query can change
		// the list or the page state.
		stopQuery();
		mQueryTask = new QueryTask();
		mQueryTask.execute();
	}

	private void stopQuery() {
		if (mQueryTask != null) {
			mQueryTask.cancel(true);
		}
	}

	class QueryTask extends AsyncTask<String, Integer, CouponsList> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (CouponsListFragmentActivity.getInstance() != null) {
				CouponsListFragmentActivity.getInstance().showProgress();
			}
		}

		@Override
		protected CouponsList doInBackground(String... params) {
			CouponsList mList = null;
			try {
				// The task reads mPage, type, useType and actorId from the fragment when it runs,
				// so mPage must already be set when startQuery is called.
				if (useType == 0) {
					mList = ServiceManager.getCouponsList(getActivity(), type,
							mPage, PAGE_SIZE);
				} else {
					mList = ServiceManager.getUseCouponsList(getActivity(),
							useType, mPage, PAGE_SIZE, actorId);
				}
			} catch (Exception e) {
				Logger.e("", e.getMessage(), e);
			}

			return mList;
		}

		@Override
		protected void onPostExecute(CouponsList result) {
			super.onPostExecute(result);
			// Both indicators are turned off whichever gesture started the query, including when
			// the reply is empty or failed.
			mSwipeLayout.setRefreshing(false);
			mSwipeLayout.setLoading(false);

			if (CouponsListFragmentActivity.getInstance() != null) {
				CouponsListFragmentActivity.getInstance().hideProgress();
			}

			if (result != null && result.getCouponsInfoList() != null
					&& result.getCouponsInfoList().size() != 0) {

				List<CouponsInfo> resultList = result.getCouponsInfoList();

				// On a reset the reply's own list object becomes couponsInfoList, and later
				// load-more replies are added to that same object.
				if (RESET) {
					couponsInfoList = resultList;
				} else {
					if (couponsInfoList == null) {
						couponsInfoList = resultList;
					} else {
						couponsInfoList.addAll(resultList);
					}
				}

				adapter.setCouponsInfoList(couponsInfoList);
				adapter.notifyDataSetChanged();

				// With PAGE_SIZE 10, a reply of 10 items keeps hasMore true, while a reply of 4
				// sets it false and stops further load-more requests.
				if (resultList.size() < CouponsListFragment.PAGE_SIZE) {
					hasMore = false;
				} else {
					hasMore = true;
				}

			} else {

				// An empty or failed reply for page 0 clears the shown list; for a later page it
				// undoes the increment from onLoad, so the next pull asks for the same page again.
				if (mPage == 0) {
					if (couponsInfoList != null) {
						couponsInfoList.clear();
						adapter.setCouponsInfoList(couponsInfoList);
						adapter.notifyDataSetChanged();
					} else {
						adapter.setCouponsInfoList(null);
						adapter.notifyDataSetChanged();
					}
				} else {
					mPage = mPage - 1;
				}
			}
		}
	}
}
