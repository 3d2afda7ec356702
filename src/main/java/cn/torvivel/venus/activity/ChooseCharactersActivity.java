/*
 * Lets the user pick an avatar prototype from a server list and returns its user id and name once
 * the server allows it. The ".local_area_id" extra, stored in localId, steers both steps. When it
 * is non-empty, the list comes from the local-area service and the permission check uses
 * GetUserCanUseTask. Otherwise the list comes from the general service and the check uses
 * GetTaUserCanUseTask. A RESULT_OK for request code 100 is also passed straight through to this
 * activity's caller.
 */
package cn.torvivel.venus.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import cn.torvivel.venus.R;
import cn.torvivel.venus.adapter.CharacterListAdapter;
import cn.torvivel.venus.data.ServiceManager;
import cn.torvivel.venus.data.ServiceManagerLocalArea;
import cn.torvivel.venus.domain.AvatarCharacterList;
import cn.torvivel.venus.domain.StringServiceCallback;
import cn.torvivel.venus.domain.UserInfo;

import com.weldefen.framework.kit.StringKit;
import com.weldefen.framework.view.MyToast;

import java.util.List;
import java.util.concurrent.Executors;

public class ChooseCharactersActivity extends BackActivity{

    private final String TAG = getClass().getSimpleName();

    private CharacterListAdapter adapter;

    private ListView mListView;
    private ProgressBar poiProgress;
    /**
     * Only results carrying this request code are forwarded in onActivityResult.
     */
    private int REQUEST_CODE_CREATE = 100;
    private AvatarCharacterList mCharacterList = null;

