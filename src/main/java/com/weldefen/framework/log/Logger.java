/*
 * Thin wrappers over android.util.Log that pass the message through String.valueOf, so a null
 * message is logged as "null" instead of failing.
 */
package com.weldefen.framework.log;

import android.util.Log;

public class Logger {

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, String.valueOf(msg), tr);
    }
}
