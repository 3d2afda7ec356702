/*
 * Shows a profile screen for either the signed-in user or another user or avatar, depending on the
 * visited user id, lover object and visit type passed in the launching intent. onCreate reads
 * those extras, initViews sets which sections and bottom buttons appear and what they do, and then
 * a GetUserInfoTask fetches the profile in the background, after which setData copies the UserInfo
 * into the views. For the user's own profile the fetched result is also saved to a per-account
 * local file, and onCreate reads that file to show content before the fetch returns. Further
 * AsyncTasks delete an avatar, switch the online status, or add an avatar or robot; on success
 * they update local database rows and report RESULT_OK to the caller.
 */
package cn.torvivel.venus.activity.user;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.torvivel.venus.R;
import cn.torvivel.venus.activity.AvatarFriendsActivity;
import cn.torvivel.venus.activity.AvatarHeadNameActivity;
import cn.torvivel.venus.activity.BackActivity;
import cn.torvivel.venus.activity.ChatActivity;
import cn.torvivel.venus.data.ServiceManager;
import cn.torvivel.venus.domain.Account;
import cn.torvivel.venus.domain.Actor;
import cn.torvivel.venus.domain.MyAvatar;
import cn.torvivel.venus.domain.ServiceCallback;
import cn.torvivel.venus.domain.UserInfo;
import cn.torvivel.venus.pojo.Lover;
import cn.torvivel.venus.toolkit.DatabaseHelper;
import cn.torvivel.venus.util.SessionContext;
import cn.torvivel.venus.util.Utils;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.weldefen.framework.kit.FileKit;
import com.weldefen.framework.kit.StringKit;
import com.weldefen.framework.log.Logger;
import com.weldefen.framework.view.MyToast;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Date;
import java.util.concurrent.Executors;

public class UserInfoActivity extends BackActivity {
	public static final String TAG = "UserInfoActivity";
	/**
	 * Request code whose RESULT_OK is only passed back to this screen's caller, without reloading
	 * anything.
	 */
	private static final int REQUEST_REGISTER = 0;
	/**
	 * Request code used by both edit buttons (EditUserInfoActivity and AvatarHeadNameActivity,
	 * started with the literal 1); an OK result reloads the profile.
	 */
	private static final int REQUEST_REFRESH = 1;

	private ScrollView scrollView;
	private TextView layout1VenusId;
	private TextView layout1Name;
	private TextView layout1GenderName;
	private TextView layout1Role;
	private CircleImageView layout1Head;
	private TextView layout1CityName;
	private TextView layout2PhoneNum;
	private TextView layout2Email;
	private TextView layout2RegTime;

	private int displayWidth;// 屏幕宽
	private UserInfo mUserInfo;
	private LinearLayout info4Jieshao;
	private TextView layout4Jieshao;
	private TextView layout4OrgName;
	private LinearLayout info2PrivateLayout;
	private LinearLayout info3UserLayout;
	private TextView layout3Gender;
	private TextView layout3BloodType;
	private TextView layout3Xingzuo;
	private TextView layout3Marriage;
	private TextView layout3QqNum;
	private ImageView layout3QqNumImg;
	private TextView layout3Education;
	private TextView layout3Industry;
	private TextView layout3JobDetail;
	private TextView layout3Signature;

	private LinearLayout mBottomLayout;
	private Button mBottomBtnLeft, mBottomBtnRight;
	private CheckBox layout1StatusCb;// 在线状态
	private TextView userInfoText;

	/**
	 * Nested detail block of mUserInfo, refreshed on every setData call; the birthday, blood type
	 * and job fields shown in section 3 come from here.
	 */
	private UserInfo.BaseUserInfo mBaseUserInfo;
	private int fiveDpint;
	private Button mBottomBtnCenter;

