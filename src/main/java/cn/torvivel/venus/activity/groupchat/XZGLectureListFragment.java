/*
 * Lists lectures stored in the local ORMLite database for the signed-in user, filtered by the
 * process and type passed through newInstance arguments. onResume builds the shared where clause
 * and the row count, then getData loads pages of PAGE_SIZE rows. startQuery fetches each page with
 * limit/offset and wraps it in a Spring Data Page, whose hasNext decides whether a bottom pull
 * loads more. Pulling down reloads from page 0, and so does returning from the detail screen with
 * RESULT_OK.
 */
package cn.torvivel.venus.activity.groupchat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.torvivel.venus.R;
import cn.torvivel.venus.domain.orm.Lecture;
import cn.torvivel.venus.swiperefreshandload.view.SwipeRefreshLayout;
import cn.torvivel.venus.util.SessionContext;
import cn.torvivel.venus.xzg.XZGFragment;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;

public class XZGLectureListFragment extends XZGFragment {

	/**
	 * 讲座流程
	 */
	public static final String KEY_LECTURE_PROCESS            = ".lecture_process";
	
	/**
	 * 身份
	 */
	public static final String KEY_PRINCIPAL_TYPE            = ".principal_type";
	
	private String process;
	
	private int type;
	
	private final String TAG = this.getClass().getSimpleName();
	
	private final static int REQUEST_REFRESH = 100;
	
	private ListView mListView;
	private View mEmptyView;
	
	/**
	 * Built during field initialization; it routes row clicks to onLectureItemClick.
	 */
	AdapterView.OnItemClickListener itemClick = XZGLectureItemClickListener.create(this);
	
	/**
	 * Sends the lecture id as a string and opens the detail screen for a result, so a RESULT_OK
	 * return reloads the list in onActivityResult.
	 */
	final void onLectureItemClick(AdapterView parent, View view, int position, long id) {
		Lecture data = (Lecture) parent.getItemAtPosition(position);
		Intent intent = new Intent(getActivity(), GroupInfoDetailActivity.class);
		intent.putExtra(".group_lecture_id", data.getLectureId().toString());//用于同时到该id界面
		startActivityForResult(intent, REQUEST_REFRESH);
	}
	
	private XZGLectureAdapter adapter = new XZGLectureAdapter(getActivity());
	/**
	 * The list handed to the adapter at 607; getData(true) clears it and refreshListView appends
	 * each page to it.
	 */
	private List<Lecture> data = new ArrayList<Lecture>();
	/**
	 * The most recently queried page; onLoad reads hasNext from it and getData reads nextPageable
	 * from it, so load-more depends on an earlier query.
	 */
	private Page<Lecture> page;
	
	 /**
	 * add the SwipeRefreshLayout.
	 */
	 private SwipeRefreshLayout mSwipeLayout;
	 private Pageable pageable;
	 
	 private static final int PAGE_SIZE = 10;
	 private QueryBuilder<Lecture, Long> builder;
	 private Where<Lecture, Long> where;
	 /**
	  * Counted in onResume and given to PageImpl. For example, with total 23 and PAGE_SIZE 10, the
	  * page at offset 20 returns 3 rows and hasNext is false.
	  */
	 private long total;

	/**
	 * The arguments are read back in onCreate, which a host must let run before onResume uses
	 * them.
	 */
	public static Fragment newInstance(String process, int type) {
		
		XZGLectureListFragment mInstance = new XZGLectureListFragment();
      	Bundle bundle = new Bundle();
      	bundle.putString(KEY_LECTURE_PROCESS, process);
      	bundle.putInt(KEY_PRINCIPAL_TYPE, type);
      	mInstance.setArguments(bundle);
      	return mInstance;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		process =  getArguments().getString(KEY_LECTURE_PROCESS);
		type =  getArguments().getInt(KEY_PRINCIPAL_TYPE);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.my_group_listview, null);
		mListView = (ListView) view.findViewById(R.id.my_group_list);
		mEmptyView = view.findViewById(R.id.list_empty_view);
		mListView.setEmptyView(mEmptyView);
		
		mSwipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.my_group_swipe_container);
		 // Set the color scheme of the SwipeRefreshLayout by providing
        // 4 color resource ids
		mSwipeLayout.setColor(android.R.color.holo_blue_light,
				android.R.color.holo_orange_light,
				android.R.color.holo_green_light,
				android.R.color.holo_blue_light);
		mSwipeLayout.setMode(SwipeRefreshLayout.Mode.BOTH);
		 mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
             @Override
             public void onRefresh() {
            	 // Refresh items
            	 mSwipeLayout.setRefreshing(true);
            	 // getData runs the query on this thread and returns only when it is done, so the
            	 // indicator can be cleared right after.
            	 getData(true);
            	 mSwipeLayout.setRefreshing(false);
             }

         });
         
         mSwipeLayout.setOnLoadListener(new SwipeRefreshLayout.OnLoadListener() {
 			
 			@Override
 			public void onLoad() {
 				// Load more items
 				if (page.hasNext() ) {
 					mSwipeLayout.setLoading(true);
 					getData(false);
 				} else {
 					mSwipeLayout.setLoading(false);
 				}
 			}
 		});

		adapter = new XZGLectureAdapter(getActivity(), data);
		mListView.setAdapter(adapter);
		mListView.setOnItemClickListener(itemClick);
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		try {
			Long userId = SessionContext.getInstance(getActivity()).getAccountNO();
			// The builder, the where clause and the count are rebuilt on every resume, so database
			// changes made while the fragment was away show up afterwards.
			this.builder = this.getDatabaseHelper().getLectureDao().queryBuilder();
			where = builder.where().eq("user_id", userId).and().eq("process", process).and().eq("type", type);
			total = where.countOf();
			
			getData(true);
			
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == REQUEST_REFRESH && resultCode == Activity.RESULT_OK) {
			getData(true);
		}
	}

	private void getData(boolean refresh){
		
		try {
			// The finally block always appends the current page and clears both indicators, even
			// when the query throws.
			mSwipeLayout.setLoading(true);
			
			if (refresh) {
				// A refresh starts at page 0; otherwise the next pageable moves the offset forward
				// by one page size.
				pageable = new PageRequest(0, PAGE_SIZE);
				data.clear();
			} else {
				pageable = page.nextPageable();				
			}

			startQuery();
			
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			
			refreshListView();
			
			mSwipeLayout.setRefreshing(false);
			mSwipeLayout.setLoading(false);
		}
		
		
	}
	
	private void startQuery() throws SQLException {
		// The offset is the page number times the page size; page 2 of 10 starts at row 20.
		long offset = pageable.getOffset();
		long limit = pageable.getPageSize();
		
		// reset clears the builder's earlier limit, offset and where clause, which is why the
		// shared where is attached again below.
		builder.reset();
		builder = builder.limit(limit).offset(offset);
		
		builder.setWhere(where);
		
		List<Lecture> content = builder.query();
		// Passing total lets hasNext compare against the full row count rather than only this
		// page's size.
		page = new PageImpl<Lecture>(content, pageable, total);		
	}
	
	private void refreshListView() {
		// Appends the newest page to the shared list and tells the adapter to redraw.
		data.addAll(page.getContent());
		adapter.notifyDataSetChanged();
	}
	
}
