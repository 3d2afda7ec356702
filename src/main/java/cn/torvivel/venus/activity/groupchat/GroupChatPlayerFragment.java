/*
 * Listener-side lecture group chat that fills in the lecture-specific hooks of
 * BaseGroupChatFragment. The base class drives the message list and input bar and calls these
 * overrides to read the lecture's id, name and process, load cached pages, send, delete and mark
 * messages read. Every outgoing action is forwarded to the hosting activity through
 * OnChatFragmentInteractionListener, always with the inherited lecture, so nothing is sent from
 * here directly. Muting follows the inherited controlled flag, and each control change
 * re-evaluates the input bar.
 */
package cn.torvivel.venus.activity.groupchat;

import android.view.View;

import cn.torvivel.venus.activity.BaseActivity;
import cn.torvivel.venus.domain.LectureUser;
import cn.torvivel.venus.domain.WithGroupMessageHistoryUser;
import cn.torvivel.venus.pojo.ChatMsg;

import java.util.List;

/**
 * 讲座群聊（听众）：消息列表、输入栏（文字、表情、语音、图片、视频），主讲人禁言时不能发言
 */
public class GroupChatPlayerFragment
		extends BaseGroupChatFragment<LectureUser, GroupChatPlayerFragment.OnChatFragmentInteractionListener> {

	public static final String TAG = "GroupChatPlayerFragment";

	public GroupChatPlayerFragment() {
		// All three values go to the base class; the listener class passed must be the interface
		// below, because mListener is typed to it and every send or load call goes through it.
		super("lectureUser", "_MESSAGE_GROUP_PLAYER", OnChatFragmentInteractionListener.class);
	}

	@Override
	protected void initViews(View view) {
		super.initViews(view);
		// Runs after super.initViews(view) so the inherited adapter is used only once the base has
		// set up the views; the adapter is given the current lecture.
		adapter.setLectureUser(lecture);
	}

	@Override
	protected Long getLectureId() {
		return lecture.getId();
	}

	@Override
	protected String getLectureName() {
		return lecture.getName();
	}

	@Override
	protected String getLectureProcess() {
		return lecture.getProcess();
	}

	@Override
	protected void leaveChat() {
		mListener.onChatLectureUserFragmentInteraction();
	}

	@Override
	protected List<ChatMsg> loadLocalCacheMessages(List<ChatMsg> currentMsgs, int page) {
		return mListener.loadLocalCacheLectureUserMessages(lecture, currentMsgs, page);
	}

	@Override
	protected void pushText(String content, Long sendFlagId, boolean isReSend) {
		mListener.pushText2LectureUser(lecture, content, sendFlagId, isReSend);
	}

	@Override
	protected void pushMedia(int chatType, String mediaId, Long sendFlagId) {
		// Media type codes: 2 is voice, 4 is image, 7 is video; any other value is silently
		// dropped. Media is always sent with isReSend false, unlike pushText, which passes the
		// caller's flag.
		if (chatType == 2) {
			mListener.pushVoice2LectureUser(lecture, mediaId, sendFlagId, false);
		} else if (chatType == 4) {
			mListener.pushImage2LectureUser(lecture, mediaId, sendFlagId, false);
		} else if (chatType == 7) {
			mListener.pushVideo2LectureUser(lecture, mediaId, sendFlagId, false);
		}
	}

	@Override
	protected void deleteChatMeg(Long id) {
		mListener.deleteLectureUserChatMeg(id);
	}

	@Override
	protected void updateUnRead() {
		mListener.updateLectureUserUnRead(lecture);
	}

	@Override
	protected Long queryLastMessageId() throws Exception {
		// Newest history row for this account and lecture: ordering by id descending makes
		// queryForFirst return the highest id. It throws ClassCastException if the host activity
		// is not a BaseActivity.
		WithGroupMessageHistoryUser last = ((BaseActivity) getActivity()).getDatabaseHelper()
				.getWithGroupMessageHistoryUserDao().queryBuilder().orderBy("id", false)
				.where().eq("account_id", account).and()
				.eq("lecture_user_id", lecture).queryForFirst();
		// null when the account has no history in this lecture yet.
		return last != null ? last.getId() : null;
	}

	/** 禁言时不能发言 **/
	@Override
	protected boolean isMuted() {
		// The controlled flag is inherited; true blocks sending.
		return controlled;
	}

	@Override
	protected void updateControlView() {
		// Re-evaluates the input bar so a mute or unmute takes effect at once.
		updateInputState();
	}

	/**
	 * Contract the host activity implements; each send and load method receives the lecture so the
	 * host knows which chat it belongs to.
	 */
	public interface OnChatFragmentInteractionListener {
		public void onChatLectureUserFragmentInteraction();

		public void pushText2LectureUser(LectureUser lectureUser, String content, Long sendFlagId, boolean isReSend);

		public void pushVoice2LectureUser(LectureUser lectureUser, String media_id, Long sendFlagId, boolean isReSend);

		public void pushVideo2LectureUser(LectureUser lectureUser, String media_id, Long sendFlagId, boolean isReSend);

		public void pushImage2LectureUser(LectureUser lectureUser, String media_id, Long sendFlagId, boolean isReSend);

		public List<ChatMsg> loadLocalCacheLectureUserMessages(LectureUser lectureUser, List<ChatMsg> currentMsgs, int currentPage);

		public void deleteLectureUserChatMeg(Long id);

		public void updateLectureUserUnRead(LectureUser lectureUser);
	}
}