	/** 传入的参数 accountId **/
	private String visitedUserId = "";
	private LinearLayout layout1StatusLayout;
	/**
	 * Supplies the target for chat, status changes, deletion-free fetches of other users and the
	 * add-friend request; several paths use it only after a null check.
	 */
	private Lover mLover;// 传入的参数
	/**
	 * Selects the layout when a visited id is given: 1 is the message screen, 2 manages an avatar,
	 * 3 shows one of my avatars, and any other value shows the add-friend button. With no visited
	 * id, 3 hides the bottom bar and other values show the edit-profile button.
	 */
	private int visitType = 0;// 访问类型

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		/**
		 * 要同时在真实或虚拟化身界面显示用户信息
		 */
		setContentView(R.layout.userinfo_activity);

		displayWidth = getResources().getDisplayMetrics().widthPixels;
		visitedUserId = getIntent().getStringExtra(".visited_user_id");
		mLover = (Lover) getIntent().getSerializableExtra(".visited_lover");
		visitType = getIntent().getIntExtra(".visited_type", 0);
		// The lover's name is used as the title only when it is non-empty; otherwise the generic
		// user-info title is used.
		if (mLover != null && StringKit.isNotEmpty((mLover.getName()))) {
			setTitle(mLover.getName());
		} else {
			setTitle(R.string.title_user_info);
		}
		// Must run before the cache read below, because setData writes into the views that
		// initViews looks up.
		initViews();

