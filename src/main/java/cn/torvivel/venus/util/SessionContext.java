/*
 * Keeps the login session: the token and account number in a private SharedPreferences file, the
 * password only in a field. getInstance hands out one shared object per application context and
 * replaces it when a different context arrives. Each setter writes with commit, so the value is on
 * disk before the call returns. clearAllData empties the whole preference file and the password
 * together.
 */
package cn.torvivel.venus.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 登录会话：token、账号保存在 SharedPreferences 中，密码只留在内存里
 */
public class SessionContext {

	private static final String PREFERENCE_NAME = "venus_session";
	private static final String KEY_TOKEN = "token";
	private static final String KEY_ACCOUNT_NO = "account_no";

	private static SessionContext instance;

	private Context appContext;
	private SharedPreferences preferences;
	private String password;

	private SessionContext(Context appContext) {
		this.appContext = appContext;
		preferences = appContext.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
	}

	public static synchronized SessionContext getInstance(Context context) {
		// Prefers the application context so no Activity is held; falls back to the given context
		// when that is null.
		Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		// A different application context, such as a new one in each test run, gets a fresh
		// instance bound to its own preferences.
		if (instance == null || instance.appContext != appContext) {
			instance = new SessionContext(appContext);
		}
		return instance;
	}

	/**
	 * 未登录时为 null
	 */
	public String getToken() {
		return preferences.getString(KEY_TOKEN, null);
	}

	public void setToken(String token) {
		preferences.edit().putString(KEY_TOKEN, token).commit();
	}

	/**
	 * 登录用户 id（userid），未登录时为 null
	 */
	public Long getAccountNO() {
		// getLong cannot return null, so presence is checked first; the 0 default is never
		// returned, because the key is known to exist.
		if (!preferences.contains(KEY_ACCOUNT_NO)) {
			return null;
		}
		return preferences.getLong(KEY_ACCOUNT_NO, 0);
	}

	public void setAccountNO(Long accountNO) {
		// Null removes the key, so getAccountNO reports null again rather than 0.
		if (accountNO == null) {
			preferences.edit().remove(KEY_ACCOUNT_NO).commit();
		} else {
			preferences.edit().putLong(KEY_ACCOUNT_NO, accountNO).commit();
		}
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void clearAllData() {
		// Clears every key in this file, token and account number included, so getToken and
		// getAccountNO both return null afterwards.
		preferences.edit().clear().commit();
		password = null;
	}
}
