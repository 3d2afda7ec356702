/*
 * Shows a single-choice list of organizations loaded from the "avatar_org" data dictionary and
 * either saves the pick for an avatar or hands it back to the caller. The int extra
 * ".edit_text_type" selects the mode: 1 sends the chosen id to the server through SetOrgTask and
 * finishes on success, while any other value returns the chosen id and name as the activity
 * result. The click handler, the preselection in GetOrgListTask and the confirm button all share
 * chooseId and chooseName. Those fields hold the current selection, or empty strings once the user
 * unchecks it.
 */
package cn.torvivel.venus.activity;

import android.app.Activity;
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
import cn.torvivel.venus.domain.ServiceCallback;

import com.weldefen.framework.kit.StringKit;
import com.weldefen.framework.log.Logger;
import com.weldefen.framework.view.MyToast;

import java.util.ArrayList;
import java.util.List;

public class ChooseAvatarOrgActivity extends BackActivity {
	public static final String TAG = "ChooseAvatarOrgActivity";

	private ListView mListView;
	private List<CheckBoxListItem> mListItem;
	private CheckBoxListItemAdapter mAdapter = null;
	private Button mButton;
	private String orgName;
	//the type is the intent come 1 edit avatarinfo,0  choose OrgInfo
	private int type;
	 private String chooseName;
     private String chooseId;
	 private Long avatarId;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.checkbox_list_activity);
		setTitle(R.string.title_avatar_org);
		// Defaults to 0 when the extra is missing, so callers that pass nothing get the
		// return-a-result mode.
		type =getIntent().getIntExtra(".edit_text_type", 0);
		// The value is compared against item names, not ids, when the list arrives, to decide
		// which item starts checked.
		orgName=getIntent().getStringExtra(".avatar_org_id");
		// Defaults to 0 when absent and is read only by SetOrgTask as the avatar to edit.
		avatarId=getIntent().getLongExtra(".edit_avatar_id", 0l);
		mListView = (ListView) findViewById(R.id.list_view);
		mButton = (Button) findViewById(R.id.save_checkbox_list);
		mButton.setText("确认");
		// Starts empty so that clearCheck works before the load finishes. GetOrgListTask later
		// replaces it with the dictionary's own list.
		mListItem = new ArrayList<CheckBoxListItem>();
		mAdapter = new CheckBoxListItemAdapter(ChooseAvatarOrgActivity.this);
		new GetOrgListTask().execute();
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Tapping the checked item clears the selection. Tapping any other item unchecks
				// everything first, so clicks leave at most one item checked.
				if (mListItem.get(position).isChecked()) {
					mListItem.get(position).setChecked(false);
					chooseId="";
					chooseName="";
				} else {
					clearCheck();

					mListItem.get(position).setChecked(true);
					chooseId=mListItem.get(position).getId();
					chooseName=mListItem.get(position).getName();

				}
				// The items are the same objects the adapter holds, so a notify is enough to
				// redraw the checkboxes.
				mAdapter.notifyDataSetChanged();
			}

		});
		mButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Mode 1 refuses to continue without a choice. The other mode always finishes with
				// RESULT_OK.
				if (type==1){
					if(StringKit.isNotEmpty(chooseId)){
						new SetOrgTask(chooseId).execute();
					}
					else{
						MyToast.show("请选择一个组织机构");
					}

		    	}else {
                    if(StringKit.isNotEmpty(chooseId)){
						Intent intent=new Intent();
						intent.putExtra(".avatar_org",chooseId);
						intent.putExtra(".avatar_org_name",chooseName);
						setResult(Activity.RESULT_OK, intent);
						finish();
                    }
					else{
						// For example, if the user unchecks the preselected item, chooseId is ""
						// and the caller gets an empty ".avatar_org" and no name extra.
						Intent intent=new Intent();
						intent.putExtra(".avatar_org", "");
						setResult(Activity.RESULT_OK, intent);
						finish();
					}

				}


			}

		});

	}

	private void initMenu() {

	}

	/**
	 * Unchecks every item but leaves chooseId and chooseName alone. The caller sets those straight
	 * after.
	 */
	private void clearCheck() {
		if (mListItem != null) {
			for (int i = 0; i < mListItem.size(); i++) {
				mListItem.get(i).setChecked(false);
			}
		}
	}

	/**
	 * Fetches the organization list off the main thread. Any exception is swallowed and yields
	 * null, which onPostExecute reports as a network failure.
	 */
	class GetOrgListTask extends
			AsyncTask<Void, Void, DataDictionaryList> {

		@Override
		protected DataDictionaryList doInBackground(Void... params) {
			DataDictionaryList mOrgList = null;
			try {
				mOrgList = ServiceManager.getDataDictionaryList(ChooseAvatarOrgActivity.this,
						"avatar_org");
				return mOrgList;
			} catch (Exception e) {
			}
			return mOrgList;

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
				// From here the adapter and the click handler share this list object, so
				// setChecked calls on it show up after a notify.
				mListItem = result.getDicList();
				if (mListItem != null) {

					mAdapter.setItemList(mListItem);

					mListView.setAdapter(mAdapter);

					mAdapter.notifyDataSetChanged();

					// Every item whose name equals orgName is checked. If names repeat, the last
					// match wins for chooseId and chooseName.
					if(StringKit.isNotEmpty(orgName)){
						for (int i=0;i<mListItem.size();i++){
							CheckBoxListItem item=    mListItem.get(i);
							if(item.getName().equals(orgName)){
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
	 * Saves the chosen dictionary id as the avatar's "organization" field. It ends the activity
	 * with RESULT_OK and no data only when the server reports success.
	 */
	class SetOrgTask extends  AsyncTask<Void, Void, ServiceCallback> {
		private String code;

		public SetOrgTask(String code){
			this.code=code;
		}
		@Override
		protected ServiceCallback doInBackground(Void... params) {
			ServiceCallback resultCallBack = null;
			try {
				resultCallBack = ServiceManager.editMyAvatarUserNew(ChooseAvatarOrgActivity.this,
						avatarId, "organization", code);
			} catch (Exception e) {
				Logger.e(TAG, e.getMessage(), e);
			}
			return resultCallBack;

		}

		@Override
		protected void onPreExecute() {
			setProgressDialogText(R.string.dialog_please_wait);
			showProgressDialog();
		}

		@Override
		protected void onPostExecute(ServiceCallback result) {
			hideProgressDialog();
			if (result != null) {
				if (result.isSuccess()) {
					MyToast.show(R.string.msg_save_succeed);
					setResult(Activity.RESULT_OK);
					finish();
				} else {
					result.getMessage();
					// A failed save keeps the screen open and shows the server's message.
					MyToast.show(result.getMessage());
				}
			} else {
				MyToast.show(R.string.msg_network_fail);
			}
		}
	}

}
