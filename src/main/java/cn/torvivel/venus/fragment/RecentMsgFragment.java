/*
 * Shows the recent-conversation list. The host activity fills the shared items list, the list is
 * sorted newest first by text3, and RecentMsgListAdapter displays it. refresh runs on every resume
 * and on any REFRESH_ACTIONS broadcast; the receiver is registered in onCreate and removed in
 * onDestroy. A tap opens the screen for the item's type code, and a long press offers deletion
 * through the host. When the host is MainActivity it gets the count returned by loading.
 */
package cn.torvivel.venus.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.torvivel.venus.R;
import cn.torvivel.venus.activity.ChatActivity;
import cn.torvivel.venus.activity.MainActivity;
import cn.torvivel.venus.activity.PushMsgListActivity;
import cn.torvivel.venus.activity.chatnow.CurrentChatNowListActivity;
import cn.torvivel.venus.activity.groupchat.GroupChatActivity;
import cn.torvivel.venus.adapter.RecentMsgListAdapter;
import cn.torvivel.venus.toolkit.DatabaseHelper;

import com.weldefen.framework.log.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 消息页（主界面第一个标签）：最近会话列表。
 * 数据由宿主 Activity（OnRecentMsgFragmentListener）从本地数据库读取。
 */
public class RecentMsgFragment extends Fragment implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener {

    private final String tag = getClass().getSimpleName();

    /**
     * 有新消息时刷新列表的广播
     */
    private static final String[] REFRESH_ACTIONS = {
            "fragment.RECEIVE_TEXT_MESSAGE_FROM_ROBOT",
            "fragment.RECEIVE_VOICE_MESSAGE_FROM_ROBOT",
            "fragment.RECEIVE_VIDEO_MESSAGE_FROM_ROBOT",
            "fragment.RECEIVE_TEXT_MESSAGE_FROM_ACTOR",
            "fragment.RECEIVE_IMAGE_MESSAGE_FROM_ACTOR",
            "fragment.RECEIVE_VOICE_MESSAGE_FROM_ACTOR",
            "fragment.RECEIVE_VIDEO_MESSAGE_FROM_ACTOR",
            "fragment.RECEIVE_TEXT_MESSAGE_FROM_PLAYER",
            "fragment.RECEIVE_IMAGE_MESSAGE_FROM_PLAYER",
            "fragment.RECEIVE_VOICE_MESSAGE_FROM_PLAYER",
            "fragment.RECEIVE_VIDEO_MESSAGE_FROM_PLAYER",
            "fragment.RECEIVE_TEXT_MESSAGE_GROUP_HOST",
            "fragment.RECEIVE_IMAGE_MESSAGE_GROUP_HOST",
            "fragment.RECEIVE_VOICE_MESSAGE_GROUP_HOST",
            "fragment.RECEIVE_VIDEO_MESSAGE_GROUP_HOST",
            "fragment.RECEIVE_TEXT_MESSAGE_GROUP_PLAYER",
            "fragment.RECEIVE_IMAGE_MESSAGE_GROUP_PLAYER",
            "fragment.RECEIVE_VOICE_MESSAGE_GROUP_PLAYER",
            "fragment.RECEIVE_VIDEO_MESSAGE_GROUP_PLAYER",
            "fragment.RECEIVE_GROUP_STARTED",
            "fragment.RECEIVE_GROUP_START_SONN",
            "fragment.RECEIVE_GROUP_FINISHED",
            "fragment.RECEIVE_GIFT_MESSAGE",
            "fragment.RECEIVE_CHATNOW_LIST_CHANGE_MESSAGE",
            "fragment.RECEIVE_CHATNOW_ONE_REQUEST_MESSAGE",
            "fragment.FRAGMENT_RECEIVE_ADD_FRIEND_MSG",
            "fragment.FRAGMENT_RECEIVE_PUSH_MESSAGE"
    };

    private OnRecentMsgFragmentListener mListener;

    private ListView mListView;
    private RecentMsgListAdapter adapter;
    /**
     * refresh clears and refills this same list, then notifies the adapter that was constructed
     * with it.
     */
    private List<RecentMsgListAdapter.Item> items = new ArrayList<RecentMsgListAdapter.Item>();

    /**
     * Lets onDestroy unregister only after registration in onCreate has happened.
     */
    private boolean receiverRegistered = false;

    public static RecentMsgFragment newInstance() {
        return new RecentMsgFragment();
    }

