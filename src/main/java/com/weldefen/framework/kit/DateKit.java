/*
 * Date helpers that parse and format with SimpleDateFormat instances cached per thread and per
 * pattern. Other helpers reformat timestamp strings and count elapsed time.
 */
package com.weldefen.framework.kit;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Common format convertor and utility for date
 */
public class DateKit {

    public static final String TAG = DateKit.class.getSimpleName();

    public static final String YMD_SLASH = "yyyy/MM/dd";
    public static final String YMD_DASH = "yyyy-MM-dd";
    public static final String YMD = "";

    /**
     * SimpleDateFormat is not thread-safe, so each thread keeps its own map of pattern to
     * formatter.
     */
    private static ThreadLocal<Map<String, SimpleDateFormat>> formatMap = new ThreadLocal<Map<String, SimpleDateFormat>>() {
        @Override
        protected Map<String, SimpleDateFormat> initialValue() {
            return new HashMap<>();
        }
    };

    /**
     * A null pattern falls back to YMD; each new formatter uses Locale.CHINA and is cached for
     * reuse on this thread.
     */
    private static SimpleDateFormat getFormat(String format) {
        if (format == null) {
            format = YMD;
        }

        SimpleDateFormat sdf = formatMap.get().get(format);
        if (sdf == null) {
            sdf = new SimpleDateFormat(format, Locale.CHINA);
            formatMap.get().put(format, sdf);
        }

        return sdf;
    }

    /**
     * Returns null for null input or text the pattern cannot parse; it does not throw.
     */
    public static Date parse(String str, String format) {
        if (str == null) {
            return null;
        }
        try {
            return getFormat(format).parse(str);
        } catch (ParseException e) {
            return null;
        }
    }

    public static String format(Date date, String format) {
        if (date == null) {
            return null;
        }
        return getFormat(format).format(date);
    }

    public static String getDay(int day_in_week) {
        String weekdays = "";// 当前日期是 星期？;
        switch (day_in_week) {
            case Calendar.MONDAY:
                weekdays = "";
                break;
            case Calendar.TUESDAY:
                weekdays = "";
                break;
            case Calendar.WEDNESDAY:
                weekdays = "";
                break;
            case Calendar.THURSDAY:
                weekdays = "";
                break;
            case Calendar.FRIDAY:
                weekdays = "";
                break;
            case Calendar.SATURDAY:
                weekdays = "";
                break;
            case Calendar.SUNDAY:
                weekdays = "";
                break;
        }
        return weekdays;
    }

    public static String getFormatDate(String date) throws ParseException {
        if (date != null) {
            // Cuts everything from the last '.' on, e.g. "2020-01-02 03:04:05.0" becomes
            // "2020-01-02 03:04:05", before parsing with the seconds pattern.
            int index = date.lastIndexOf(".");
            if (index != -1) {
                date = date.substring(0, index);
            }
            String DATE_FORMAT_1 = "yyyy-MM-dd HH:mm:ss";
            // These formatters are created per call and use the default locale, not the per-thread
            // cache.
            SimpleDateFormat f1 = new SimpleDateFormat(DATE_FORMAT_1);
            String DATE_FORMAT_O = "";
            SimpleDateFormat fw = new SimpleDateFormat(DATE_FORMAT_O);
            date = fw.format(f1.parse(date));
        }
        return date;
    }

    /**
     * 返回距今经过的时间，按年、天、小时、分钟或秒中最大的整单位计算
     */
    public static String getShortTime(Date date) {
        String shortstring = null;
        final long now = Calendar.getInstance().getTimeInMillis();
        if (date != null) {
            // The elapsed seconds choose the largest unit exceeded: 7200 s gives "2" hours, while
            // exactly 3600 s is not above an hour and gives "60" minutes.
            final long deltime = (now - date.getTime()) / 1000;

            // 31536000 is 365 days in seconds.
            if (deltime > 31536000) {
                shortstring = (int) (deltime / 31536000) + "";
            } else if (deltime > 24 * 60 * 60) {
                shortstring = (int) (deltime / (24 * 60 * 60)) + "";
            } else if (deltime > 60 * 60) {
                shortstring = (int) (deltime / (60 * 60)) + "";
            } else if (deltime > 60) {
                shortstring = (int) (deltime / 60) + "";
            } else if (deltime > 1) {
                shortstring = deltime + "";
            } else {
                // At most one second elapsed, or a date in the future, falls through to here.
                shortstring = "";
            }
        }
        return shortstring;
    }

    /**
     * 根据时间生成显示日期
     */
    public static String getSimpleDate(Date date) {
        String DATE_FORMAT = "";
        SimpleDateFormat f2 = new SimpleDateFormat(DATE_FORMAT);
        return f2.format(date);
    }

    /**
     * Goes through the cached per-thread formatter, unlike getSimpleDate.
     */
    public static String getDateString(String format, Date date) {
        SimpleDateFormat sdf = getFormat(format);
        return sdf != null ? sdf.format(date) : null;
    }
}
