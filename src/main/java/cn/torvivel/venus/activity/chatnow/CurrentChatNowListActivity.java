/*
 * Shows the chat-now reminders saved for the current account, which FileKit reads under a fixed
 * prefix plus the account number. Opening the screen empties the account's saved unread list and
 * saves it back. A receiver registered in onCreate and removed in onDestroy reloads the saved list
 * whenever the list-change action is broadcast. Tapping a reminder opens ChatNowResponseActivity
 * with that message.
 */
package cn.torvivel.venus.activity.chatnow;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.torvivel.venus.R;
import cn.torvivel.venus.activity.BackActivity;
import cn.torvivel.venus.io.ChatNowMsg;
import cn.torvivel.venus.util.SessionContext;

import com.weldefen.framework.kit.FileKit;
import com.weldefen.framework.log.Logger;

import java.util.List;

/**
 * 马上聊提醒
 */
public class CurrentChatNowListActivity extends BackActivity {
	
	private final String TAG = getClass().getSimpleName();
	private ListView mListView;
	private CurrentChatNowListAdapter adapter;
	private List<ChatNowMsg> mChatNowMsgList;
	private MyBroadcastReceiver receiver;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.current_chatnow_list_activity);
		setTitle("马上聊提醒");
		
		mListView = (ListView) findViewById(R.id.current_chatnow_list_view);
		adapter = new CurrentChatNowListAdapter(CurrentChatNowListActivity.this);
		mListView.setAdapter(adapter);
		mListView.setOnItemClickListener(itemClick);
		
		// The account number is appended to every storage key, so each account has its own
		// reminder list and unread list.
		String accountNo = String.valueOf((SessionContext.getInstance(this).getAccountNO()));
		mChatNowMsgList = (List<ChatNowMsg>)FileKit.getObject(CurrentChatNowListActivity.this, "preference_current_chatnow_list" + accountNo);
		// A missing or empty saved list leaves the adapter without items.
		if(mChatNowMsgList != null && mChatNowMsgList.size() != 0){
			adapter.setItems(mChatNowMsgList);
			adapter.notifyDataSetChanged();
		}
		
		//已读消息
		List<Integer> currentChatNowUnreadList = (List<Integer>)FileKit.getObject(CurrentChatNowListActivity.this, "preference_current_chatnow_unread" + accountNo);
		if(currentChatNowUnreadList != null && currentChatNowUnreadList.size() != 0){
			// The cleared list is saved under the same key; when nothing was stored, the null
			// value is passed to FileKit.save.
			currentChatNowUnreadList.clear();
		}
		FileKit.save(CurrentChatNowListActivity.this, currentChatNowUnreadList, "preference_current_chatnow_unread" + accountNo);
		
		receiver = new MyBroadcastReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("fragment.RECEIVE_CHATNOW_LIST_CHANGE_MESSAGE");
		// This registration in onCreate is paired with the unregisterReceiver call in onDestroy.
		registerReceiver(receiver, filter);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
	}
	
	AdapterView.OnItemClickListener itemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
            	ChatNowMsg item = (ChatNowMsg) parent.getItemAtPosition(position);
            	if(item != null){
            		Intent intent = new Intent(CurrentChatNowListActivity.this, ChatNowResponseActivity.class);
            		// Passing the message as an extra requires ChatNowMsg to be Serializable or
            		// Parcelable.
            		intent.putExtra(".chat_now_msg", item);
					startActivity(intent);
            	}
            } catch (Exception e) {
                Logger.e(TAG, e.getMessage(), e);
            }
        }
    };
    
    private class MyBroadcastReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            String action=intent.getAction();
            if("fragment.RECEIVE_CHATNOW_LIST_CHANGE_MESSAGE".equals(action)){
            	
            	String accountNo = String.valueOf((SessionContext.getInstance(CurrentChatNowListActivity.this).getAccountNO()));
            	mChatNowMsgList = (List<ChatNowMsg>)FileKit.getObject(CurrentChatNowListActivity.this, "preference_current_chatnow_list" + accountNo);
    			// Unlike onCreate, an empty saved list is also shown here, so the screen clears
    			// when the stored reminders are gone.
    			if(mChatNowMsgList != null){
    				adapter.setItems(mChatNowMsgList);
    				adapter.notifyDataSetChanged();
    			}
            }
        }

    }
	
}
