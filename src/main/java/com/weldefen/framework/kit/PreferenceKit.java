/*
 * Static read and write helpers over the app's default SharedPreferences, fetched from the given
 * context on each call. Reads fall back to a default, which is false for booleans and null for the
 * one-argument string read. Each write commits synchronously before it returns.
 */
package com.weldefen.framework.kit;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * SharedPreferences 读写
 */
public class PreferenceKit {

    private static SharedPreferences getPreferences(Context ctx) {
        // This is the package's default preferences file, the same one that preference screens
        // use.
        return PreferenceManager.getDefaultSharedPreferences(ctx);
    }

    public static boolean getBoolean(Context ctx, String key) {
        return getBoolean(ctx, key, false);
    }

    public static boolean getBoolean(Context ctx, String key, boolean defValue) {
        return getPreferences(ctx).getBoolean(key, defValue);
    }

    public static int getInt(Context ctx, String key, int defValue) {
        // A key stored with a different type makes the getter throw ClassCastException.
        return getPreferences(ctx).getInt(key, defValue);
    }

    public static long getLong(Context ctx, String key, long defValue) {
        return getPreferences(ctx).getLong(key, defValue);
    }

    public static String getString(Context ctx, String key) {
        return getPreferences(ctx).getString(key, null);
    }

    public static void putBoolean(Context ctx, String key, boolean value) {
        // commit writes to disk on the calling thread, and its boolean result is not returned.
        getPreferences(ctx).edit().putBoolean(key, value).commit();
    }

    public static void putInt(Context ctx, String key, int value) {
        getPreferences(ctx).edit().putInt(key, value).commit();
    }

    public static void putLong(Context ctx, String key, long value) {
        getPreferences(ctx).edit().putLong(key, value).commit();
    }

    public static void putString(Context ctx, String key, String value) {
        getPreferences(ctx).edit().putString(key, value).commit();
    }
}
