/*
 * Lets the user edit a group's remarks text. The group id, avatar id and current text come from
 * extras on the launching Intent. The text is shown in an EditText that keeps a live character
 * count in a TextView. On save, non-empty text is sent through ServiceManagerGroup.editMyGroup on
 * a background AsyncTask while a progress dialog is shown. On success the activity returns
 * RESULT_OK and finishes; otherwise it shows a toast with the server's message or a
 * network-failure message.
 */
package cn.torvivel.venus.activity.groupchat;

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
import cn.torvivel.venus.data.ServiceManagerGroup;
import cn.torvivel.venus.domain.ServiceCallback;

import com.weldefen.framework.log.Logger;
import com.weldefen.framework.view.MyToast;

public class EditGroupRemarkActivity extends BackActivity {

    public static final String TAG = "EditGroupRemarkActivity";

    private String groupId;
    private String avatarId;

    private Button mBtnSave;
    private EditText mEtSignature;
    private TextView wordNum;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_signature_activity);
        groupId = getIntent().getStringExtra(".group_lecture_id");
        avatarId = getIntent().getStringExtra(".edit_avatar_id");
        setTitle("讲座介绍");
        // The views are looked up only after setContentView, because findViewById needs the
        // inflated layout.
        initViews();
    }

    private void initViews() {
        mEtSignature = (EditText) findViewById(R.id.qianming_edittext);
        // The watcher is attached before setText below, so loading the preset text already fires
        // onTextChanged and fills in the initial character count.
        mEtSignature.addTextChangedListener(editListener);
        mBtnSave = (Button) findViewById(R.id.save_qianming_btn);
        wordNum = (TextView) findViewById(R.id.qianming_size);
        mBtnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = mEtSignature.getText().toString();
                // Only empty input is rejected here; whitespace-only text passes and is sent as
                // is.
                if (name.length() == 0) {
                    mEtSignature.requestFocus();
                    mEtSignature.setError(getString(R.string.F000001E, "讲座介绍"));
                } else {
                    // A new task is created on each click because an AsyncTask instance can be
                    // executed only once.
                    new ChangeSignatureTask(name).execute();
                }
            }
        });

        // set text
        String content = getIntent().getStringExtra(".edit_text_content");

        mEtSignature.setText(content);
        // setFilters does not re-filter text already present, so a preset text over 100 characters
        // stays as loaded; the cap only stops later edits from making it longer.
        InputFilter[] filters = {new InputFilter.LengthFilter(100)};
        mEtSignature.setFilters(filters);
    }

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
            // length() counts UTF-16 chars; for "abc" this gives 3, and "3" is substituted into
            // the text_signature_size format string.
            int cou = mEtSignature.getText().length();
            String text = String.format(
                    getString(R.string.text_signature_size),
                    String.valueOf(cou));
            wordNum.setText(text);
        }

    };

    class ChangeSignatureTask extends AsyncTask<Void, Void, ServiceCallback> {

        private String signature;

        public ChangeSignatureTask(String signature) {
            this.signature = signature;
        }

        @Override
        protected ServiceCallback doInBackground(Void... params) {
            // It stays null if the service call throws, which onPostExecute reports as a network
            // failure.
            ServiceCallback result = null;
            try {
                // The literal "remarks" picks which group field the service updates with the
                // entered text.
                result = ServiceManagerGroup.editMyGroup(EditGroupRemarkActivity.this, String.valueOf(avatarId), groupId, "remarks",
                        signature);
            } catch (Exception e) {
                Logger.e(TAG, e.getMessage(), e);
            }

            return result;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, so the dialog is up before the request
            // starts.
            setProgressDialogText(R.string.dialog_please_wait);
            showProgressDialog();
        }

        @Override
        protected void onPostExecute(ServiceCallback result) {

            // The dialog is hidden before any branch, so it closes on success, on a server error
            // and on a null result alike.
            hideProgressDialog();

            if (result != null) {
                if (result.isSuccess()) {
                    MyToast.show(R.string.msg_save_succeed);
                    // RESULT_OK tells the caller that the remarks changed on the server.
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