    public RecentMsgFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Failing at attach time means later listener calls can rely on the interface.
        if (activity instanceof OnRecentMsgFragmentListener) {
            mListener = (OnRecentMsgFragmentListener) activity;
        } else {
            throw new RuntimeException(activity.toString()
                    + " must implement OnRecentMsgFragmentListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered in onCreate rather than onResume, so broadcasts still reach a paused
        // fragment; onReceive checks isAdded before refreshing.
        IntentFilter filter = new IntentFilter();
        for (String action : REFRESH_ACTIONS) {
            filter.addAction(action);
        }
        // The overload that takes a flag exists from API 33. RECEIVER_NOT_EXPORTED keeps other
        // apps from delivering these actions.
        if (Build.VERSION.SDK_INT >= 33) {
            getActivity().registerReceiver(messageReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(messageReceiver, filter);
        }
        receiverRegistered = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_recent_msg, container, false);
        mListView = (ListView) view.findViewById(R.id.recent_msg_list);
        // The list shows this view automatically whenever the adapter has no items.
        mListView.setEmptyView(view.findViewById(R.id.recent_msg_empty));
        adapter = new RecentMsgListAdapter(getActivity(), items);
        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(this);
        mListView.setOnItemLongClickListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so returning from a chat shows the new last messages and
        // counts.
        refresh();
    }

    /**
     * 重新读取最近会话列表
     */
    public void refresh() {
        // A broadcast can arrive before onCreateView has built the adapter, or after onDetach has
        // cleared the listener; both cases are a no-op.
        if (mListener == null || adapter == null) {
            return;
        }
        items.clear();
        // Stays 0 if the load throws, and that 0 is what MainActivity then receives.
        int newCount = 0;
        try {
            newCount = mListener.loadRecentMsgList(items, 0);
        } catch (Exception e) {
            Logger.e(tag, e.getMessage(), e);
        }
        // 按最后消息时间倒序
        Collections.sort(items, new Comparator<RecentMsgListAdapter.Item>() {
            @Override
            public int compare(RecentMsgListAdapter.Item lhs, RecentMsgListAdapter.Item rhs) {
                // Sorting compares plain strings in reverse, so it gives newest first only if
                // text3 sorts lexically by time. For example, "10:05" comes before "09:30", and a
                // null text3 becomes "" and sorts last.
                String t1 = lhs.text3 != null ? lhs.text3 : "";
                String t2 = rhs.text3 != null ? rhs.text3 : "";
                return t2.compareTo(t1);
            }
        });
        adapter.notifyDataSetChanged();

        Activity activity = getActivity();
        // Only a MainActivity host receives the count; other hosts just see the refreshed list.
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).setNewCount(newCount);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        RecentMsgListAdapter.Item item = (RecentMsgListAdapter.Item) parent.getItemAtPosition(position);
        // Positions that have no item are ignored.
        if (item == null) {
            return;
        }
        Intent intent = null;
        // Each type reads only its own id field, and longValue needs that field to be non-null.
        switch (item.type) {
            case 1: // 机器人
                intent = new Intent(getActivity(), ChatActivity.class);
                intent.putExtra(ChatActivity.FLAG_SEND_TO, ChatActivity.FLAG_SEND_TO_ROBOT);
                intent.putExtra(ChatActivity.TARGET_ID, item.robot_id.longValue());
                break;
            case 2: // 化身
                intent = new Intent(getActivity(), ChatActivity.class);
                intent.putExtra(ChatActivity.FLAG_SEND_TO, ChatActivity.FLAG_SEND_TO_ACTOR);
                intent.putExtra(ChatActivity.TARGET_ID, item.actor_id.longValue());
                break;
            case 3: // 玩家（与我的化身）
                intent = new Intent(getActivity(), ChatActivity.class);
                intent.putExtra(ChatActivity.FLAG_SEND_TO, ChatActivity.FLAG_SEND_TO_PLAYER);
                intent.putExtra(ChatActivity.TARGET_ID, item.player_id.longValue());
                // Player chats also carry the user's own avatar id, because the conversation is
                // tied to one of the user's avatars.
                intent.putExtra(".avatar_friends_target_id", item.my_avatar_id.longValue());
                break;
            case 4: // 推送消息
                intent = new Intent(getActivity(), PushMsgListActivity.class);
                intent.putExtra("extra_push_msg_name", item.text1);
                break;
            case 5: // 马上聊提醒
                intent = new Intent(getActivity(), CurrentChatNowListActivity.class);
                break;
            case 6: // 讲座（讲师）
                intent = new Intent(getActivity(), GroupChatActivity.class);
                intent.putExtra(GroupChatActivity.TARGET_ID, item.lecture_host_id.longValue());
                break;
            case 7: // 讲座（听众）
                intent = new Intent(getActivity(), GroupChatActivity.class);
                intent.putExtra(GroupChatActivity.TARGET_ID, item.lecture_user_id.longValue());
                break;
            // Unknown type codes leave intent null, so nothing starts.
            default:
                break;
        }
        if (intent != null) {
            startActivity(intent);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        final RecentMsgListAdapter.Item item = (RecentMsgListAdapter.Item) parent.getItemAtPosition(position);
        // Push-message and chat-now entries (types 4 and 5) cannot be deleted; returning false
        // leaves the long press unconsumed.
        if (item == null || item.type == 4 || item.type == 5) {
            return false;
        }
        new AlertDialog.Builder(getActivity())
                .setTitle(item.text1)
                .setMessage("删除该会话的聊天记录？")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Refreshes only when the host returns exactly 1. The null check covers a
                        // fragment detached while the dialog was open.
                        if (mListener != null && mListener.deleteRecentMsgItem(item) == 1) {
                            refresh();
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
        // Consuming the long press stops the list from also dispatching a click.
        return true;
    }

    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast can arrive while the fragment is not added; such broadcasts are skipped.
            if (isAdded()) {
                refresh();
            }
        }
    };

    @Override
    public void onDestroy() {
        // Any exception thrown while unregistering is ignored, and the flag is reset regardless.
        if (receiverRegistered) {
            try {
                getActivity().unregisterReceiver(messageReceiver);
            } catch (Exception ignore) {
            }
            receiverRegistered = false;
        }
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so refresh and the delete dialog stop calling into a detached host.
        mListener = null;
    }

    /**
     * loadRecentMsgList fills the given list and returns the count passed to setNewCount. A return
     * of 1 from deleteRecentMsgItem makes the list refresh.
     */
    public interface OnRecentMsgFragmentListener {
        int loadRecentMsgList(List<RecentMsgListAdapter.Item> list, int newCount);

        int deleteRecentMsgItem(RecentMsgListAdapter.Item item);

        DatabaseHelper getDatabaseHelper();
    }
}
