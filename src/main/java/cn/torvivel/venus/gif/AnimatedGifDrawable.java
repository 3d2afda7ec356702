/*
 * Drawable that holds every decoded GIF frame and its delay, and draws the current frame stretched
 * into bounds fixed at construction. AnimatedImageSpan drives it: it reads getFrameDuration and
 * calls nextFrame, which advances the index cyclically and notifies the UpdateListener so the host
 * text can redraw.
 */
package cn.torvivel.venus.gif;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.io.InputStream;

/**
 * 文字中的 GIF 表情：解出 GIF 的各帧，按给定高度等比缩放绘制当前帧。
 * 由 AnimatedImageSpan 定时切换到下一帧，切换后通过 UpdateListener 通知刷新文字。
 */
public class AnimatedGifDrawable extends Drawable {

    public interface UpdateListener {
        void update();
    }

    private final Bitmap[] mFrames;
    private final int[] mDelays;
    private final UpdateListener mListener;
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private int mCurrentIndex = 0;

    public AnimatedGifDrawable(InputStream source, int height, UpdateListener listener) throws IOException {
        mListener = listener;
        GifDecoder decoder = new GifDecoder();
        // read consumes the whole stream and throws IOException when no frame decodes, so count is
        // at least 1 and mFrames[0] exists.
        decoder.read(source);

        int count = decoder.getFrameCount();
        mFrames = new Bitmap[count];
        mDelays = new int[count];
        for (int i = 0; i < count; i++) {
            mFrames[i] = decoder.getFrame(i);
            mDelays[i] = decoder.getDelay(i);
        }

        Bitmap first = mFrames[0];
        // A height of 0 or less falls back to the first frame's own height.
        int h = height > 0 ? height : first.getHeight();
        // Keeps the aspect ratio with integer math: a 40x20 first frame at height 30 gives
        // 40*30/20 = 60. The max calls avoid dividing by zero and a zero width.
        int w = Math.max(1, first.getWidth() * h / Math.max(1, first.getHeight()));
        setBounds(0, 0, w, h);
    }

    int getFrameCount() {
        return mFrames.length;
    }

    /** 当前帧的显示时长（毫秒） */
    int getFrameDuration() {
        return mDelays[mCurrentIndex];
    }

    /** 切换到下一帧并通知刷新 */
    void nextFrame() {
        // Advances cyclically: with 3 frames the index runs 0, 1, 2, 0.
        mCurrentIndex = (mCurrentIndex + 1) % mFrames.length;
        if (mListener != null) {
            mListener.update();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // A null source rect draws the whole bitmap scaled into the bounds.
        canvas.drawBitmap(mFrames[mCurrentIndex], null, getBounds(), mPaint);
    }

    @Override
    public int getIntrinsicWidth() {
        // Intrinsic size follows the current bounds, so a later setBounds changes it too.
        return getBounds().width();
    }

    @Override
    public int getIntrinsicHeight() {
        return getBounds().height();
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
