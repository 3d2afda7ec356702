/*
 * Lets the user pick one of nineteen industry entries from a checkbox list and saves the chosen
 * entry's id to the server. onCreate reads the intent extras, and initMenu builds the entries and
 * preselects the current value. Row clicks keep at most one row checked and keep chooseId in step
 * with it. The save button starts SetUserIndustryInfoTask, an inner class that reads the
 * activity's type, avatarId and chooseId state and reports the outcome with a toast.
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

public class EditJobSpecialtyActivity extends BackActivity {

    public static final String TAG = "EditJobSpecialtyActivity";

    /**
     * Single list instance shared with the adapter; clicks change its items in place, so the view
     * updates only after notifyDataSetChanged.
     */
    private List<CheckBoxListItem> mListItem;
    private CheckBoxListItemAdapter mAdapter = null;
    private ListView mListView;
    private Button mButton;
    /**
     * Id of the checked entry, set by initMenu's preselection and by row clicks; null or empty
     * means nothing is chosen.
     */
    private String chooseId;

    /**
     * 1 selects avatar mode, which uses avatarId and the intent's current value; any other value,
     * including the default 0, edits the account's own profile.
     */
    private int type;
    private Long avatarId;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.checkbox_list_activity);
        setTitle(R.string.title_edit_hangye);

        type = getIntent().getIntExtra(".edit_user_type", 0);
        avatarId = getIntent().getLongExtra(".edit_avatar_id", 0);

        mListView = (ListView) findViewById(R.id.list_view);
        mButton = (Button) findViewById(R.id.save_checkbox_list);

        mListItem = new ArrayList<CheckBoxListItem>();
        mAdapter = new CheckBoxListItemAdapter(this);

        // The list was created empty on the line above, so initMenu always runs here.
        if (mListItem == null || mListItem.size() == 0) {
            // 初始化数组值
            initMenu();
        }

        if (mListItem != null) {
            mAdapter.setItemList(mListItem);
            mListView.setAdapter(mAdapter);
            mAdapter.notifyDataSetChanged();
        }

        /***
         * ListView的点击事件
         */
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                // Tapping the checked row unchecks it and empties chooseId. Tapping any other row
                // clears all checks first, so only one stays checked. Example: row 2 is checked
                // and row 5 is tapped; clearCheck unchecks row 2, row 5 is checked and chooseId
                // becomes "5006", the id at index 5.
                if (mListItem.get(position).isChecked()) {
                    mListItem.get(position).setChecked(false);
                    chooseId = "";
                } else {
                    clearCheck();
                    mListItem.get(position).setChecked(true);
                    chooseId = mListItem.get(position).getId();
                }
                // Only the model changed, so the list must be told to redraw its checkboxes.
                mAdapter.notifyDataSetChanged();
            }
        });

        /**
         * Button的点击事件
         */
        mButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // With no selection the click does nothing and gives no feedback.
                if (StringKit.isNotEmpty(chooseId)) {
                    new SetUserIndustryInfoTask(chooseId).execute();
                }
            }
        });
    }

    /**
     * Adds the entries in a fixed order, with fixed ids and names from string resources. It then
     * checks the entry whose display name equals the current value. Matching is by name, not id,
     * so a stored value that differs from every resource string leaves nothing checked.
     */
    private void initMenu() {
        // 得到用户信息
        String hangye = "";
        // Cached profile stored under a key ending in the account number; if it or its base info
        // is missing, hangye stays empty and nothing is preselected outside avatar mode.
        UserInfo mUserInfo = (UserInfo) FileKit.getObject(this, "preference_local_userinfo" + SessionContext.getInstance(this).getAccountNO());
        if(mUserInfo != null) {
            UserInfo.BaseUserInfo baseUserInfo = mUserInfo.getBaseUserInfo();
            if(baseUserInfo != null) {
                hangye = baseUserInfo.getJobspecialty();
            }
        }

        // 添加所有行业
        mListItem.add(new CheckBoxListItem("5001",
                getString(R.string.text_hangye1), false));
        mListItem.add(new CheckBoxListItem("5002",
                getString(R.string.text_hangye2), false));
        mListItem.add(new CheckBoxListItem("5003",
                getString(R.string.text_hangye3), false));
        mListItem.add(new CheckBoxListItem("5004",
                getString(R.string.text_hangye4), false));
        mListItem.add(new CheckBoxListItem("5005",
                getString(R.string.text_hangye5), false));
        mListItem.add(new CheckBoxListItem("5006",
                getString(R.string.text_hangye6), false));
        mListItem.add(new CheckBoxListItem("5007",
                getString(R.string.text_hangye7), false));
        mListItem.add(new CheckBoxListItem("5008",
                getString(R.string.text_hangye8), false));
        mListItem.add(new CheckBoxListItem("5009",
                getString(R.string.text_hangye9), false));
        mListItem.add(new CheckBoxListItem("5010",
                getString(R.string.text_hangye10), false));
        mListItem.add(new CheckBoxListItem("5011",
                getString(R.string.text_hangye11), false));
        mListItem.add(new CheckBoxListItem("5012",
                getString(R.string.text_hangye12), false));
        mListItem.add(new CheckBoxListItem("5013",
                getString(R.string.text_hangye13), false));
        mListItem.add(new CheckBoxListItem("5014",
                getString(R.string.text_hangye14), false));
        mListItem.add(new CheckBoxListItem("5015",
                getString(R.string.text_hangye15), false));
        mListItem.add(new CheckBoxListItem("5016",
                getString(R.string.text_hangye16), false));
        mListItem.add(new CheckBoxListItem("5017",
                getString(R.string.text_hangye17), false));
        mListItem.add(new CheckBoxListItem("5018",
                getString(R.string.text_hangye18), false));
        mListItem.add(new CheckBoxListItem("5019",
                getString(R.string.text_hangye19), false));


        // Avatar mode takes the current name from the intent's text extra instead of the cached
        // profile.
        if (type == 1) {
            String content = getIntent().getStringExtra(".edit_text_content");
            if(StringKit.isNotEmpty(content)) {
                // 设置当前选择值
                for (int i = 0; i < mListItem.size(); i++) {
                    CheckBoxListItem item = mListItem.get(i);
                    // The loop does not stop at the first match, so if two names were equal,
                    // chooseId would take the later entry's id.
                    if (item.getName().equals(content)) {
                        mListItem.get(i).setChecked(true);
                        chooseId = mListItem.get(i).getId();
                    }
                }
            }
        } else {
            if(StringKit.isNotEmpty(hangye)) {
                // 设置当前选择值
                for (int i = 0; i < mListItem.size(); i++) {
                    CheckBoxListItem item = mListItem.get(i);
                    if (item.getName().equals(hangye)) {
                        mListItem.get(i).setChecked(true);
                        chooseId = mListItem.get(i).getId();
                    }
                }
            }
        }
    }

    /**
     * Unchecks every entry; used before checking a new row to keep the selection single.
     */
    private void clearCheck() {
        if (mListItem != null) {
            for (int i = 0; i < mListItem.size(); i++) {
                mListItem.get(i).setChecked(false);
            }
        }
    }

    /**
     * Sends one chosen id; the code is fixed at construction, so later clicks do not change a task
     * already running.
     */
    class SetUserIndustryInfoTask extends
            AsyncTask<Void, Void, ServiceCallback> {

        private String code;

        public SetUserIndustryInfoTask(String code) {
            this.code = code;
        }

        @Override
        protected ServiceCallback doInBackground(Void... params) {
            // Any exception is logged and turned into null, which onPostExecute shows as a network
            // failure.
            try {
                // 得到响应
                if(type == 1) {
                    // The field key differs by mode: "jobSpecialty" for avatars, "jobspecialty"
                    // for the own profile.
                    return ServiceManager.editMyAvatarUserNew(EditJobSpecialtyActivity.this, avatarId,
                            "jobSpecialty", code);
                } else {
                    return ServiceManager.editMyUserInfo(EditJobSpecialtyActivity.this,
                            "jobspecialty", code);
                }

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
            // Three outcomes: success saves and closes, a server refusal shows the server's
            // message, and null shows the network failure text.
            if (result != null) {
                if (result.isSuccess()) {
                    MyToast.show(R.string.msg_save_succeed);
                    // RESULT_OK tells the starting activity that the save went through before this
                    // screen closes.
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
