/*
 * Listens for connectivity-change broadcasts and turns them into calls on a listener passed to the
 * constructor. It asks ConnectivityManager for the active network. When there is none it calls
 * onNoActiveNetwork; otherwise it logs the network's type name and calls the listener method for
 * WiFi or mobile.
 */
package cn.torvivel.venus.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

/**
 * 监听网络状态改变
 * 
 */
public class NetworkChangeReceiver extends BroadcastReceiver {

	/**
	 * 网络状态改变委托对象
	 */
	private ConnectivityChangeListener connectivityChangeDelegate;
	private final String tag = getClass().getName();

	public NetworkChangeReceiver(
			ConnectivityChangeListener connectivityChangeDelegate) {
		// The listener is called without a null check on every matching broadcast, so it must be
		// non-null.
		this.connectivityChangeDelegate = connectivityChangeDelegate;
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		// getAction is dereferenced directly, so the incoming intent must carry an action.
		if (intent.getAction().equals(
				"android.net.conn.CONNECTIVITY_CHANGE")) {

			ConnectivityManager connectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connectivityManager
					.getActiveNetworkInfo();

			if (networkInfo == null) { // 无网络
				connectivityChangeDelegate.onNoActiveNetwork();
			} else {
				// getType yields ConnectivityManager type constants, and only TYPE_WIFI and
				// TYPE_MOBILE reach the listener; any other type, such as TYPE_ETHERNET, produces
				// only the log line.
				int networkType = networkInfo.getType();
				String networkTypeName = networkInfo.getTypeName();
				Log.v(tag, "网络名称：" + networkTypeName);
				if (networkType == ConnectivityManager.TYPE_WIFI) { // WiFi状态
					connectivityChangeDelegate.onChange2WiFi();
				} else if (networkType == ConnectivityManager.TYPE_MOBILE) { // 手机网络
					connectivityChangeDelegate.onChange2Mobile();
				}
			}
		}
	}

	/**
	 * 网络连接状态改变委托接口
	 * <p>
	 * 分别有3个委托返回方法：连接到WiFi、连接到手机网络、无网络连接
	 * 
	 */
	public interface ConnectivityChangeListener {

		/**
		 * 网络WiFi连接
		 */
		public void onChange2WiFi();

		/**
		 * 网络连接到手机网络
		 */
		public void onChange2Mobile();

		/**
		 * 网络没连接上或断开
		 */
		public void onNoActiveNetwork();
	}
}
