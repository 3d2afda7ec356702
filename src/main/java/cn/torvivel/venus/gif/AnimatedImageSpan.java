/*
 * Text span that shows an AnimatedGifDrawable aligned to the line bottom and, for multi-frame
 * GIFs, animates it on the main looper. Each tick advances the frame and reposts itself after that
 * frame's duration.
 */
package cn.torvivel.venus.gif;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.style.DynamicDrawableSpan;

/**
 * 显示 AnimatedGifDrawable 的文字 Span：有多帧时按每帧时长循环切换帧。
 */
public class AnimatedImageSpan extends DynamicDrawableSpan {

    private final AnimatedGifDrawable mDrawable;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private final Runnable mNextFrame = new Runnable() {
        @Override
        public void run() {
            mDrawable.nextFrame();
            // The delay is read after nextFrame, so it is the duration of the frame now on screen.
            mHandler.postDelayed(this, mDrawable.getFrameDuration());
        }
    };

    public AnimatedImageSpan(AnimatedGifDrawable drawable) {
        super(ALIGN_BOTTOM);
        mDrawable = drawable;
        // A single-frame GIF schedules nothing and stays static.
        if (drawable.getFrameCount() > 1) {
            mHandler.postDelayed(mNextFrame, drawable.getFrameDuration());
        }
    }

    @Override
    public Drawable getDrawable() {
        return mDrawable;
    }
}
