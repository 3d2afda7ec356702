/*
 * Adapts the shared group chat to the lecture host by routing each base hook to a LectureHost
 * method on the host activity's listener. It adds a control button that toggles the all-members
 * mute through SetControlTask, and the button label follows the controlled flag. It finds the id
 * of the host's newest local message record for afterSend's send tracking.
 */
package cn.torvivel.venus.activity.groupchat;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import cn.torvivel.venus.R;
import cn.torvivel.venus.activity.BaseActivity;
import cn.torvivel.venus.data.ServiceManagerGroup;
import cn.torvivel.venus.domain.LectureHost;
import cn.torvivel.venus.domain.ServiceCallback;
import cn.torvivel.venus.domain.WithGroupMessageHistoryHost;
import cn.torvivel.venus.pojo.ChatMsg;

import com.weldefen.framework.kit.StringKit;
import com.weldefen.framework.log.Logger;
import com.weldefen.framework.view.MyToast;

import java.util.List;

/**
 * 讲座群聊（主讲人）：消息列表、输入栏（文字、表情、语音、图片、视频）、全员禁言开关
 */
public class GroupChatHostFragment
		extends BaseGroupChatFragment<LectureHost, GroupChatHostFragment.OnChatFragmentInteractionListener> {

	public static final String TAG = "GroupChatHostFragment";

	private TextView mControlBtn;

	public GroupChatHostFragment() {
		// The lecture is read from the "lectureHost" argument, and only broadcasts ending in
		// "_MESSAGE_GROUP_HOST" are treated as this fragment's messages.
		super("lectureHost", "_MESSAGE_GROUP_HOST", OnChatFragmentInteractionListener.class);
	}

	@Override
	protected void initViews(View view) {
		super.initViews(view);
		mControlBtn = (TextView) view.findViewById(R.id.group_chat_control);
		// Only the host sees this control, and updateInputState hides it again once the lecture is
		// finished.
		mControlBtn.setVisibility(View.VISIBLE);
		mControlBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.group_chat_control) {
			// Each click starts a task, and onPreExecute disables the button until the result
			// comes back.
			new SetControlTask().execute();
		} else {
			super.onClick(v);
		}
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
		mListener.onChatLectureHostFragmentInteraction();
	}

	@Override
	protected List<ChatMsg> loadLocalCacheMessages(List<ChatMsg> currentMsgs, int page) {
		return mListener.loadLocalCacheLectureHostMessages(lecture, currentMsgs, page);
	}

	@Override
	protected void pushText(String content, Long sendFlagId, boolean isReSend) {
		mListener.pushText2LectureHost(lecture, content, sendFlagId, isReSend);
	}

	@Override
	protected void pushMedia(int chatType, String mediaId, Long sendFlagId) {
		// Type 2 is voice, 4 is image and 7 is video, and any other value sends nothing.
		if (chatType == 2) {
			mListener.pushVoice2LectureHost(lecture, mediaId, sendFlagId, false);
		} else if (chatType == 4) {
			mListener.pushImage2LectureHost(lecture, mediaId, sendFlagId, false);
		} else if (chatType == 7) {
			mListener.pushVideo2LectureHost(lecture, mediaId, sendFlagId, false);
		}
	}

	@Override
	protected void deleteChatMeg(Long id) {
		mListener.deleteLectureHostChatMeg(id);
	}

	@Override
	protected void updateUnRead() {
		mListener.updateLectureHostUnRead(lecture);
	}

	@Override
	protected Long queryLastMessageId() throws Exception {
		// Sorts by id descending and takes the first record for this account and lecture, which is
		// the newest stored host message.
		WithGroupMessageHistoryHost last = ((BaseActivity) getActivity()).getDatabaseHelper()
				.getWithGroupMessageHistoryHostDao().queryBuilder().orderBy("id", false)
				.where().eq("account_id", account).and()
				.eq("lecture_host_id", lecture).queryForFirst();
		return last != null ? last.getId() : null;
	}

	@Override
	protected void updateControlView() {
		// The label names the action the next click takes: "解除禁言" while muted, otherwise "全员禁言".
		mControlBtn.setText(controlled ? "解除禁言" : "全员禁言");
	}

	@Override
	protected void updateInputState() {
		super.updateInputState();
		// Once the lecture is finished, the control stays hidden because nothing here shows it
		// again.
		if (finished) {
			mControlBtn.setVisibility(View.GONE);
		}
	}

	/**
	 * 切换全员禁言
	 */
	class SetControlTask extends AsyncTask<Void, Void, ServiceCallback> {
		private Context context = getActivity().getApplicationContext();
		/**
		 * The state is captured when the task is built, then sent to the server and flipped on
		 * success; false becomes true and "已开启全员禁言" is shown.
		 */
		private boolean oldState = controlled;

		@Override
		protected void onPreExecute() {
			mControlBtn.setEnabled(false);
		}

		@Override
		protected ServiceCallback doInBackground(Void... params) {
			ServiceCallback result = null;
			try {
				result = ServiceManagerGroup.setLectureControl(context, String.valueOf(lecture.getId()), oldState);
			} catch (Exception e) {
				Logger.e(TAG, e.getMessage(), e);
			}
			return result;
		}

		@Override
		protected void onPostExecute(ServiceCallback result) {
			if (!isAdded()) {
				return;
			}
			// The button is enabled again whatever the outcome, but only while the fragment is
			// still added.
			mControlBtn.setEnabled(true);
			if (result != null && result.isSuccess()) {
				controlled = !oldState;
				updateControlView();
				MyToast.show(controlled ? "已开启全员禁言" : "已解除全员禁言");
			} else if (result != null && StringKit.isNotEmpty(result.getMessage())) {
				MyToast.show(result.getMessage());
			} else {
				MyToast.show(R.string.msg_network_fail);
			}
		}
	}

	/**
	 * GroupChatActivity 实现：发送、读取本地记录、删除、已读
	 */
	public interface OnChatFragmentInteractionListener {
		public void onChatLectureHostFragmentInteraction();

		public void pushText2LectureHost(LectureHost lectureHost, String content, Long sendFlagId, boolean isReSend);

		public void pushVoice2LectureHost(LectureHost lectureHost, String media_id, Long sendFlagId, boolean isReSend);

		public void pushVideo2LectureHost(LectureHost lectureHost, String media_id, Long sendFlagId, boolean isReSend);

		public void pushImage2LectureHost(LectureHost lectureHost, String media_id, Long sendFlagId, boolean isReSend);

		public List<ChatMsg> loadLocalCacheLectureHostMessages(LectureHost lectureHost, List<ChatMsg> currentMsgs, int currentPage);

		public void deleteLectureHostChatMeg(Long id);

		public void updateLectureHostUnRead(LectureHost lectureHost);
	}
}
