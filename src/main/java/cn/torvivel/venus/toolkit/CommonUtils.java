/*
 * Formats a date as year-month-day hours:minutes:seconds on a 24-hour clock, returning null for
 * null.
 */
package cn.torvivel.venus.toolkit;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CommonUtils {

	/**
	 * "yyyy-MM-dd HH:mm:ss"（聊天列表按此格式解析）
	 */
	public static String format(Date date) {
		if (date == null) {
			return null;
		}
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(date);
	}
}
