/*
 * Loads key/value settings from a properties file in the app's assets on first use and caches them
 * in a static field for the rest of the process. Each host getter is a fixed-key lookup through
 * that cache.
 */
package cn.torvivel.venus.util;

import android.content.Context;
import android.util.Log;

import java.io.InputStream;
import java.util.Properties;

/**
 * 读取 assets/venus.properties 中的服务器地址等配置
 */
public class PropUtils {

	private static final String FILE_NAME = "venus.properties";

	private static Properties properties;

	/**
	 * Synchronized so that concurrent first callers read the file only once. If opening or loading
	 * fails, the empty or partly loaded table is still cached, so later lookups of missing keys
	 * return null without retrying.
	 */
	private static synchronized Properties getProperties(Context context) {
		if (properties == null) {
			Properties props = new Properties();
			InputStream in = null;
			try {
				in = context.getAssets().open(FILE_NAME);
				props.load(in);
			} catch (Exception e) {
				Log.e("PropUtils", "cannot read " + FILE_NAME, e);
			} finally {
				try {
					if (in != null)
						in.close();
				} catch (Exception ignore) {
				}
			}
			properties = props;
		}
		return properties;
	}

	public static String getValue(Context context, String key) {
		return getProperties(context).getProperty(key);
	}

	public static String getApiHost(Context context) {
		return getValue(context, "api.host");
	}

	public static String getWebHost(Context context) {
		return getValue(context, "web.host");
	}

	public static String getH5Host(Context context) {
		return getValue(context, "h5.host");
	}
}
