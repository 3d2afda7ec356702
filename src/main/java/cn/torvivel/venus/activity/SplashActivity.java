/*
 * Splash screen that makes sure the image and voice cache directories exist, then waits 2.5
 * seconds and routes the user. On first launch it goes to the welcome screen, then to the main
 * screen if a session token exists, and to login otherwise. CheckNewVersionTask fetches version
 * info in the background. If the server's versionCode is newer, it sets hasUpdate, which stops the
 * timer from routing, and hands control to the update dialog.
 */
package cn.torvivel.venus.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Window;

import cn.torvivel.venus.R;
import cn.torvivel.venus.data.ServiceManager;
import cn.torvivel.venus.domain.AppVersionInfo;
import cn.torvivel.venus.util.SessionContext;

import com.weldefen.framework.Config;
import com.weldefen.framework.kit.PreferenceKit;
import com.weldefen.framework.log.Logger;

import java.io.File;

/**
 * <p>
 * SplashActivity
 * </p>
 * <p>
 * 启动引导页
 * </p>
 */
public class SplashActivity extends Activity {
	
	private final String TAG = this.getClass().getSimpleName();
	
	/**
	 * Preference flag that is written on first launch so that later launches skip the welcome
	 * screen.
	 */
	private static final String KEY_WIZARD_COMPLETED = "wizard_completed";
	
	private CountDownTimer countDown;
	
	String[] mUpdateModeArray;
	
	/**
	 * Once set, the timer's onFinish no longer calls jump, so navigation waits for the update
	 * dialog's buttons.
	 */
	private boolean hasUpdate = false;
	
	private boolean isForceUpdate = false;
	
	private SessionContext sessionContext;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_splash);
		sessionContext = SessionContext.getInstance(this);
		File cacheImageDir = new File(Config.getCacheImagePath());
		if (!cacheImageDir.exists()) {
			cacheImageDir.mkdirs();
		}
		File cacheVoiceDir = new File(Config.getCacheVoicePath());
		if (!cacheVoiceDir.exists()) {
			cacheVoiceDir.mkdirs();
		}
		// Finishes after 2500 ms. The 100 ms ticks are ignored, so only onFinish matters.
		countDown = new CountDownTimer(2500, 100) {

			@Override
			public void onTick(long millisUntilFinished) {
			}

			@Override
			public void onFinish() {
				if (!hasUpdate && !isForceUpdate) {
					jump();
				}
			}
		};
	}

	@Override
	protected void onStart() {
		super.onStart();
		// 启动定时器
		try {
			// Starting in onStart and cancelling in onStop means returning to the activity
			// restarts the full 2.5-second wait.
			countDown.start();
		} catch (Exception e) {
			Logger.e(TAG, e.getMessage(), e);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		try {
			countDown.cancel();
		} catch (Exception e) {
			Logger.e(TAG, e.getMessage(), e);
		}
	}

	/**
	 * 跳转
	 * 
	 */
	private void jump() {

		// 判断第一次启动
		boolean isCompleted = PreferenceKit.getBoolean(this, KEY_WIZARD_COMPLETED, false);
		if (isCompleted) {
			// 判断是否已经登录
			String token = sessionContext.getToken();
			// A null token sends the user to login. Each branch calls finish so that Back does not
			// return to the splash.
			if (token != null) {
				Intent intent = new Intent(this, MainActivity.class);
				startActivity(intent);
				finish();
			} else {
				Intent intent = new Intent(this, LoginActivity.class);
				startActivity(intent);
				finish();
			}
		} else {
			// The flag is stored before WelcomeActivity starts, so the welcome screen shows only
			// once even if it is left early.
			PreferenceKit.putBoolean(this, KEY_WIZARD_COMPLETED, true);
			Intent intent = new Intent(this, WelcomeActivity.class);
			startActivity(intent);
			finish();
		}

	}

	/**
	 * 显示版本更新对话框
	 * 
	 * @param bean
	 *            版本信息
	 */
	public void showUpdateDialog(final AppVersionInfo bean) {
		String remindMessage = "";
		String title = "版本更新";
		if (bean.isForceUpgrade()) {// 如果强制升级
			remindMessage = "您的app版本过旧，需要更新后才能使用。是否更新？";
		} else {
			remindMessage = "发现有新版本，是否更新？";
		}
		new AlertDialog.Builder(SplashActivity.this).setTitle(title).setMessage(remindMessage).setPositiveButton("更新", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					// Opens the download URL in whatever app handles ACTION_VIEW. Any failure,
					// such as no app to handle it, is silently dropped.
					String url = bean.getDownloadUrl();
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(intent);
				} catch (Exception ex) {
				}
			}
		}).setNegativeButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// A forced upgrade closes the splash when the user declines. Otherwise routing
				// continues as if there were no update.
				if (bean.isForceUpgrade()) {// 如果强制升级
					finish();
				} else {
					dialog.cancel();
					jump();
				}
			}
		}).show();
	}

	/**
	 * 核查软件版本服务
	 */
	class CheckNewVersionTask extends AsyncTask<Void, Void, AppVersionInfo> {

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected AppVersionInfo doInBackground(Void... params) {
			AppVersionInfo version = null;
			try {
				// Runs off the main thread. Any exception is logged and turns into a null result,
				// which onPostExecute skips.
				version = ServiceManager.getAppVersionInfo(SplashActivity.this);
			} catch (Exception ex) {
				Logger.e(TAG, ex.getMessage(), ex);
			}
			return version;
		}

		@Override
		protected void onPostExecute(AppVersionInfo result) {
			try {
				if (result != null && result.isSuccess()) {
					String pkgName = getPackageName();
					int nowVersion = getPackageManager().getPackageInfo(pkgName, 0).versionCode;
					String nowVersionName = getPackageManager().getPackageInfo(pkgName, 0).versionName;
					int newVersion = result.getVersionCode();
					// Only a strictly newer code triggers the dialog: installed 12 against server
					// 13 does, while 13 against 13 leaves the timer to route normally.
					if (nowVersion < newVersion) {
						hasUpdate = true;
						showUpdateDialog(result);
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

}
