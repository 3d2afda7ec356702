/*
 * Launches the phone dialer or an immediate call for a number through an implicit Intent.
 */
package com.weldefen.framework.kit;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * 常用的Intent操作集合
 */
public class IntentKit {

    public static final String TAG = IntentKit.class.getSimpleName();

    /**
     * 打开拨号界面
     */
    public static void dial(Context ctx, String phoneNo){
        // ACTION_DIAL only opens the dialer with the number filled in and needs no call
        // permission.
        Uri uri = Uri.parse("" + phoneNo);

        Intent intent = new Intent(Intent.ACTION_DIAL, uri);
        ctx.startActivity(intent);
    }

    /**
     * 直接拨号
     */
    public static void call(Context ctx, String phoneNo){
        Uri uri = Uri.parse("" + phoneNo);

        // ACTION_CALL places the call at once and requires the CALL_PHONE permission.
        Intent intent = new Intent(Intent.ACTION_CALL, uri);
        ctx.startActivity(intent);
    }
}
