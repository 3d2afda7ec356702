/*
 * Lets page scripts act on the hosting activity: show a short toast, close the activity with a
 * result that carries a reload flag, or open one of two native screens by key. Only the methods
 * marked with JavascriptInterface can be called from script.
 */
package cn.torvivel.venus.xzg;

import android.app.Activity;
import android.content.Intent;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import cn.torvivel.venus.activity.chatnow.ChatNowActivity;
import cn.torvivel.venus.activity.member.MemberInfoDetailActivity;

public class H5NativeAppInterface {

    private H5BaseActivity h5BaseActivity;

    public H5NativeAppInterface(H5BaseActivity h5BaseActivity) {
        this.h5BaseActivity = h5BaseActivity;
    }

    @JavascriptInterface
    public void show(String toast) {
        Toast.makeText(h5BaseActivity, toast, Toast.LENGTH_SHORT).show();
    }

    @JavascriptInterface
    public void closeWindow(boolean reload) {
        // The caller receives RESULT_OK with a boolean "reload" extra in its onActivityResult, but
        // only if it started this activity for a result.
        Intent data = new Intent();
        data.putExtra("reload", reload);
        h5BaseActivity.setResult(Activity.RESULT_OK, data);
        h5BaseActivity.finish();
    }


    @JavascriptInterface
    public void open(String key) {
        // Keys are compared ignoring case, so "v1001_chat_now" also matches. Any other key does
        // nothing.
        if ("V1001_CHAT_NOW".equalsIgnoreCase(key)) {
            Intent intent = new Intent(h5BaseActivity, ChatNowActivity.class);
            h5BaseActivity.startActivity(intent);
        } else if ("V1002_MEMBER_CENTER".equalsIgnoreCase(key)) {
            // 会员中心
            Intent intent = new Intent(h5BaseActivity, MemberInfoDetailActivity.class);
            h5BaseActivity.startActivity(intent);
        }
    }

}
