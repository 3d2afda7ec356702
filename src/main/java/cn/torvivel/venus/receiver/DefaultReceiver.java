/*
 * A broadcast receiver that starts the app's background services if they are not already running.
 * SocketClientService is started only when the session holds a non-empty token and the saved
 * "is_long_connect_log_in" flag is true. CheckNetworkService is started on every broadcast in
 * which it is not running. Both checks scan the system's list of running services and compare
 * class names.
 */
package cn.torvivel.venus.receiver;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.torvivel.venus.service.CheckNetworkService;
import cn.torvivel.venus.service.SocketClientService;
import cn.torvivel.venus.util.SessionContext;

import com.weldefen.framework.kit.PreferenceKit;
import com.weldefen.framework.kit.StringKit;

import java.util.List;

public class DefaultReceiver extends BroadcastReceiver {

	@Override
	public synchronized void onReceive(Context context, Intent intent) {
		SessionContext sessionContext = SessionContext.getInstance(context);
		String token = sessionContext.getToken();
		// The flag reads as false when it was never saved, so the socket service is not started
		// until it is written as true.
		boolean isLogIn = PreferenceKit.getBoolean(context,
				"is_long_connect_log_in", false);

		if (StringKit.isNotEmpty(token) && isLogIn) {
			// 有Token且"is_long_connect_log_in"为true时，若SocketClientService未运行则启动
			if (!isSocketClientServiceRunning(context)) {
				Intent socketClientService = new Intent(context,
						SocketClientService.class);
				context.startService(socketClientService);
			}
		}

		if (!isCheckNetworkServiceRunning(context)) { // 启动网络切换服务
			Intent checkNetworkService = new Intent(context,
					CheckNetworkService.class);
			context.startService(checkNetworkService);
		}
	}

	/**
	 * 检测SocketClientService服务是否启动
	 */
	private boolean isSocketClientServiceRunning(Context context) {
		ActivityManager activityMgr = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> serviceList = activityMgr
				.getRunningServices(Integer.MAX_VALUE);

		for (ActivityManager.RunningServiceInfo service : serviceList) {
			// The match is on the canonical class name against the class name of each running
			// component.
			if (SocketClientService.class.getCanonicalName().equals(
					service.service.getClassName()))
				return true;
		}
		return false;
	}

	/**
	 * 检测CheckNetworkService服务是否启动
	 */
	private boolean isCheckNetworkServiceRunning(Context context) {
		ActivityManager activityMgr = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> serviceList = activityMgr
				.getRunningServices(Integer.MAX_VALUE);

		for (ActivityManager.RunningServiceInfo service : serviceList) {
			if (CheckNetworkService.class.getCanonicalName().equals(
					service.service.getClassName()))
				return true;
		}
		return false;
	}
}
