/*
 * Receives login-result broadcasts and reports them to the callback passed to the constructor. A
 * result of 0 calls onLoginSuccess, any other value calls onReAuthentication, and an exception
 * during handling calls onLoginFail.
 */
package cn.torvivel.venus.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * 用于接受和处理登录结果
 */
public class LoginResultReceiver extends BroadcastReceiver {

	private final String tag = getClass().getName();

	private LoginResultCallback delegate;

	public LoginResultReceiver(LoginResultCallback delegate) {
		super();
		this.delegate = delegate;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		
		if (intent.getAction().equals(
				"cn.torvivel.venus.intent.action.RECEIVE_LOGIN_RESULT")) {

			try {
				// 登录结果，0表示成功，其余需重新认证
				int errcode = intent.getIntExtra("result", 1);

				if (errcode == 0) {
					delegate.onLoginSuccess();
				} else {
					delegate.onReAuthentication();

				}
			} catch (Exception e) {
				Log.e(tag, e.getMessage(), e);
				delegate.onLoginFail();
			}
		}
	}

	public interface LoginResultCallback {
		void onLoginSuccess();

		void onLoginFail();

		void onReAuthentication();

	}

}
