/*
 * Shows a user's profile page, either the signed-in user's own or another user's. onCreate binds
 * the views, shows the locally cached own profile at once when one exists, and then starts two
 * background tasks: one loads the profile and fills the views through setData, the other loads the
 * real-name certification percentage. For the own profile, each successful load overwrites the
 * cache file keyed by account number. Results from the edit and certification screens rerun the
 * matching task, so the page refreshes after those screens report RESULT_OK.
 */
package cn.torvivel.venus.activity.user;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.torvivel.venus.R;
import cn.torvivel.venus.activity.BackActivity;
import cn.torvivel.venus.activity.ShowPictureActivity;
import cn.torvivel.venus.activity.localarea.CertificateInfoActivity;
import cn.torvivel.venus.data.ServiceManager;
import cn.torvivel.venus.data.ServiceManagerLocalArea;
import cn.torvivel.venus.domain.StringServiceCallback;
import cn.torvivel.venus.domain.UserInfo;
import cn.torvivel.venus.pojo.Lover;
import cn.torvivel.venus.util.SessionContext;
import cn.torvivel.venus.util.Utils;

import com.weldefen.framework.kit.FileKit;
import com.weldefen.framework.kit.StringKit;
import com.weldefen.framework.log.Logger;
import com.weldefen.framework.view.MyToast;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Date;
import java.util.concurrent.Executors;

/**
 * 用户信息页面，分为访问用户和浏览用户
 */
public class UserInfoNewActivity extends BackActivity {
	public final static String TAG = "UserInfoNewActivity";
	/** 编辑资料的requestcode */
	private static final int REQUEST_REFRESH = 1;
	/** 进入实名认证页面的requestCode */
	private static final int REQUEST_REFRESH_RENZHENG = 2;

	/**
	 * Null or empty means the page shows the signed-in user; onCreate replaces this initial value
	 * with the intent extra, which is null when the extra is absent.
	 */
	private String visitedUserId = "";
	/** 访问目标用户 */
	private Lover mLover;

	/**
	 * Read from the intent; the value 3 suppresses the edit button and gift history even when no
	 * visited user id is given.
	 */
	private int visitType = 0;

	/** 第一块用户信息相关view */
	private FrameLayout mHeadLayout;
	private ImageView layout1Head;
	private TextView layout1Name;
	private ImageView layout1HeadCircle;
	private TextView layout1Role;
	private TextView layout1VenusId;
	private TextView layout1Renzheng;
	private LinearLayout renzhengLayout;
	private ProgressBar renzhengProgress;
	private TextView renzhengPercent;

	/** 第二块活跃度等级 */
	private TextView layout2ActiveDegree;
	private TextView layout2Level;
	/** 第三块基本资料个人信息 */
	private LinearLayout info2Level;
	private LinearLayout info3UserLayout;

	private TextView layout3Age;
	private TextView layout3BloodType;
	private TextView layout3Xingzuo;
	private TextView layout3Marriage;
	private TextView layout3Education;
	private TextView layout3Job;
	private TextView layout3City;

	/** 第四快,个性签名 */
	private LinearLayout infoSignature;
	private TextView mTextSignature;

	/** 第五块，礼物历史 */
	private LinearLayout giftHistoryLayout;

