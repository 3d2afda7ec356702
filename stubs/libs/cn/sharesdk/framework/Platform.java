// Stand-in for ShareSDK (MobTech) Platform: a share target; share(params) reports a completed share to the listener, no network.
package cn.sharesdk.framework;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.HashMap;

public abstract class Platform {

    public static final int SHARE_WEBPAGE = 4;

    // action code passed to the listener for a share
    private static final int ACTION_SHARE = 9;

    public static class ShareParams {
        public String text;
        public String title;
        public String imagePath;
        public Bitmap imageData;
        public String url;
        public int shareType;
    }

    private PlatformActionListener listener;

    protected Platform(Context context) {
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    public void share(ShareParams params) {
        // Calls back synchronously; ShareSDK calls back later, off-thread.
        if (listener != null) {
            listener.onComplete(this, ACTION_SHARE, new HashMap<String, Object>());
        }
    }
}
