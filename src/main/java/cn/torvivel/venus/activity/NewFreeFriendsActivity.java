/*
 * Shows a paged list of companion profiles (Lover items) from the API for a category taken from
 * the launching Intent, drawn either as a single-column list or as a staggered multi-column
 * picture grid. onCreate reads the category and sets the title, initViews wires both views, and
 * then getData(true) runs. getData resets or keeps the paging state, and requestNewFreeFriends
 * builds a URL for the category. It parses the JSON into the shared tmp buffer and copies it into
 * the adapter that matches showType. Pull-to-refresh, pull-up loading and reaching the grid's
 * bottom reset or advance mPage, and a tapped item opens a detail screen whose RESULT_OK is passed
 * back to this screen's caller.
 */
package cn.torvivel.venus.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import cn.torvivel.venus.R;
import cn.torvivel.venus.activity.user.AvatarInfoNewActivity;
import cn.torvivel.venus.activity.user.UserInfoRobotActivity;
import cn.torvivel.venus.adapter.AvatarFreeListAdapter;
import cn.torvivel.venus.adapter.FriendsPictureAdapter;
import cn.torvivel.venus.pojo.ActivityMsg;
import cn.torvivel.venus.pojo.Lover;
import cn.torvivel.venus.swiperefreshandload.view.SwipeRefreshLayout;
import cn.torvivel.venus.util.PropUtils;
import cn.torvivel.venus.util.SessionContext;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.VolleySingleton;
import com.huewu.pla.lib.MultiColumnListView;
import com.huewu.pla.lib.internal.PLA_AbsListView;
import com.huewu.pla.lib.internal.PLA_AdapterView;
import com.weldefen.framework.kit.FileKit;
import com.weldefen.framework.kit.PreferenceKit;
import com.weldefen.framework.kit.StringKit;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps both views' widgets, the paging counters and the accumulated items as fields, because the
 * swipe, scroll and Volley callbacks all read and change them.
 */
public class NewFreeFriendsActivity extends BackActivity {
	private ImageView mSwitchImg;
	private final String tag = getClass().getSimpleName();
	private RelativeLayout mListViewLayout;
	private ListView mListView;
	private RelativeLayout mGridViewLayout;
	private SwipeRefreshLayout mGridSwipeLayout;
	private MultiColumnListView mGridView;
	private ProgressBar mGridProgress;
	private LinearLayout mSearchLayout;
	private SwipeRefreshLayout mSwipeLayout;
	private ProgressBar mProgress;

