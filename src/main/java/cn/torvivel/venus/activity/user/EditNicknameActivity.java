/*
 * Edits a name, either an avatar's or the account's own, chosen by the type extra. The text field
 * is prefilled from the intent's content extra in avatar mode, or from the locally cached profile
 * otherwise. Save rejects an empty field and otherwise runs ChangeNameTask. On success that task
 * writes the new name back into the cached profile and sets a preference flag, both only for the
 * own profile, and then closes with RESULT_OK.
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
import com.weldefen.framework.kit.PreferenceKit;
import com.weldefen.framework.log.Logger;
import com.weldefen.framework.view.MyToast;

public class EditNicknameActivity extends BackActivity {

    public static final String TAG = "EditNicknameActivity";

    private EditText mEtName;
    private Button mBtnSave;
    /**
     * Loaded only when type is not 1, so it stays null in avatar mode; onPostExecute saves it back
     * under the same key it was read from.
     */
    private UserInfo mUserInfo;

    /**
     * 1 means avatar mode using avatarId; the default 0 means the own profile.
     */
    private int type;
    private Long avatarId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_nickname_activity);
        setTitle(R.string.title_edit_nickname);

        type = getIntent().getIntExtra(".edit_user_type", 0);
        avatarId = getIntent().getLongExtra(".edit_avatar_id", 0);

        initViews();
    }

    private void initViews() {
        mEtName = (EditText) findViewById(R.id.nickname_edittext);
        mBtnSave = (Button) findViewById(R.id.save_nickname_btn);
        mBtnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = mEtName.getText().toString();
                // Only a zero length is rejected; a name of spaces passes and is sent.
                if (name.length() == 0) {
                    mEtName.requestFocus();
                    // The error text fills the field name into a shared "is required" style
                    // template.
                    mEtName.setError(getString(R.string.F000001E,
                            getString(R.string.edit1_nickname)));
                } else {
                    new ChangeNameTask(name).execute();
                }
            }
        });
        // The prefill source depends on the mode; a missing cache leaves the field empty.
        if(type == 1) {
            String content = getIntent().getStringExtra(".edit_text_content");
            mEtName.setText(content);
        } else {
            mUserInfo = (UserInfo) FileKit.getObject(this, "preference_local_userinfo" + SessionContext.getInstance(this).getAccountNO());
            if(mUserInfo != null) {
                mEtName.setText(mUserInfo.getName());
            }
        }
    }

    class ChangeNameTask extends AsyncTask<Void, Void, ServiceCallback> {

        private String name;

        public ChangeNameTask(String name) {
            this.name = name;
        }

        @Override
        protected ServiceCallback doInBackground(Void... params) {
            try {
                ServiceCallback callback = null;
                // The field key is "name" in both modes; only the service call and the avatarId
                // differ.
                if(type == 1) {
                    callback = ServiceManager.editMyAvatarUserNew(EditNicknameActivity.this, avatarId,
                            "name", name);
                } else {
                    callback = ServiceManager.editMyUserInfo(EditNicknameActivity.this,
                            "name", name);
                }
                return callback;
            } catch (Exception e) {
                Logger.e(TAG, e.getMessage(), e);
                return null;
            }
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
                    // The cache is rewritten only for the own profile and only if it was loaded,
                    // so later reads of the cache see the new name.
                    if(type != 1 && mUserInfo != null) {
                        mUserInfo.setName(name);
                        FileKit.save(EditNicknameActivity.this, mUserInfo, "preference_local_userinfo" + SessionContext.getInstance(EditNicknameActivity.this).getAccountNO());
                    }
                    MyToast.show(R.string.msg_save_succeed);
                    if(type != 1) {
                        // Stores the boolean preference "head_icon_updated" as true after a
                        // successful own-profile save.
                        PreferenceKit.putBoolean(EditNicknameActivity.this, "head_icon_updated", true);
                    }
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
