/*
 * Lists the signed-in account's active avatars so the user can pick one as the group's main
 * speaker, then opens the next creation step with that choice. Avatars are read first from the
 * local ORMLite table, filtered by account and active flag. Only when that query returns nothing
 * are they fetched from the server, stored locally, and the active ones shown. Both paths turn
 * each avatar into a Lover row and hand the shared avatarDataItems list to the adapter. When the
 * next step returns RESULT_OK, this screen passes RESULT_OK back and closes.
 */
package cn.torvivel.venus.activity.groupchat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.torvivel.venus.R;
import cn.torvivel.venus.activity.BackActivity;
import cn.torvivel.venus.adapter.AvatarListAdapter;
import cn.torvivel.venus.domain.Account;
import cn.torvivel.venus.domain.MyAvatar;
import cn.torvivel.venus.pojo.Lover;
import cn.torvivel.venus.toolkit.DatabaseHelper;
import cn.torvivel.venus.util.PropUtils;
import cn.torvivel.venus.util.SessionContext;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.VolleySingleton;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateGroupChooseAvatarActivity extends BackActivity {
    private ListView mListView;
    private AvatarListAdapter adapter;
    private DatabaseHelper databaseHelper;
    private final String tag = getClass().getSimpleName();
    /**
     * Request code used for the next step; onActivityResult only reacts to results that carry this
     * code.
     */
    private int REQUEST_CODE_CREATE = 100;
    /**
     * Shared by the local and network paths; each path clears it before refilling, so a reload
     * never doubles the rows.
     */
    private List<Lover> avatarDataItems = new ArrayList<>();
    /**
     * Obtains the helper lazily, at most once per instance, so onDestroy has exactly one
     * acquisition to release.
     */
    private DatabaseHelper getHelper() {
        if (databaseHelper == null) {
            databaseHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
        }
        return databaseHelper;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.avatar_friends_activity);
        setTitle("选择主讲化身");
        // Views must exist first, because both loading paths write into the adapter.
        initViews();
        loadActorsAvatars();
    }

    private void initViews() {
        mListView = (ListView) findViewById(R.id.avatar_friends_list);
        adapter = new AvatarListAdapter(this);
        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(onItemClick);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled result, or one for another request code, leaves this screen open.
        if (requestCode == REQUEST_CODE_CREATE && resultCode == Activity.RESULT_OK){
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            final Lover item = (Lover) parent.getItemAtPosition(position);
            if (item != null) {
                Intent intent = new Intent(CreateGroupChooseAvatarActivity.this, CreateGroupStep1Activity.class);
                // The avatar id is sent as a String, not a long, under the ".avatar_id" key.
                intent.putExtra(".avatar_id", String.valueOf(item.getId()));
                startActivityForResult(intent, REQUEST_CODE_CREATE);
            }
        }
    };

    @Override
    protected void onDestroy() {
        if (databaseHelper != null) {
            OpenHelperManager.releaseHelper();
            // Nulled so the network callback's null checks skip database work once the helper is
            // released.
            databaseHelper = null;
        }
        super.onDestroy();
    }

    public void loadActorsAvatars() {
        Long accountNo = SessionContext.getInstance(this).getAccountNO();
        try {
            RuntimeExceptionDao<MyAvatar, Long> dao = getHelper().getMyAvatarDao();
            QueryBuilder<MyAvatar, Long> qb = dao.queryBuilder();
            // Matches only rows whose account_id is the current account and whose active column is
            // true.
            PreparedQuery<MyAvatar> pq = qb.where().eq("account_id", accountNo).and().eq("active", true).prepare();
            List<MyAvatar> myAvatars = dao.query(pq);
            // An empty local result starts an asynchronous fetch; the list is filled later in its
            // callback.
            if (myAvatars == null || myAvatars.size() == 0) {
                requestUsersActorsAvatars();
            } else {
                avatarDataItems.clear();
                for (MyAvatar myAvatar : myAvatars) {
                    Lover lover = new Lover();
                    // Both paths set type 2 for these rows.
                    lover.type = 2;
                    lover.status = myAvatar.getStatus();
                    lover.head = myAvatar.getHead();
                    lover.id = myAvatar.getId();
                    lover.name = myAvatar.getName();
                    lover.gender = myAvatar.getGender();
                    lover.character = myAvatar.getCharacter();
                    avatarDataItems.add(lover);
                }
                adapter.setItems(avatarDataItems);
                adapter.notifyDataSetChanged();
            }
        } catch (SQLException e) {
            // On a database error the list keeps whatever it showed before.
            Log.e(tag, "SQLException", e);
        }
    }

    private void requestUsersActorsAvatars() {
        // The session token is sent as a query parameter.
        final String url = PropUtils.getApiHost(this) + "/v2/actors/avatars?token=" + SessionContext.getInstance(this).getToken();
        final JsonArrayRequest request = new JsonArrayRequest(url, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                int length = response.length();
                avatarDataItems.clear();
                for (int i = 0; i < length; i++) {
                    try {
                        JSONObject json = response.getJSONObject(i);
                        MyAvatar myAvatar = new MyAvatar();
                        myAvatar.setId(json.optLong("id"));
                        myAvatar.setHead(json.optString("headIcon"));
                        myAvatar.setName(json.optString("name"));
                        // onlineStatus falls back to 5 when the field is absent; id, name,
                        // headIcon and active fall back to the opt defaults.
                        myAvatar.setStatus(json.optInt("onlineStatus", 5));
                        myAvatar.setActive(json.optBoolean("active"));
                        // The helper can be null here if the activity was destroyed before the
                        // response arrived. In that case the avatar is still listed but not
                        // stored.
                        if (databaseHelper != null) {
                            Account account = databaseHelper.getAccountDao().queryForId(SessionContext.getInstance(CreateGroupChooseAvatarActivity.this).getAccountNO());
                            myAvatar.setAccount(account);
                        }
                        JSONObject prototype = json.optJSONObject("prototype");
                        if (prototype != null) {
                            // Unlike gender, character uses getString and throws when missing.
                            // That jumps to the catch block, so the avatar is neither stored nor
                            // listed.
                            myAvatar.setCharacter(prototype.getString("character"));
                            myAvatar.setGender(prototype.optString("gender"));
                        }
                        if (databaseHelper != null) {
                            // createOrUpdate updates an existing row with the same id rather than
                            // inserting a duplicate on a repeat fetch.
                            databaseHelper.getMyAvatarDao().createOrUpdate(myAvatar);
                        }
                        // Inactive avatars are stored but not listed, which matches the active
                        // filter of the local query.
                        if (myAvatar.getActive()) {
                            Lover lover = new Lover();
                            lover.type = 2;
                            lover.status = myAvatar.getStatus();
                            lover.head = myAvatar.getHead();
                            lover.id = myAvatar.getId();
                            lover.name = myAvatar.getName();
                            lover.gender = myAvatar.getGender();
                            lover.character = myAvatar.getCharacter();
                            avatarDataItems.add(lover);
                        }
                    } catch (JSONException e) {
                        Log.e(tag, "JSONException", e);
                    }
                }
                adapter.setItems(avatarDataItems);
                adapter.notifyDataSetChanged();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Failures are only logged, so the list stays empty.
                Log.e(tag, "VolleyError", error.getCause());
            }
        });
        // Tagged with this activity so the queue can cancel it by tag. Volley's DefaultRetryPolicy
        // adds timeout × multiplier after each timeout, so 2.0 gives 2500 ms, then 7500, 22500 and
        // 67500 over the 3 retries.
        request.setTag(this).setRetryPolicy(new DefaultRetryPolicy(2500, 3, 2.0f));
        // With caching off, every call goes to the server instead of reusing a cached array.
        request.setShouldCache(false);
        VolleySingleton.getInstance(this).addToRequestQueue(request);
    }

}
