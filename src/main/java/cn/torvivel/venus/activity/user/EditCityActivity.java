/*
 * Edits a city string, either for one avatar (type 1, with the avatar id taken from the intent) or
 * for the user's own profile. For an avatar the field starts with text passed in the intent; for
 * the profile it starts with the city from the UserInfo cached under a key built from the account
 * number. Saving runs a background task that calls the matching ServiceManager method. After a
 * successful profile save the task writes the new city back into that cache.
 */
package cn.torvivel.venus.activity.user;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.torvivel.venus.R;
import cn.torvivel.venus.activity.BackActivity;
import cn.torvivel.venus.data.ServiceManager;
import cn.torvivel.venus.domain.ServiceCallback;
import cn.torvivel.venus.domain.UserInfo;
import cn.torvivel.venus.util.SessionContext;

import com.weldefen.framework.kit.FileKit;
import com.weldefen.framework.log.Logger;
import com.weldefen.framework.view.MyToast;

public class EditCityActivity extends BackActivity {
	public static final String TAG = "EditCityActivity";

	private EditText mEtCity;
	private Button mBtnSave;
	private UserInfo mUserInfo;
	private int type;
	private Long avatarId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_city_activity);
		setTitle(R.string.title_edit_city);
		// Only 1 selects the avatar path; any other value, including the 0 default for a missing
		// extra, takes the profile path.
		type = getIntent().getIntExtra(".edit_user_type", 0);
		avatarId =  getIntent().getLongExtra(".edit_avatar_id", 0);
		initViews();
	}

	private void initViews() {

		mEtCity = (EditText) findViewById(R.id.city_edittext);
		mBtnSave = (Button) findViewById(R.id.save_city_btn);

		mBtnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String city = mEtCity.getText().toString();
				// Only a zero-length string is rejected, since the text is not trimmed; the error
				// text is formatted with the screen title.
				if (city.length() == 0) {
					mEtCity.requestFocus();
					mEtCity.setError(getString(R.string.F000001E, getString(R.string.title_edit_city)));
					return;
				}
				// The city is captured when the button is tapped, so later typing does not change
				// what is sent.
				new ChangeCityTask(city).execute();
			}
		});

		if (type == 1 ) {// 用户形象
			String content = getIntent().getStringExtra(".edit_text_content");
			mEtCity.setText(content);
		} else {
			// The key is a fixed prefix plus the account number. If nothing is cached, mUserInfo
			// stays null, the field starts empty, and a successful save skips the cache write.
			mUserInfo = (UserInfo) FileKit.getObject(this, "preference_local_userinfo"+ SessionContext.getInstance(this).getAccountNO());

			if (mUserInfo != null) {
				UserInfo.BaseUserInfo mBaseUserInfo = mUserInfo.getBaseUserInfo();
				if (mBaseUserInfo != null) {
					mEtCity.setText(mBaseUserInfo.getCity());
				}
			}
		}
	}

	class ChangeCityTask extends AsyncTask<Void, Void, ServiceCallback> {
		private String city;

		public ChangeCityTask(String city) {
			this.city = city;
		}

		@Override
		protected ServiceCallback doInBackground(Void... params) {
			ServiceCallback callback = null;
			try {
				if (type == 1 ) {// 用户形象
					callback =  ServiceManager.editMyAvatarUserNew(EditCityActivity.this,avatarId,"city", city);
				}else {
					callback = ServiceManager.editMyUserInfo(EditCityActivity.this, "city", city);
				}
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
					// Writes to the same key that initViews read, so the next read of that key
					// returns the new city. Avatar edits never touch this cache.
					if (type !=1 && mUserInfo != null) {
						mUserInfo.getBaseUserInfo().setCity(city);
						FileKit.save(EditCityActivity.this, mUserInfo,"preference_local_userinfo"+ SessionContext.getInstance(EditCityActivity.this).getAccountNO());
					}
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
