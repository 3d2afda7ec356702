/*
 * Sends the generic badge-count broadcast so that a launcher listening for it can show an unread
 * count on this app's icon. Negative counts become 0, and the target is the app's own launch
 * activity.
 */
package cn.torvivel.venus.util;

import android.content.Context;
import android.content.Intent;

/**
 * 桌面图标未读数角标（通用的 BADGE_COUNT_UPDATE 广播）
 */
public class BadgeUtil {

	public static void setBadgeCount(Context context, int count) {
		if (count < 0) {
			count = 0;
		}
		Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// Without a launch activity there is no class name to put in the broadcast, so nothing is
		// sent.
		if (launchIntent == null || launchIntent.getComponent() == null) {
			return;
		}
		Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
		intent.putExtra("badge_count", count);
		intent.putExtra("badge_count_package_name", context.getPackageName());
		intent.putExtra("badge_count_class_name", launchIntent.getComponent().getClassName());
		context.sendBroadcast(intent);
	}
}
