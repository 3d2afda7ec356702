/*
 * Registration screen that signs a user up in two calls to the API host. Tapping the captcha
 * button sends the phone number; a reply holding a session id is stored in the sessionid field and
 * starts a 60-second countdown on that button. Tapping register checks the fields in order, then
 * posts phone, password, captcha and nickname to a URL built from that stored session id, so the
 * captcha call must succeed first. On success the phone number goes back to the calling activity
 * as the result, and this screen closes.
 */
package cn.torvivel.venus.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import cn.torvivel.venus.R;
import cn.torvivel.venus.util.PropUtils;
import cn.torvivel.venus.view.URLSpanCustom;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.VolleySingleton;
import com.weldefen.framework.kit.StringKit;
import com.weldefen.framework.view.MyToast;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册页面
 */

public class RegisterActivityNew extends BackActivity {

    private final static String LogTag = RegisterActivityNew.class.getName();
    private EditText phoneText, nameText, capchaText, passwordText, confirmPasswordText;
    private Button mRegBtn, mCapchaBtn;
    /**
     * Empty until a captcha reply carries one; register refuses to send while it is empty, and
     * each later captcha success replaces it.
     */
    private String sessionid;
    private CheckBox mCbDisclaimer;
    private TextView mTvDisclaimer; // 服务协议

    /**
     * 消息请求显示 倒计时 60 s
     */
    private CountDownTimer mTimer = new CountDownTimer(60000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division drops the fraction, so 42500 ms left shows "42".
            int remain = (int) (millisUntilFinished / 1000);
            String remainStr = String.valueOf(remain);
            mCapchaBtn.setText(remainStr);
        }

        @Override
        public void onFinish() {
            // Ending the countdown is one of the ways the button is re-enabled, besides the
            // failure paths in requestCapchaApi.
            mCapchaBtn.setEnabled(true);
            mCapchaBtn.setText("获取验证码");
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_new);

        setTitle("注册");

