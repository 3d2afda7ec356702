/*
 * Shows a conversation between one of the user's avatars and a player. It passes the player and
 * avatar pair to the hooks overridden from BaseChatFragment for loading, sending, deleting and
 * unread updates, and the host carries these out through OnChatFragmentInteractionListener. The
 * isChatNow flag is set from the arguments, switched by chat-now broadcasts, and marks outgoing
 * text, voice and video. Chat-now request cards in the list call onChatNowClick to open the
 * response screen, and the clock button opens the continue screen for the stored request id.
 */
package cn.torvivel.venus.fragment;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import cn.torvivel.venus.R;
import cn.torvivel.venus.activity.chatnow.ChatNowContinueForActorActivity;
import cn.torvivel.venus.activity.chatnow.ChatNowResponseP2PActivity;
import cn.torvivel.venus.adapter.ChatMsgAdapter;
import cn.torvivel.venus.domain.MyAvatar;
import cn.torvivel.venus.domain.Player;
import cn.torvivel.venus.io.ChatNowMsg;
import cn.torvivel.venus.io.FromChatMsg;
import cn.torvivel.venus.pojo.ChatMsg;
import cn.torvivel.venus.pojo.TextMsg;
import cn.torvivel.venus.util.SessionContext;

import com.weldefen.framework.kit.PreferenceKit;
import com.weldefen.framework.view.MyToast;

import java.util.List;

/**
 * 以我的化身与玩家聊天的界面
 * 消息列表（本地数据库分页，每页15条，顶部加载更多），文字、表情、语音、图片、视频的发送，
 * 发送失败的消息记录在 send_fail_map_<账号> 文件里，可点击重发（共同部分见 BaseChatFragment）；
 * 另有玩家的马上聊请求卡片和对话时钟
 */
