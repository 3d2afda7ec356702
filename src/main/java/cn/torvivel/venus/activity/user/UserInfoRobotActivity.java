/*
 * Robot profile screen. It takes the robot from intent extras, either a serialized Lover or just
 * an id, shows what it already knows at once, then refreshes from the server. The bottom bar
 * depends on visitType. Follow registers the robot on the server, then saves it locally and into a
 * per-account friend list file. Chat saves it locally without touching the friend list and opens
 * ChatActivity. mLover is shared by every step and updated in place by GetUserInfoTask, so later
 * saves store the refreshed fields.
 */
package cn.torvivel.venus.activity.user;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.torvivel.venus.R;
import cn.torvivel.venus.activity.BackActivity;
import cn.torvivel.venus.activity.ChatActivity;
import cn.torvivel.venus.data.ServiceManager;
import cn.torvivel.venus.domain.Account;
import cn.torvivel.venus.domain.Robot;
import cn.torvivel.venus.domain.ServiceCallback;
import cn.torvivel.venus.domain.UserInfo;
import cn.torvivel.venus.pojo.Lover;
import cn.torvivel.venus.util.SessionContext;

import com.weldefen.framework.kit.FileKit;
import com.weldefen.framework.kit.StringKit;
import com.weldefen.framework.log.Logger;
import com.weldefen.framework.view.MyToast;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * 某个机器人的信息
 */
public class UserInfoRobotActivity extends BackActivity {
	public static final String TAG = "UserInfoRobotActivity";

	private UserInfo mUserInfo;// 机器人信息
	private Lover mLover;
	private String visitedUserId = "";
	private int visitType = 0;// 0 列表进入（未关注）   1 好友列表   3 不显示底部按钮

