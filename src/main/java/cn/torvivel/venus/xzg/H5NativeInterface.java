/*
 * Serves as a JavaScript bridge that lets web content show a short toast and jump to native
 * screens selected by a route key. open compares the key case-insensitively against a fixed set of
 * route constants and builds the matching Intent, or hands a URL to H5SinglePageActivity. Several
 * routes take their target URL from PropUtils settings, and the two test routes append the session
 * token as a query parameter. An unrecognised key does nothing.
 */
package cn.torvivel.venus.xzg;

import android.content.Context;
import android.content.Intent;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import cn.torvivel.venus.activity.EmotionActivity;
import cn.torvivel.venus.activity.EmotionBrowserActivity;
import cn.torvivel.venus.activity.chatnow.ChatNowActivity;
import cn.torvivel.venus.activity.member.MemberInfoDetailActivity;
import cn.torvivel.venus.util.PropUtils;
import cn.torvivel.venus.util.SessionContext;

public class H5NativeInterface {
    /**
     * Used to create every toast and to start every Intent, so it has to be able to start
     * activities.
     */
    private Context context = null;

    public H5NativeInterface(Context context) {
        this.context = context;
    }

    /**
     * H5 提示语.
     *
     * @param toast 提示内容
     */
    @JavascriptInterface
    public void show(String toast) {
        Toast.makeText(context, toast, Toast.LENGTH_SHORT).show();
    }

    /**
     * H5 跳转至原生页面.
     *
     * @param key 路由标识
     */
    @JavascriptInterface
    public void open(String key) {
        // The checks run in order and at most one branch fires; equalsIgnoreCase also makes a null
        // key match none of them.
        if ("V1001_CHAT_NOW".equalsIgnoreCase(key)) {
            Intent intent = new Intent(context, ChatNowActivity.class);
            context.startActivity(intent);
        } else if ("V1002_MEMBER_CENTER".equalsIgnoreCase(key)) {
            Intent intent = new Intent(context, MemberInfoDetailActivity.class);
            context.startActivity(intent);
        } else if ("V1003_QING_GAN_DONG_TAI".equalsIgnoreCase(key)) {
            String url = PropUtils.getValue(context, "qinggan");

            Intent intent = new Intent(context, EmotionActivity.class);
            intent.putExtra("title", "情感动态");
            intent.putExtra("url", url);

            context.startActivity(intent);
        } else if ("V1004_MBTI_TEST".equalsIgnoreCase(key)) {
            // Produces the H5 host followed by "/test/mbti?token=" and the current session token.
            String url = PropUtils.getH5Host(context)
                    .concat("/test/mbti?token=")
                    .concat(SessionContext.getInstance(context).getToken());

            H5SinglePageActivity.open(context, url);
        } else if ("V1005_XINLI_TEST".equalsIgnoreCase(key)) {
            String url = PropUtils.getValue(context, "xinli_test") + "?token="
                    + SessionContext.getInstance(context).getToken();

            Intent intent = new Intent(context, EmotionBrowserActivity.class);
            intent.putExtra("url", url);
            // These extras use leading-dot keys and a separate no-title flag, unlike the "title"
            // key that the EmotionActivity routes use.
            intent.putExtra(".emotion_title", "心理测试");
            intent.putExtra(".web_no_title", true);

            context.startActivity(intent);
        } else if ("V1006_XINLI_ZIXUN".equalsIgnoreCase(key)) {
            String url = PropUtils.getValue(context, "xinli");

            Intent intent = new Intent(context, EmotionActivity.class);
            intent.putExtra("title", "心理咨询");
            intent.putExtra("url", url);

            context.startActivity(intent);
        }
    }

}
