/*
 * Shows the twelve zodiac options as a checkbox list and saves the chosen one to the user's
 * profile. initMenu builds items with ids 1001 to 1012 and pre-checks any item whose display name
 * equals the zodiac in the cached UserInfo. Clicking an item clears the others and records its id
 * in chooseId. The save button sends that id as the "zodiac" field in a background task, then
 * returns RESULT_OK on success.
 */
package cn.torvivel.venus.activity.user;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import cn.torvivel.venus.R;
import cn.torvivel.venus.activity.BackActivity;
import cn.torvivel.venus.data.ServiceManager;
import cn.torvivel.venus.domain.ServiceCallback;
import cn.torvivel.venus.domain.UserInfo;
import cn.torvivel.venus.util.SessionContext;

import com.weldefen.framework.kit.FileKit;
import com.weldefen.framework.kit.StringKit;
import com.weldefen.framework.log.Logger;
import com.weldefen.framework.view.MyToast;

import java.util.ArrayList;
import java.util.List;

public class EditConstellationActivity extends BackActivity {

	public static final String TAG = "EditConstellationActivity";

	private Button mButton;

	private ListView mListView;

	/**
	 * Renders mListItem; the click listener changes item state and then calls notifyDataSetChanged
	 * to redraw.
	 */
	private CheckBoxListItemAdapter mAdapter = null;

	/** 容器 */
	private List<CheckBoxListItem> mListItem;
	/** 选中的value **/
	private String chooseId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.checkbox_list_activity);
		setTitle(R.string.title_edit_xingzuo);

		mListView = (ListView) findViewById(R.id.list_view);
		mButton = (Button) findViewById(R.id.save_checkbox_list);

		// The list is new and empty here, so the size check below passes and initMenu runs on
		// every create.
		mListItem = new ArrayList<CheckBoxListItem>();
		mAdapter = new CheckBoxListItemAdapter(this);

		if (mListItem == null || mListItem.size() == 0) {
			initMenu();
		}

		if (mListItem != null) {
			mAdapter.setItemList(mListItem);
			mListView.setAdapter(mAdapter);
			mAdapter.notifyDataSetChanged();
		}

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Tapping the checked item unchecks it and empties chooseId, which makes the save
				// button do nothing. Tapping another item clears all checks first. For example, if
				// 1003 is checked and 1005 is tapped, only 1005 stays checked and chooseId becomes
				// "1005".
				if (mListItem.get(position).isChecked()) {
					mListItem.get(position).setChecked(false);
					chooseId = "";
				} else {
					clearCheck();
					mListItem.get(position).setChecked(true);
					chooseId = mListItem.get(position).getId();
				}
				mAdapter.notifyDataSetChanged();
			}
		});

		mButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With nothing chosen, the tap sends no request and shows no message.
				if (StringKit.isNotEmpty(chooseId)) {
					new SetUserXingzuoTask(chooseId).execute();
				}
			}
		});
	}

	private void initMenu() {
		// Stays empty when there is no cached user or base info, leaving every item unchecked and
		// chooseId unset.
		String xingzuo = "";
		UserInfo mUserInfo = (UserInfo) FileKit.getObject(this,
				"preference_local_userinfo"
						+ SessionContext.getInstance(this).getAccountNO());
		if (mUserInfo != null) {
			UserInfo.BaseUserInfo mBaseUserInfo = mUserInfo.getBaseUserInfo();
			if (mBaseUserInfo != null) {
				xingzuo = mBaseUserInfo.getZodiac();
			}
		}

		mListItem.add(new CheckBoxListItem("1001",
				getString(R.string.text_xingzuo1), false));
		mListItem.add(new CheckBoxListItem("1002",
				getString(R.string.text_xingzuo2), false));
		mListItem.add(new CheckBoxListItem("1003",
				getString(R.string.text_xingzuo3), false));
		mListItem.add(new CheckBoxListItem("1004",
				getString(R.string.text_xingzuo4), false));
		mListItem.add(new CheckBoxListItem("1005",
				getString(R.string.text_xingzuo5), false));
		mListItem.add(new CheckBoxListItem("1006",
				getString(R.string.text_xingzuo6), false));
		mListItem.add(new CheckBoxListItem("1007",
				getString(R.string.text_xingzuo7), false));
		mListItem.add(new CheckBoxListItem("1008",
				getString(R.string.text_xingzuo8), false));
		mListItem.add(new CheckBoxListItem("1009",
				getString(R.string.text_xingzuo9), false));
		mListItem.add(new CheckBoxListItem("1010",
				getString(R.string.text_xingzuo10), false));
		mListItem.add(new CheckBoxListItem("1011",
				getString(R.string.text_xingzuo11), false));
		mListItem.add(new CheckBoxListItem("1012",
				getString(R.string.text_xingzuo12), false));
		if (StringKit.isNotEmpty(xingzuo)) {
			for (int i = 0; i < mListItem.size(); i++) {
				CheckBoxListItem item = mListItem.get(i);
				// Matches on the display text, not the id. If several names matched, all of them
				// would be checked and chooseId would hold the last one.
				if (item.getName().equals(xingzuo)) {
					mListItem.get(i).setChecked(true);
					chooseId = mListItem.get(i).getId();
				}
			}
		}
	}

	/**
	 * Unchecks every item without changing chooseId; the click listener sets chooseId right after
	 * calling this.
	 */
	private void clearCheck() {
		if (mListItem != null) {
			for (int i = 0; i < mListItem.size(); i++) {
				mListItem.get(i).setChecked(false);
			}
		}
	}

	class SetUserXingzuoTask extends AsyncTask<Void, Void, ServiceCallback> {

		private String code;

		public SetUserXingzuoTask(String code) {
			this.code = code;
		}

		@Override
		protected ServiceCallback doInBackground(Void... params) {
			ServiceCallback callback = null;
			try {
				// Sends the item id, such as "1005", rather than the display name.
				callback = ServiceManager.editMyUserInfo(
						EditConstellationActivity.this, "zodiac", code);
			} catch (Exception e) {
				Logger.e(TAG, e.getMessage(), e);
			}
			return callback;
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
					setResult(RESULT_OK);
					finish();
				} else {
					result.getMessage();
					MyToast.show(result.getMessage());
				}
			} else {
				MyToast.show(R.string.msg_network_fail);
			}
		}
	}
}