	private ImageView mHeadImg;
	private TextView mNameText;
	private TextView mCharacterText;
	private TextView mGenderText;
	private TextView mSignatureText;
	private LinearLayout mBottomLayout;
	private Button mFollowBtn;
	private Button mChatBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.userinfo_robot_activity);

		visitedUserId = getIntent().getStringExtra(".visited_user_id");
		mLover = (Lover) getIntent().getSerializableExtra(".visited_lover");
		visitType = getIntent().getIntExtra(".visited_type", 0);
		// With only an id, a Lover of type 1 is built from it; Long.valueOf throws
		// NumberFormatException if the id is not numeric.
		if (mLover == null && StringKit.isNotEmpty(visitedUserId)) {
			mLover = new Lover();
			mLover.type = 1;
			mLover.id = Long.valueOf(visitedUserId);
		}

		setTitle("");
		initViews();

		// Without a Lover nothing is shown or fetched, and initViews hides the bottom bar.
		if (mLover != null) {
			showData(mLover.head, mLover.name, mLover.character, mLover.gender, mLover.selfDesc);
			new GetUserInfoTask().execute();
		}
	}

	private void initViews() {
		mHeadImg = (ImageView) findViewById(R.id.robot_head_img);
		mNameText = (TextView) findViewById(R.id.robot_name);
		mCharacterText = (TextView) findViewById(R.id.robot_character);
		mGenderText = (TextView) findViewById(R.id.robot_gender);
		mSignatureText = (TextView) findViewById(R.id.robot_signature);
		mBottomLayout = (LinearLayout) findViewById(R.id.robot_bottom);
		mFollowBtn = (Button) findViewById(R.id.robot_follow_btn);
		mChatBtn = (Button) findViewById(R.id.robot_chat_btn);

		// initViews must run after the extras are read because it relies on visitType and mLover.
		if (visitType == 3 || mLover == null) {
			mBottomLayout.setVisibility(View.GONE);
		} else if (visitType == 1) {
			mFollowBtn.setVisibility(View.GONE);
		}

		mFollowBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AddRobotTask().execute();
			}
		});
		mChatBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The robot row is written before ChatActivity starts; addFriend false leaves the
				// friend list alone.
				saveRobot(false);
				Intent intent = new Intent(UserInfoRobotActivity.this, ChatActivity.class);
				// The Lover's Long id is passed as the chat target.
				intent.putExtra("target_id", mLover.id);
				intent.putExtra("flag", 1);
				startActivity(intent);
			}
		});
	}

	private void showData(String head, String name, String character, String gender, String selfDesc) {
		if (StringKit.isNotEmpty(head)) {
			ImageLoader.getInstance().displayImage(head, mHeadImg);
		} else {
			mHeadImg.setImageResource(R.drawable.default_nor_avatar);
		}
		mNameText.setText(name);
		// Missing character or gender leaves the line empty rather than showing just the label;
		// the title changes only when a character is present.
		mCharacterText.setText(StringKit.isNotEmpty(character) ? "性格：" + character : "");
		mGenderText.setText(StringKit.isNotEmpty(gender) ? "性别：" + gender : "");
		mSignatureText.setText(selfDesc);
		if (StringKit.isNotEmpty(character)) {
			setTitle(character);
		}
	}

	/**
	 * 保存机器人到本地（聊天页按编号读取），关注时同时加入好友机器人列表
	 */
	private void saveRobot(boolean addFriend) {
		try {
			// The account comes from the current session's account number. If it is not found, the
			// robot is saved with a null account and the friend list step is skipped.
			Account account = getDatabaseHelper().getAccountDao().queryForId(
					SessionContext.getInstance(this).getAccountNO());
			Robot robot = new Robot();
			robot.setId(mLover.id);
			robot.setName(mLover.name);
			robot.setHead(mLover.head);
			robot.setCharacter(mLover.character);
			robot.setGender(mLover.gender);
			robot.setAccount(account);
			// createOrUpdate replaces any existing row with the same id, so saving again just
			// refreshes the stored fields.
			getDatabaseHelper().getRobotDao().createOrUpdate(robot);

			if (addFriend && account != null) {
				// The friend list is one serialized list per account, kept in a file named after
				// the account number. It is created on first use, and contains() uses Lover's
				// equals to avoid adding the same robot twice.
				List<Lover> lovers = (List<Lover>) FileKit.getObject(this, "friends_robot_" + account.getAccountno());
				if (lovers == null) {
					lovers = new ArrayList<Lover>();
				}
				if (!lovers.contains(mLover)) {
					lovers.add(mLover);
					FileKit.save(this, lovers, "friends_robot_" + account.getAccountno());
				}
			}
		} catch (Exception e) {
			// Storage errors are only logged; the caller still shows success.
			Logger.e(TAG, e.getMessage(), e);
		}
	}

	class GetUserInfoTask extends AsyncTask<Void, Void, UserInfo> {

		@Override
		protected UserInfo doInBackground(Void... params) {
			UserInfo info = null;
			try {
				info = ServiceManager.getOtherUserInfo(UserInfoRobotActivity.this, mLover);
			} catch (Exception e) {
				Logger.e(TAG, e.getMessage(), e);
			}
			return info;
		}

		@Override
		protected void onPreExecute() {
			showProgress();
		}

		@Override
		protected void onPostExecute(UserInfo result) {
			hideProgress();
			if (result != null) {
				if (result.isSuccess()) {
					// Fields are copied into mLover so that later follow, chat and save steps use
					// the server's data, not the passed-in copy.
					mUserInfo = result;
					mLover.name = mUserInfo.getName();
					mLover.head = mUserInfo.getHeadIcon();
					mLover.character = mUserInfo.getCharacter();
					mLover.gender = mUserInfo.getGender();
					mLover.selfDesc = mUserInfo.getSelfDesc();
					showData(mLover.head, mLover.name, mLover.character, mLover.gender, mLover.selfDesc);
				} else if (StringKit.isNotEmpty(result.getMessage())) {
					MyToast.show(result.getMessage());
				}
			} else {
				MyToast.show(R.string.msg_network_fail);
			}
		}
	}

	/**
	 * 关注机器人
	 */
	class AddRobotTask extends AsyncTask<Void, Void, ServiceCallback> {

		@Override
		protected void onPreExecute() {
			showProgressDialog();
		}

		@Override
		protected ServiceCallback doInBackground(Void... params) {
			ServiceCallback callback = null;
			try {
				callback = ServiceManager.addAvatarOrRobot(UserInfoRobotActivity.this, mLover);
			} catch (Exception e) {
				Logger.e(TAG, e.toString());
			}
			return callback;
		}

		@Override
		protected void onPostExecute(ServiceCallback result) {
			hideProgressDialog();
			// Success saves the robot and friend entry, returns RESULT_OK to the caller and
			// closes. Code "60000" is treated as already followed: the robot is saved locally, but
			// the screen stays open and no result is set.
			if (result != null && result.isSuccess()) {
				saveRobot(true);
				MyToast.show("添加成功");
				setResult(RESULT_OK);
				finish();
			} else if (result != null && "60000".equals(result.getCode())) {
				saveRobot(true);
				MyToast.show("您已经添加过该好友");
			} else {
				MyToast.show("添加失败");
			}
		}
	}
}