    /**
     * Overwritten in onCreate with the intent extra. It then decides which service the list load
     * and the permission check go to.
     */
    private  String localId="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.choose_character_activity);
        this.setTitle("选择化身原型");
        localId=getIntent().getStringExtra(".local_area_id");
        initViews();
        // Runs on a fresh cached thread pool instead of AsyncTask's default serial executor, so it
        // does not queue behind other AsyncTasks.
        new GetCharactersTask().executeOnExecutor(Executors.newCachedThreadPool());
    }

    private void initViews(){
        mListView = (ListView) this.findViewById(R.id.choose_characters_list);
        poiProgress = (ProgressBar) this.findViewById(R.id.characters_progress);
        adapter = new CharacterListAdapter(this);
        // The adapter is attached while empty. GetCharactersTask fills it when the request
        // returns.
        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(onItemClick);
    }


    AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The adapter's item at that position is cast to UserInfo, and nothing happens for a
            // null item.
            UserInfo userInfo = (UserInfo) parent.getItemAtPosition(position);
            if (userInfo != null) {

                // The same localId test as in GetCharactersTask, so an item is checked against the
                // service its list came from.
                if(StringKit.isNotEmpty(localId)){
                    new GetUserCanUseTask(localId,userInfo).execute();
                }else{
                    new GetTaUserCanUseTask(userInfo).execute();
                }

            }
        }

    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any other request code or a cancelled result leaves this screen open.
        if (requestCode == REQUEST_CODE_CREATE && resultCode == Activity.RESULT_OK) {
            this.setResult(Activity.RESULT_OK);
            this.finish();
        }
    }

    /**
     * Loads the prototype list from whichever service localId selects. Exceptions are swallowed,
     * so a failure arrives in onPostExecute as null and shows the network-failure toast.
     */
    class GetCharactersTask extends AsyncTask<Void, Void, AvatarCharacterList> {
        @Override
        protected AvatarCharacterList doInBackground(Void... params) {
            AvatarCharacterList avatarCharacterList = null;
            try {

                if(StringKit.isNotEmpty(localId)){
                    avatarCharacterList =   ServiceManagerLocalArea
                        .getLocalAvatarCharacterList(ChooseCharactersActivity.this,localId);
                }else {
                    avatarCharacterList = ServiceManager
                            .getAvatarCharacterList(ChooseCharactersActivity.this);
                }
            } catch (Exception e) {

            }
            return avatarCharacterList;
        }

        @Override
        protected void onPreExecute() {
            poiProgress.setVisibility(ProgressBar.VISIBLE);
        }

        @Override
        protected void onPostExecute(AvatarCharacterList result) {
            super.onPostExecute(result);
            poiProgress.setVisibility(ProgressBar.GONE);
            if (result != null) {
                List<UserInfo> mList = result.getCharacterList();
                // Replaces the adapter's list wholesale, so a retry would not duplicate rows.
                adapter.setmCharacterList(mList);
                adapter.notifyDataSetChanged();
            } else {
                MyToast.show(R.string.msg_network_fail);
            }
        }
    }

    /**
     * Checks permission by the prototype's user id alone, without a local area. It is used when
     * localId is empty.
     */
    class GetTaUserCanUseTask extends AsyncTask<Void, Void, StringServiceCallback> {
        private UserInfo userInfo;

        public GetTaUserCanUseTask(UserInfo userInfo) {
            this.userInfo = userInfo;
        }

        @Override
        protected StringServiceCallback doInBackground(Void... params) {
            StringServiceCallback mStringServiceCallback = null;
            try {
                mStringServiceCallback =
                        ServiceManagerLocalArea.getTaUserCanUseAvatar(ChooseCharactersActivity.this, userInfo.getUserId());
            } catch (Exception e) {

            }
            return mStringServiceCallback;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onPostExecute(StringServiceCallback result) {
            // A null result, from an exception, and a server-side failure both show the same error
            // toast.
            if (result != null && result.isSuccess()) {
                // Success alone is not enough: the server must also report that the prototype can
                // be created. If it cannot, a toast is shown and the activity stays open.
                boolean canCreate = result.isCanCreate();
                if (canCreate) {
                    Intent intent=new Intent();
                    // The caller receives the prototype's user id and display name under these two
                    // keys.
                    intent.putExtra(".avatar_id",userInfo.getUserId());
                    intent.putExtra(".avatar_name",userInfo.getName());
                    setResult(Activity.RESULT_OK,intent);
                    finish();


                } else {
                    MyToast.show("对不起，您还不能使用该角色原型，请先去完成认证");
                }

            } else {
                MyToast.show("网络错误");
            }
        }
    }


    /**
     * Same flow as GetTaUserCanUseTask, but the check is scoped to a local area. Its localId field
     * shadows the activity's, and the click handler passes the activity's value in.
     */
    class GetUserCanUseTask extends AsyncTask<Void, Void, StringServiceCallback> {
        private String localId;
        private UserInfo userInfo;

        public GetUserCanUseTask(String localId, UserInfo userInfo) {
            this.localId = localId;
            this.userInfo = userInfo;
        }

        @Override
        protected StringServiceCallback doInBackground(Void... params) {
            StringServiceCallback mStringServiceCallback = null;
            try {
                mStringServiceCallback =
                        ServiceManagerLocalArea.getUserCanUseAvatar(ChooseCharactersActivity.this, localId, userInfo.getUserId());
            } catch (Exception e) {

            }
            return mStringServiceCallback;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onPostExecute(StringServiceCallback result) {
            // The result handling matches GetTaUserCanUseTask: finish with the id and name only
            // when the call succeeds and creation is allowed.
            if (result != null && result.isSuccess()) {
                boolean canCreate = result.isCanCreate();
                if (canCreate) {
                    Intent intent=new Intent();
                    intent.putExtra(".avatar_id",userInfo.getUserId());
                    intent.putExtra(".avatar_name",userInfo.getName());
                    setResult(Activity.RESULT_OK,intent);
                    finish();


                } else {
                    MyToast.show("对不起，您还不能使用该角色原型，请先去完成认证");
                }

            } else {
                MyToast.show("网络错误");
            }
        }
    }


}
