/*
 * Shows short toasts from any thread: on the main thread the toast shows at once, and from other
 * threads it is posted to the main looper. The overloads without a Context use the LibApplication
 * instance, and resource ids are turned into text first.
 */
package com.weldefen.framework.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.weldefen.framework.LibApplication;

/**
 * 不需要 Context 的 Toast（使用 Application）
 */
public class MyToast {

    public static void show(String msg) {
        show(LibApplication.getInstance(), msg);
    }

    public static void show(int resId) {
        show(LibApplication.getInstance(), resId);
    }

    public static void show(Context ctx, int resId) {
        // The string is resolved on the calling thread, before any posting.
        show(ctx, ctx.getString(resId));
    }

    public static void show(final Context ctx, final String msg) {
        // Toast needs a thread with a Looper, so worker threads post the toast to the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
