/*
 * Lets the user pick at most one entry from one of two lists and hands the pick to
 * AvatarHeadNameActivity. One list is the "avatar_org" data dictionary (mType 0); the other is the
 * local areas the user has entered (mType 1). The two top buttons switch mType, clear the
 * selection and start the matching AsyncTask, whose onPostExecute replaces mListItem and gives it
 * to the shared adapter. Item clicks keep chooseId and chooseName in step with the one checked
 * item. When the started activity returns RESULT_OK, this screen returns RESULT_OK too and closes.
 */
package cn.torvivel.venus.activity.localarea;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import cn.torvivel.venus.R;
import cn.torvivel.venus.activity.AvatarHeadNameActivity;
import cn.torvivel.venus.activity.BackActivity;
import cn.torvivel.venus.activity.user.CheckBoxListItem;
import cn.torvivel.venus.activity.user.CheckBoxListItemAdapter;
import cn.torvivel.venus.data.ServiceManager;
import cn.torvivel.venus.data.ServiceManagerLocalArea;
import cn.torvivel.venus.domain.DataDictionaryList;
import cn.torvivel.venus.domain.LocalArea;
import cn.torvivel.venus.domain.LocalAreaList;

import com.weldefen.framework.kit.StringKit;
import com.weldefen.framework.log.Logger;
import com.weldefen.framework.view.MyToast;

import java.util.ArrayList;
import java.util.List;

public class ChooseAvatarOrgNewActivity extends BackActivity {
	
	public static final String TAG = "ChooseAvatarOrgActivity";

	/**
	 * Request code for AvatarHeadNameActivity; onActivityResult acts only on this value.
	 */
	private int REQUEST_CODE_CREATE = 100;