	/**
	 * The detail screens and the search screen all start with this code, and onActivityResult only
	 * reacts to it.
	 */
	private int REQUEST_CODE_ADD_FRIENDS = 100;
	/**
	 * Tap handler for the text list. A robot item (type 1) opens the robot profile with
	 * visited_type 0. Any other item opens the avatar profile, with visited_type 1 when the item
	 * is in this account's cached favourite list and 0 otherwise. The contains check depends on
	 * how Lover defines equality.
	 */
	AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Lover item = (Lover) parent.getItemAtPosition(position);
			if (item != null) {
				if (item.type == 1) {
					Intent intent = new Intent(NewFreeFriendsActivity.this, UserInfoRobotActivity.class);
					intent.putExtra(".visited_lover", item);
					intent.putExtra(".visited_type", 0);
					intent.putExtra(".visited_user_id", String.valueOf(item.getId()));
					startActivityForResult(intent, REQUEST_CODE_ADD_FRIENDS);
				} else {
					Intent intent = new Intent(NewFreeFriendsActivity.this, AvatarInfoNewActivity.class);
					intent.putExtra(".visited_lover", item);
					// The cached list is read from file storage under a key that ends in the
					// session's account number, so each account has its own list.
					Long accountNo = SessionContext.getInstance(NewFreeFriendsActivity.this).getAccountNO();
					List<Lover> mFavAvatars = (List<Lover>) FileKit.getObject(NewFreeFriendsActivity.this, "friends_actor_"
							+ accountNo);
					if (mFavAvatars.contains(item)) {
						intent.putExtra(".visited_type", 1);
					} else {
						intent.putExtra(".visited_type", 0);
					}
					intent.putExtra(".visited_user_id", String.valueOf(item.getId()));
					startActivityForResult(intent, REQUEST_CODE_ADD_FRIENDS);
				}
			}
		}
	};

	/**
	 * Same branching as onItemClick, written again because the PLA grid takes its own listener
	 * type; a change to one should be made to the other.
	 */
	PLA_AdapterView.OnItemClickListener onGridItemClick = new PLA_AdapterView.OnItemClickListener() {
		
		@Override
		public void onItemClick(PLA_AdapterView<?> parent, View view, int position, long id) {
			Lover item = (Lover) parent.getItemAtPosition(position);
			if (item != null) {
				if (item.type == 1) {
					Intent intent = new Intent(NewFreeFriendsActivity.this, UserInfoRobotActivity.class);
					intent.putExtra(".visited_lover", item);
					intent.putExtra(".visited_type", 0);
					intent.putExtra(".visited_user_id", String.valueOf(item.getId()));
					startActivityForResult(intent, REQUEST_CODE_ADD_FRIENDS);
				} else {
					Intent intent = new Intent(NewFreeFriendsActivity.this, AvatarInfoNewActivity.class);
					intent.putExtra(".visited_lover", item);
					Long accountNo = SessionContext.getInstance(NewFreeFriendsActivity.this).getAccountNO();
					List<Lover> mFavAvatars = (List<Lover>) FileKit.getObject(NewFreeFriendsActivity.this, "friends_actor_"
							+ accountNo);
					if (mFavAvatars.contains(item)) {
						intent.putExtra(".visited_type", 1);
					} else {
						intent.putExtra(".visited_type", 0);
					}
					intent.putExtra(".visited_user_id", String.valueOf(item.getId()));
					startActivityForResult(intent, REQUEST_CODE_ADD_FRIENDS);
				}
			}
		}
	};

	private FriendsPictureAdapter adapter;
	private AvatarFreeListAdapter adapter2;
	/**
	 * Besides choosing the view, showType decides which adapter gets new data and which swipe
	 * layout has its spinners cleared when a response or error arrives.
	 */
	private int showType = 0;// 0-文字，1-图文
	/**
	 * Collects every page loaded since the last refresh. getData(true) empties it, and each
	 * successful page appends to it.
	 */
	private List<Lover> tmp = new ArrayList<Lover>();
	/**
	 * Each response builds a new list from tmp and hands it to the adapter, so the adapter never
	 * holds tmp itself.
	 */
	private List<Lover> data;

	/**
	 * Sent as the page size for most categories and used as the full-page threshold for hasMore;
	 * types 1 and 3 put a literal 10 in their paths instead.
	 */
	private static final int PAGE_SIZE = 10;
	/**
	 * Zero-based page index. Load-more raises it before the request, and a failed or contentless
	 * response lowers it again, though never below 0.
	 */
	private int mPage = 0;
	/**
	 * Set from each page's length in the paged branches: a full page of 10 leaves it true, and a
	 * page of 7 makes it false, which stops further load-more requests.
	 */
	private boolean hasMore = true;
	private boolean mBusy;
	
	private int type = 0;// 0-所有，1-情感聊天，2-机器人,3-心理咨询,4-每日优惠、5-热门头牌、6-最新伴侣、7-免费体验
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_free_friends_activity);
		// Defaults to 0 when the extra is missing, and that category requests /v2/users/lovers.
		type = getIntent().getIntExtra(".new_free_friends_type", 0);
		if (type == 1) {
			setTitle("情感聊天");
		} else if (type == 2){
			setTitle("机器人");
		}else if (type == 3) {
			setTitle("心理咨询");
		}else if(type == 4){
			// Types 4 to 7 first try a title stored in preferences and fall back to a fixed one
			// when it is empty. The keys are not in order: 4 uses free_data_item2, 5 uses item1, 6
			// uses item3 and 7 uses item4.
			String freeType = PreferenceKit.getString(this, "free_data_item2");
			if(StringKit.isNotEmpty(freeType)){
				setTitle(freeType);
			}else{
				setTitle("每日优惠");
			}
		}else if(type == 5){
			String freeType = PreferenceKit.getString(this, "free_data_item1");
			if(StringKit.isNotEmpty(freeType)){
				setTitle(freeType);
			}else{
				setTitle("热门头牌");
			}
		}else if(type == 6){
			String freeType = PreferenceKit.getString(this, "free_data_item3");
			if(StringKit.isNotEmpty(freeType)){
				setTitle(freeType);
			}else{
				setTitle("最新伴侣");
			}
		}else if(type == 7){
			String freeType = PreferenceKit.getString(this, "free_data_item4");
			if(StringKit.isNotEmpty(freeType)){
				setTitle(freeType);
			}else{
				setTitle("免费体验");
			}
		}else if(type == 8){
			setTitle("职业规划");
		}else if(type == 9){
			setTitle("更多推荐");
		}
		// initViews must come before getData, because requestNewFreeFriends reads the progress
		// bars and adapters that it assigns.
		initViews();
		getData(true);
	}

	private void initViews() {
		mSearchLayout = (LinearLayout) findViewById(R.id.new_free_friends_search_layout);
		mSwitchImg = (ImageView) findViewById(R.id.list_switch_img);

		mListViewLayout = (RelativeLayout) findViewById(R.id.free_friends_list_layout);
		mListView = (ListView) findViewById(R.id.new_free_friends_list);

		mProgress = (ProgressBar) findViewById(R.id.new_free_friends_progress);

		mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.new_free_friends_container);

		// Search starts with the same request code, so a RESULT_OK from search is also passed up
		// to this screen's caller.
		mSearchLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 搜索
				Intent intent = new Intent(NewFreeFriendsActivity.this, SearchFriendsActivity.class);
				startActivityForResult(intent, REQUEST_CODE_ADD_FRIENDS);
			}
		});

		adapter2 = new AvatarFreeListAdapter(this);
		mListView.setAdapter(adapter2);
		mListView.setOnItemClickListener(onItemClick);

		mSwipeLayout.setColor(android.R.color.holo_blue_light,
                android.R.color.holo_orange_light, android.R.color.holo_green_light,
                android.R.color.holo_blue_light);
		
		// Only type 2 (robots) has no paging; its request ignores mPage, so its list layout offers
		// refresh only, while the other types also get a pull-up load.
		if (type != 2) {
			mSwipeLayout.setMode(SwipeRefreshLayout.Mode.BOTH);
			mSwipeLayout.setOnLoadListener(new SwipeRefreshLayout.OnLoadListener() {
				public void onLoad() {
					// If there is nothing more to load, the loading state is set and cleared at
					// once so the spinner does not stay on screen.
					mSwipeLayout.setLoading(true);
					if (hasMore) {
						// The page is advanced before the request so the URL asks for the next
						// page; the failure paths step it back.
						mPage++;
						getData(false);
					} else {
						mSwipeLayout.setLoading(false);
					}
				}
			});
			mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
				@Override
				public void onRefresh() {
					mSwipeLayout.setRefreshing(true);
					getData(true);
				}
			});
		}else{
			mSwipeLayout.setMode(SwipeRefreshLayout.Mode.PULL_FROM_START);
			mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
				@Override
				public void onRefresh() {
					mSwipeLayout.setRefreshing(true);
					getData(true);
				}
			});
		}

		// 图文列表
		mGridViewLayout = (RelativeLayout) findViewById(R.id.free_friends_pic_layout);
		mGridSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.staggered_gridview_container);
		mGridSwipeLayout.setColor(android.R.color.holo_blue_light,
                android.R.color.holo_orange_light, android.R.color.holo_green_light,
                android.R.color.holo_blue_light);
		mGridView = (MultiColumnListView) findViewById(R.id.staggered_gridview);
		mGridProgress = (ProgressBar) findViewById(R.id.staggered_progress);

		adapter = new FriendsPictureAdapter(this);
		mGridView.setSelector(R.drawable.transparent);
		mGridView.setAdapter(adapter);
		mGridView.setOnItemClickListener(onGridItemClick);
		
		// The grid's swipe layout only refreshes; its paging comes from the scroll listener below.
		mGridSwipeLayout.setMode(SwipeRefreshLayout.Mode.PULL_FROM_START);
		mGridSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				mGridSwipeLayout.setRefreshing(true);
				getData(true);
			}
		});
		if (type != 2) {
			mGridView.setOnScrollListener(new PLA_AbsListView.OnScrollListener() {

				@Override
				public void onScrollStateChanged(PLA_AbsListView view, int scrollState) {
					switch (scrollState) {
						case PLA_AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
							mBusy = false;
							// 滑到底部时加载下一页
							if (view.getLastVisiblePosition() == view.getCount() - 1 && hasMore) {
								mPage++;
								getData(false);
								mGridView.setEnabled(false);
							}
							break;
						case PLA_AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
							mBusy = true;
							break;
						case PLA_AbsListView.OnScrollListener.SCROLL_STATE_FLING:
							mBusy = true;
							break;
					}
				}

				@Override
				public void onScroll(PLA_AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				}
			});
		}

		// The view mode is saved in preferences, so the last choice is used the next time this
		// screen opens.
		showType = PreferenceKit.getInt(this, "new_friends_list_pic", 0);

		if (showType == 0) {
			mSwitchImg.setImageResource(R.drawable.new_friend_switch_pic);
			mGridViewLayout.setVisibility(View.GONE);
			mListViewLayout.setVisibility(View.VISIBLE);
		} else {
			mSwitchImg.setImageResource(R.drawable.new_friend_switch_list);
			mGridViewLayout.setVisibility(View.VISIBLE);
			mListViewLayout.setVisibility(View.GONE);
		}

		mSwitchImg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The toggle reads the saved preference rather than showType, then flips both.
				// Responses only fill the adapter for the current mode, so the other adapter stays
				// empty until it is reloaded. That reload happens only on the first switch while
				// this activity lives, and later switches show whatever that adapter already
				// holds.
				int type = PreferenceKit.getInt(NewFreeFriendsActivity.this, "new_friends_list_pic", 0);
				if (type == 0) {
					PreferenceKit.putInt(NewFreeFriendsActivity.this, "new_friends_list_pic", 1);
					showType = 1;
					mSwitchImg.setImageResource(R.drawable.new_friend_switch_list);
					mGridViewLayout.setVisibility(View.VISIBLE);
					mListViewLayout.setVisibility(View.GONE);
					if (!hasSwitch) {
						getData(true);
						hasSwitch = true;
					}
				} else {
					PreferenceKit.putInt(NewFreeFriendsActivity.this, "new_friends_list_pic", 0);
					showType = 0;
					mSwitchImg.setImageResource(R.drawable.new_friend_switch_pic);
					mGridViewLayout.setVisibility(View.GONE);
					mListViewLayout.setVisibility(View.VISIBLE);
					if (!hasSwitch) {
						getData(true);
						hasSwitch = true;
					}
				}
			}

		});
	}

	/**
	 * With isUpdate true the page goes back to 0 and tmp is cleared, so the response replaces the
	 * list. With false, tmp is kept and the next page is added after it.
	 */
	private void getData(boolean isUpdate) {
		if (isUpdate) {
			mPage = 0;
			tmp.clear();
		}
		requestNewFreeFriends();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A RESULT_OK from any screen started here becomes this screen's own result.
		if (requestCode == REQUEST_CODE_ADD_FRIENDS) {
			if (resultCode == RESULT_OK) {
				setResult(RESULT_OK);
			}
		}
		

	}

	/**
	 * Set after the first mode switch has reloaded data, so later switches do not request again.
	 */
	private boolean hasSwitch = false;

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	/**
	 * Shows both progress bars, then branches on type. Type 2 gets a bare JSON array of robots.
	 * Types 4 to 7 get an object whose "content" items say robot or not in "modelClass". The
	 * remaining types get "content", where type 0 wraps each profile in "ref".
	 */
	public void requestNewFreeFriends() {
		mProgress.setVisibility(View.VISIBLE);
		mGridProgress.setVisibility(View.VISIBLE);
		String url = "";
		if(type == 2){//机器人
			// The robots endpoint takes no page parameters and returns an array, and every entry
			// becomes a robot item (type 1, status 1).
			url = PropUtils.getApiHost(this) + "/v2/users/robots?" + "token=" + SessionContext.getInstance(this).getToken();
			JsonArrayRequest request = new JsonArrayRequest(url, new Response.Listener<JSONArray>() {
				@Override
				public void onResponse(JSONArray response) {
					mProgress.setVisibility(View.GONE);
					mGridProgress.setVisibility(View.GONE);
					int length = response.length();
					for (int i = 0; i < length; i++) {
						// Each element is parsed in its own try. getString and getLong throw when
						// headIcon, id or name is missing, so that element is logged and skipped
						// while the rest are still added.
						try {
							JSONObject json = response.getJSONObject(i);
							Lover item = new Lover();
							item.type = 1;
							item.status = 1;
							item.head = json.getString("headIcon");
							item.id = json.getLong("id");
							item.name = json.getString("name");
							item.character = json.optString("character");
							item.gender = json.optString("gender");
							item.selfDesc = json.optString("selfDesc");
							JSONObject jsonPhoto = json.optJSONObject("photo");
							if (jsonPhoto != null) {
								item.figure = jsonPhoto.optString("url");
								item.setFigureHeight(jsonPhoto.optInt("height"));
								item.setFigureWidth(jsonPhoto.optInt("width"));
							}
							tmp.add(item);
						} catch (Exception e) {
							Log.e(tag, "JSONException", e);
						}
					}
					// The robot branch copies tmp and pushes it without touching mPage or hasMore.
					data = new ArrayList<Lover>();
					data.addAll(tmp);
					if(showType == 1){
						adapter.setItems(data);
						adapter.notifyDataSetChanged();
					}else{
						adapter2.setItems(data);
						adapter2.notifyDataSetChanged();
					}
					if (showType == 1) {
						mGridSwipeLayout.setRefreshing(false);
						mGridSwipeLayout.setLoading(false);
					} else {
						mSwipeLayout.setRefreshing(false);
						mSwipeLayout.setLoading(false);
					}
					// Success and error both enable the grid again, which undoes the disable done
					// by the grid's load-more.
					mGridView.setEnabled(true);
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					Log.e(tag, "VolleyError", error.getCause());
					mProgress.setVisibility(View.GONE);
					mGridProgress.setVisibility(View.GONE);
					mGridView.setEnabled(true);
					if(showType == 1){
						mGridSwipeLayout.setRefreshing(false);
						mGridSwipeLayout.setLoading(false);
					}else{
						mSwipeLayout.setRefreshing(false);
						mSwipeLayout.setLoading(false);
					}
				}
			});
			// Volley's DefaultRetryPolicy here means a 2500 ms first timeout, up to 3 retries and
			// a backoff multiplier of 2.0. The activity is the tag so the requests can be
			// cancelled by tag, and caching is off so each call goes to the network.
			request.setTag(this).setRetryPolicy(new DefaultRetryPolicy(2500, 3, 2.0f));
			request.setShouldCache(false);
			VolleySingleton.getInstance(this).addToRequestQueue(request);
		}else if (type == 4 || type == 5 || type == 6 || type == 7) {
			// Types 4, 6 and 7 each have their own endpoint; type 5 falls to the last branch, the
			// hottest endpoint.
			if (type == 4) {
				url = PropUtils.getApiHost(this) + "/v2/lovers/market_promotion?" +"page="+mPage+ "&size="+PAGE_SIZE+"&token=" + SessionContext.getInstance(this).getToken();
			} else if (type == 6) {
				url = PropUtils.getApiHost(this) + "/v2/lovers/latest?" + "page="+mPage+"&size="+PAGE_SIZE+"&token=" + SessionContext.getInstance(this).getToken();
			} else if (type == 7) {
				url = PropUtils.getApiHost(this) + "/v2/lovers/trial?" +"page="+mPage+ "&size="+PAGE_SIZE+"&token=" + SessionContext.getInstance(this).getToken();
			} else {
				url = PropUtils.getApiHost(this) + "/v2/lovers/hottest?" + "page="+mPage+"&size="+PAGE_SIZE+"&token=" + SessionContext.getInstance(this).getToken();
			}
			JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject jsonResponse) {
					mProgress.setVisibility(View.GONE);
					mGridProgress.setVisibility(View.GONE);
					// When "content" is missing, nothing is added and the page advance is undone,
					// so the next load-more asks for the same page again.
					JSONArray response = jsonResponse.optJSONArray("content");
					if (response != null) {
						int length = response.length();
						for (int i = 0; i < length; i++) {
							try {
								JSONObject json = response.getJSONObject(i);
								if(json != null){
									Lover item = new Lover();
									// "robot" is matched ignoring case and makes type 1 with
									// status 1. Anything else is type 2, with onlineStatus
									// defaulting to 5. A missing modelClass throws, and that item
									// is skipped.
									if ("robot".equalsIgnoreCase(json.getString("modelClass"))) {
										item.type = 1;
										item.status = 1;
									} else {
										item.type = 2;
										item.status = json.optInt("onlineStatus", 5);
									}
									item.head = json.optString("headIcon");
									item.id = json.optLong("id");
									item.name = json.optString("name");
									item.selfDesc = json.optString("selfDesc");
									item.character = json.optString("character");
									item.gender = json.optString("gender");
									JSONObject jsonPhoto = json.optJSONObject("photo");
									if (jsonPhoto != null) {
										item.figure = jsonPhoto.optString("url");
										item.setFigureHeight(jsonPhoto.optInt("height"));
										item.setFigureWidth(jsonPhoto.optInt("width"));
									}
									// Only these categories read the "activities" array, turning
									// it into ActivityMsg entries on the item.
									JSONArray activityMsgs = json.optJSONArray("activities");
									if (activityMsgs != null) {
										List<ActivityMsg> activityList = ActivityMsg.fromJsonArray(activityMsgs);
										item.setActivityMsgList(activityList);
									}
									tmp.add(item);
								}
							} catch (JSONException e) {
								Log.e(tag, "JSONException", e);
							}
						}
						// Uses the raw element count, so items skipped for bad JSON still count
						// toward a full page.
						hasMore = length >= PAGE_SIZE;
						data = new ArrayList<Lover>();
						data.addAll(tmp);
						if(showType == 1){
							adapter.setItems(data);
							adapter.notifyDataSetChanged();
						}else{
							adapter2.setItems(data);
							adapter2.notifyDataSetChanged();
						}
					} else if (mPage > 0) {
						mPage--;
					}
					if (showType == 1) {
						mGridSwipeLayout.setRefreshing(false);
						mGridSwipeLayout.setLoading(false);
					} else {
						mSwipeLayout.setRefreshing(false);
						mSwipeLayout.setLoading(false);
					}
					mGridView.setEnabled(true);
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					mProgress.setVisibility(View.GONE);
					mGridProgress.setVisibility(View.GONE);
					mGridView.setEnabled(true);
					if(showType == 1){
						mGridSwipeLayout.setRefreshing(false);
						mGridSwipeLayout.setLoading(false);
					}else{
						mSwipeLayout.setRefreshing(false);
						mSwipeLayout.setLoading(false);
					}
					// A failed load-more steps back so the same page is requested next time; on
					// page 0 nothing changes.
					if (mPage > 0) {
						mPage--;
					}
					Log.e(tag, "VolleyError", error.getCause());
				}
			});
			request.setTag(this).setRetryPolicy(new DefaultRetryPolicy(2500, 3, 2.0f));
			request.setShouldCache(false);
			VolleySingleton.getInstance(this).addToRequestQueue(request);
			
		}else{
			// Type 0 puts the page and PAGE_SIZE in the path, types 1 and 3 put the page and a
			// literal 10 there, and types 8 and 9 use page and size query parameters.
			if (type == 0) {
				url = PropUtils.getApiHost(this) + "/v2/users/lovers/"+mPage+"/"+PAGE_SIZE+"?" + "token=" + SessionContext.getInstance(this).getToken();
			} else if(type == 1){
				url = PropUtils.getApiHost(this) + "/v2/users/avatars/qinggan/"+mPage+"/10?" + "token=" + SessionContext.getInstance(this).getToken();
			}else if(type == 3){
				url = PropUtils.getApiHost(this) + "/v2/users/avatars/xinli/"+mPage+"/10?" + "token=" + SessionContext.getInstance(this).getToken();
			}else if(type == 8){
				url = PropUtils.getApiHost(this) + "/v2/avatars/getAvatars/careerPlanning?" + "page="+mPage+"&size="+PAGE_SIZE+"&token=" + SessionContext.getInstance(this).getToken();
			}else if(type == 9){
				url = PropUtils.getApiHost(this) + "/v2/avatars/getAvatars/other?" + "page="+mPage+"&size="+PAGE_SIZE+"&token=" + SessionContext.getInstance(this).getToken();
			}
			JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject jsonResponse) {
					mProgress.setVisibility(View.GONE);
					mGridProgress.setVisibility(View.GONE);
					JSONArray response = jsonResponse.optJSONArray("content");
					if (response != null) {
						int length = response.length();
						for (int i = 0; i < length; i++) {
							try {
								Lover item = new Lover();
								if(type == 0){
									// Type 0 items hold the profile under "ref". getJSONObject
									// throws when it is missing, and the item is skipped.
									JSONObject json = response.getJSONObject(i).getJSONObject("ref");
									if(json != null){
										// "@type" decides robot or not. Robots must have headIcon,
										// id, name and character or the item is skipped, while
										// others read everything leniently.
										if ("robot".equalsIgnoreCase(json.getString("@type"))) {
											item.type = 1;
											item.status = 1;
											item.head = json.getString("headIcon");
											item.id = json.getLong("id");
											item.name = json.getString("name");
											item.selfDesc = json.optString("selfDesc");
											item.character = json.getString("character");
											item.gender = json.optString("gender");
											JSONObject jsonPhoto = json.optJSONObject("photo");
											if (jsonPhoto != null) {
												item.figure = jsonPhoto.optString("url");
												item.setFigureHeight(jsonPhoto.optInt("height"));
												item.setFigureWidth(jsonPhoto.optInt("width"));
											}
										} else {
											item.type = 2;
											item.status = json.optInt("onlineStatus", 5);
											item.head = json.optString("headIcon");
											item.id = json.optLong("id");
											item.name = json.optString("name");
											item.selfDesc = json.optString("selfDesc");
											JSONObject jsonPhoto = json.optJSONObject("photo");
											if (jsonPhoto != null) {
												item.figure = jsonPhoto.optString("url");
												item.setFigureHeight(jsonPhoto.optInt("height"));
												item.setFigureWidth(jsonPhoto.optInt("width"));
											}
											// For non-robot items, character and gender come from
											// the nested "prototype" object, not from the profile
											// itself.
											JSONObject prototype = json.optJSONObject("prototype");
											if (prototype != null) {
												// getString throws when a prototype has no
												// character, so such an item is skipped. The flat
												// branch below uses optString and keeps it.
												item.character = prototype.getString("character");
												item.gender = prototype.optString("gender");
											}
										}
									}
								}else{
									// Every category other than 0 in this branch is flat, and all
									// its items are treated as type 2 with an online status.
									JSONObject json = response.getJSONObject(i);
									item.type = 2;
									item.status = json.optInt("onlineStatus", 5);
									item.head = json.optString("headIcon");
									item.id = json.optLong("id");
									item.name = json.optString("name");
									item.selfDesc = json.optString("selfDesc");
									JSONObject jsonPhoto = json.optJSONObject("photo");
									if (jsonPhoto != null) {
										item.figure = jsonPhoto.optString("url");
										item.setFigureHeight(jsonPhoto.optInt("height"));
										item.setFigureWidth(jsonPhoto.optInt("width"));
									}
									JSONObject prototype = json.optJSONObject("prototype");
									if (prototype != null) {
										item.character = prototype.optString("character");
										item.gender = prototype.optString("gender");
									}
								}
								tmp.add(item);
							} catch (JSONException e) {
								Log.e(tag, "JSONException", e);
							}
						}
						// Same full-page rule as the promotion branch: for example 10 items means
						// there may be more, and 9 ends paging.
						hasMore = length >= PAGE_SIZE;
						data = new ArrayList<Lover>();
						data.addAll(tmp);
						if(showType == 1){
							adapter.setItems(data);
							adapter.notifyDataSetChanged();
						}else{
							adapter2.setItems(data);
							adapter2.notifyDataSetChanged();
						}
					} else if (mPage > 0) {
						mPage--;
					}
					if (showType == 1) {
						mGridSwipeLayout.setRefreshing(false);
						mGridSwipeLayout.setLoading(false);
					} else {
						mSwipeLayout.setRefreshing(false);
						mSwipeLayout.setLoading(false);
					}
					mGridView.setEnabled(true);
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					mProgress.setVisibility(View.GONE);
					mGridProgress.setVisibility(View.GONE);
					mGridView.setEnabled(true);
					if(showType == 1){
						mGridSwipeLayout.setRefreshing(false);
						mGridSwipeLayout.setLoading(false);
					}else{
						mSwipeLayout.setRefreshing(false);
						mSwipeLayout.setLoading(false);
					}
					// Rolls back the page that load-more advanced, so the same page can be asked
					// for again.
					if (mPage > 0) {
						mPage--;
					}
					Log.e(tag, "VolleyError", error.getCause());
				}
			});
			// Same retry, tag and no-cache setup as the other two branches.
			request.setTag(this).setRetryPolicy(new DefaultRetryPolicy(2500, 3, 2.0f));
			request.setShouldCache(false);
			VolleySingleton.getInstance(this).addToRequestQueue(request);
		}
	}
}
