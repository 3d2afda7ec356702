/*
 * Checks network availability about every 30 seconds. Each start command runs a check on the
 * application thread pool, then sets a one-shot RTC_WAKEUP alarm whose PendingIntent starts this
 * same service again, so each start schedules the next. When no network is found, the check saves
 * a status string under long_connect_log_in_status and broadcasts an intent whose action is that
 * same string. onDestroy stops the chain by cancelling an equal PendingIntent.
 */
package cn.torvivel.venus.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import cn.torvivel.venus.VenusApplication;

import com.weldefen.framework.kit.PreferenceKit;
import com.weldefen.framework.log.Logger;

/**
 * 检查网络
 * 
 */

public class CheckNetworkService extends Service {
	private final String TAG = getClass().getSimpleName();
	/**
	 * Static, so it outlives the instance; onDestroy cancels only when some check() has already
	 * stored the AlarmManager here.
	 */
	private static AlarmManager alarm = null;
	private boolean isRunning = false;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * The alarm is set even when a check is still running, so a slow check skips one round but
	 * never ends the 30-second cycle.
	 */
	private void check() {
		if (isRunning == false) {
			VenusApplication.getThreadPool().execute(new Runnable() {
				@Override
				public void run() {
					checkNetWork();
				}
			});
		}
		// 交给AlarmManager
		long now = System.currentTimeMillis();
		long unit = 1000L * 30;// 30秒访问一次
		Intent intent2 = new Intent(this, CheckNetworkService.class);

		// Request code 0 and an equal explicit intent give the same PendingIntent each time, so a
		// new alarm replaces the pending one instead of adding another.
		PendingIntent pintent = PendingIntent.getService(this, 0, intent2, 0);
		alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		alarm.set(AlarmManager.RTC_WAKEUP, now + unit, pintent);
	}

	private void checkNetWork() {
		isRunning = true;
		try {
			boolean isNetworkAvailable = VenusApplication.getInstance().isNetworkAvailable();

			if (!isNetworkAvailable) {
				Logger.d(TAG, "没有可用网络");
				PreferenceKit.putString(CheckNetworkService.this, "long_connect_log_in_status",
						"cn.torvivel.venuschat_status_network_null");
				Intent intent = new Intent("cn.torvivel.venuschat_status_network_null");
				sendBroadcast(intent);
				isRunning = false;
				return;
			}
			isRunning = false;

		} catch (Exception e) {
			Logger.e(TAG, e.toString(), e);
			isRunning = false;
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (alarm != null) {
			Intent intent = new Intent(this, CheckNetworkService.class);
			PendingIntent pintent = PendingIntent.getService(this, 0, intent, 0);
			alarm.cancel(pintent);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Logger.d(TAG, "检查网络");
		check();
		return START_STICKY;
	}

}
