/*
 * Plays frame-by-frame images inside a TextView's text: the constructor routes the drawable's
 * redraw and scheduling requests to postInvalidate, postDelayed and removeCallbacks on that
 * TextView, so frames advance on its message queue.
 */
package cn.torvivel.venus.gif;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.widget.TextView;

/**
 * 放在 TextView 文字里的逐帧动画（GIF 表情）：帧的切换由所在的 TextView 调度和重绘。
 */
public class GifTextDrawable extends AnimationDrawable {

    // Drawable 只弱引用 Callback，这里保留强引用
    private final Callback mCallback;

    public GifTextDrawable(final TextView textView) {
        mCallback = new Callback() {
            @Override
            public void invalidateDrawable(Drawable who) {
                textView.postInvalidate();
            }

            @Override
            public void scheduleDrawable(Drawable who, Runnable what, long when) {
                // when is an uptime timestamp; turning it into a delay and clamping at zero makes
                // an overdue frame run at once.
                textView.postDelayed(what, Math.max(0, when - SystemClock.uptimeMillis()));
            }

            @Override
            public void unscheduleDrawable(Drawable who, Runnable what) {
                textView.removeCallbacks(what);
            }
        };
        setCallback(mCallback);
    }

    /**
     * With several frames the frame timer runs; a single frame is only selected and redrawn, and
     * with no frames nothing happens.
     */
    @Override
    public void start() {
        // 只有一帧时不用定时切换
        if (getNumberOfFrames() > 1) {
            super.start();
        } else if (getNumberOfFrames() == 1) {
            selectDrawable(0);
            invalidateSelf();
        }
    }
}