	private ScrollView scrollView;
	private UserInfo mUserInfo;
	/**
	 * Set by setData from mUserInfo; stays null when the profile has no base section, and then the
	 * lower sections are left untouched.
	 */
	private UserInfo.BaseUserInfo mBaseUserInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.userinfo_activity_new);

		visitedUserId = getIntent().getStringExtra(".visited_user_id");
		mLover = (Lover) getIntent().getSerializableExtra(".visited_lover");
		visitType = getIntent().getIntExtra(".visited_type", 0);
		setTitle("");

		initViews();
		// 先显示本地缓存的自己的资料
		UserInfo myUserInfo = (UserInfo) FileKit.getObject(this,
				"preference_local_userinfo"
						+ SessionContext.getInstance(this).getAccountNO());
		// The cache is used only when no visited id extra was passed at all (null, not merely
		// empty); otherwise the scroll view stays invisible until the fetch completes.
		if (myUserInfo != null && visitedUserId == null) {
			mUserInfo = myUserInfo;
			setData();
			scrollView.setVisibility(View.VISIBLE);
		} else {
			scrollView.setVisibility(View.INVISIBLE);
		}
		// Runs on its own thread pool rather than the default serial executor, so the profile
		// fetch does not wait behind the certification task started next.
		new GetUserInfoTask(visitedUserId)
				.executeOnExecutor(Executors.newCachedThreadPool());

		new GetRenzhengProgressTask().execute();
	}

	private void initViews() {
		scrollView = (ScrollView) findViewById(R.id.userinfo_scrollview);

		mHeadLayout = (FrameLayout) findViewById(R.id.user_head_img_layout);
		layout1Head = (ImageView) findViewById(R.id.user_head_img);
		layout1HeadCircle = (ImageView) findViewById(R.id.user_head_img_circle);
		layout1Name = (TextView) findViewById(R.id.user_name);

		layout1Role = (TextView) findViewById(R.id.role_name);
		layout1VenusId = (TextView) findViewById(R.id.venus_id);

		layout1Renzheng = (TextView) findViewById(R.id.user_zhengshu_info);
		renzhengLayout = (LinearLayout) findViewById(R.id.user_zhengshu_layout);
		renzhengProgress = (ProgressBar) findViewById(R.id.user_renzheng_pb);
		renzhengPercent = (TextView) findViewById(R.id.user_renzheng_percent);

		layout2ActiveDegree = (TextView) findViewById(R.id.active_degree);
		layout2Level = (TextView) findViewById(R.id.user_level);

		mTextSignature = (TextView) findViewById(R.id.info4_signature);

		layout3Age = (TextView) findViewById(R.id.userinfo_new_age);
		layout3BloodType = (TextView) findViewById(R.id.userinfo_new_blood_type);
		layout3Xingzuo = (TextView) findViewById(R.id.userinfo_new_xingzuo);
		layout3Marriage = (TextView) findViewById(R.id.userinfo_new_marriage);
		layout3Education = (TextView) findViewById(R.id.userinfo_new_education);
		layout3Job = (TextView) findViewById(R.id.userinfo_new_job);
		layout3City = (TextView) findViewById(R.id.userinfo_new_city);

		giftHistoryLayout = (LinearLayout) findViewById(R.id.userinfo_gift_layout);

		// 点击头像
		mHeadLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Guards both a not-yet-loaded profile and a profile without an avatar, so the
				// viewer never opens with an empty path.
				if (mUserInfo != null
						&& StringKit.isNotEmpty(mUserInfo.getHeadIcon())) {
					Intent intent = new Intent(UserInfoNewActivity.this,
							ShowPictureActivity.class);
					intent.putExtra(".picture_path", mUserInfo.getHeadIcon());
					intent.putExtra(".picture_mode", 2);
					startActivity(intent);
				}
			}
		});

		// 点击实名认证按钮
		layout1Renzheng.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both certification entry points share this debounce and request code, so either
				// one triggers the progress refresh in onActivityResult.
				if (!Utils.isFastDoubleClickLong()) {
					Intent intent = new Intent(UserInfoNewActivity.this,
							CertificateInfoActivity.class);
					startActivityForResult(intent, REQUEST_REFRESH_RENZHENG);
				}
			}
		});

		renzhengLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!Utils.isFastDoubleClickLong()) {
					Intent intent = new Intent(UserInfoNewActivity.this,
							CertificateInfoActivity.class);
					startActivityForResult(intent, REQUEST_REFRESH_RENZHENG);
				}
			}
		});
		// Edit and gift history are offered only on the user's own page, and only when the caller
		// did not pass visit type 3.
		if (StringKit.isEmpty(visitedUserId)
				&& visitType != 3) {
			mBtnImg1.setVisibility(View.VISIBLE);
			mBtnImg1.setImageResource(R.drawable.userinfo_bianji_icon);
			mBtnImg1.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(UserInfoNewActivity.this,
							EditUserInfoActivity.class);
					startActivityForResult(intent, REQUEST_REFRESH);

				}

			});

			// 显示礼物赠送历史
			giftHistoryLayout.setVisibility(View.VISIBLE);
			giftHistoryLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Ignores taps until a profile has loaded, since the name and avatar extras
					// come from mUserInfo.
					if (mUserInfo != null) {
						Intent intent = new Intent(UserInfoNewActivity.this,
								GiftHistoryActivity.class);
						intent.putExtra(".gift_his_type", 0);
						intent.putExtra(".gift_his_name", mUserInfo.getName());
						intent.putExtra(".gift_his_icon",
								mUserInfo.getHeadIcon());
						startActivity(intent);
					}
				}
			});
		} else {
			giftHistoryLayout.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_REFRESH) {
			if (resultCode == Activity.RESULT_OK) {
				// Reloads the profile after a successful edit; this instance uses the default
				// executor, unlike the first load in onCreate.
				new GetUserInfoTask(visitedUserId).execute();

				// Passes the edit's success on to whoever started this page, so that caller can
				// refresh too.
				setResult(Activity.RESULT_OK);
			}
		} else if (requestCode == REQUEST_REFRESH_RENZHENG) {
			if (resultCode == Activity.RESULT_OK) {
				new GetRenzhengProgressTask().execute();
			}
		}
	}

	private void setData() {
		// Safe to call before any profile exists; the header part needs only mUserInfo, while the
		// rest needs the base section checked below.
		if (mUserInfo == null) {
			return;
		}
		if (StringKit.isNotEmpty(mUserInfo.getHeadIcon())) {
			ImageLoader.getInstance().displayImage(mUserInfo.getHeadIcon(),
					layout1Head);
		} else {
			layout1Head.setImageResource(R.drawable.default_nor_avatar);
		}
		layout1Name.setText(mUserInfo.getName());
		layout1VenusId.setText(getString(R.string.layout1_venus_id,
				mUserInfo.getUserId()));

		mBaseUserInfo = mUserInfo.getBaseUserInfo();
		// Without a base section, the name, id and avatar have been set, but the gender ring, age,
		// details and signature keep their previous content.
		if (mBaseUserInfo == null) {
			return;
		}

		// Only these two gender values change the ring; any other value leaves the current
		// background.
		if ("男".equalsIgnoreCase(mUserInfo.getGender())) {
			layout1HeadCircle.setBackgroundResource(R.drawable.head_man_circle);
		} else if ("女".equalsIgnoreCase(mUserInfo.getGender())) {
			layout1HeadCircle
					.setBackgroundResource(R.drawable.head_woman_circle);
		}

		// Age is the difference between the birth year, taken as the first four characters of the
		// stored birthday, and the first four characters of the formatted current date. For
		// example, a birthday beginning 1990 against a current prefix of 2020 gives 30 and shows
		// "30岁".
		int birthday = 0;
		int year = 0;
		try {
			if (StringKit.isNotEmpty(mBaseUserInfo.getBirthday())) {
				// A birthday of four characters or fewer leaves birthday at 0, so no age is
				// computed.
				if (mBaseUserInfo.getBirthday().length() > 4) {
					String birthdayStr = mBaseUserInfo.getBirthday().substring(
							0, 4);
					birthday = Integer.parseInt(birthdayStr);
				}
			}

			String nowDayStr = Utils.getSimpleDateStr(new Date()).substring(0,
					4);
			int nowDay = Integer.parseInt(nowDayStr);
			// A parsed year of 1000 or below is treated as unusable; year stays 0, and the age
			// text is then left unchanged rather than cleared.
			if (birthday > 1000) {
				year = nowDay - birthday;
			}

			if (year != 0) {
				layout3Age.setText(String.valueOf(year) + "岁");
			}
		} catch (Exception e) {
		}
		layout3BloodType.setText(mBaseUserInfo.getBloodType());

		layout3Xingzuo.setText(mBaseUserInfo.getZodiac());

		layout3Marriage.setText(mBaseUserInfo.getMarriage());
		layout3Education.setText(mBaseUserInfo.getEducation());
		layout3Job.setText(mBaseUserInfo.getJobspecialty());

		mTextSignature.setText(mBaseUserInfo.getSelfdescription());

		layout3City.setText(mBaseUserInfo.getCity());
	}

	class GetUserInfoTask extends AsyncTask<Void, Void, UserInfo> {
		private String mVisitedAccountId;

		public GetUserInfoTask(String visitedAccountId) {
			this.mVisitedAccountId = visitedAccountId;
		}

		@Override
		protected UserInfo doInBackground(Void... params) {
			UserInfo userInfo = null;
			try {
				// An empty id loads the signed-in user's profile; otherwise the lookup uses the
				// Lover passed in the intent, and with no Lover the result stays null.
				if (StringKit.isEmpty(mVisitedAccountId)) {
					userInfo = ServiceManager.getUserInfo(UserInfoNewActivity.this);
				} else {
					if (mLover != null) {
						userInfo = ServiceManager.getOtherUserInfo(UserInfoNewActivity.this, mLover);
					}
				}
			} catch (Exception e) {
				Logger.e(TAG, e.getMessage(), e);
				// Any failure becomes null, which onPostExecute reports as a network failure.
				userInfo = null;
			}
			return userInfo;
		}

		@Override
		protected void onPreExecute() {
			showProgress();
		}

		@Override
		protected void onPostExecute(UserInfo result) {

			hideProgress();
			// The content becomes visible even on failure, so a cached or earlier profile stays
			// readable.
			scrollView.setVisibility(View.VISIBLE);
			if (result != null) {
				if (result.isSuccess()) {
					mUserInfo = result;
					// Only the user's own profile is cached, under the same key onCreate reads, so
					// the next visit can show it before the network returns.
					if (StringKit.isEmpty(visitedUserId)) {
						FileKit.save(
								UserInfoNewActivity.this,
								mUserInfo,
								"preference_local_userinfo"
										+ SessionContext.getInstance(
												UserInfoNewActivity.this)
												.getAccountNO());
					}
					if (mUserInfo != null) {
						scrollView.setVisibility(View.VISIBLE);
						setData();
					} else {
						scrollView.setVisibility(View.INVISIBLE);
					}
				} else {
					// A reply the server marks as unsuccessful keeps the current mUserInfo and
					// shows the server message only when it has one.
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
	 * 获取实名认证进度，进度为0显示实名认证按钮，否则显示认证进度视图
	 */
	class GetRenzhengProgressTask extends
			AsyncTask<Void, Void, StringServiceCallback> {

		@Override
		protected void onPreExecute() {
			showProgress();
		}

		@Override
		protected StringServiceCallback doInBackground(Void... params) {
			StringServiceCallback canUseAvatar = null;
			try {
				canUseAvatar = ServiceManagerLocalArea
						.getUserCanUseAvatar(UserInfoNewActivity.this);
			} catch (Exception e) {
				Logger.e(TAG, e.getMessage(), e);
				canUseAvatar = null;
			}
			return canUseAvatar;
		}

		@Override
		protected void onPostExecute(StringServiceCallback result) {
			hideProgress();
			// A failed or missing reply falls back to the same view as zero progress: the
			// certification button is shown and the progress bar hidden.
			if (result != null && result.isSuccess()) {
				// Percentages above zero drive both the bar and its label; for example, 40 fills
				// the bar to 40 and shows "40%".
				int percent = result.getCompletion();
				if (percent == 0) {
					layout1Renzheng.setVisibility(View.VISIBLE);
					renzhengLayout.setVisibility(View.GONE);
				} else {
					layout1Renzheng.setVisibility(View.GONE);
					renzhengLayout.setVisibility(View.VISIBLE);
					renzhengProgress.setProgress(percent);
					renzhengPercent.setText(String.valueOf(percent) + "%");
				}

			} else {
				layout1Renzheng.setVisibility(View.VISIBLE);
				renzhengLayout.setVisibility(View.GONE);
			}
		}

	}
}