		// The cache key is a fixed prefix plus the account number, so each signed-in account has
		// its own stored profile.
		UserInfo myUserInfo = (UserInfo) FileKit.getObject(this, "preference_local_userinfo"
				+ SessionContext.getInstance(this).getAccountNO());
		// The cached profile is shown only when no visited-user extra was passed at all; otherwise
		// the scroll view stays invisible until the fetch finishes, so another user's screen never
		// shows the owner's data.
		if (myUserInfo != null && visitedUserId == null) {
			mUserInfo = myUserInfo;
			setData();
			scrollView.setVisibility(View.VISIBLE);
		} else {
			scrollView.setVisibility(View.INVISIBLE);
		}
		// Runs on a newly created cached thread pool instead of AsyncTask's shared serial
		// executor, so this fetch does not wait behind other AsyncTasks.
		new GetUserInfoTask(visitedUserId).executeOnExecutor(Executors.newCachedThreadPool());

	}

	private void initViews() {
		if (!StringKit.isEmpty(visitedUserId)) {
			// The title-bar right action is hidden whenever someone else's profile is shown.
			mBtnRightText.setVisibility(View.GONE);
		}
		scrollView = (ScrollView) findViewById(R.id.userinfo_scrollview);
		layout1Head = (CircleImageView) findViewById(R.id.user_head_img);
		layout1Name = (TextView) findViewById(R.id.user_name);
		layout1GenderName = (TextView) findViewById(R.id.gender_name);
		layout1Role = (TextView) findViewById(R.id.role_name);
		layout1VenusId = (TextView) findViewById(R.id.venus_id);
		layout1StatusLayout = (LinearLayout) findViewById(R.id.avatar_status_layout);
		layout1StatusCb = (CheckBox) findViewById(R.id.avatar_status_switch);
		userInfoText = (TextView) findViewById(R.id.user_info_text);

		info2PrivateLayout = (LinearLayout) findViewById(R.id.userinfo_layout2);
		layout2RegTime = (TextView) findViewById(R.id.info2_reg_time);
		layout2PhoneNum = (TextView) findViewById(R.id.info2_phone_num);
		layout2Email = (TextView) findViewById(R.id.info2_email);

		info3UserLayout = (LinearLayout) findViewById(R.id.userinfo_layout3);
		layout3Gender = (TextView) findViewById(R.id.info3_gender);
		layout3BloodType = (TextView) findViewById(R.id.info3_blood_type);
		layout3Xingzuo = (TextView) findViewById(R.id.info3_xingzuo);
		layout3Marriage = (TextView) findViewById(R.id.info3_marriage);
		layout3QqNum = (TextView) findViewById(R.id.info3_qq_num);
		layout3QqNumImg = (ImageView) findViewById(R.id.info3_qq_img);
		layout3Education = (TextView) findViewById(R.id.info3_education);
		layout3Industry = (TextView) findViewById(R.id.info3_industry);
		layout3JobDetail = (TextView) findViewById(R.id.info3_job_detail);
		layout3Signature = (TextView) findViewById(R.id.info3_signature);

		info4Jieshao = (LinearLayout) findViewById(R.id.userinfo_layout4);
		layout4Jieshao = (TextView) findViewById(R.id.info4_jianjie);
		layout4OrgName = (TextView) findViewById(R.id.info4_org_name);

		mBottomLayout = (LinearLayout) findViewById(R.id.userinfo_bottom);
		mBottomBtnLeft = (Button) findViewById(R.id.bottom_left_btn);
		mBottomBtnRight = (Button) findViewById(R.id.bottom_right_btn);
		mBottomBtnCenter = (Button) findViewById(R.id.bottom_center_btn);

		/** 初始化是否显示元素 **/
		layout1StatusLayout.setVisibility(View.GONE);
		layout1StatusCb.setVisibility(View.GONE);
		info4Jieshao.setVisibility(View.GONE);

		if (StringKit.isNotEmpty(visitedUserId)) {// 查看非自己的个人信息
			userInfoText.setText("化身信息");
			// 设置QQ不可见
			layout3QqNum.setVisibility(View.GONE);
			layout3QqNumImg.setVisibility(View.GONE);
			// INVISIBLE rather than GONE keeps the id's space in the header layout.
			layout1VenusId.setVisibility(View.INVISIBLE);

			info4Jieshao.setVisibility(View.VISIBLE);
			info2PrivateLayout.setVisibility(View.GONE);
			// 不同的界面加载不同的底部菜单
			if (visitType == 1) {// 发消息界面
				Bitmap b = BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_send);
				ImageSpan imgSpan = new ImageSpan(this, b);
				// 要让图片替代指定的文字就要用ImageSpan
				SpannableString spanString = new SpannableString("  发消息");// 留出图片的位置
				// The icon span replaces only the first of the two leading spaces (range 0 to 1);
				// the second space separates the icon from the label.
				spanString.setSpan(imgSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				mBottomBtnLeft.setText(spanString);

				mBottomBtnLeft.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mLover != null) {
							Intent intent = new Intent(UserInfoActivity.this, ChatActivity.class);
							intent.putExtra("target_id", mLover.id);
							// Type 1 and type 2 lovers are passed to the chat as flag 1 or 2; any
							// other type starts the chat with no flag extra.
							if (mLover.type == 1) {
								intent.putExtra("flag", 1);
							} else if (mLover.type == 2) {
								intent.putExtra("flag", 2);
							}
							startActivity(intent);
						}
					}
				});

				mBottomBtnRight.setVisibility(View.GONE);
				mBottomBtnCenter.setVisibility(View.GONE);

			} else if (visitType == 2) {// 化身信息界面
				layout1StatusLayout.setVisibility(View.VISIBLE);
				layout1StatusCb.setVisibility(View.VISIBLE);
				mBottomBtnRight.setVisibility(View.VISIBLE);
				mBottomBtnCenter.setVisibility(View.VISIBLE);

				mBottomBtnLeft.setText("化身好友");
				mBottomBtnCenter.setText("编辑化身");
				mBottomBtnRight.setText("删除化身");

				mBottomBtnLeft.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(UserInfoActivity.this, AvatarFriendsActivity.class);
						intent.putExtra(".avatar_friends_target_id", visitedUserId);
						startActivity(intent);
					}
				});

				mBottomBtnCenter.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(UserInfoActivity.this, AvatarHeadNameActivity.class);
						intent.putExtra(".avatar_user_info", mUserInfo);
						// Request code 1 equals REQUEST_REFRESH, so saving the avatar edit
						// triggers a reload in onActivityResult.
						startActivityForResult(intent, 1);
					}
				});

				mBottomBtnRight.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Deletion is sent only after the user confirms, and only when a profile
						// has already been loaded, since the id comes from mUserInfo and not from
						// the intent.
						new AlertDialog.Builder(UserInfoActivity.this).setTitle("提示").setMessage("删除这个化身?")
								.setPositiveButton("确定", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										if (mUserInfo != null) {
											new DeleteMyLover(mUserInfo.getUserId()).execute();
										}
									}
								}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.cancel();
									}
								}).show();
					}
				});

			} else if (visitType == 3) {// 我的化身信息界面
				// Type 3 is displayed like a full personal profile with QQ and id visible; other
				// types keep the avatar view but hide the status row, private section and bottom
				// bar.
				if (mLover.getType() == 3) {
					userInfoText.setText("个人信息");
					layout3QqNum.setVisibility(View.VISIBLE);
					layout3QqNumImg.setVisibility(View.VISIBLE);
					layout1VenusId.setVisibility(View.VISIBLE);

					info4Jieshao.setVisibility(View.GONE);
					info2PrivateLayout.setVisibility(View.GONE);
					layout1StatusLayout.setVisibility(View.GONE);
					layout1StatusCb.setVisibility(View.GONE);
					mBottomLayout.setVisibility(View.GONE);
				} else {

					layout1StatusLayout.setVisibility(View.GONE);
					layout1StatusCb.setVisibility(View.GONE);
					info2PrivateLayout.setVisibility(View.GONE);
					mBottomLayout.setVisibility(View.GONE);
				}
			}

			else {// 添加好友
				mBottomBtnLeft.setText("+  添加好友");
				mBottomBtnRight.setVisibility(View.GONE);
				mBottomBtnCenter.setVisibility(View.GONE);
				mBottomBtnLeft.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The request sends the whole mLover object; the local actor row is
						// written only after the server reports success.
						new AddAvatarOrRobot().execute();
					}
				});
			}
		} else if (visitType == 3) {// 浏览自己的我的化身

			layout1StatusLayout.setVisibility(View.GONE);
			layout1StatusCb.setVisibility(View.GONE);
			info2PrivateLayout.setVisibility(View.VISIBLE);
			mBottomLayout.setVisibility(View.GONE);

		} else {

			layout1StatusLayout.setVisibility(View.GONE);
			layout1StatusCb.setVisibility(View.GONE);
			info2PrivateLayout.setVisibility(View.VISIBLE);

			mBottomBtnRight.setVisibility(View.GONE);
			mBottomBtnCenter.setVisibility(View.GONE);
			mBottomBtnLeft.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(UserInfoActivity.this, EditUserInfoActivity.class);
					startActivityForResult(intent, 1);
				}
			});
		}

		// Installed in every case, but the row is visible only in the visitType 2 branch. A status
		// of 5 switches to 1 and any other status switches to 5, so a status of 4, which also
		// shows as hidden, is sent 5 on the first tap.
		layout1StatusLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This check is what lets SetOnlineStatus.onPostExecute call mUserInfo.setStatus
				// without its own null test.
				if (mUserInfo != null) {
					if (mUserInfo.getStatus() == 5) {
						new SetOnlineStatus(1).execute();
					} else {
						new SetOnlineStatus(5).execute();
					}
				}
			}
		});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_REGISTER) {
			if (resultCode == RESULT_OK) {
				// The OK result is forwarded unchanged so the caller learns something changed.
				setResult(RESULT_OK);
			}
		} else if (requestCode == REQUEST_REFRESH) {
			if (resultCode == RESULT_OK) {
				// Uses plain execute(), so this reload runs on AsyncTask's serial executor, unlike
				// the first load in onCreate.
				new GetUserInfoTask(visitedUserId).execute();
				setResult(RESULT_OK);
			}
		}
	}

	/**
	 * Does nothing until a profile is loaded; called from onCreate with the cached copy and again
	 * after each successful fetch, overwriting every field each time.
	 */
	private void setData() {
		if (mUserInfo != null) {

			if (StringKit.isNotEmpty(mUserInfo.getHeadIcon())) {
				// An empty head-icon URL falls back to the bundled default avatar so a recycled
				// image is not left showing.
				ImageLoader.getInstance().displayImage(mUserInfo.getHeadIcon(), layout1Head);
			} else {
				layout1Head.setImageResource(R.drawable.default_nor_avatar);
			}
			layout1Name.setText(mUserInfo.getName());

			layout2RegTime.setText(getString(R.string.layout2_reg_time, mUserInfo.getRegTime()));
			layout2PhoneNum.setText(getString(R.string.layout2_phone_num, mUserInfo.getPhoneNo()));
			layout2Email.setText(getString(R.string.layout2_email, mUserInfo.getEmail()));

			layout1VenusId.setText(getString(R.string.layout1_venus_id, mUserInfo.getUserId()));

			// Statuses 4 and 5 both show as hidden (unchecked); every other value shows as online.
			if (mUserInfo.getStatus() == 4 || mUserInfo.getStatus() == 5) {// 如果是隐身，则设置为隐身
				layout1StatusCb.setChecked(false);
			} else {
				layout1StatusCb.setChecked(true);// 正常
			}

			layout4Jieshao.setText(mUserInfo.getSelfDesc());
			layout4OrgName.setText(getString(R.string.layout4_org_text, mUserInfo.getOrganization()));

			mBaseUserInfo = mUserInfo.getBaseUserInfo();
			// Role, gender and all section-3 fields are filled only when the detail block exists;
			// without it they keep whatever they showed before.
			if (mBaseUserInfo != null) {
				if (StringKit.isNotEmpty(mUserInfo.getCharacter())) {
					layout1Role.setText(mUserInfo.getCharacter());
					layout1Role.setVisibility(View.VISIBLE);
				} else {
					layout1Role.setVisibility(View.INVISIBLE);
				}

				// 性别设定
				if ("男".equalsIgnoreCase(mUserInfo.getGender())) {
					layout1GenderName.setText("先生");
					layout3Gender.setText(getString(R.string.layout3_gender, "男"));
				} else if ("女".equalsIgnoreCase(mUserInfo.getGender())) {
					layout1GenderName.setText("女士");
					layout3Gender.setText(getString(R.string.layout3_gender, "女"));
				} else {
					layout1GenderName.setText("未知");
					layout3Gender.setText(getString(R.string.layout3_gender, "未知"));
				}

				// For other users, the blood-type row is reused to show an age instead of the
				// blood type; the user's own profile and visit type 3 show the real blood type.
				if (StringKit.isNotEmpty(visitedUserId) && visitType != 3) {// 访问别人
					int birthday = 0;
					int year = 0;
					try {
						// The birth year is the first four characters and is read only when the
						// birthday is longer than four characters; otherwise birthday stays 0.
						if (StringKit.isNotEmpty(mBaseUserInfo.getBirthday())
								&& mBaseUserInfo.getBirthday().length() > 4) {
							String birthdayStr = mBaseUserInfo.getBirthday().substring(0, 4);
							birthday = Integer.parseInt(birthdayStr);
						}
						String nowDayStr = Utils.getSimpleDateStr(new Date()).substring(0, 4);

						int nowDay = Integer.parseInt(nowDayStr);
						// A parsed year of 1000 or below is treated as missing, which keeps year
						// at 0; the age is the current year prefix minus the birth year, and 0
						// leaves the row's old text in place.
						if (birthday > 1000) {
							year = nowDay - birthday;
						}
						if (year != 0) {
							layout3BloodType.setText(getString(R.string.layout3_years_old, String.valueOf(year) + "岁"));
						}
					} catch (Exception e) {

					}

				} else {
					layout3BloodType.setText(getString(R.string.layout3_blood_type, mBaseUserInfo.getBloodType()));
				}

				layout3Xingzuo.setText(getString(R.string.layout3_xingzuo, mBaseUserInfo.getZodiac()));
				layout3Marriage.setText(getString(R.string.layout3_marriage, mBaseUserInfo.getMarriage()));
				layout3QqNum.setText(getString(R.string.layout3_qq_num, mBaseUserInfo.getQqno()));
				layout3Education.setText(getString(R.string.layout3_education, mBaseUserInfo.getEducation()));
				layout3Industry.setText(getString(R.string.layout3_industry, mBaseUserInfo.getJobspecialty()));
				layout3JobDetail.setText(getString(R.string.layout3_job_detail, mBaseUserInfo.getJobdetail()));
				layout3Signature.setText(mBaseUserInfo.getSelfdescription());
			}
		}
	}

	/**
	 * 获取用户信息的异步线程
	 * 
	 */
	class GetUserInfoTask extends AsyncTask<Void, Void, UserInfo> {
		private String mVisitedAccountId;

		public GetUserInfoTask(String visitedAccountId) {
			mVisitedAccountId = visitedAccountId;
		}

		@Override
		protected UserInfo doInBackground(Void... params) {
			UserInfo result = null;
			try {
				if (StringKit.isEmpty(mVisitedAccountId)) {// 自己的信息
					result = ServiceManager.getUserInfo(UserInfoActivity.this);
				} else {
					if (mLover != null) {
						result = ServiceManager.getOtherUserInfo(UserInfoActivity.this, mLover);
					}
				}
			} catch (Exception e) {
				Logger.e(TAG, e.getMessage(), e);
				// Any error becomes a null result, which onPostExecute reports as a network
				// failure.
				result = null;
			}
			return result;
		}

		@Override
		protected void onPreExecute() {
			showProgress();
		}

		@Override
		protected void onPostExecute(UserInfo result) {
			hideProgress();
			// The scroll view is made visible before the result is checked, so after a failure the
			// screen shows whatever setData last wrote, or empty views.
			scrollView.setVisibility(View.VISIBLE);
			if (result != null) {
				if (result.isSuccess()) {
					mUserInfo = result;
					// Only the owner's own profile is cached; a visited profile must never
					// overwrite the per-account file that onCreate reads.
					if (StringKit.isEmpty(visitedUserId)) {
						FileKit.save(UserInfoActivity.this, mUserInfo,
								"preference_local_userinfo" + SessionContext.getInstance(UserInfoActivity.this).getAccountNO());
					}

					if (mUserInfo != null) {
						scrollView.setVisibility(View.VISIBLE);
						setData();
					} else {
						scrollView.setVisibility(View.INVISIBLE);
					}

				} else {
					// A result that arrived but is not a success shows the server's message, or
					// nothing when that message is empty.
					String message = result.getMessage();
					if (StringKit.isNotEmpty(message)) {
						MyToast.show(result.getMessage());
					}
				}
			} else {
				MyToast.show(R.string.msg_network_fail);
			}
		}
	}

	/**
	 * Deletes an avatar on the server by its id, then removes the matching local MyAvatar row and
	 * closes the screen with RESULT_OK.
	 */
	class DeleteMyLover extends AsyncTask<Void, Void, ServiceCallback> {
		private String id;

		public DeleteMyLover(String id) {
			this.id = id;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialog();
		}

		@Override
		protected ServiceCallback doInBackground(Void... params) {
			ServiceCallback result = null;
			try {
				result = ServiceManager.deleteMyAvatar(UserInfoActivity.this, id);
			} catch (Exception e) {
				// A failed call leaves result null, which shows the deletion-failed toast.
				Logger.e("", e.toString());
			}
			return result;
		}

		@Override
		protected void onPostExecute(ServiceCallback result) {
			super.onPostExecute(result);
			hideProgressDialog();
			if (result != null && result.isSuccess()) {
				MyToast.show("删除成功");

				try {
					DatabaseHelper databaseHelper = OpenHelperManager.getHelper(UserInfoActivity.this,
							DatabaseHelper.class);
					// The local row key is the id parsed as a long; a non-numeric id throws, the
					// local delete is skipped, and the screen still finishes with RESULT_OK
					// because the server delete succeeded.
					long myid = Long.parseLong(id);
					databaseHelper.getMyAvatarDao().deleteById(myid);
					// Each getHelper is paired with releaseHelper; here both are inside the try,
					// so an exception thrown between them skips the release.
					OpenHelperManager.releaseHelper();
				} catch (Exception e) {
				}

				setResult(RESULT_OK);
				finish();
			} else {
				MyToast.show("删除失败");
			}
		}
	}

	/**
	 * Sends a new status code (1 online, 5 hidden, as chosen by the status-row click) for the
	 * avatar when mLover is set or for the signed-in user otherwise, then updates the checkbox,
	 * the in-memory profile and any local copies.
	 */
	class SetOnlineStatus extends AsyncTask<Void, Void, ServiceCallback> {
		private int code;

		public SetOnlineStatus(int code) {
			this.code = code;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialog();
		}

		@Override
		protected ServiceCallback doInBackground(Void... params) {
			ServiceCallback result = null;
			try {
				if (mLover != null) { // 更新化身的在线状态
					result = ServiceManager.setAvatarStatus(UserInfoActivity.this, mLover.getId(), code);
				} else { // 更新用户的在线状态
					result = ServiceManager.setUsersStatus(UserInfoActivity.this, code);
				}
			} catch (Exception e) {
				Logger.e(TAG, e.toString());
			}
			return result;
		}

		@Override
		protected void onPostExecute(ServiceCallback result) {
			super.onPostExecute(result);
			hideProgressDialog();
			if (result != null && result.isSuccess()) {
				MyToast.show("设置成功");

				// The checkbox and mUserInfo follow the code that was sent: 5 means hidden, and
				// any other code is stored as 1.
				if (code == 5) {
					layout1StatusCb.setChecked(false);
					mUserInfo.setStatus(5);
				} else {
					layout1StatusCb.setChecked(true);
					mUserInfo.setStatus(1);
				}

				// Keeps the cached own profile in step with the new status so the next onCreate
				// shows it correctly.
				if (StringKit.isEmpty(visitedUserId)) {
					FileKit.save(UserInfoActivity.this, mUserInfo,
							"preference_local_userinfo" + SessionContext.getInstance(UserInfoActivity.this).getAccountNO());
				}
				setResult(RESULT_OK);

				// 如果是化身界面，则刷新上一层界面，并保存
				if (visitType == 2 && mLover != null) {
					DatabaseHelper databaseHelper = OpenHelperManager.getHelper(UserInfoActivity.this,
							DatabaseHelper.class);
					MyAvatar myAvatar = databaseHelper.getMyAvatarDao().queryForId(mLover.getId());
					if (myAvatar != null) {
						myAvatar.setStatus(code);
						databaseHelper.getMyAvatarDao().update(myAvatar);
					}
					OpenHelperManager.releaseHelper();
					setResult(RESULT_OK);
				}

			} else {
				MyToast.show("设置失败");
			}
		}
	}

	/**
	 * 添加化身或机器人的异步线程
	 */
	class AddAvatarOrRobot extends AsyncTask<Void, Void, ServiceCallback> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialog();
		}

		@Override
		protected ServiceCallback doInBackground(Void... params) {
			ServiceCallback result = null;
			try {
				result = ServiceManager.addAvatarOrRobot(UserInfoActivity.this, mLover);
			} catch (Exception e) {
				Logger.e(TAG, e.toString());
			}
			return result;
		}

		@Override
		protected void onPostExecute(ServiceCallback result) {
			super.onPostExecute(result);
			hideProgressDialog();
			if (result != null && result.isSuccess()) {
				MyToast.show("添加成功");
				setResult(RESULT_OK);
				// 如果成功了，还需要更新本地actor表
				try {
					DatabaseHelper databaseHelper = OpenHelperManager.getHelper(UserInfoActivity.this,
							DatabaseHelper.class);
					// The account is looked up by the session's account number; if none is found
					// the actor is saved with a null account.
					Account account = databaseHelper.getAccountDao().queryForId(
							SessionContext.getInstance(UserInfoActivity.this).getAccountNO());

					Actor actor = new Actor();
					actor.setId(mLover.getId());
					actor.setName(mLover.getName());
					actor.setHead(mLover.getHead());
					actor.setCharacter(mLover.getCharacter());
					actor.setStatus(mLover.getStatus());
					actor.setAccount(account);

					// createOrUpdate overwrites an existing actor with the same id instead of
					// failing on a duplicate.
					databaseHelper.getActorDao().createOrUpdate(actor);
					OpenHelperManager.releaseHelper();

				} catch (Exception e) {
				}
				finish();
			} else {
				MyToast.show("添加失败");
			}
		}
	}

}
