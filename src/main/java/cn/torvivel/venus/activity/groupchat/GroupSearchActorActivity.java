/*
 * Lists the actors stored locally for the signed-in account and returns the one the user taps to
 * the activity that started this one. onCreate builds the list and its adapter, then loads the
 * rows through an ORMLite DAO taken from a helper that is acquired lazily. Each Actor row is
 * copied into a Lover item before the adapter sees it. A tap puts the actor's id and name into the
 * result with RESULT_OK and closes the screen. The helper acquired by getHelper is released in
 * onDestroy.
 */
package cn.torvivel.venus.activity.groupchat;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import cn.torvivel.venus.R;
import cn.torvivel.venus.activity.BackActivity;
import cn.torvivel.venus.adapter.VenusListAdapter;
import cn.torvivel.venus.domain.Actor;
import cn.torvivel.venus.pojo.Lover;
import cn.torvivel.venus.toolkit.DatabaseHelper;
import cn.torvivel.venus.util.SessionContext;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * @ClassName: GroupSearchActorActivity
 * @Description: (人物列表，选中后返回人物ID与名称)
 */
public class GroupSearchActorActivity extends BackActivity {

	private final String tag = getClass().getSimpleName();

    private DatabaseHelper databaseHelper;

	private int REQUEST_CODE_CREATE = 100;

	private ListView mListView;
	private ProgressBar mProgress;
    // 朋友圈头像ID
    private String userAvatarId;
    public VenusListAdapter adapter;

    private List<Lover> friendsItems = new ArrayList<Lover>();

    /**
     * Acquires the shared ORMLite helper on first use and caches it, so repeated loads reuse one
     * instance; this acquisition is balanced by the release in onDestroy.
     */
    private DatabaseHelper getHelper() {
        if (databaseHelper == null) {
            databaseHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
        }
        return databaseHelper;
    }

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.avatar_friends_activity);
		setTitle("化身好友");
		// Null when the caller does not supply this extra.
		userAvatarId = getIntent().getStringExtra(".avatar_friends_target_id");
		// initViews must run first, because loadFriendsAvatars writes into the adapter created
		// there and would hit a null adapter otherwise.
		initViews();
		loadFriendsAvatars();
	}

	/**
	 * @Title: initViews
	 * @Description: (初始化列表操作)
	 */
	private void initViews() {
		mListView = (ListView) findViewById(R.id.avatar_friends_list);
		mProgress = (ProgressBar) findViewById(R.id.avatar_friends_progress);
		
		adapter = new VenusListAdapter(this); // 设置列表操作
		mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(onItemClick);// 点击事件监听
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onActivityResult(int, int,
     * android.content.Intent)
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_CREATE) {// 回调处理
            if (resultCode == RESULT_OK) {
            }
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        // Releases only when a helper was actually acquired, and clears the field so a later
        // getHelper call acquires a fresh one instead of reusing a released helper.
        if (databaseHelper != null) {
            OpenHelperManager.releaseHelper();
            databaseHelper = null;
        }
        super.onDestroy();
    }

	/**
	 * @Title: loadFriendsAvatars
	 * @Description: (加载当前账号的人物列表)
	 */
	public void loadFriendsAvatars() {
        Long accountNo = SessionContext.getInstance(this).getAccountNO();
        try {
            RuntimeExceptionDao<Actor, Long> dao = getHelper().getActorDao();
            // query for the actors of the current account
            QueryBuilder<Actor, Long> qb = dao.queryBuilder();

            // Builds WHERE account_id = accountNo. prepare() is what can throw the checked
            // SQLException caught below; the RuntimeExceptionDao calls report failures as
            // unchecked exceptions.
            PreparedQuery<Actor> pq = qb.where().eq("account_id", accountNo).
                    prepare();

            List<Actor> actors = dao.query(pq);

            // An empty result leaves the previous items and the adapter as they were.
            if (actors != null && actors.size() != 0) {
                // Clearing before refilling keeps a repeated load from showing each actor twice.
                friendsItems.clear();

                for (Actor actor : actors) {
                    Lover item = new Lover();
                    // Every row built here is given type 2; the other fields are copied one for
                    // one from the Actor.
                    item.type = 2;
                    item.status = actor.getStatus();
                    item.head = actor.getHead();
                    item.id = actor.getId();
                    item.name = actor.getName();
                    item.gender = actor.getGender();
                    item.character = actor.getCharacter();
                    friendsItems.add(item);
                }
                // The adapter receives the same list object, and notifyDataSetChanged makes the
                // ListView redraw with it.
                adapter.setItems(friendsItems);
                adapter.notifyDataSetChanged();
            }
        } catch (SQLException e) {
            Log.e(tag, "SQLException", e);
        }
	}

	/**
	 * @ClassName: ItemClick @Description: (选中人物后返回结果) @
	 */
	AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> av, View v, int pos, long id) {
			// The cast holds because every item this screen hands to the adapter is a Lover.
			Lover item = (Lover) av.getItemAtPosition(pos);
			if (item != null) {
				Intent intent = new Intent();
				// The id is sent as a String, so the receiver must read this extra as a string,
				// not as a long.
				intent.putExtra(".search_actor_id", String.valueOf(item.getId()));
				intent.putExtra(".search_actor_name", item.getName());
                setResult(RESULT_OK, intent);
                finish();
			}

		}
	};
}
