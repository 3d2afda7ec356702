/*
 * Converts between Date and text in the year-month-day hour:minute:second form. Null passes
 * through as null, and text that cannot be parsed also becomes null.
 */
package cn.torvivel.venus.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * "yyyy-MM-dd HH:mm:ss" 格式的日期转换
 */
public class SimpleDate {

	private static final String FORMAT = "yyyy-MM-dd HH:mm:ss";

	public static String toLocaleString(Date date) {
		if (date == null) {
			return null;
		}
		// A new formatter is made on each call because SimpleDateFormat holds mutable parsing
		// state.
		return new SimpleDateFormat(FORMAT, Locale.CHINA).format(date);
	}

	public static Date fromLocaleString(String str) {
		if (str == null) {
			return null;
		}
		try {
			return new SimpleDateFormat(FORMAT, Locale.CHINA).parse(str);
		} catch (ParseException e) {
			return null;
		}
	}
}
