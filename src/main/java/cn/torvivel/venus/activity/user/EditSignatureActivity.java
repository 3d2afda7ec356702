/*
 * Edits one free-text profile field chosen by the type extra: 1 is the own self-description, 2 the
 * own job detail, 3 an avatar's self-description and 4 an avatar's job detail. The type picks the
 * title, the empty-field error, the length cap, the counter label, the prefill source and the
 * server field. A TextWatcher keeps a character counter current. ChangeSignatureTask sends the
 * text, updates the local cache for types 1 and 2, and closes with RESULT_OK on success.
 */
package cn.torvivel.venus.activity.user;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.torvivel.venus.R;
import cn.torvivel.venus.activity.BackActivity;
import cn.torvivel.venus.data.ServiceManager;
import cn.torvivel.venus.domain.ServiceCallback;
import cn.torvivel.venus.domain.UserInfo;
import cn.torvivel.venus.util.SessionContext;

import com.weldefen.framework.kit.FileKit;
import com.weldefen.framework.log.Logger;
import com.weldefen.framework.view.MyToast;

public class EditSignatureActivity extends BackActivity {

	public static final String TAG = "EditSignatureActivity";

	private EditText mEtSignature;
	private Button mBtnSave;
	private TextView wordNum;
	private UserInfo mUserInfo;

	private int type;
	private Long avatarId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_signature_activity);
		// The default is 1, unlike the sibling screens, so a missing extra edits the own
		// self-description.
		type = getIntent().getIntExtra(".edit_text_type", 1);
		avatarId = getIntent().getLongExtra(".edit_avatar_id", 0);
		if(type == 1 || type == 3) {
			setTitle(R.string.title_edit_signature);
		} else {
			setTitle(R.string.title_edit_jobdetail);
		}
		initViews();
	}

	private void initViews() {
		mEtSignature = (EditText) findViewById(R.id.qianming_edittext);
		// The watcher is attached before the prefill below, so setText fires it and the counter
		// shows the prefilled length at once.
		mEtSignature.addTextChangedListener(editListener);
		mBtnSave = (Button) findViewById(R.id.save_qianming_btn);
		// wordNum must be found before the prefill, because setText calls change(), which writes
		// to it.
		wordNum = (TextView) findViewById(R.id.qianming_size);
		mBtnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String name = mEtSignature.getText().toString();
				if (name.length() == 0) {
					mEtSignature.requestFocus();
					if(type == 1 || type == 3) {
						mEtSignature.setError(getString(R.string.F000001E,
								getString(R.string.title_edit_signature)));
					} else {
						mEtSignature.setError(getString(R.string.F000001E, getString(R.string.title_edit_jobdetail)));
					}

				} else {
					new ChangeSignatureTask(name).execute();
				}
			}
		});

		// Types 3 and 4, and any other value, prefill from the intent extra; types 1 and 2 read
		// the cached profile, keeping it in mUserInfo for the later write-back.
		if(type != 1 && type != 2) {
			String content = getIntent().getStringExtra(".edit_text_content");
			mEtSignature.setText(content);
		} else {
			mUserInfo = (UserInfo) FileKit.getObject(this, "preference_local_userinfo" + SessionContext.getInstance(this).getAccountNO());
			if(mUserInfo != null) {
				UserInfo.BaseUserInfo mBaseUserInfo = mUserInfo.getBaseUserInfo();
				if(mBaseUserInfo != null) {
					if(type == 1) {
						mEtSignature.setText(mBaseUserInfo.getSelfdescription());
					} else {
						mEtSignature.setText(mBaseUserInfo.getJobdetail());
					}
				}
			}
		}

		// Descriptions are capped at 255 characters and job details at 10. The filters are set
		// after the prefill, so a longer prefilled text is kept as is and only new input is
		// limited.
		if(type == 1 || type == 3) {
			InputFilter[] filters = {new InputFilter.LengthFilter(255)};
			mEtSignature.setFilters(filters);
		} else {
			InputFilter[] filters = {new InputFilter.LengthFilter(10)};
			mEtSignature.setFilters(filters);
		}
	}

	/**
	 * Only onTextChanged does any work; the other two callbacks are required by the interface.
	 */
	TextWatcher editListener = new TextWatcher() {
		@Override
		public void afterTextChanged(Editable s) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			change();
		}

		private void change() {
			// The count is the field's current character length. For example, 7 characters put "7"
			// into the label's format slot.
			int cou = mEtSignature.getText().length();
			String text = null;
			// Job-detail types use their own label; every other type uses the signature label.
			if(type == 2 || type == 4) {
				text = String.format(getString(R.string.text_job_detail_size),
						String.valueOf(cou));
			} else {
				text = String.format(getString(R.string.text_signature_size),
						String.valueOf(cou));
			}
			wordNum.setText(text);
		}
	};

	class ChangeSignatureTask extends
			AsyncTask<Void, Void, ServiceCallback> {

		private String signature;
		public ChangeSignatureTask(String signature) {
			this.signature = signature;
		}

		@Override
		protected ServiceCallback doInBackground(Void... params) {
			try {
				// Each type maps to a service and a field key; a type outside 1 to 4 falls through
				// to null and is shown as a network failure.
				if(type == 1) {
					return ServiceManager.editMyUserInfo(
							EditSignatureActivity.this,
							"selfdescription", signature);
				} else if(type == 2) {
					return ServiceManager.editMyUserInfo(
							EditSignatureActivity.this,
							"jobdetail", signature);
				} else if(type == 3) {
					return ServiceManager.editMyAvatarUserNew(
							EditSignatureActivity.this, avatarId,
							"selfDesc", signature);
				} else if(type == 4) {
					return ServiceManager.editMyAvatarUserNew(
							EditSignatureActivity.this, avatarId,
							"jobDetail", signature);
				}
			} catch (Exception e) {
				Logger.e(TAG, e.getMessage(), e);
			}
			return null;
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
					// Only types 1 and 2 write the cache; in types 3 and 4 mUserInfo was never
					// loaded.
					if(mUserInfo != null && mUserInfo.getBaseUserInfo() != null) {
						// 修改本地缓存信息
						if(type == 1) {
							mUserInfo.getBaseUserInfo().setSelfdescription(signature);
							FileKit.save(EditSignatureActivity.this, mUserInfo, "preference_local_userinfo" + SessionContext.getInstance(EditSignatureActivity.this).getAccountNO());
						} else if(type == 2) {
							mUserInfo.getBaseUserInfo().setJobdetail(signature);
							FileKit.save(EditSignatureActivity.this, mUserInfo, "preference_local_userinfo" + SessionContext.getInstance(EditSignatureActivity.this).getAccountNO());
						}
					}
					MyToast.show(R.string.msg_save_succeed);
					// RESULT_OK tells the starting activity that the save succeeded.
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
