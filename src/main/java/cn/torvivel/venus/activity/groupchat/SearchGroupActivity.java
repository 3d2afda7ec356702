/*
 * Searches lectures on the server by keyword, host, category and date range, and shows the results
 * in a list that loads further pages when the user pulls up from the bottom. The filter widgets
 * only write into fields (actorId, type, startDateStr, endDateStr). The search button or the
 * keyboard's done action calls getData(true), which resets paging before requestSearchFriends
 * builds a GET request from those fields. Each response appends its "content" array to
 * groupLectureList and sets hasMore from whether a full page came back. The load listener advances
 * mPage only while hasMore is true, and a failed request moves mPage back so the same page is
 * asked for again.
 */
package cn.torvivel.venus.activity.groupchat;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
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
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.torvivel.venus.R;
import cn.torvivel.venus.activity.BackActivity;
import cn.torvivel.venus.domain.GroupLecture;
import cn.torvivel.venus.swiperefreshandload.view.SwipeRefreshLayout;
import cn.torvivel.venus.util.PropUtils;
import cn.torvivel.venus.util.SessionContext;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.VolleySingleton;
import com.weldefen.framework.log.Logger;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchGroupActivity extends BackActivity {

	/**
	 * Receives the whole accumulated groupLectureList after every successful response.
	 */
	private GroupLectureItemAdapter adapter;
	private final String tag = getClass().getSimpleName();

	private LinearLayout mSearchHost;
	private LinearLayout mSearchType;
	private TextView mTextSearchHost;
	private TextView mTextSearchType;
	private TextView mSearchDateStart;
	private TextView mSearchDateEnd;
	private Button mSearchBtn;
	private EditText mSearchText;
	private ListView mListView;
	
	private ProgressBar mProgress;
	private SwipeRefreshLayout mSwipeLayout;
	
	/**
	 * Request code for the host picker; onActivityResult matches it to read back the chosen host.
	 */
	private int REQUEST_CODE_SERACH_FRIENDS = 100;
	
	/**
	 * Sent as the size parameter; a response shorter than this marks the end of the results.
	 */
	private static final int PAGE_SIZE = 10;
	
	/**
	 * Holds every page loaded since the last new search; getData(true) clears it, and each
	 * response appends to it.
	 */
	private List<GroupLecture> groupLectureList = new ArrayList<GroupLecture>();
	
	/**
	 * Zero-based page index sent to the server; onLoad raises it before a request and the error
	 * handler lowers it again.
	 */
	private int mPage = 0;
	private boolean hasMore = true;
	/**
	 * Parallel arrays: the label at index i is shown in the type dialog, and the id at the same
	 * index is stored in type.
	 */
	private String[] typeText = {"婚姻情感","情绪交流","青春成长","亲子教育","职场社交","其他"};
	private int[] typeId = {1,2,3,4,5,6};
	private DatePickerDialog dateDialogStart  = null;
	private DatePickerDialog dateDialogEnd  = null;
	/**
	 * Empty until a date is picked, otherwise "yyyy-MM-dd 00:00:00"; sent URL-encoded as
	 * startDay/endDay, so an unpicked date goes out as an empty parameter.
	 */
	private String startDateStr = "";
	private String endDateStr = "";
	/**
	 * 0 means no category chosen, which requestSearchFriends sends as an empty categoryId.
	 */
	private int type = 0;
	/**
	 * Empty until a host is picked in GroupSearchActorActivity; it is appended to the URL as
	 * avatar.
	 */
	private String actorId = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.group_search_activity);
		setTitle("查找讲座");
		
		// Both pickers open on today's date and are built once, so each tap re-shows the same
		// dialog instance.
		Calendar now = Calendar.getInstance();
		dateDialogStart  = new DatePickerDialog(this, onDateSetStart,
				now.get(Calendar.YEAR),now.get(Calendar.MONTH),now.get(Calendar.DAY_OF_MONTH));
		dateDialogEnd = new DatePickerDialog(this, onDateSetEnd,
				now.get(Calendar.YEAR),now.get(Calendar.MONTH),now.get(Calendar.DAY_OF_MONTH));

		initViews();
		
	}
	
	private void initViews(){
		mSearchText = (EditText) findViewById(R.id.search_guanjianzi_et);
		mSearchHost = (LinearLayout) findViewById(R.id.search_host_layout);
		mSearchType = (LinearLayout) findViewById(R.id.search_type_layout);
		mTextSearchHost = (TextView) findViewById(R.id.search_host_text);
		mTextSearchType = (TextView) findViewById(R.id.search_type_text);
		mSearchDateStart = (TextView) findViewById(R.id.search_group_date_start);
		mSearchDateEnd = (TextView) findViewById(R.id.search_group_date_end);
		mSearchBtn = (Button) findViewById(R.id.search_button);
		mListView = (ListView) findViewById(R.id.search_group_list);
		mProgress = (ProgressBar) findViewById(R.id.search_group_progress);
		mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.search_group_container);

		adapter = new GroupLectureItemAdapter(this);
		mListView.setAdapter(adapter);
		mListView.setOnItemClickListener(onItemClick);
			
		// Only the pull from the bottom is enabled, and no refresh listener is set, so a new
		// search starts only from the button or the keyboard.
		mSwipeLayout.setMode(SwipeRefreshLayout.Mode.PULL_FROM_END);
		mSwipeLayout.setColor(android.R.color.holo_blue_light,
				android.R.color.holo_orange_light,
				android.R.color.holo_green_light,
				android.R.color.holo_blue_light);
		
		mSwipeLayout.setOnLoadListener(new SwipeRefreshLayout.OnLoadListener() {

			@Override
			public void onLoad() {

				// When there are no more pages the indicator is cleared at once; otherwise
				// onResponse or onErrorResponse clears it.
				mSwipeLayout.setLoading(true);
				if (hasMore) {
						// The page number is raised before the request so the URL asks for the
						// next page.
						mPage++;
						getData(false);
				} else {
					mSwipeLayout.setLoading(false);
				}
			}

			
		});
		mSearchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {  
			  
            @Override  
            public boolean onEditorAction(TextView v, int actionId,  
                    KeyEvent event) {  
                // Returns false, so the action is not consumed and its default handling still runs
                // after the search starts.
                if (actionId == EditorInfo.IME_ACTION_DONE  
                        || actionId == EditorInfo.IME_ACTION_DONE) {  

                	getData(true);
                	
                }  
                return false;  
            }  
        });  
		
		mSearchType.setOnClickListener(onClickListener);
		mSearchBtn.setOnClickListener(onClickListener);
		mSearchDateStart.setOnClickListener(onClickListener);
		mSearchDateEnd.setOnClickListener(onClickListener);
		mSearchHost.setOnClickListener(onClickListener);
	}
	
	private void getData(boolean refresh){
		// The keyword is read again on every call, so a load-more request uses whatever text is in
		// the box at that moment.
		String text = mSearchText.getText().toString().trim();
		if(refresh){
			// A new search restarts at page 0 and drops earlier results before the request is
			// sent.
			mPage = 0;
			groupLectureList.clear();
		}
		requestSearchFriends(text);
	}
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CODE_SERACH_FRIENDS ) {
			if (resultCode == RESULT_OK) {
				// Runs only on RESULT_OK; it stores the host id for the next search and shows the
				// name, but does not start a search.
				Bundle bundle = data.getExtras();
				if (bundle != null) {
					actorId = bundle.getString(".search_actor_id");	
					String actorName = bundle.getString(".search_actor_name");	
					mTextSearchHost.setText(actorName);
					
				}
			}
		}
	}

	View.OnClickListener onClickListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			
			// One listener serves the five views registered at the end of initViews and dispatches
			// on the view id.
			switch (v.getId()) {
			case R.id.search_host_layout:
				Intent intent = new Intent(SearchGroupActivity.this,GroupSearchActorActivity.class);				
				startActivityForResult(intent, REQUEST_CODE_SERACH_FRIENDS);
				break;
			case R.id.search_type_layout:
				showTypeDialog();
				break;
			case R.id.search_group_date_start:
				dateDialogStart.show();
				break;
			case R.id.search_group_date_end:
				dateDialogEnd.show();
				break;
			case R.id.search_button:
				getData(true);
				break;
			}
		}
		
	};
	
	AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The clicked lecture's id is passed to the detail screen as the ".group_lecture_id"
			// extra.
			GroupLecture data = (GroupLecture) parent.getItemAtPosition(position);
			if (data != null) {
				Intent intent = new Intent(SearchGroupActivity.this, GroupInfoDetailActivity.class);
				intent.putExtra(".group_lecture_id", data.getId());//用于同时到该id界面
				startActivity(intent);
			}
		}
	};
	
	DatePickerDialog.OnDateSetListener onDateSetStart = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {

			try{				
			// The picker's month is zero-based, hence the +1, and changedate pads to two digits.
			// For example, monthOfYear 2 and dayOfMonth 5 give "03" and "05". The dash form is
			// kept for the request and the slash form is shown.
			String tempdate = Integer.toString(year) + "-"+  	
					changedate(Integer.toString(monthOfYear+1)) + "-" + changedate(Integer.toString(dayOfMonth));
			String tempdateSrt = Integer.toString(year) + "/"+  	
					changedate(Integer.toString(monthOfYear+1)) + "/" + changedate(Integer.toString(dayOfMonth));
			if(tempdate != null)
			{
				// Stores the start of the chosen day in the format the request sends.
				startDateStr = tempdate + " 00:00:00";
			}
			mSearchDateStart.setText(tempdateSrt);
				
			}catch(Exception ex){
				
				Logger.e(BackActivity.TAG, ex.getMessage(), ex);
			}
		}
	};
	
	DatePickerDialog.OnDateSetListener onDateSetEnd = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {

			try{				
			String tempdate = Integer.toString(year) + "-"+  	
					changedate(Integer.toString(monthOfYear+1)) + "-" + changedate(Integer.toString(dayOfMonth));
			String tempdateSrt = Integer.toString(year) + "/"+  	
					changedate(Integer.toString(monthOfYear+1)) + "/" + changedate(Integer.toString(dayOfMonth));
			
			if(tempdate != null)
			{
				// Also stores the chosen day at 00:00:00.
				endDateStr = tempdate + " 00:00:00";
			}
			mSearchDateEnd.setText(tempdateSrt);
				
			}catch(Exception ex){
				
				Logger.e(BackActivity.TAG, ex.getMessage(), ex);
			}
		}
	};
	
            
    /**
     * Left-pads a one-character string with "0", so "7" becomes "07". Longer strings such as "12",
     * and null, come back unchanged.
     */
    public String changedate(String date)
	{
		String tempdate = null;
		tempdate = date;
		if(date != null)
		{
			int len = date.length();
			if(len == 1)
			{
				tempdate = "0"+date;
			}
		}
		return tempdate;
	}

		private void showTypeDialog(){
			// getView sets the label and centers it on the text1 view of the custom row layout.
			new AlertDialog.Builder(this).setAdapter(
					new ArrayAdapter<String>(this, R.layout.select_dialog_item_cus, R.id.text1, typeText){
					@Override
					public View getView(int position, View convertView, ViewGroup parent){
						View v = super.getView(position, convertView, parent);
						TextView tv  = (TextView)v.findViewById(R.id.text1);
						tv.setText(typeText[position]);
						tv.setGravity(Gravity.CENTER);
						return v;
					}
					}, new DialogInterface.OnClickListener() {
			
					@Override
					public void onClick(DialogInterface dialog, int which) {
								
						// which is the tapped index; it selects both the label and the matching
						// id. Choosing a type does not start a search.
						mTextSearchType.setText(typeText[which]);	
						type	= typeId[which];
					}
			}).show();		
		}
		
				@Override
				protected void onDestroy() {
					super.onDestroy();						
				}

		/**
		 * Builds the GET URL from the current filters, the page number and the session token, then
		 * queues it on the shared Volley queue. Results arrive on the listeners below.
		 */
		public void requestSearchFriends(String searchText) {
			
			String typeStr = "";
			if(type != 0)
			{
				typeStr = String.valueOf(type);
			}
			
			// Only the keyword and the two dates are URL-encoded; actorId and typeStr are appended
			// as they are.
			String text = URLEncoder.encode(searchText);	

			String urlString = PropUtils.getApiHost(this)+ "/v2/lecture/queryList"
							+ "?page="+mPage+"&size="+PAGE_SIZE+"&topic="+text+"&avatar="
							+ actorId + "&categoryId="+typeStr+"&startDay="+URLEncoder.encode(startDateStr)+"&endDay="+URLEncoder.encode(endDateStr)+ "&token="
							+ SessionContext.getInstance(this).getToken();
			// The progress bar stays visible until one of the two callbacks hides it.
			mProgress.setVisibility(View.VISIBLE);
			JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET,
					urlString, null, new Response.Listener<JSONObject>() {

						@Override
						public void onResponse(JSONObject response) {
							
							mProgress.setVisibility(View.GONE);
							// optJSONArray gives null when "content" is missing or not an array;
							// in that case the list, hasMore and the swipe indicators are left as
							// they were.
							JSONArray data = response.optJSONArray("content");
							if (data != null) {
								int currentSize =  data.length();
								groupLectureList.addAll(GroupLecture.fromJsonArray(data));
								
								// With PAGE_SIZE 10, a page of 7 items ends paging. A page of
								// exactly 10 keeps it going, so the next pull may return an empty
								// page.
								if ( currentSize < PAGE_SIZE) {
									hasMore = false;
								} else {
									hasMore = true;
								}
								adapter.setItems(groupLectureList);
								adapter.notifyDataSetChanged();
								mSwipeLayout.setRefreshing(false);
								mSwipeLayout.setLoading(false);
								
							}
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							
							mSwipeLayout.setRefreshing(false);
							mSwipeLayout.setLoading(false);
							mProgress.setVisibility(View.GONE);
							// Undoes the increment from onLoad so the next pull asks for the same
							// page again; the guard keeps a failed first search from going below
							// page 0.
							if (mPage > 0) {
								mPage--;
							}
							Log.e(tag, "VolleyError",error.getCause());

						}
					});
			// Tags the request with this activity so the queue can cancel it by tag.
			request.setTag(this);
			// 2500 ms first timeout and up to 3 retries. With multiplier 2.0, Volley grows each
			// timeout by twice itself: 2500, 7500, 22500, 67500 ms.
			request.setRetryPolicy(new DefaultRetryPolicy(2500, 3,
					2.0f));
			// Caching is off, so each page is fetched fresh from the server.
			request.setShouldCache(false);
			VolleySingleton.getInstance(this).addToRequestQueue(request);
		}
}