        initViews();

    }


    private void initViews() {

        //隐藏标题栏按钮
        mBtnImg1.setVisibility(View.GONE);

        mRegBtn = (Button) findViewById(R.id.btn_reg_new);
        mCapchaBtn = (Button) findViewById(R.id.btn_send_captcha);
        phoneText = (EditText) findViewById(R.id.reg_new_phone);
        nameText = (EditText) findViewById(R.id.reg_nickname);
        capchaText = (EditText) findViewById(R.id.reg_new_captcha);
        passwordText = (EditText) findViewById(R.id.reg_new_password);
        confirmPasswordText = (EditText) findViewById(R.id.reg_new_confirm_password);

        //监听免责声明checkbox是否被选中
        mCbDisclaimer = (CheckBox) findViewById(R.id.register_disclaimer_checkbox);
        mTvDisclaimer = (TextView) findViewById(R.id.register_disclaimer_text);

        // Ticking the terms box enables the register button and unticking disables it, so
        // registering needs the box ticked.
        mCbDisclaimer.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mRegBtn.setEnabled(true);
                } else {
                    mRegBtn.setEnabled(false);
                }
            }
        });

        // Both spans cover the whole disclaimer title, so all of it is a link to the service-terms
        // page on the web host, drawn in the app's blue.
        String urlService = PropUtils.getWebHost(this) + "/discovery/serviceTerm";
        URLSpanCustom span = new URLSpanCustom(urlService, this.getString(R.string.title_disclaimer), 3);
        SpannableString ss = new SpannableString(this.getString(R.string.title_disclaimer));
        ss.setSpan(span, 0, ss.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        //设置免责声明字体颜色
        ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.venus_blue)), 0, ss.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        // Appending keeps any text the layout already gave this view before the link.
        mTvDisclaimer.append(ss);
        // Without a link movement method, taps on the span would not be sent to it and the link
        // would do nothing.
        mTvDisclaimer.setMovementMethod(LinkMovementMethod.getInstance());

        mCapchaBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phone = phoneText.getText().toString();
                // Only an empty number is rejected here; any other text is inserted as typed into
                // the captcha URL path.
                if (phone.length() == 0) {
                    phoneText.requestFocus();
                    phoneText.setError(getString(R.string.edit_phone_hint));
                } else {
                    // Disabled before the request so a second tap cannot send another SMS while
                    // the first is pending.
                    mCapchaBtn.setEnabled(false);
                    requestCapchaApi(phone);
                }
            }
        });

        mRegBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phone = phoneText.getText().toString();
                if (phone.length() == 0) {
                    phoneText.requestFocus();
                    phoneText.setError(getString(R.string.edit_phone_hint));

                } else if (StringKit.isEmpty(sessionid)) {
                    MyToast.show("请先获取验证码");

                } else {
                    String capcha = capchaText.getText().toString();
                    if (capcha.length() == 0) {
                        capchaText.requestFocus();
                        capchaText.setError(getString(R.string.edit_phone_capcha));

                    } else {
                        String name = nameText.getText().toString();
                        if (name.length() == 0) {
                            nameText.requestFocus();
                            nameText.setError(getString(R.string.edit_nickname_hint));

                        } else {
                            String password = passwordText.getText().toString();
                            if (password.length() == 0) {
                                passwordText.requestFocus();
                                passwordText.setError(getString(R.string.edit_password_hint));

                            } else {
                                String passwordAgain = confirmPasswordText.getText().toString();
                                if (passwordAgain.length() == 0) {
                                    confirmPasswordText.requestFocus();
                                    confirmPasswordText.setError(getString(R.string.edit_password_cfm_hint));

                                } else if (!passwordAgain.equals(password)) {
                                    confirmPasswordText.requestFocus();
                                    confirmPasswordText.setError(getString(R.string.wrong_confirm_password));

                                } else {
                                    // The confirmation is passed as the password; by this branch
                                    // it equals the first entry.
                                    requestApi(phone, capcha, name, passwordAgain);
                                }
                            }
                        }
                    }
                }

            }
        });
    }

    /**
     * 获取验证码 -- 简洁版
     */
    private void requestCapchaApi(final String phoneNo) {

        // The placeholder is swapped for the typed number, so "13800000000" gives
        // .../sms/register/13800000000.
        String url = PropUtils.getApiHost(this) + "/v2/captcha/simple/sms/register/{phoneno}";
        url = url.replace("{phoneno}", phoneNo);
        Log.i(LogTag, url);
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject json) {
                        try {
                            // A reply without sessionid counts as failure and its errmsg is shown.
                            // If errmsg is also missing, getString throws and the catch below
                            // shows the busy message instead.
                            if (!json.has("sessionid")) {
                                Log.e(LogTag, json.toString());
                                mCapchaBtn.setEnabled(true);
                                String errmsg = json.getString("errmsg");
                                MyToast.show(errmsg);
                            } else {
                                sessionid = json.getString("sessionid");
                                MyToast.show("验证码发送成功，请注意查收");
                                mTimer.start();
                            }
                        } catch (JSONException e) {
                            Log.e(LogTag, "JSONException", e);
                            mCapchaBtn.setEnabled(true);
                            MyToast.show("系统繁忙");
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(LogTag, "VolleyError", error);
                mCapchaBtn.setEnabled(true);
                MyToast.show("系统繁忙");
            }
        });

        // 60 s timeout, zero retries and a 1.0 backoff multiplier, so each tap sends at most one
        // request. Tagging with this activity lets the queue cancel its requests by tag.
        req.setTag(this).setRetryPolicy(
                new DefaultRetryPolicy(60 * 1000, 0, 1.0f));
        // Caching is off so every tap reaches the server.
        req.setShouldCache(false);
        VolleySingleton.getInstance(this).addToRequestQueue(req);
    }

    /**
     * 注册请求 -- 简洁版
     */
    private void requestApi(final String phone, final String capcha, final String name, final String password) {
        // The dialog is hidden in both the success and error listeners, so every finished request
        // closes it.
        showProgressDialog();
        String url = PropUtils.getApiHost(this) + "/v2/captcha/simple/sms/register/{sessionid}";
        // The same template path as the captcha call, but with the session id in place of the
        // phone number. The only caller has already checked sessionid is not empty.
        url = url.replace("{sessionid}", this.sessionid);

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("phoneno", phone);
            jsonObject.put("password", password);
            jsonObject.put("captcha", capcha);
            jsonObject.put("name", name);
        } catch (JSONException e) {
        }

        JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, url, jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject json) {
                        hideProgressDialog();
                        try {
                            // A reply without errcode counts as success. Reading id makes a reply
                            // that lacks it throw into the catch, so success also needs an id
                            // field.
                            if (!json.has("errcode")) {
                                json.getString("id");
                                MyToast.show("注册成功");
                                Intent intent = new Intent();
                                // The caller gets the registered phone under "reg_phone" with
                                // RESULT_OK, and finish closes this screen.
                                intent.putExtra("reg_phone", phone);
                                setResult(RESULT_OK, intent);
                                finish();
                            } else {
                                Log.e(LogTag, json.toString());
                                // Server failures show the server's errmsg and keep the screen
                                // open, so the user can correct the input and tap again with the
                                // same session id.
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
                // A network error or timeout leaves sessionid unchanged, so register can be
                // retried without asking for a new captcha.
                Log.e(LogTag, "VolleyError", error);
                hideProgressDialog();
                MyToast.show("系统繁忙");
            }
        });

        req.setTag(this).setRetryPolicy(
                new DefaultRetryPolicy(60 * 1000, 0, 1.0f));
        req.setShouldCache(false);
        VolleySingleton.getInstance(this).addToRequestQueue(req);


    }
}
