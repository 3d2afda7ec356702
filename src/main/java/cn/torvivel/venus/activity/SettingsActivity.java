/*
 * Shows switches for automatic speech and voice playback stored in preferences, a link to password
 * change, and a logout flow. Clicks arrive at onItemClick, which switches on the view id; each
 * switch reads its stored flag, flips it and mirrors it in its checkbox. Logout asks for
 * confirmation, then clears session data, opens the login screen, stops two services, logs out the
 * socket client, closes the main screen and wipes web cookies before finishing. When started with
 * the .logout extra set, it opens that confirmation at once.
 */
package cn.torvivel.venus.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.torvivel.venus.R;
import cn.torvivel.venus.activity.user.ChangePasswordActivity;
import cn.torvivel.venus.io.SocketClient;
import cn.torvivel.venus.service.CheckNetworkService;
import cn.torvivel.venus.service.SocketClientService;
import cn.torvivel.venus.toolkit.NewMessageNotification;
import cn.torvivel.venus.util.SessionContext;

import com.weldefen.framework.kit.PreferenceKit;

public class SettingsActivity extends BackActivity {
	
	public static final String TAG = "SettingsActivity";

	private LinearLayout speechAutoLayout;
	private CheckBox speechCb;
	private LinearLayout voiceAutoLayout;
	private CheckBox voiceCb;
	private TextView tvChangePwd;
	private TextView tvLogout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_activity);
		setTitle(R.string.title_settings);

		speechAutoLayout = (LinearLayout)findViewById(R.id.speech_auto_layout);
		speechCb = (CheckBox)findViewById(R.id.speech_auto_switch);
		voiceAutoLayout = (LinearLayout)findViewById(R.id.voice_auto_layout);
		voiceCb = (CheckBox)findViewById(R.id.voice_auto_switch);
		tvChangePwd = (TextView)findViewById(R.id.settings_change_pwd);
		tvLogout = (TextView)findViewById(R.id.settings_logout_text);

		// Speech defaults to off and voice to on, the same defaults onItemClick uses, so the
		// checkboxes match the stored state.
		boolean isAutoPlay = PreferenceKit.getBoolean(this, "preference_auto_speech_play", false);
		if(isAutoPlay){
			speechCb.setChecked(true);
		}else{
			speechCb.setChecked(false);
		}
		boolean voiceAutoPlay = PreferenceKit.getBoolean(this, "preference_auto_voice_play", true);
		if(voiceAutoPlay){
			voiceCb.setChecked(true);
		}else{
			voiceCb.setChecked(false);
		}
		if (getIntent().getBooleanExtra(".logout", false)) {
			onItemClick(tvLogout);
		}
	}
	
	public void onItemClick(View v){
		switch (v.getId()) {
		case R.id.speech_auto_layout:
			// Reads the stored value rather than the checkbox, so the preference decides the new
			// state.
			boolean isAutoPlay = PreferenceKit.getBoolean(this, "preference_auto_speech_play", false);
			if(isAutoPlay){
				speechCb.setChecked(false);
				PreferenceKit.putBoolean(this, "preference_auto_speech_play", false);
			}else{
				speechCb.setChecked(true);
				PreferenceKit.putBoolean(this, "preference_auto_speech_play", true);
			}
			break;
		case R.id.voice_auto_layout:
			boolean voiceAutoPlay = PreferenceKit.getBoolean(this, "preference_auto_voice_play", true);
			if(voiceAutoPlay){
				voiceCb.setChecked(false);
				PreferenceKit.putBoolean(this, "preference_auto_voice_play", false);
			}else{
				voiceCb.setChecked(true);
				PreferenceKit.putBoolean(this, "preference_auto_voice_play", true);
			}
			break;
		case R.id.settings_change_pwd:
			Intent intent = new Intent(this,ChangePasswordActivity.class);
			startActivity(intent);
			break;
		case R.id.settings_logout_text:
			new AlertDialog.Builder(SettingsActivity.this)	
					.setTitle(R.string.dialog_prompt)
					.setMessage(R.string.dialog_log_off)
					.setPositiveButton(
							android.R.string.ok,
							new DialogInterface.OnClickListener() {
						
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									final Intent intent = new Intent(SettingsActivity.this,
											LoginActivity.class);
									SessionContext sessionContext = SessionContext.getInstance(SettingsActivity.this);
									// Clears the stored session before the login screen is shown.
									sessionContext.clearAllData();
									startActivity(intent);
									
									// Failures while cancelling notifications or stopping services
									// are ignored so logout still completes.
									try {
										NewMessageNotification
												.cancelAll(SettingsActivity.this);
										Intent checkNetworkIntent = new Intent(
												SettingsActivity.this,
												CheckNetworkService.class);
										Intent socketServiceIntent = new Intent(
												SettingsActivity.this,
												SocketClientService.class);
										stopService(checkNetworkIntent);
										stopService(socketServiceIntent);
									}
									catch (Exception e) {
									}
									SocketClient client = SocketClient.getInstance();
									client.logout();
									// Resets this stored flag to false for the next session.
									PreferenceKit.putBoolean(SettingsActivity.this, "has_send_long_connect_log_recover_fail", false);
									// getInstance can be null when the main screen isn't running,
									// hence the check.
									if(MainActivity.getInstance() != null){
										MainActivity.getInstance().finish();
									}
									
									CookieManager cookieManager = CookieManager.getInstance();
									// removeAllCookies exists from Lollipop on; older versions use
									// removeAllCookie.
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
										cookieManager.removeAllCookies(null);
									} else {
										cookieManager.removeAllCookie();
									}
									// This screen closes last, leaving the login screen started
									// above.
									finish();
								}
							})
					.setNegativeButton(
							android.R.string.cancel,
							new DialogInterface.OnClickListener() {
						
								// Cancel does nothing beyond dismissing the dialog.
								@Override
								public void onClick(DialogInterface dialog,
										int which) {

								}
							}).show();
			break;
		default:
			break;
		}
	}
}
