/*
 * Shows a paged list of the users in one local area, fetched over HTTP as JSON, turned into Lover
 * objects and fed to AvatarFreeListAdapter. onCreate reads the area from the intent, builds the
 * views in initViews and loads page 0. Pull-down refresh resets the page and clears the list,
 * while pull-up load moves mPage forward only while hasMore is set. Every fetch goes through
 * getData into requestNewFreeFriends, whose callbacks append items, update hasMore and step mPage
 * back on failure. Tapping a row opens one of two profile screens for a result, and an OK result
 * is passed up through setResult and a stored preference flag.
 */
package cn.torvivel.venus.activity.localarea;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import cn.torvivel.venus.R;
import cn.torvivel.venus.activity.BackActivity;
import cn.torvivel.venus.activity.SearchFriendsActivity;
import cn.torvivel.venus.activity.user.AvatarInfoNewActivity;
import cn.torvivel.venus.activity.user.UserInfoRobotActivity;
import cn.torvivel.venus.adapter.AvatarFreeListAdapter;
import cn.torvivel.venus.domain.LocalArea;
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
import com.weldefen.framework.kit.PreferenceKit;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 显示专区自由好友
 */
public class LocalAreaFreeFriendsActivity extends BackActivity {

    private final String tag = this.getClass().getSimpleName();

    /**
     * One request code is shared by the search screen and both profile screens, so
     * onActivityResult treats an OK result from any of them the same way.
     */
    private int REQUEST_CODE_ADD_FRIENDS = 100;

    private LinearLayout mSearchLayout;

    private ListView mListView;
    private ProgressBar mProgress;
    private SwipeRefreshLayout mSwipeLayout;
    private LocalArea mLocalArea;

    private AvatarFreeListAdapter avatarFreeListAdapter;
    /**
     * The adapter is given this list in initViews; getData clears it on refresh, onResponse
     * appends to it, and notifyDataSetChanged then updates the rows.
     */
    private List<Lover> localavatarFreeDataItems = new ArrayList<>();

