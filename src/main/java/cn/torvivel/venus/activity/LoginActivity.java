/*
 * Signs a user in with account and password, then loads their data before opening the main screen.
 * userLogin checks both fields and calls refreshAccessToken, which sends the credentials through
 * Volley. A response with a token puts user id, password and token into SessionContext, saves or
 * clears the organization info and its filter list, clears WebView cookies and starts
 * AccountManager.requestUserInfoData. The AccountManager callbacks then chain further requests,
 * and onUsersActorsAvatars or onUsersActorsPlayers hides the progress dialog and starts
 * MainActivity. The ORMLite helper passed to those requests is created lazily and released in
 * onDestroy.
 */
package cn.torvivel.venus.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.torvivel.venus.R;
import cn.torvivel.venus.data.AccountManager;
import cn.torvivel.venus.domain.Account;
import cn.torvivel.venus.domain.CustomOrgInfo;
import cn.torvivel.venus.io.SocketClient;
import cn.torvivel.venus.toolkit.DatabaseHelper;
import cn.torvivel.venus.util.PropUtils;
import cn.torvivel.venus.util.SessionContext;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.VolleySingleton;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.weldefen.framework.kit.FileKit;
import com.weldefen.framework.kit.PreferenceKit;
import com.weldefen.framework.kit.StringKit;
import com.weldefen.framework.view.MyToast;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements View.OnClickListener, AccountManager.UserInfoCallback, AccountManager.AccountManagerCallback {

    private DatabaseHelper databaseHelper;

    /**
     * Acquires the ORMLite helper once and reuses it; OpenHelperManager counts acquires and
     * releases, so the single releaseHelper in onDestroy balances this one acquire.
     */
    final DatabaseHelper getHelper() {
        if (databaseHelper == null) {
            databaseHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
        }
        return databaseHelper;
    }

    final String tag = this.getClass().getName();

    private EditText accountEditor;
    private EditText passwordEditor;
    /**
     * Receives the user id, password and token on a successful login; onUsersActorsPlayers reads
     * the id back.
     */
    SessionContext sessionContext;
    String accountno;
    String password;

    private AlertDialog alertDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //去掉Activity上面的状态栏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_login);

        sessionContext = SessionContext.getInstance(this);

        Button loginButton = (Button) findViewById(R.id.login_button);
        Button regButton = (Button) findViewById(R.id.reg_button);
        regButton.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        accountEditor = (EditText) findViewById(R.id.account);
        passwordEditor = (EditText) findViewById(R.id.password);
        TextView findpswView = (TextView) findViewById(R.id.findpsw);
        findpswView.setOnClickListener(this);

        // In both branches the account box ends up prefilled from the saved "local_account_login"
        // preference, which a later login response writes.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            accountno = extras.getString("accountno");
            accountno = PreferenceKit.getString(this, "local_account_login");
            // When the screen opens after a forced sign-out, the extras carry this flag and the
            // message shown in a prompt.
            boolean flag_quit = extras.getBoolean(".force_quit");
            String msg = extras.getString(".force_quit_msg");
            if (flag_quit) {
                showDialog(msg);
            }
        } else {
            accountno = PreferenceKit.getString(this, "local_account_login");
        }

        if (StringKit.isNotEmpty(accountno)) {
            accountEditor.setText(accountno);
        }
        passwordEditor.setText(password);

        initDialog();
    }

    public void showDialog(String msg) {
        new AlertDialog.Builder(this).setTitle(R.string.dialog_prompt).setMessage(msg).setPositiveButton(android.R.string.ok, null).show();
    }

    /**
     * Only builds the validation-failed dialog into alertDialog; nothing here shows it.
     */
    private void initDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.icon_send_fail);
        builder.setTitle("验证失败");
        builder.setMessage("验证信息已失效");
        builder.setPositiveButton("好的", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog = builder.create();
    }

    /**
     * 跳转到首页
     */
    private void startMainActivity() {
        // finish removes the login screen from the back stack, so Back from the main screen
        // doesn't return here.
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.login_button) {
            userLogin();
        } else if (id == R.id.reg_button) {
            Intent intent = new Intent(this, RegisterActivityNew.class);
            // Started for a result so onActivityResult can put the newly registered phone into the
            // account box.
            startActivityForResult(intent, REQUEST_CODE_REG);
        } else if (id == R.id.findpsw) {
            // Password recovery is a web page, with the URL built from the API host and the title
            // and flag passed as extras.
            Intent intent = new Intent(getApplicationContext(), EmotionBrowserActivity.class);
            intent.putExtra("url", PropUtils.getApiHost(this) + "/web/user/findpsw/step1");
            intent.putExtra(".emotion_title", "找回密码");
            intent.putExtra(".is_frpm_password",true);
            startActivity(intent);
        }
    }

    private final String mPageName = "LoginActivity";

    /**
     * Page start and session timing pair with the end calls in onPause.
     */
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(mPageName); // 统计页面
        MobclickAgent.onResume(this); // 统计时长
    }

    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(mPageName);
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        // Releases only if getHelper ran, so an activity that never touched the database doesn't
        // release a helper it never acquired.
        if (databaseHelper != null) {
            OpenHelperManager.releaseHelper();
            databaseHelper = null;
        }

        super.onDestroy();
    }

    /**
     * Matched in onActivityResult to recognise the registration result.
     */
    private int REQUEST_CODE_REG = 100;

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // data is read only on RESULT_OK, the case in which registration returns the phone extra.
        if (requestCode == REQUEST_CODE_REG && resultCode == RESULT_OK) {
            String reg_phone = data.getStringExtra("reg_phone");
            accountEditor.setText(reg_phone);
        }
    }


    private void userLogin() {
        accountno = accountEditor.getText().toString();
        password = passwordEditor.getText().toString();
        // TextUtils.isEmpty already covers null; a field with only spaces passes both checks.
        if (accountno == null || TextUtils.isEmpty(accountno)) {
            Toast.makeText(getApplicationContext(), "账号不能为空", Toast.LENGTH_LONG).show();
            accountEditor.requestFocus();
        } else if (password == null || TextUtils.isEmpty(password)) {
            Toast.makeText(getApplicationContext(), "密码不能为空", Toast.LENGTH_LONG).show();
            passwordEditor.requestFocus();
        } else {
            setProgressDialogText(R.string.progress_login_text);
            // The progress dialog shown next stays up until the token response, a user-data
            // callback or an error hides it.
            closeInput();
            showProgressDialog();
            refreshAccessToken();
        }
    }

    private void refreshAccessToken() {
        // Password grant: the body sends the account under "field" with the password, and because
        // the request has a body Volley's JsonObjectRequest sends it as a POST.
        String url = PropUtils.getApiHost(this) + "/v2/token?grant_type=password";
        JSONObject data = new JSONObject();
        try {
            data.put("field", accountno);
            data.put("password", password);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest tokenrequest = new JsonObjectRequest(url, data, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // Saved before the token check, so even a rejected login remembers the typed
                    // account for the next launch.
                    PreferenceKit.putString(LoginActivity.this, "local_account_login", accountno);
                    if (response.has("access_token")) {
                        String token = response.getString("access_token");
                        // getLong throws if "userid" is missing, and the catch below then hides
                        // the dialog and logs, with no message to the user.
                        Long userid = response.getLong("userid");
                        sessionContext.setAccountNO(userid);
                        sessionContext.setPassword(password);
                        sessionContext.setToken(token);

                        JSONObject org = response.optJSONObject("org");
                        // Only an org object with an id marks the user as custom; otherwise the
                        // else branch clears the saved org info, both filter lists and the flag.
                        if (org != null && org.has("id")) {
                            CustomOrgInfo customOrgInfo = CustomOrgInfo.fromJson(org);
                            FileKit.save(LoginActivity.this, customOrgInfo, "preference_custom_org_info");
                            PreferenceKit.putBoolean(LoginActivity.this, "preference_is_custom", true);
                            List<String> filterList = new ArrayList<String>();
                            JSONArray filterArray = response.optJSONArray("filters");
                            if (filterArray != null) {
                                // Collects each filter's "code"; an entry that isn't an object is
                                // logged and skipped, and an object without a code adds an empty
                                // string through optString.
                                for (int i = 0; i < filterArray.length(); i++) {
                                    try {
                                        String cusId = filterArray.getJSONObject(i).optString("code");
                                        filterList.add(cusId);
                                    } catch (JSONException e) {
                                        Log.e(tag, "JSONException", e);
                                    }
                                }
                            }

                            // The permission type picks which list is saved and removes the other;
                            // any other type leaves both previously saved lists as they were.
                            if ("blacklist".equals(customOrgInfo.getPermType())) {
                                FileKit.save(LoginActivity.this, filterList, "preference_blacklist");
                                FileKit.remove(LoginActivity.this, "preference_whitelist");
                            } else if ("whitelist".equals(customOrgInfo.getPermType())) {
                                FileKit.save(LoginActivity.this, filterList, "preference_whitelist");
                                FileKit.remove(LoginActivity.this, "preference_blacklist");
                            }
                        } else {
                            FileKit.remove(LoginActivity.this, "preference_custom_org_info");
                            PreferenceKit.putBoolean(LoginActivity.this, "preference_is_custom", false);
                            FileKit.remove(LoginActivity.this, "preference_whitelist");
                            FileKit.remove(LoginActivity.this, "preference_blacklist");
                        }
                        CookieManager cookieManager = CookieManager.getInstance();
                        // On API 21 and later cookie removal is asynchronous, so socket recovery
                        // and the user info request run in its callback, after the cookies are
                        // gone; older versions clear synchronously and continue straight away.
                        if (Build.VERSION.SDK_INT >= 21) {
                            cookieManager.removeAllCookies(new ValueCallback<Boolean>() {
                                @Override
                                public void onReceiveValue(Boolean value) {
                                    SocketClient.getInstance().enableAutoRecover();
                                    AccountManager.requestUserInfoData(LoginActivity.this, getHelper(), LoginActivity.this);
                                }
                            });
                        } else {
                            cookieManager.removeAllCookie();
                            SocketClient.getInstance().enableAutoRecover();
                            AccountManager.requestUserInfoData(LoginActivity.this, getHelper(), LoginActivity.this);
                        }
                    } else {
                        hideProgressDialog();
                        // A response without a token must carry "errmsg"; otherwise getString
                        // throws and the catch hides the dialog without a message.
                        String errmsg = response.getString("errmsg");
                        MyToast.show(errmsg);
                    }
                } catch (JSONException e) {
                    hideProgressDialog();
                    Log.e(tag, "JSONException", e);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and HTTP errors only hide the dialog and log the cause; the user sees no
                // message.
                hideProgressDialog();
                Log.e(tag, "VolleyError", error.getCause());
            }
        });
        // First timeout 2500 ms, up to 3 retries, each adding twice the current timeout: 2500,
        // 7500, 22500, then 67500 ms.
        tokenrequest.setTag(this).setRetryPolicy(new DefaultRetryPolicy(2500, 3, 2f));
        // Caching is off, so a token response is never served from Volley's cache.
        tokenrequest.setShouldCache(false);
        VolleySingleton.getInstance(this).addToRequestQueue(tokenrequest);

    }

    @Override
    public void onUserInfoRefresh() {
        // Continues the chain after user info by requesting players' avatars.
        AccountManager.requestUsersPlayersAvatars(this, getHelper(), this);
    }
    @Override
    public void onUsersActorsAvatars() {
        // One of the two ends of the chain: closes progress and replaces this screen with
        // MainActivity.
        hideProgressDialog();
        startMainActivity();
    }

    @Override
    public void onUsersPlayersRobots() {
    }

    @Override
    public void onUsersPlayersAvatars() {
        // Next step in the chain: requests avatar players.
        AccountManager.requestUsersAvatarPlayers(this, getHelper(), this);
    }

    @Override
    public void onUsersActorsPlayers() {
        // Looks up the stored account by the user id put into SessionContext at login.
        Account account = getHelper().getAccountDao().queryForId(SessionContext.getInstance(this).getAccountNO());
        if (account != null) {
            // Accounts of type 7003 need one more request and return here without opening the main
            // screen; all other accounts, and a missing account, finish below.
            if (account.getType().equals(7003)) {
                AccountManager.requestUsersActorsAvatars(this, getHelper(), this);
                return;
            }
        }
        hideProgressDialog();
        startMainActivity();
    }

    public void closeInput() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // With no focused view there is no window token to hide the keyboard from, so nothing is
        // done.
        if (inputMethodManager != null && getCurrentFocus() != null) {
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus()
                    .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
