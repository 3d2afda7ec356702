// Stand-in for jasonpolites gesture-imageview GestureImageView: an ImageView that fits its image to the view, zooms it
// with two fingers and pans it with one while zoomed. A listener set with setOnTouchListener still gets every event.
package com.polites.android;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

public class GestureImageView extends ImageView {

    private static final float MAX_ZOOM = 4f;

    private Matrix mMatrix;
    private ScaleGestureDetector mScaleDetector;
    private OnTouchListener mCustomTouchListener;
    private float mStartingScale = 1f;
    private float mScale = 1f;
    private float mOffsetX, mOffsetY;
    private float mLastX, mLastY;

    public GestureImageView(Context context) {
        super(context);
        init(context);
    }

    /**
     * Layout attributes are not read here, though the library takes options such as its zoom
     * limits from them; this stub always zooms between the fitting scale and four times it.
     */
    public GestureImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public GestureImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        mMatrix = new Matrix();
        setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scale = mScale * detector.getScaleFactor();
                scale = Math.max(mStartingScale, Math.min(mStartingScale * MAX_ZOOM, scale));
                float factor = scale / mScale;
                mOffsetX = detector.getFocusX() - (detector.getFocusX() - mOffsetX) * factor;
                mOffsetY = detector.getFocusY() - (detector.getFocusY() - mOffsetY) * factor;
                mScale = scale;
                applyMatrix();
                return true;
            }
        });
        super.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                handleTouch(event);
                if (mCustomTouchListener != null) {
                    mCustomTouchListener.onTouch(v, event);
                }
                return true;
            }
        });
        resetImage();
    }

    @Override
    public void setOnTouchListener(OnTouchListener listener) {
        mCustomTouchListener = listener;
    }

    public float getScale() {
        return mScale;
    }

    public float getStartingScale() {
        return mStartingScale;
    }

    public float getScaledWidth() {
        Drawable d = getDrawable();
        return d == null ? 0 : d.getIntrinsicWidth() * mScale;
    }

    public float getScaledHeight() {
        Drawable d = getDrawable();
        return d == null ? 0 : d.getIntrinsicHeight() * mScale;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        resetImage();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        resetImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resetImage();
    }

    private void handleTouch(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastX = event.getX();
                mLastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() == 1 && !mScaleDetector.isInProgress() && mScale > mStartingScale) {
                    mOffsetX += event.getX() - mLastX;
                    mOffsetY += event.getY() - mLastY;
                    applyMatrix();
                }
                mLastX = event.getX();
                mLastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                int index = event.getActionIndex() == 0 ? 1 : 0;
                mLastX = event.getX(index);
                mLastY = event.getY(index);
                break;
        }
    }

    // fit the whole image in the view, centred
    private void resetImage() {
        if (mMatrix == null) {
            return; // called from ImageView's constructor
        }
        Drawable d = getDrawable();
        int w = getWidth();
        int h = getHeight();
        if (d == null || w == 0 || h == 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
            mStartingScale = 1f;
            mScale = 1f;
            mOffsetX = 0;
            mOffsetY = 0;
        } else {
            mStartingScale = Math.min((float) w / d.getIntrinsicWidth(), (float) h / d.getIntrinsicHeight());
            mScale = mStartingScale;
        }
        applyMatrix();
    }

    // keep the image inside the view when larger than it, centred when smaller
    private void applyMatrix() {
        float scaledWidth = getScaledWidth();
        float scaledHeight = getScaledHeight();
        int w = getWidth();
        int h = getHeight();
        if (scaledWidth <= w) {
            mOffsetX = (w - scaledWidth) / 2f;
        } else {
            mOffsetX = Math.max(w - scaledWidth, Math.min(0, mOffsetX));
        }
        if (scaledHeight <= h) {
            mOffsetY = (h - scaledHeight) / 2f;
        } else {
            mOffsetY = Math.max(h - scaledHeight, Math.min(0, mOffsetY));
        }
        mMatrix.setScale(mScale, mScale);
        mMatrix.postTranslate(mOffsetX, mOffsetY);
        setImageMatrix(mMatrix);
    }
}