    private static final int PAGE_SIZE = 10;
    /**
     * Zero-based page index sent as the page query parameter; it is incremented before a load-more
     * request and decremented again when that request yields nothing.
     */
    private int mPage = 0;
    /**
     * Taken from the response's "last" flag; while it is false, pull-up load issues no request.
     */
    private boolean hasMore = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.local_area_friends_list_activity);
        // May be null: the title then falls back to "专区" and no first load is made.
        mLocalArea = (LocalArea) getIntent().getSerializableExtra(".local_area_info");
        if (mLocalArea != null) {
            setTitle(mLocalArea.getName());
        } else {
            setTitle("专区");
        }
        initViews();
        // initViews has to run before this, because requestNewFreeFriends uses mProgress and
        // mSwipeLayout.
        if (mLocalArea != null) {
            getData(true);
        }
    }

    //初始化加载的View
    private void initViews() {
        mSearchLayout = (LinearLayout) findViewById(R.id.local_area_friends_top_layout);
        mListView = (ListView) findViewById(R.id.local_area_friends_list);
        mProgress = (ProgressBar) findViewById(R.id.local_area_friends_progress);
        mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.local_area_friends_swipe_container);
        mSearchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mLocalArea != null) {
                    Intent intent = new Intent(LocalAreaFreeFriendsActivity.this, SearchFriendsActivity.class);
                    intent.putExtra(".local_area_id", mLocalArea.getId());
                    startActivityForResult(intent, REQUEST_CODE_ADD_FRIENDS);
                }
            }
        });
        avatarFreeListAdapter = new AvatarFreeListAdapter(this);
        avatarFreeListAdapter.setItems(localavatarFreeDataItems);
        mListView.setAdapter(avatarFreeListAdapter);
        mListView.setOnItemClickListener(onItemClick);
        mSwipeLayout.setColor(android.R.color.holo_blue_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_green_light,
                android.R.color.holo_blue_light);
        // BOTH turns on pull-down refresh and pull-up load, which are handled by the two listeners
        // below.
        mSwipeLayout.setMode(SwipeRefreshLayout.Mode.BOTH);
        mSwipeLayout.setOnLoadListener(new SwipeRefreshLayout.OnLoadListener() {
            @Override
            public void onLoad() {
                mSwipeLayout.setLoading(true);
                // With no more pages the loading spinner is stopped at once. For example, after a
                // response with last=true a pull-up only calls setLoading(false).
                if (hasMore) {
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
    }

    //获取专区数据
    private void getData(boolean refresh) {
        // A refresh restarts at page 0 and empties the items before the request is sent; the
        // adapter hears of the change only when the response calls notifyDataSetChanged.
        if (refresh) {
            mPage = 0;
            localavatarFreeDataItems.clear();
        }
        requestNewFreeFriends();
    }

    AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Lover value = (Lover) parent.getItemAtPosition(position);
            if (value != null) {
                // Type 1 is set from modelClass "robot" in onResponse; "avatar" (type 2) and any
                // other value fall through to the avatar screen.
                if (value.type == 1) {
                    Intent mIntent = new Intent(LocalAreaFreeFriendsActivity.this, UserInfoRobotActivity.class);
                    mIntent.putExtra(".visited_lover", value);
                    mIntent.putExtra(".visited_type", 0);
                    mIntent.putExtra(".visited_user_id", String.valueOf(value.getId()));
                    startActivityForResult(mIntent, REQUEST_CODE_ADD_FRIENDS);
                } else {
                    Intent mIntent = new Intent(LocalAreaFreeFriendsActivity.this, AvatarInfoNewActivity.class);
                    mIntent.putExtra(".visited_lover", value);
                    Long userAccount = SessionContext.getInstance(LocalAreaFreeFriendsActivity.this).getAccountNO();
                    // Reads the cached friend list stored under the current account number;
                    // visited_type is 1 when it holds an equal Lover, otherwise 0.
                    List<Lover> lovers = (List<Lover>) FileKit.getObject(LocalAreaFreeFriendsActivity.this, "friends_actor_" + userAccount);
                    if (lovers.contains(value)) {
                        mIntent.putExtra(".visited_type", 1);
                    } else {
                        mIntent.putExtra(".visited_type", 0);
                    }
                    mIntent.putExtra(".visited_user_id", String.valueOf(value.getId()));
                    startActivityForResult(mIntent, REQUEST_CODE_ADD_FRIENDS);
                }
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // An OK result from a child screen makes this screen's result OK for its caller and
        // records ".local_area_add_friend" as true in preferences.
        if (requestCode == REQUEST_CODE_ADD_FRIENDS && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            PreferenceKit.putBoolean(this, ".local_area_add_friend", true);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    //从网络获取自由好友数据
    public void requestNewFreeFriends() {
        // Without an area there is nothing to fetch, so both spinners are stopped here; otherwise
        // a refresh or load started by the user would stay spinning.
        if (mLocalArea == null) {
            mSwipeLayout.setRefreshing(false);
            mSwipeLayout.setLoading(false);
            return;
        }
        mProgress.setVisibility(View.VISIBLE);
        String url = PropUtils.getApiHost(this) + "/v2/prefecture/%1$s/getServiceList?page=%2$d&size=%3$d&token=%4$s";
        // For example, area id 7 with mPage 2 gives
        // ".../v2/prefecture/7/getServiceList?page=2&size=10&token=..." with the session token at
        // the end.
        url = String.format(url, mLocalArea.getId(), mPage, PAGE_SIZE, SessionContext.getInstance(this).getToken());
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                mProgress.setVisibility(View.GONE);
                // optBoolean yields false when "last" is absent, so a response without the flag
                // keeps load-more enabled.
                hasMore = !response.optBoolean("last");
                JSONArray localList = response.optJSONArray("content");
                if (localList != null) {
                    int len = localList.length();
                    // Each entry is parsed on its own; a JSONException is logged and only that
                    // entry is skipped.
                    for (int i = 0; i < len; i++) {
                        try {
                            Lover lover = new Lover();
                            JSONObject temp = localList.getJSONObject(i);

                            String modelClass = temp.optString("modelClass");
                            if ("robot".equals(modelClass)) {
                                lover.type = 1;
                            } else if ("avatar".equals(modelClass)) {
                                lover.type = 2;
                            }
                            // An entry with no onlineStatus gets status 5.
                            lover.status = temp.optInt("onlineStatus", 5);
                            lover.head = temp.optString("headIcon");
                            lover.id = temp.optLong("id");
                            lover.name = temp.optString("name");
                            lover.selfDesc = temp.optString("selfDesc");

                            JSONObject photo = temp.optJSONObject("photo");
                            if (photo != null) {
                                lover.figure = photo.optString("url");
                                lover.setFigureHeight(photo.optInt("height"));
                                lover.setFigureWidth(photo.optInt("width"));
                            }

                            lover.character = temp.optString("character");
                            lover.gender = temp.optString("gender");
                            localavatarFreeDataItems.add(lover);
                        } catch (JSONException e) {
                            Log.e(tag, "JSONException", e);
                        }
                    }
                    avatarFreeListAdapter.notifyDataSetChanged();
                } else if (mPage > 0) {
                    mPage--;
                }
                mSwipeLayout.setRefreshing(false);
                mSwipeLayout.setLoading(false);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mProgress.setVisibility(View.GONE);
                mSwipeLayout.setRefreshing(false);
                mSwipeLayout.setLoading(false);
                // The same rollback as for a missing content array, so a failed load-more retries
                // the same page.
                if (mPage > 0) {
                    mPage--;
                }
                Log.e(tag, "VolleyError", error.getCause());
            }
        });
        // Tagging with this activity lets the queue cancel these requests by tag; the policy
        // starts at a 2500 ms timeout and allows 3 retries, raising the timeout by the 2.0 backoff
        // multiplier after each one.
        jsonObjectRequest.setTag(this)
                .setRetryPolicy(
                        new DefaultRetryPolicy(
                                2500,
                                3,
                                2.0F));
        // Caching is turned off, so every refresh or page load goes to the network.
        jsonObjectRequest.setShouldCache(false);
        VolleySingleton.getInstance(this).addToRequestQueue(jsonObjectRequest);
    }

}
