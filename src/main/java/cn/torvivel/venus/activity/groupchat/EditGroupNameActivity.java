/*
 * Edits a group's topic on a screen prefilled with the current text passed in the intent. An empty
 * entry is refused with a field error. Otherwise ChangeNameTask sends the text as field "topic"
 * along with the group and avatar ids. On success it sets RESULT_OK and finishes, and the caller
 * uses that result to reload the group.
 */
package cn.torvivel.venus.activity.groupchat;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.torvivel.venus.R;
import cn.torvivel.venus.activity.BackActivity;
import cn.torvivel.venus.data.ServiceManagerGroup;
import cn.torvivel.venus.domain.ServiceCallback;

import com.weldefen.framework.log.Logger;
import com.weldefen.framework.view.MyToast;

/**
 * 群聊修改名称
 */
public class EditGroupNameActivity extends BackActivity {

	public final static String TAG = "EditGroupNameActivity";

	private TextView mRemind;
	private EditText mEtName;
	private Button mBtnSave;
	private String groupId;
	private String avatarId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_nickname_activity);
		setTitle("讲座主题");
		groupId = getIntent().getStringExtra(".group_lecture_id");
		avatarId=getIntent().getStringExtra(".edit_avatar_id");
		initViews();
	}

	private void initViews() {
		mRemind = (TextView) findViewById(R.id.nickname_remind);
		mRemind.setText("主题");
		mEtName = (EditText) findViewById(R.id.nickname_edittext);
		mBtnSave = (Button) findViewById(R.id.save_nickname_btn);
		mBtnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String name = mEtName.getText().toString();
				// An empty name focuses the field and shows an error, and nothing is sent.
				if (name.length() == 0) {
					mEtName.requestFocus();
					mEtName.setError(getString(R.string.F000001E, "讲座主题"));
				} else {
					new ChangeNameTask(name).execute();
				}
			}
		});
        String content=getIntent().getStringExtra(".edit_text_content");
        mEtName.setText(content);
	}

	class ChangeNameTask extends AsyncTask<Void, Void, ServiceCallback> {

		private String name;

		public ChangeNameTask(String name) {
			this.name = name;
		}

		@Override
		protected ServiceCallback doInBackground(Void... arg0) {
			ServiceCallback callback = null;
			try {
				// Sends the edit under field name "topic". If an exception is thrown, the task
				// returns null.
				callback = ServiceManagerGroup.editMyGroup(EditGroupNameActivity.this, avatarId, groupId, "topic", name);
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
			// A null result means the call failed or threw and shows the network-failure toast. A
			// failed response shows the server message, and a successful one sets RESULT_OK and
			// closes the screen.
			if (result != null) {
				if (result.isSuccess()) {
					MyToast.show(R.string.msg_save_succeed);
					setResult(RESULT_OK);
					finish();
				} else {
					MyToast.show(result.getMessage());
				}
			} else {
				MyToast.show(R.string.msg_network_fail);
			}
		}

	}

}
