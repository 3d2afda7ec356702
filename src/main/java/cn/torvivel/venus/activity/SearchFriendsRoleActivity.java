/*
 * Lets the user pick one role from a server-provided dictionary list and returns its id and name.
 * GetRoleListTask loads the list off the UI thread, then fills the adapter and calls initMenu to
 * pre-check the role the caller passed in. Tapping a row toggles it and clears other checks so a
 * single choice remains, and the confirm button returns chooseId and chooseName with RESULT_OK;
 * both are null if nothing was chosen or preselected.
 */
package cn.torvivel.venus.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import cn.torvivel.venus.R;
import cn.torvivel.venus.activity.user.CheckBoxListItem;
import cn.torvivel.venus.activity.user.CheckBoxListItemAdapter;
import cn.torvivel.venus.data.ServiceManager;
import cn.torvivel.venus.domain.DataDictionaryList;

import com.weldefen.framework.kit.StringKit;
import com.weldefen.framework.view.MyToast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SearchFriendsRoleActivity extends BackActivity{
	
	public static final String TAG = "SearchFriendsRoleActivity";
	
	private CheckBoxListItemAdapter mAdapter = null;
	private ListView mListView;
	/**
	 * Empty until the task replaces it with the loaded dictionary list.
	 */
	private List<CheckBoxListItem> mListItem;
	private Button mButton;
	private Set<String> chooseSet = null;
	private Set<String> chooseTextSet = null;
	private String chooseId;
	private String chooseName;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.checkbox_list_activity);
		setTitle("好友角色");
		
		chooseSet = new HashSet<String>();
		chooseTextSet = new HashSet<String>();
		
		mListView = (ListView)findViewById(R.id.list_view);
		mButton = (Button)findViewById(R.id.save_checkbox_list);
		mButton.setText("确定");
		
		mListItem = new ArrayList<CheckBoxListItem>();
		mAdapter = new CheckBoxListItemAdapter(this);
		
		new GetRoleListTask().execute();
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Tapping the checked row unchecks it and empties the choice, so confirming
				// returns empty strings.
				if (mListItem.get(position).isChecked()) {
					mListItem.get(position).setChecked(false);
					chooseId="";
					chooseName = "";
				}else{
					// Clears every check first so only the tapped row stays selected.
					clearCheck();
					mListItem.get(position).setChecked(true);
					chooseId = mListItem.get(position).getId();
					chooseName = mListItem.get(position).getName();
				}
				mAdapter.notifyDataSetChanged();
			}
			
		});
		
		mButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra(".search_role_type", chooseId);
				intent.putExtra(".search_role_type_name", chooseName);
				setResult(RESULT_OK, intent);
				finish();
			}
			
		});
	}
	
	private void clearCheck(){
		if (null != mListItem) {
			for (int i = 0; i < mListItem.size(); i++) {
				mListItem.get(i).setChecked(false);
			}
		}
	}

	/**
	 * Splits the comma-separated ids from the caller and checks each matching item; must run after
	 * mListItem holds the loaded list. With "3,5" both items are checked, and whichever comes
	 * later in the list becomes chooseId and chooseName.
	 */
	private void initMenu() {
		String menuStr = getIntent().getStringExtra(
				".search_role_type");
		String[] menuArray = null;

		if (StringKit.isNotEmpty(menuStr)) {
			if (menuStr.contains(",") == true) {
				menuArray = menuStr.split(",");
			} else {
				menuArray = new String[] { menuStr };
			}
		}

		if (menuArray == null || menuArray.length == 0) {
			return;
		}

		for (int i = 0; i < mListItem.size(); i++) {
			CheckBoxListItem lie = mListItem.get(i);
			{
				for (int j = 0; j < menuArray.length; j++) {
					String choiSur = menuArray[j];
					if (lie.getId().equals(choiSur)) {
						mListItem.get(i).setChecked(true);
						chooseSet.add(mListItem.get(i).getId());
						chooseTextSet.add(mListItem.get(i).getName());
						chooseId = lie.getId();
						chooseName = lie.getName();
					}
				}
			}
		}
	}
 
	
	
	class GetRoleListTask extends AsyncTask<Void, Void, DataDictionaryList> {

		@Override
		protected DataDictionaryList doInBackground(Void... params) {
			DataDictionaryList djbList = null;
			
			try {
				djbList = ServiceManager.getDataDictionaryList(SearchFriendsRoleActivity.this, "user_character");
			} catch (Exception e) {
			}

			return djbList;
		}

		@Override
		protected void onPreExecute() {
			showProgress();
		}

		@Override
		protected void onPostExecute(DataDictionaryList result) {
			super.onPostExecute(result);
			hideProgress();
			if(result != null){
				mListItem = result.getDicList();
				if (mListItem != null) {
					mAdapter.setItemList(mListItem);
					// The adapter is attached only once data has arrived.
					mListView.setAdapter(mAdapter);
					mAdapter.notifyDataSetChanged();
					
					initMenu();
				}
			}else{
				MyToast.show(R.string.msg_network_fail);
			}
		}

	}
}
