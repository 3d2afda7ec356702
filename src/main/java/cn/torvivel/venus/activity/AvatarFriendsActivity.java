/*
 * Lists the friends of one avatar, whose id arrives in the launching intent, and opens a chat with
 * a tapped friend. onCreate starts a background task that fetches the list through ServiceManager.
 * On the UI thread the result fills the adapter, and each friend is saved as a Player row linked
 * to the current account. A database helper is opened on first use for those saves and released in
 * onDestroy.
 */
package cn.torvivel.venus.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import cn.torvivel.venus.R;
import cn.torvivel.venus.adapter.PlayerListAdapter;
import cn.torvivel.venus.data.ServiceManager;
import cn.torvivel.venus.domain.Account;
import cn.torvivel.venus.domain.AvatarCharacterList;
import cn.torvivel.venus.domain.Player;
import cn.torvivel.venus.domain.UserInfo;
import cn.torvivel.venus.toolkit.DatabaseHelper;
import cn.torvivel.venus.util.SessionContext;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.weldefen.framework.view.MyToast;

import java.util.List;
import java.util.concurrent.Executors;

public class AvatarFriendsActivity extends BackActivity {

	private final String tag = getClass().getSimpleName();
	private ProgressBar mProgress;
	public PlayerListAdapter adapter;
	private ListView mListView;
	private int REQUEST_CODE_CREATE = 100;
	private AvatarCharacterList mCharacterList = null;
	/**
	 * Read from the intent in onCreate; it is used for the fetch and is also passed to the chat
	 * screen, where it must parse as a long.
	 */
	private String userAvatarId;
	
	private DatabaseHelper databaseHelper;
	/**
	 * Opens the OrmLite helper on first use and reuses it afterwards; onDestroy releases it only
	 * if it was opened.
	 */
	private DatabaseHelper getHelper() {
		if (databaseHelper == null) {
			databaseHelper = (DatabaseHelper) OpenHelperManager.getHelper(this, DatabaseHelper.class);
		}
		return databaseHelper;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.avatar_friends_activity);
		setTitle("化身好友");
		userAvatarId = getIntent().getStringExtra(".avatar_friends_target_id");
		initViews();
		// Runs the task on a newly created cached thread pool rather than AsyncTask's default
		// serial executor.
		new GetAvatarFriendsTask().executeOnExecutor(Executors.newCachedThreadPool());
	}

	private void initViews() {

		mListView = (ListView) findViewById(R.id.avatar_friends_list);
		mProgress = (ProgressBar) findViewById(R.id.avatar_friends_progress);

		adapter = new PlayerListAdapter(this);
		mListView.setAdapter(adapter);
		mListView.setOnItemClickListener(onItemClick);

	}

	AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
			UserInfo userInfo = (UserInfo)adapterView.getItemAtPosition(i);
			if (userInfo != null) {
				Intent intent = new Intent(AvatarFriendsActivity.this, ChatActivity.class);
				// Both the friend's user id and userAvatarId must parse as longs, or
				// Long.parseLong throws on the tap.
				intent.putExtra("target_id", Long.parseLong(userInfo.getUserId()));
				intent.putExtra("flag", 3);
				intent.putExtra(".avatar_friends_target_id", Long.parseLong(userAvatarId));
				startActivity(intent);
			}
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CODE_CREATE && resultCode == RESULT_OK) {

		}
	}

	@Override
	protected void onDestroy() {
		if (databaseHelper != null) {
			OpenHelperManager.releaseHelper();
			databaseHelper = null;
		}
		super.onDestroy();
	}
	
	class GetAvatarFriendsTask extends AsyncTask<Void, Void, AvatarCharacterList>{

		@Override
		protected AvatarCharacterList doInBackground(Void... params) {
			
			// Any exception from the fetch leaves this null, which onPostExecute reports as a
			// network failure.
			AvatarCharacterList avatarsBinds = null;
			try{
				avatarsBinds = ServiceManager.getAvatarFriendsList(AvatarFriendsActivity.this, userAvatarId);
			}catch (Exception e) {
				
			}
			return avatarsBinds;
		}

		@Override
		protected void onPreExecute() {
			mProgress.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onPostExecute(AvatarCharacterList result) {
			super.onPostExecute(result);
			mProgress.setVisibility(View.GONE);
			
			if(result != null){
				List<UserInfo> userInfos = result.getCharacterList();
				// The adapter shows the list as returned, even when it is null or empty; saving
				// happens only for a non-empty list.
				adapter.setItems(userInfos);
				adapter.notifyDataSetChanged();
				
				// Store each friend locally as a player of the current account
				if(userInfos != null && userInfos.size() != 0){
					for(int i = 0; i < userInfos.size(); i++){
						try{
							UserInfo userInfo = userInfos.get(i);
							Player player = new Player();
							player.setId(Long.parseLong(userInfo.getUserId()));
							player.setHead(userInfo.getHeadIcon());
							player.setName(userInfo.getName());
							player.setStatus(userInfo.getStatus());
							
							// Looks up the account by the session's account number for each
							// friend, so every saved Player is linked to the signed-in account.
							Account account = getHelper().getAccountDao().queryForId(SessionContext
									.getInstance(AvatarFriendsActivity.this).getAccountNO());
							player.setAccount(account);
							
							UserInfo.BaseUserInfo baseUserInfo = userInfo.getBaseUserInfo();
							// Character and gender are copied only when base info exists, yet they
							// are read from userInfo itself.
							if(baseUserInfo != null){
								player.setCharacter(userInfo.getCharacter());
								player.setGender(userInfo.getGender());
							}
							
							// createOrUpdate inserts a new row or overwrites the row with the same
							// id, so loading the list again does not duplicate friends.
							getHelper().getPlayerDao().createOrUpdate(player);
						}catch (Exception e) {
							// A failure, such as a user id that is not a number, skips only this
							// friend, and the loop goes on to the next one.
							Log.e(tag, "Exception", e);
						}
					}
				}
			}else {
				MyToast.show(R.string.msg_network_fail);
			}
		}
		
		
	}

}
