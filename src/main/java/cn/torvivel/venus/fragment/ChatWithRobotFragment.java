/*
 * Robot chat screen built on BaseChatFragment. It reads a Robot from the fragment arguments and
 * listens for three robot broadcast actions. Every send, resend, page load, delete, unread update
 * and back action is passed to the host listener along with that robot. Incoming broadcasts are
 * filtered by the robot's id before they reach showReceived.
 */
package cn.torvivel.venus.fragment;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import cn.torvivel.venus.R;
import cn.torvivel.venus.adapter.ChatMsgAdapter;
import cn.torvivel.venus.domain.Robot;
import cn.torvivel.venus.io.FromChatMsg;
import cn.torvivel.venus.pojo.ChatMsg;
import cn.torvivel.venus.pojo.TextMsg;

import java.util.List;

/**
 * 与机器人聊天的界面
 * 消息列表（本地数据库分页，每页15条，顶部加载更多），文字、表情、语音、图片、视频的发送，
 * 发送失败的消息记录在 send_fail_map_<账号> 文件里，可点击重发（共同部分见 BaseChatFragment）
 */
public class ChatWithRobotFragment extends BaseChatFragment<ChatWithRobotFragment.OnChatFragmentInteractionListener> {

    /**
     * Stays null when the "robot" argument is absent; hasPartner reports that case.
     */
    private Robot robot;

    public ChatWithRobotFragment() {
        super(OnChatFragmentInteractionListener.class);
    }

    @Override
    protected void readArguments(Bundle args) {
        // The cast assumes the argument was stored as a Robot; a missing key leaves robot null.
        robot = (Robot) args.getSerializable("robot");
    }

    @Override
    protected void addActions(IntentFilter filter) {
        filter.addAction("fragment.RECEIVE_TEXT_MESSAGE_FROM_ROBOT");
        filter.addAction("fragment.RECEIVE_VOICE_MESSAGE_FROM_ROBOT");
        filter.addAction("fragment.RECEIVE_VIDEO_MESSAGE_FROM_ROBOT");
    }

    @Override
    protected int getLayoutId() {
        return R.layout.chat_with_robot_fragment;
    }

    @Override
    protected boolean hasPartner() {
        return robot != null;
    }

    @Override
    protected String getPartnerName() {
        // Precondition: robot is non-null, which is what hasPartner returns true for.
        return robot.getName();
    }

    @Override
    protected ChatMsgAdapter createAdapter() {
        // Either avatar can be null when no account or robot is set, and the adapter then receives
        // null for it.
        String myHead = account != null ? account.getHeadIcon() : null;
        String yourHead = robot != null ? robot.getHead() : null;
        ChatMsgAdapter adapter = new ChatMsgAdapter(getActivity(), msgs, myHead, yourHead);
        adapter.setRobot(robot);
        return adapter;
    }

    @Override
    protected void onBack() {
        mListener.onChatWithRobotFragmentInteraction();
    }

    @Override
    protected List<ChatMsg> loadMessages(List<ChatMsg> currentMsgs, int page) {
        return mListener.loadLocalCacheRobotMessages(robot, currentMsgs, page);
    }

    @Override
    protected void pushText(String content, Long sendFlagId) {
        // The false flag marks a first send; reSendText calls the same method with true.
        mListener.pushText2Robot(robot, content, sendFlagId, false);
    }

    @Override
    protected void pushVoice(String mediaId, Long sendFlagId) {
        mListener.pushVoice2Robot(robot, mediaId, sendFlagId, false);
    }

    @Override
    protected void pushImage(String mediaId, Long sendFlagId) {
        mListener.pushImage2Robot(robot, mediaId, sendFlagId, false);
    }

    @Override
    protected void pushVideo(String mediaId, Long sendFlagId) {
        mListener.pushVideo2Robot(robot, mediaId, sendFlagId, false);
    }

    @Override
    protected void reSendText(TextMsg msg, Long sendFlagId) {
        // Resend exists for text only: it reuses the stored message content together with the
        // given sendFlagId.
        mListener.pushText2Robot(robot, msg.getContent(), sendFlagId, true);
    }

    @Override
    protected void deleteMessage(Long id) {
        mListener.deleteRobotChatMeg(id);
    }

    @Override
    protected void updateUnRead() {
        mListener.updateRobotUnRead(robot);
    }

    @Override
    protected void onChatBroadcast(String action, Intent intent) {
        // Drops broadcasts with no payload, no id, no current robot, or another robot's id. For
        // example, a message for robot 7 is ignored while chatting with robot 3.
        FromChatMsg obj = (FromChatMsg) intent.getSerializableExtra("obj");
        if (obj == null || obj.getId() == null || robot == null
                || obj.getId().longValue() != robot.getId()) {
            return;
        }
        // The flags tell showReceived whether the action was the voice one or the text one; a
        // video action passes false, false.
        showReceived(obj, "fragment.RECEIVE_VOICE_MESSAGE_FROM_ROBOT".equals(action),
                "fragment.RECEIVE_TEXT_MESSAGE_FROM_ROBOT".equals(action));
    }

    /**
     * 由 ChatActivity 实现
     */
    public interface OnChatFragmentInteractionListener {

        void onChatWithRobotFragmentInteraction();

        void pushText2Robot(Robot robot, String content, Long sendId, boolean isReSend);

        void pushVoice2Robot(Robot robot, String media_id, Long sendId, boolean isReSend);

        void pushImage2Robot(Robot robot, String media_id, Long sendId, boolean isReSend);

        void pushVideo2Robot(Robot robot, String media_id, Long sendFlagId, boolean isReSend);

        List<ChatMsg> loadLocalCacheRobotMessages(Robot robot, List<ChatMsg> currentMsgs, int currentPage);

        void deleteRobotChatMeg(Long id);

        void updateRobotUnRead(Robot robot);
    }
}