public class ChatWithPlayerFragment extends BaseChatFragment<ChatWithPlayerFragment.OnChatFragmentInteractionListener>
        implements ChatMsgAdapter.OnChatNowClickListener {

    /**
     * Request code for the clock screen, matched in onPartnerActivityResult.
     */
    private static final int REQUEST_CHAT_CONTINUE = 6;

    /**
     * player and myAvatar together identify the conversation. Broadcast filtering and the clock
     * preference key need both ids.
     */
    private Player player;
    /** 我的化身 */
    private MyAvatar myAvatar;
    /** 是否在马上聊中（发出的消息标记为马上聊消息） */
    private boolean isChatNow = false;

    public ChatWithPlayerFragment() {
        super(OnChatFragmentInteractionListener.class);
    }

    @Override
    protected void readArguments(Bundle args) {
        player = (Player) args.getSerializable("player");
        myAvatar = (MyAvatar) args.getSerializable("myAvatar");
        // A missing chat_now_flag argument means the chat starts outside chat-now.
        isChatNow = args.getBoolean("chat_now_flag", false);
    }

    @Override
    protected void addActions(IntentFilter filter) {
        filter.addAction("fragment.RECEIVE_TEXT_MESSAGE_FROM_PLAYER");
        filter.addAction("fragment.RECEIVE_VOICE_MESSAGE_FROM_PLAYER");
        filter.addAction("fragment.RECEIVE_IMAGE_MESSAGE_FROM_PLAYER");
        filter.addAction("fragment.RECEIVE_VIDEO_MESSAGE_FROM_PLAYER");
        filter.addAction("fragment.RECEIVE_GIFT_MESSAGE");
        filter.addAction("fragment.RECEIVE_CHATNOW_ONE_REQUEST_MESSAGE");
        filter.addAction("fragment.RECEIVE_CHATNOW_TIME_PLAYER");
        filter.addAction("fragment.RECEIVE_CHATNOW_RENEW_START_WITH_PLAYER");
        filter.addAction("fragment.RECEIVE_CHATNOW_BE_CANCEL");
    }

    @Override
    protected int getLayoutId() {
        return R.layout.chat_with_player_fragment;
    }

    @Override
    protected boolean hasPartner() {
        return player != null;
    }

    @Override
    protected String getPartnerName() {
        // No null check here, so this relies on hasPartner having returned true.
        return player.getName();
    }

    @Override
    protected ChatMsgAdapter createAdapter() {
        String myHead = myAvatar != null ? myAvatar.getHead() : null;
        String yourHead = player != null ? player.getHead() : null;
        ChatMsgAdapter adapter = new ChatMsgAdapter(getActivity(), msgs, myHead, yourHead);
        adapter.setPlayer(player);
        adapter.setMyAvatar(myAvatar);
        // Registers this fragment so that taps on chat-now request cards reach onChatNowClick.
        adapter.setOnChatNowClickListener(this);
        return adapter;
    }

    @Override
    protected void initPartnerViews(View view) {
        // Only the clock button is wired here; this layout has no gift or invitation handling.
        view.findViewById(R.id.chat_frag_clock).setOnClickListener(this);
    }

    @Override
    protected void onBack() {
        mListener.onChatWithPlayerFragmentInteraction();
    }

    @Override
    protected void onPartnerClick(int id) {
        if (id == R.id.chat_frag_clock) {
            // 对话时钟：本次马上聊的剩余时间
            if (player != null && myAvatar != null) {
                // The stored request id is keyed by account, player id and avatar id. A stored 0
                // or a missing key means no chat-now is in progress, and only a toast is shown.
                int reqId = PreferenceKit.getInt(context, ".chat_now_with_player_last_req_id_"
                        + (account != null ? account.getAccountno() : SessionContext.getInstance(context).getAccountNO())
                        + player.getId() + myAvatar.getId(), 0);
                if (reqId == 0) {
                    MyToast.show("当前没有进行中的马上聊");
                } else {
                    Intent intent = new Intent(getActivity(), ChatNowContinueForActorActivity.class);
                    // Only the request id is passed to the continue screen.
                    intent.putExtra(".chatnow_request_id", reqId);
                    startActivityForResult(intent, REQUEST_CHAT_CONTINUE);
                }
            }
        }
    }

    @Override
    protected boolean onPartnerActivityResult(int requestCode, int resultCode, Intent data) {
        // The list is refreshed whatever result code the clock screen returns.
        if (requestCode == REQUEST_CHAT_CONTINUE) {
            refreshMessages();
            return true;
        }
        return false;
    }

    @Override
    protected List<ChatMsg> loadMessages(List<ChatMsg> currentMsgs, int page) {
        return mListener.loadLocalCachePlayerMessages(player, myAvatar, currentMsgs, page);
    }

    @Override
    protected void pushText(String content, Long sendFlagId) {
        mListener.pushText2Player(player, myAvatar, content, isChatNow, sendFlagId, false);
    }

    @Override
    protected void pushVoice(String mediaId, Long sendFlagId) {
        mListener.pushVoice2Player(player, myAvatar, mediaId, isChatNow, sendFlagId, false);
    }

    @Override
    protected void pushImage(String mediaId, Long sendFlagId) {
        // Images are sent without a chat-now flag.
        mListener.pushImage2Player(player, myAvatar, mediaId, sendFlagId, false);
    }

    @Override
    protected void pushVideo(String mediaId, Long sendFlagId) {
        mListener.pushVideo2Player(player, myAvatar, mediaId, isChatNow, sendFlagId, false);
    }

    @Override
    protected void reSendText(TextMsg msg, Long sendFlagId) {
        // Resending keeps the chat-now flag stored on the message (1 for chat-now) rather than the
        // current state.
        mListener.pushText2Player(player, myAvatar, msg.getContent(), msg.getChatNowFlag() == 1, sendFlagId, true);
    }

    @Override
    protected void deleteMessage(Long id) {
        mListener.deletePlayerChatMeg(id);
    }

    @Override
    protected void updateUnRead() {
        mListener.updatePlayerUnRead(player, myAvatar);
    }

    /**
     * 玩家发来的马上聊请求卡片（新请求或续聊请求）：打开请求处理界面
     */
    @Override
    public void onChatNowClick(int requestId, int chatOrContinue) {
        // The same response screen handles new and continue requests. chatOrContinue is not passed
        // on; only the request id is.
        Intent intent = new Intent(getActivity(), ChatNowResponseP2PActivity.class);
        intent.putExtra(".chat_now_req_id", requestId);
        startActivity(intent);
    }

    @Override
    protected void onChatBroadcast(String action, Intent intent) {
        // Both partners must be known to match a broadcast, otherwise every broadcast is ignored.
        if (player == null || myAvatar == null) {
            return;
        }
        Object obj = intent.getSerializableExtra("obj");
        if (obj instanceof ChatNowMsg) {
            // 马上聊的请求卡片、系统提示，MessageReceiver 已写入本会话
            ChatNowMsg chatNowMsg = (ChatNowMsg) obj;
            // Chat-now messages are accepted only when both the player id and the avatar id match
            // this conversation.
            if (chatNowMsg.getPlayer_id() == null || chatNowMsg.getAvatar_id() == null
                    || chatNowMsg.getPlayer_id().longValue() != player.getId()
                    || chatNowMsg.getAvatar_id().longValue() != myAvatar.getId()) {
                return;
            }
            // Renew-start turns chat-now on and being cancelled turns it off. Request and time
            // messages only refresh the list and the unread count.
            if ("fragment.RECEIVE_CHATNOW_RENEW_START_WITH_PLAYER".equals(action)) {
                isChatNow = true;
            } else if ("fragment.RECEIVE_CHATNOW_BE_CANCEL".equals(action)) {
                isChatNow = false;
            }
            refreshMessages();
            if (mListener != null) {
                mListener.updatePlayerUnRead(player, myAvatar);
            }
            return;
        }
        if (!(obj instanceof FromChatMsg)) {
            return;
        }
        // 玩家发来的消息、礼物：id 是我的化身，id2 是玩家
        FromChatMsg fromChatMsg = (FromChatMsg) obj;
        // A broadcast from the same player to a different one of my avatars is dropped, since both
        // ids must match.
        if (fromChatMsg.getId() == null || fromChatMsg.getId2() == null
                || fromChatMsg.getId().longValue() != myAvatar.getId()
                || fromChatMsg.getId2().longValue() != player.getId()) {
            return;
        }
        // Gift, image and video actions pass false for both voice and text.
        showReceived(fromChatMsg, "fragment.RECEIVE_VOICE_MESSAGE_FROM_PLAYER".equals(action),
                "fragment.RECEIVE_TEXT_MESSAGE_FROM_PLAYER".equals(action));
    }

    /**
     * 由 ChatActivity 实现
     */
    public interface OnChatFragmentInteractionListener {

        void onChatWithPlayerFragmentInteraction();

        /**
         * isReSend is true only on reSendText's path, and first sends pass false.
         */
        void pushText2Player(Player player, MyAvatar myAvatar, String content, boolean isChatNow, Long sendId, boolean isReSend);

        void pushVoice2Player(Player player, MyAvatar myAvatar, String media_id, boolean isChatNow, Long sendId, boolean isReSend);

        void pushVideo2Player(Player player, MyAvatar myAvatar, String media_id, boolean isChatNow, Long sendFlagId, boolean isReSend);

        void pushImage2Player(Player player, MyAvatar myAvatar, String media_id, Long sendId, boolean isReSend);

        List<ChatMsg> loadLocalCachePlayerMessages(Player player, MyAvatar myAvatar, List<ChatMsg> currentMsgs, int currentPage);

        void deletePlayerChatMeg(Long id);

        void updatePlayerUnRead(Player player, MyAvatar myAvatar);
    }
}