	private ListView mListView;
	private LinearLayout mTaRemind;
	private View mEmptyView;
	private CheckBoxListItemAdapter mAdapter = null;
	private List<CheckBoxListItem> mListItem;
	private Button mButton;
	/**
	 * 0 means the dictionary list is showing and 1 means the user's local areas; it picks the
	 * extra key on confirm and whether confirming with nothing chosen is allowed.
	 */
	private int mType = 0;
	/**
	 * Read from the ".avatar_org_id" extra as a name, not an id; when non-empty, GetOrgListTask
	 * pre-checks dictionary items whose name equals it.
	 */
	private String orgName;
	private Long avatarId;
	/**
	 * An empty string or null means nothing is chosen; item clicks and pre-checking set these, and
	 * tab switches reset them.
	 */
	private String chooseId, chooseName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choose_avatar_org_new_activity);
		this.myGroupTop.setVisibility(View.VISIBLE);
		mTvText.setVisibility(View.GONE);
		this.myGroupTopButton1.setText("TA社区");
		this.myGroupTopButton2.setText("我的专区");
		myGroupTopButton1.setPadding(40, 0, 40, 0);
		myGroupTopButton1.setOnClickListener(onClick);
		myGroupTopButton2.setOnClickListener(onClick);
		orgName = getIntent().getStringExtra(".avatar_org_id");
		avatarId = getIntent().getLongExtra(".edit_avatar_id", 0L);
		mEmptyView = findViewById(R.id.list_empty_view);
		mTaRemind = (LinearLayout) findViewById(R.id.choose_org_ta_remind);
		mListView = (ListView) findViewById(R.id.list_view);
		mButton = (Button) findViewById(R.id.save_checkbox_list);
		mButton.setText("确认");
		mListItem = new ArrayList<CheckBoxListItem>();
		mAdapter = new CheckBoxListItemAdapter(this);
		mListView.setAdapter(mAdapter);
		// The reminder is shown at start because the first load below is the dictionary list,
		// matching mType 0.
		mTaRemind.setVisibility(View.VISIBLE);
		new GetOrgListTask().execute();
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Tapping the checked item clears the choice; tapping another calls clearCheck
				// first so only one item stays checked, e.g. item 2 checked, tap item 5: item 2
				// unchecked, item 5 checked, chooseId set to item 5's id.
				if (mListItem.get(position).isChecked()) {
					mListItem.get(position).setChecked(false);
					chooseId = "";
					chooseName = "";
				} else {
					clearCheck();
					mListItem.get(position).setChecked(true);
					chooseId = mListItem.get(position).getId();
					chooseName = mListItem.get(position).getName();
				}
				mAdapter.notifyDataSetChanged();
			}
		});
		mButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With a choice, mType 1 sends the id under ".local_area_id" and mType 0 under
				// ".avatar_org". With no choice, mType 0 still goes on with empty org extras,
				// while mType 1 only shows a toast.
				if (StringKit.isNotEmpty(chooseId)) {
					Intent intent = new Intent(ChooseAvatarOrgNewActivity.this, AvatarHeadNameActivity.class);
					if (mType == 1) {
						intent.putExtra(".local_area_id", chooseId);
					} else {
						intent.putExtra(".avatar_org", chooseId);
					}
					intent.putExtra(".avatar_org_name", chooseName);
					startActivityForResult(intent, REQUEST_CODE_CREATE);
				} else {
					if (mType == 0) {
						Intent intent = new Intent(ChooseAvatarOrgNewActivity.this, AvatarHeadNameActivity.class);
						intent.putExtra(".avatar_org", "");
						intent.putExtra(".avatar_org_name", "");
						startActivityForResult(intent, REQUEST_CODE_CREATE);
					} else {
						MyToast.show("请先选择一个机构");
					}
				}
			}
		});
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any other result, such as the user backing out, leaves this list open.
		if (requestCode == REQUEST_CODE_CREATE) {
			if (resultCode == Activity.RESULT_OK) {
				setResult(Activity.RESULT_OK);
				finish();
			}
		}
	}
	
	private void initMenu() {
	}
	
	View.OnClickListener onClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.group_top_radio_1:
				//TA社区
				if (mType==1) {
					mType = 0;
					chooseId = "";
					chooseName = "";
					// Only the local area tab uses mEmptyView, so an empty area list shows a
					// placeholder while the dictionary tab shows the reminder instead.
					ChooseAvatarOrgNewActivity.this.mListView.setEmptyView(null);
					ChooseAvatarOrgNewActivity.this.mTaRemind.setVisibility(View.VISIBLE);
					new GetOrgListTask().execute();
				}
				break;
			case R.id.group_top_radio_2:
				//我的专区
				if (mType==0) {
					mType = 1;
					chooseId = "";
					chooseName = "";
					ChooseAvatarOrgNewActivity.this.mListView.setEmptyView(mEmptyView);
					ChooseAvatarOrgNewActivity.this.mTaRemind.setVisibility(View.GONE);
					new GetMyLocalAreaListTask().execute();
				}
				break;
			}
		}
	};
	
	class GetOrgListTask extends AsyncTask<Void, Void, DataDictionaryList> {

		@Override
		protected DataDictionaryList doInBackground(Void... params) {
			DataDictionaryList list = null;
			try {
				// Any exception leaves list null, which onPostExecute reports as a network
				// failure.
				list = ServiceManager.getDataDictionaryList(ChooseAvatarOrgNewActivity.this, "avatar_org");
			} catch (Exception e) {

			}
			return list;
		}

		@Override
		protected void onPreExecute() {
			showProgress();
		}

		@Override
		protected void onPostExecute(DataDictionaryList result) {
			super.onPostExecute(result);
			hideProgress();
			if (result != null) {
				// mListItem is swapped for the fetched list so the click handler and clearCheck
				// work on the same items the adapter shows.
				mListItem = result.getDicList();
				if (mListItem != null) {
					mAdapter.setItemList(mListItem);
					mListView.setAdapter(mAdapter);
					mAdapter.notifyDataSetChanged();
					if (StringKit.isNotEmpty(orgName)) {
						// The loop does not stop at the first match: if several items share the
						// name, all are checked and chooseId ends as the last match.
						for (int i = 0; i < mListItem.size(); i++) {
							CheckBoxListItem item = mListItem.get(i);
							if (item.getName().equals(orgName)) {
								mListItem.get(i).setChecked(true);
								chooseId = mListItem.get(i).getId();
								chooseName = mListItem.get(i).getName();
							}
						}
					}
				}
			} else {
				MyToast.show(R.string.msg_network_fail);
			}
		}
	}
	
	/**
	 * Unchecks every item in the current list; does nothing when no list has been loaded.
	 */
	private void clearCheck() {
		if (mListItem != null) {
			for (int i = 0; i < mListItem.size(); i++) {
				mListItem.get(i).setChecked(false);
			}
		}
	}
	
	class GetMyLocalAreaListTask extends AsyncTask<String, Integer, LocalAreaList> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected LocalAreaList doInBackground(String... params) {
			LocalAreaList mList = null;
			try {
				// The error is logged and null is returned, which onPostExecute treats like a
				// failed response.
				mList = ServiceManagerLocalArea.getEnteredLocalAreaList(ChooseAvatarOrgNewActivity.this);
			} catch (Exception e) {
				Logger.e("", e.getMessage(), e);
			}
			return mList;
		}

		@Override
		protected void onPostExecute(LocalAreaList result) {
			super.onPostExecute(result);
			// On success each LocalArea becomes a new unchecked CheckBoxListItem holding its id
			// and name. A failed response or a null list clears the current items so the adapter
			// shows nothing.
			if (result != null && result.isSuccess()) {
				List<LocalArea> resultList = result.getLocalAreaList();
				if (resultList != null) {
					mListItem = new ArrayList<CheckBoxListItem>();
					for (int i = 0; i < resultList.size(); i++) {
						LocalArea area = resultList.get(i);
						CheckBoxListItem item = new CheckBoxListItem();
						item.setId(area.getId());
						item.setName(area.getName());
						mListItem.add(item);
					}
					if (mListItem!=null) {
						mAdapter.setItemList(mListItem);
						mAdapter.notifyDataSetChanged();
					} 
				} else {
					if (mListItem!=null) {
						mListItem.clear();
						mAdapter.setItemList(mListItem);
						mAdapter.notifyDataSetChanged();
					} else {
						mAdapter.setItemList(null);
						mAdapter.notifyDataSetChanged();
					}
				}
			} else {
				if (mListItem!=null) {
					mListItem.clear();
					mAdapter.setItemList(mListItem);
					mAdapter.notifyDataSetChanged();
				} else {
					mAdapter.setItemList(null);
					mAdapter.notifyDataSetChanged();
				}
			}
		}
	}
	
}
