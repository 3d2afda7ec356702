/*
 * Searches avatars on the server by keyword plus optional status, role and organization filters,
 * and shows the results in a list that loads more pages when pulled up from the end. Pressing Done
 * on the keyboard or tapping the search button calls getData(true), which resets the page to 0 and
 * clears the list; a pull-up calls getData(false) after advancing mPage, and both then call
 * requestSearchFriends to send a Volley GET. The filters status, role and orgId are set by a
 * picker dialog and by two child screens that answer through onActivityResult, and every request
 * reads their current values. Tapping a result opens its detail screen, and an OK from there
 * becomes this screen's own result.
 */
package cn.torvivel.venus.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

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
import com.weldefen.framework.kit.StringKit;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchFriendsActivity extends BackActivity{
	private final String tag = getClass().getSimpleName();

	private EditText mSearchText;
	private LinearLayout mSearchStatus;
	private LinearLayout mSearchRole;
	private LinearLayout mSearchZuzhi;
	private TextView mSearchStatusText;
	private TextView mSearchRoleText;
	private TextView mSearchZuzhiText;
	private Button mSearchBtn;
	private ProgressBar mProgress;
	private ListView mListView;
	public AvatarFreeListAdapter avatarFreeListAdapter;
	
	private SwipeRefreshLayout mSwipeLayout;
	
	/**
	 * The three request codes tell apart the child screens whose answers arrive in
	 * onActivityResult.
	 */
	private int REQUEST_CODE_ADD_FRIENDS = 100;
	
	private int REQUEST_CODE_SEARCH_ROLE = 101;
	
	private int REQUEST_CODE_SEARCH_ORG = 102;
	
	/**
	 * Holds every page loaded since the last fresh search; each response appends to it and hands
	 * the same list back to the adapter.
	 */
	public List<Lover> avatarFreeDataItems = new ArrayList<Lover>();
	
	/**
	 * Zero-based page index sent as page=; onLoad raises it before a load-more request, and the
	 * error callback lowers it again.
	 */
	private int mPage = 0;
	private static final int PAGE_SIZE = 10;
	/**
	 * Set false when a response brings fewer than 10 entries, after which a pull-up only clears
	 * the loading indicator.
	 */
	private boolean hasMore = true;
	/**
	 * Parallel arrays: choosing dialog row i shows statusText[i] and sets status to statusId[i],
	 * so the third row gives 0, which requestSearchFriends sends as an empty status.
	 */
	private String[] statusText = {"在线","离线","全部"};
	private int[] statusId = {1,5,0};
	
	private int status = 0;
	/**
	 * Empty strings mean no filter for role, organization and area; role and orgId are replaced by
	 * the child screens' answers.
	 */
	private String role = "";
	private String orgText = "";
	private String orgId = "";
	private String localId = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_friends_activity);
		setTitle("查找朋友");
		// Null when the extra is absent; requestSearchFriends turns null into an empty string
		// before building the URL.
		localId = getIntent().getStringExtra(".local_area_id");
		initViews();
	}
	
	private void initViews(){
		mSearchText = (EditText)findViewById(R.id.search_guanjianzi_et);
		mSearchStatus =(LinearLayout)findViewById(R.id.search_status_layout);
		mSearchRole = (LinearLayout)findViewById(R.id.search_role_layout);
		mSearchZuzhi = (LinearLayout)findViewById(R.id.search_zuzhi_layout);
		mSearchStatusText = (TextView)findViewById(R.id.search_status_text);
		mSearchRoleText = (TextView)findViewById(R.id.search_role_text);
		mSearchZuzhiText = (TextView)findViewById(R.id.search_zuzhi_text);
		mSearchBtn = (Button)findViewById(R.id.search_button);
		mListView = (ListView)findViewById(R.id.search_friends_list);
		mProgress = (ProgressBar)findViewById(R.id.search_friends_progress);
		mSwipeLayout = (SwipeRefreshLayout)findViewById(R.id.search_friends_container);
		
		avatarFreeListAdapter = new AvatarFreeListAdapter(this);
		mListView.setAdapter(avatarFreeListAdapter);
		mListView.setOnItemClickListener(onItemClick);
		
		mSwipeLayout.setMode(SwipeRefreshLayout.Mode.PULL_FROM_END);
		mSwipeLayout.setColor(android.R.color.holo_blue_light, android.R.color.holo_orange_light,
				android.R.color.holo_green_light, android.R.color.holo_blue_light);
		
		mSwipeLayout.setOnLoadListener(new SwipeRefreshLayout.OnLoadListener() {
			@Override
			public void onLoad() {
				// 上拉加载
				mSwipeLayout.setLoading(true);
				if (hasMore) {
					mPage++;
					getData(false);
				} else {
					mSwipeLayout.setLoading(false);
				}
			}
		});
		
		mSearchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the Done action starts a fresh search; returning false leaves the event to
				// the framework's default handling.
				if ((actionId == EditorInfo.IME_ACTION_DONE)
						|| (actionId == EditorInfo.IME_ACTION_DONE)) {
					getData(true);
				}
				return false;
			}
		});
		
		mSearchBtn.setOnClickListener(onClickListener);
		
		mSearchStatus.setOnClickListener(onClickListener);
		
		mSearchRole.setOnClickListener(onClickListener);
		
		mSearchZuzhi.setOnClickListener(onClickListener);
	}
	/**
	 * A true pullTo starts a new search, so page and accumulated items are reset before the
	 * request and old results don't mix in; the keyword is reread on every call, so a load-more
	 * uses whatever text is typed now.
	 */
	private void getData(boolean pullTo) {
		String key = mSearchText.getText().toString().trim();
		if (pullTo) {
			mPage = 0;
			avatarFreeDataItems.clear();
		}
		
		requestSearchFriends(key);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CODE_ADD_FRIENDS) {
			if (resultCode == RESULT_OK) {
				// Passes the detail screen's OK on, so whoever started this screen also gets
				// RESULT_OK.
				setResult(RESULT_OK);
			}
		}else if (requestCode == REQUEST_CODE_SEARCH_ROLE) {
			if (resultCode == RESULT_OK) {
				Bundle bundle = data.getExtras();
				if (null != bundle) {
					role = bundle.getString(".search_role_type");
					// An empty or missing role resets role to "" and the label to "全部", which
					// sends an empty character parameter; the organization branch below does the
					// same for orgId.
					if (StringKit.isNotEmpty(role)) {
						String roleText = bundle.getString(".search_role_type_name");
						mSearchRoleText.setText(roleText);
					}else{
						role = "";
						mSearchRoleText.setText("全部");
					}
				}
			}
		}else if (requestCode == REQUEST_CODE_SEARCH_ORG) {
			if (resultCode == RESULT_OK) {
				Bundle bundle = data.getExtras();
				if (null != bundle) {
					orgId = bundle.getString(".avatar_org");
					if (StringKit.isNotEmpty(orgId)) {
						String text = bundle.getString(".avatar_org_name");
						mSearchZuzhiText.setText(text);
					}else{
						orgId = "";
						mSearchZuzhiText.setText("全部");
					}
				}
			}
		}
	}
	
	/**
	 * Builds a list dialog from statusText with a custom row layout and centred labels; a choice
	 * updates the label and status only, and the new value takes effect on the next search.
	 */
	private void showStatusDialog() {
	            final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
	                    R.layout.select_dialog_item_cus, R.id.text1, statusText) {
	                @Override
	                public View getView(int position, View convertView, ViewGroup parent) {
	                    View view = super.getView(position, convertView, parent);
	                    TextView tv = (TextView) view.findViewById(R.id.text1);
	                    tv.setText(statusText[position]);
	                    tv.setGravity(Gravity.CENTER);
	                    return view;
	                }
	 
	            };
	            new AlertDialog.Builder(this).setAdapter(adapter,
	                    new DialogInterface.OnClickListener() {
	                        @Override
	                        public void onClick(DialogInterface dialog, int which) {
	                        	 mSearchStatusText.setText(statusText[which]);
	                        	 status = statusId[which];
	                        }
	                    }).show();
	 }
	
	/**
	 * One listener serves the search button and the three filter rows, switching on the clicked
	 * view's id.
	 */
	View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int id = v.getId();
			switch (id) {
			case R.id.search_status_layout:
				showStatusDialog();
				break;
			case R.id.search_button:
				getData(true);
				break;
			case R.id.search_role_layout:
				Intent intent = new Intent(SearchFriendsActivity.this,SearchFriendsRoleActivity.class);
				// The current role goes to the picker so it can pre-check it.
				intent.putExtra(".search_role_type", role);
				startActivityForResult(intent, REQUEST_CODE_SEARCH_ROLE);
				break;
			case R.id.search_zuzhi_layout:
				Intent orgIntent = new Intent(SearchFriendsActivity.this,ChooseAvatarOrgActivity.class);
				orgIntent.putExtra(".avatar_org_id", orgId);
				startActivityForResult(orgIntent, REQUEST_CODE_SEARCH_ORG);
				break;
			default:
				break;
			}
		}
		
	};

	/**
	 * Opens the tapped avatar's detail screen with the Lover object and its id as a string;
	 * request code REQUEST_CODE_ADD_FRIENDS lets an OK result be forwarded.
	 */
	AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			Lover i = (Lover)parent.getItemAtPosition(position);
			if (i != null) {
				Intent intent = new Intent(SearchFriendsActivity.this,AvatarInfoNewActivity.class);
				intent.putExtra(".visited_lover", i);
				intent.putExtra(".visited_type", 0);
				intent.putExtra(".visited_user_id", String.valueOf(i.getId()));
				startActivityForResult(intent, REQUEST_CODE_ADD_FRIENDS);
			}
		}
	};
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	public void requestSearchFriends(String key) {
		String myStatus = "";
		// A status of 0 sends an empty status= value.
		if (status != 0) {
			myStatus = String.valueOf(status);
		}
		
		if (localId == null) {
			localId = "";
		}
		
		// Percent-encodes the keyword so spaces and non-ASCII text fit in the query string.
		key = URLEncoder.encode(key);
		
		// For page 2, keyword "ab" and status 1 this gives
		// ...?page=2&size=10&name=ab&status=1&orgs=&character=&pref=&token=... with empty filters
		// left as empty values.
		String url = PropUtils.getApiHost(this) + "/v2/search/avatars?page="+mPage+"&size="+PAGE_SIZE+"&name="+
				key+"&status="+myStatus+"&orgs="+orgId+"&character="+role+"&pref="+localId+"&token=" + SessionContext.getInstance(this).getToken();
		mProgress.setVisibility(View.VISIBLE);
		JsonObjectRequest jsObjectRequest = new JsonObjectRequest(Request.Method.GET, url, null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject jsonObject) {
						mProgress.setVisibility(View.GONE);
						// List and swipe state change only when the body holds a content array.
						JSONArray response = jsonObject.optJSONArray("content");
						if (response != null) {
							int length = response.length();
							for (int i = 0; i < length; i++) {
								try {
									JSONObject json = response.getJSONObject(i);
									Lover f = new Lover();
									f.type = 2;
									// A missing onlineStatus defaults to 5, the same id statusId
									// gives the offline label.
									f.status = json.optInt("onlineStatus",5);
									f.head = json.optString("headIcon");
									f.id = json.optLong("id");
									f.name = json.optString("name");
									JSONObject m = json.optJSONObject("prototype");
									if (m != null) {
										// getString throws when prototype lacks character, so that
										// entry is skipped by the catch below before it is added.
										f.character = m.getString("character");
										f.gender = m.optString("gender");
									}
									
									avatarFreeDataItems.add(f);
								} catch (JSONException e) {
									// A bad entry is logged and dropped; the loop continues with
									// the rest.
									Log.e(tag, "JSONException", e);
								}
							}
							// Counts entries received, skipped ones included: 7 entries set
							// hasMore false, 10 keep it true.
							if (length < 10) {
								hasMore = false;
							} else {
								hasMore = true;
							}
							
							avatarFreeListAdapter.setItems(avatarFreeDataItems);
							avatarFreeListAdapter.notifyDataSetChanged();
							mSwipeLayout.setRefreshing(false);
							mSwipeLayout.setLoading(false);
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						mSwipeLayout.setRefreshing(false);
						mSwipeLayout.setLoading(false);
						mProgress.setVisibility(View.GONE);
						// Undoes onLoad's increment so the next pull-up asks for the same page
						// again; a fresh search stays at 0.
						if (mPage > 0) {
							mPage--;
						}
						Log.e(tag, "VolleyError", error.getCause());
					}
				}
		);
		// Tagged with this activity; the timeout starts at 2500 ms and, with 3 retries and
		// multiplier 2.0, grows to 7500, 22500 and 67500 ms.
		jsObjectRequest.setTag(this).setRetryPolicy(
				new DefaultRetryPolicy(
						2500, 
						3, 
						2.0F
				)
		);
		// Results are not cached, so each search goes to the server.
		jsObjectRequest.setShouldCache(false);
		VolleySingleton.getInstance(SearchFriendsActivity.this).addToRequestQueue(jsObjectRequest);
	}


}
