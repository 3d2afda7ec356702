/*
 * Shows a paged list of active users fetched from the server and opens a profile screen for a
 * tapped user. onCreate builds the list and asks for page 0, and each pull from the list end
 * raises mPage and asks for the next page. Each reply is parsed into Lover objects that are
 * appended to avatarFreeDataItems, and the whole list is then handed to the adapter. hasMore,
 * taken from the size of the last reply, decides whether a pull sends a request. A RESULT_OK from
 * the profile screen is passed back to this screen's caller.
 */
package cn.torvivel.venus.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import cn.torvivel.venus.R;
import cn.torvivel.venus.activity.user.AvatarInfoNewActivity;
import cn.torvivel.venus.adapter.AvatarFreeListAdapter;
import cn.torvivel.venus.pojo.Lover;
import cn.torvivel.venus.swiperefreshandload.view.SwipeRefreshLayout;
import cn.torvivel.venus.util.PropUtils;
import cn.torvivel.venus.util.SessionContext;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.VolleySingleton;
import com.weldefen.framework.kit.FileKit;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActiveFriendsActivity extends BackActivity{

	private final String tag = getClass().getSimpleName();
	private SwipeRefreshLayout mSwipeLayout;
	public AvatarFreeListAdapter avatarFreeListAdapter;
	private ListView mListView;
	private ProgressBar mProgress;
	/**
	 * Request code that ties the profile screen's result to the check in onActivityResult.
	 */
	private int REQUEST_CODE_ADD_FRIENDS = 100;
	/**
	 * Holds every page loaded since the last refresh; after each response the adapter is given
	 * this same list.
	 */
	public List<Lover> avatarFreeDataItems = new ArrayList<Lover>();

	/**
	 * Zero-based page number sent in the request. It is raised before a load-more request and
	 * lowered again if that request fails, so a failed page is asked for again on the next pull.
	 */
	private int mPage = 0;
	private final static int PAGE_SIZE = 10;
	/**
	 * Starts true and is reset from each reply's size; while it is false, a pull only clears the
	 * loading indicator.
	 */
	private boolean hasMore = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.active_friends_activity);
		setTitle("活跃用户");
		initViews();
		getData(true);
	}

	private void initViews() {

		mListView = (ListView) findViewById(R.id.active_friends_list);
		mProgress = (ProgressBar) findViewById(R.id.active_friends_progress);
		mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.active_friends_container);

		avatarFreeListAdapter = new AvatarFreeListAdapter(this);
		mListView.setAdapter(avatarFreeListAdapter);
		mListView.setOnItemClickListener(onItemClick);

		mSwipeLayout.setMode(SwipeRefreshLayout.Mode.PULL_FROM_END);

		mSwipeLayout.setColor(android.R.color.holo_blue_light,
				android.R.color.holo_orange_light,
				android.R.color.holo_green_light,
				android.R.color.holo_blue_light);

		// Pulling from the end loads the next page while more pages remain
		mSwipeLayout.setOnLoadListener(new SwipeRefreshLayout.OnLoadListener() {
			@Override
			public void onLoad() {
				// The indicator is turned on first so that both branches clear it: the response or
				// error handler clears it when a request goes out, and the else branch clears it
				// at once.
				mSwipeLayout.setLoading(true);
				if (hasMore) {
					mPage++;
					getData(false);
				} else {
					mSwipeLayout.setLoading(false);
				}
			}
		});

	}

	/**
	 * A refresh resets to page 0 and empties the list so the reply replaces old rows; otherwise
	 * the reply is appended to the rows already held.
	 */
	private void getData(boolean isRefresh) {
		if (isRefresh) {
			mPage = 0;
			avatarFreeDataItems.clear();
		}
		requestSearchFriends();
	}



	AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
			Lover lover = (Lover)adapterView.getItemAtPosition(i);
			if (lover != null) {
				Intent intent = new Intent(ActiveFriendsActivity.this, AvatarInfoNewActivity.class);
				intent.putExtra(".visited_lover", lover);

				// Visit type is 1 when the user is already in the cached friends list
				Long accountNo =SessionContext.getInstance(ActiveFriendsActivity.this).getAccountNO();
				// The cached friends list is stored under a key built from the account number, so
				// each signed-in account is checked against its own list.
				List<Lover> friends = (List<Lover>) FileKit.getObject(ActiveFriendsActivity.this, "friends_actor_"+accountNo);
				if (friends.contains(lover)) {
					intent.putExtra(".visited_type", 1);
				} else {
					intent.putExtra(".visited_type", 0);
				}

				intent.putExtra(".visited_user_id", String.valueOf(lover.getId()));
				startActivityForResult(intent, REQUEST_CODE_ADD_FRIENDS);
			}
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CODE_ADD_FRIENDS && resultCode == RESULT_OK) {
			// Passes success up to the screen that opened this one, but only when the profile
			// screen itself returned RESULT_OK.
			setResult(RESULT_OK);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	public void requestSearchFriends(){
		// For example, page 1 gives "/v2/active_avatars?page=1&size=10&token=" followed by the
		// session token.
		String url = PropUtils.getApiHost(this) + "/v2/active_avatars" + "?page=" + mPage +"&size=" + PAGE_SIZE + "&token="
				+ SessionContext.getInstance(this).getToken();
		mProgress.setVisibility(View.VISIBLE);

		JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject jsonObject) {

				mProgress.setVisibility(View.GONE);

				JSONArray contents = jsonObject.optJSONArray("content");
				if( contents != null) {
					int size = contents.length();
					for (int i = 0; i < size; i++) {
						try {
							JSONObject json = contents.getJSONObject(i);
							Lover lover = new Lover();

							// type is fixed at 2 for every user parsed here, and onlineStatus
							// falls back to 5 when the key is missing.
							lover.type = 2;
							lover.status = json.optInt("onlineStatus",5);
							lover.head = json.optString("headIcon");
							lover.id = json.optLong("id");
							lover.name = json.optString("name");

							JSONObject baseUserInfo = json.optJSONObject("prototype");
							if(baseUserInfo != null){
								// getString throws when "character" is missing, so the catch below
								// drops this user, while the opt calls tolerate missing keys.
								String character = baseUserInfo.getString("character");
								lover.character = character;
								lover.gender = baseUserInfo.optString("gender");
							}

							avatarFreeDataItems.add(lover);
						} catch (JSONException e) {
							Log.e(tag, "JSONException", e);
						}
					}
					// A short page means there is nothing more to load
					if (size < PAGE_SIZE) {
						// size counts every entry in the reply, including those dropped by parse
						// errors. A reply of 7 sets hasMore false, while a full reply of 10 keeps
						// it true even if no rows follow, so the next pull may bring back an empty
						// page.
						hasMore = false;
					} else {
						hasMore = true;
					}

					// The adapter receives the whole accumulated list, not just the new page,
					// before it redraws.
					avatarFreeListAdapter.setItems(avatarFreeDataItems);
					avatarFreeListAdapter.notifyDataSetChanged();

					mSwipeLayout.setRefreshing(false);
					mSwipeLayout.setLoading(false);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				mSwipeLayout.setRefreshing(false);
				mSwipeLayout.setLoading(false);
				mProgress.setVisibility(View.GONE);
				// Undoes the increment made in onLoad so the next pull asks for the same page;
				// page 0 is never lowered below zero.
				if (mPage > 0) {
					mPage--;
				}
				Log.e(tag, "VolleyError", volleyError.getCause());
			}
		});
		// Tags the request with this activity so the Volley queue can cancel it by that tag.
		request.setTag(this)
				.setRetryPolicy(new DefaultRetryPolicy(2500, 3, 2));
		// Caching is off, so each pull reads fresh rows from the server.
		request.setShouldCache(false);
		VolleySingleton.getInstance(this).addToRequestQueue(request);
	}

}
