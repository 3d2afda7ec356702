/*
 * Lets a signed-in user change their password. The button handler checks the three fields in order
 * and sends a request only when all are filled and the two new entries match. The request posts
 * the old and new password as JSON to the API host, with the session token in the query string. A
 * progress dialog is shown before the request and hidden by both the response listener and the
 * error listener. On success the screen returns RESULT_OK and closes; otherwise a toast shows the
 * server's error text or a generic busy message.
 */
package cn.torvivel.venus.activity.user;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.torvivel.venus.R;
import cn.torvivel.venus.activity.BackActivity;
import cn.torvivel.venus.util.PropUtils;
import cn.torvivel.venus.util.SessionContext;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.VolleySingleton;
import com.weldefen.framework.view.MyToast;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordActivity extends BackActivity {
	/**
	 * Logcat tag, built from the fully qualified class name.
	 */
	private static final String LogTag = ChangePasswordActivity.class.getName();
	private EditText oldPasswordText;
	private EditText newPasswordText;
	private EditText confirmPasswordText;
	private Button mFinishBtn;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_pwd_activity);
		setTitle("修改密码");
		initViews();
	}

	/**
	 * Must run after setContentView in onCreate, because every findViewById here looks up views in
	 * the change_pwd_activity layout.
	 */
	private void initViews() {
		mFinishBtn = (Button) findViewById(R.id.btn_change_pwd);
		oldPasswordText = (EditText) findViewById(R.id.change_old_password);
		newPasswordText = (EditText) findViewById(R.id.change_new_password);
		confirmPasswordText = (EditText) findViewById(R.id.change_new_password_again);
		mFinishBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				 // The checks stop at the first failure, moving focus to that field and setting
				 // its error, so one tap shows at most one error. For example, with the old
				 // password filled in and the new one empty, only the new-password field is
				 // flagged and nothing is sent.
				 String oldPassword = oldPasswordText.getText().toString();
                 if (oldPassword.length() == 0) {
                 	oldPasswordText.requestFocus();
                 	oldPasswordText.setError(getString(R.string.register_hint_password_old));
                     return;
                 }	
                 String newPassword = newPasswordText.getText().toString();
                 if (newPassword.length() == 0) {
                 	newPasswordText.requestFocus();
                 	newPasswordText.setError(getString(R.string.register_hint_password_new));
                     return;
                 }
                 String passwordAgain = confirmPasswordText.getText().toString();
                 if (passwordAgain.length() == 0) {
                 	confirmPasswordText.requestFocus();
                 	confirmPasswordText.setError(getString(R.string.register_hint_password_new_again));
                     return;
                 }
                 // Empty fields were rejected above, so this compares two non-empty strings. A
                 // mismatch is reported on the confirm field, not the new-password field.
                 if (!passwordAgain.equals(newPassword)) {
                	 confirmPasswordText.requestFocus();
                	 confirmPasswordText.setError(getString(R.string.wrong_confirm_password));
                     return;
                 }
                // Sends passwordAgain as the new password; the check above makes it equal to
                // newPassword.
                requestApi(oldPassword,passwordAgain);
			}
		});
	}
	
	private void requestApi(String oldPassword,String password) {
		showProgressDialog();         
        // The token from the shared session context goes in the query string, while both passwords
        // travel in the JSON body.
        String url = PropUtils.getApiHost(this)+"/v2/users/modify/passwd"+"?token="+ SessionContext.getInstance(this).getToken();
        JSONObject jsonObject = new JSONObject();
        try {  
        	jsonObject.put("oldPasswd",oldPassword);
        	jsonObject.put("newPasswd",password);
        } catch (JSONException e) {
		} 
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, url, jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject json) {
                    	// Hiding the dialog before parsing makes it close on every branch below,
                    	// including a JSONException.
                    	hideProgressDialog();
                        try {	
                			// A change counts as successful only when errcode is present and zero.
                			// A missing errcode goes to the else branch, where getString throws
                			// JSONException if errmsg is also missing, and the catch then shows
                			// the generic busy toast.
                			if (json.has("errcode") && json.getInt("errcode") == 0) {
                				MyToast.show("修改成功");
        	            		setResult(RESULT_OK);
        	            		finish();		            		
        	                } else {
        	                	Log.e(LogTag,json.toString());
	                			String errmsg = json.getString("errmsg");
	            				MyToast.show(errmsg);
        	                }
                        } catch (JSONException e) {
                        	Log.e(LogTag, "JSONException", e);
                            MyToast.show("系统繁忙");
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    	Log.e(LogTag, "VolleyError", error);
                    	hideProgressDialog();
                        MyToast.show("系统繁忙");
                    }
                });
        // The activity tag groups this request in the shared queue. The policy uses a 2500 ms
        // timeout and zero retries, so Volley sends the change once and the backoff multiplier
        // never comes into play.
        req.setTag(ChangePasswordActivity.this).setRetryPolicy(
                new DefaultRetryPolicy(2500, 0, 2.0F));
        // Turns off Volley's response cache for this request.
        req.setShouldCache(false);
        VolleySingleton.getInstance(ChangePasswordActivity.this).addToRequestQueue(req); 
	}
}
