/*
 * A link span that, when clicked, opens its URL and a given title in the app's
 * EmotionBrowserActivity instead of a browser.
 */
package cn.torvivel.venus.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.style.URLSpan;
import android.view.View;

import cn.torvivel.venus.activity.EmotionBrowserActivity;

/**
 * 文字中的链接：点击后在应用内的网页界面（EmotionBrowserActivity）打开，标题为 title。
 */
public class URLSpanCustom extends URLSpan {

    private String mTitle;
    // 链接类型（调用处都是 3：协议、声明类网页）
    private int mType;

    public URLSpanCustom(String url, String title, int type) {
        super(url);
        this.mTitle = title;
        this.mType = type;
    }

    @Override
    public void onClick(View widget) {
        Context context = widget.getContext();
        Intent intent = new Intent(context, EmotionBrowserActivity.class);
        intent.putExtra("url", getURL());
        intent.putExtra(".emotion_title", mTitle);
        // A context that is not an Activity, such as the application, can only start an activity
        // with NEW_TASK, so the flag is added in that case.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
