/*
 * Animates a multi-frame GIF inside text. The first draw of the span schedules a frame change on
 * the main thread. Each change advances the drawable and schedules the next one, but only if the
 * span was drawn again since the last change. If no draw arrived, the loop stops, and the next
 * draw starts it again.
 */
package cn.torvivel.venus.gif;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.style.DynamicDrawableSpan;

/**
 * 显示 AnimatedGifDrawable 的文字 Span：有多帧时，画出来后按每帧时长循环切换帧；
 * 切换后没有再被画出来（文字或界面已不用）就停下，下次绘制时再接着切换。
 */
public class AnimatedImageSpan extends DynamicDrawableSpan {

    /**
     * Returned by getDrawable, so DynamicDrawableSpan sizes and draws this same object; nextFrame
     * changes what the next draw shows.
     */
    private final AnimatedGifDrawable mDrawable;
    /**
     * Bound to the main looper, so frame changes run on the UI thread, where the draw calls also
     * run.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * True while a frame change is pending; stops draw from posting a second, parallel loop.
     */
    private boolean mRunning;
    /**
     * Set by each draw and cleared by each frame change, so it tells whether the last frame was
     * ever shown.
     */
    private boolean mDrawn;

    private final Runnable mNextFrame = new Runnable() {
        @Override
        public void run() {
            // No draw since the previous frame means the text is no longer on screen; clearing
            // mRunning lets the next draw restart the loop.
            if (!mDrawn) {
                mRunning = false;
                return;
            }
            // Cleared before advancing, so the following tick goes on only if a draw shows this
            // new frame.
            mDrawn = false;
            mDrawable.nextFrame();
            mHandler.postDelayed(this, mDrawable.getFrameDuration());
        }
    };

    public AnimatedImageSpan(AnimatedGifDrawable drawable) {
        // ALIGN_BOTTOM sits the image on the line's bottom edge rather than its text baseline.
        super(ALIGN_BOTTOM);
        mDrawable = drawable;
    }

    @Override
    public Drawable getDrawable() {
        return mDrawable;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom,
            Paint paint) {
        super.draw(canvas, text, start, end, x, top, y, bottom, paint);
        // Marks the current frame as shown so a pending tick keeps animating.
        mDrawn = true;
        // A single-frame image never schedules anything; with two or more frames the first draw
        // waits one frame duration, then switches.
        if (!mRunning && mDrawable.getFrameCount() > 1) {
            mRunning = true;
            mHandler.postDelayed(mNextFrame, mDrawable.getFrameDuration());
        }
    }
}
