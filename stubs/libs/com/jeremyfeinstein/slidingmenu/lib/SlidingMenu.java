// Stand-in for jfeinstein10 SlidingMenu: a small left side menu. attachToActivity(activity, SLIDING_WINDOW) wraps the
// window's content; setMenu(layout) inflates the menu behind it; showMenu() slides the content right to uncover the menu
// (and calls OnOpenListener.onOpen), showContent() slides it back. A swipe from the left edge opens it, a tap on the
// uncovered content closes it. Shadow and fade are not drawn.
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Stacks an invisible menu frame under a content frame and opens by shifting the content with
 * translationX to the width less the behind offset; the down position decides whether a drag opens
 * it or a tap closes it.
 */
public class SlidingMenu extends FrameLayout {

    public static final int LEFT = 0;
    public static final int TOUCHMODE_MARGIN = 0;
    public static final int SLIDING_WINDOW = 0;

    public interface OnOpenListener {
        void onOpen();
    }

    private final FrameLayout mBehind;
    private final FrameLayout mAbove;
    private int mBehindOffset;
    private boolean mMenuShowing;
    private OnOpenListener mOpenListener;

    private final int mTouchSlop;
    private final int mMarginWidth;
    private float mDownX;
    private boolean mFromMargin;

    public SlidingMenu(Context context) {
        super(context);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mMarginWidth = (int) (48 * context.getResources().getDisplayMetrics().density);
        mBehind = new FrameLayout(context);
        mBehind.setVisibility(View.INVISIBLE);
        mAbove = new FrameLayout(context);
        addView(mBehind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(mAbove, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Ignored: the menu is always on the left, unlike the library, where RIGHT and LEFT_RIGHT are
     * also modes.
     */
    public void setMode(int mode) {
    }

    /**
     * Ignored: only a swipe from the 48dp left margin opens the menu, unlike the library's
     * full-screen and none modes.
     */
    public void setTouchModeAbove(int touchMode) {
    }

    public void setShadowWidthRes(int resId) {
    }

    public void setShadowDrawable(int resId) {
    }

    public void setFadeDegree(float degree) {
    }

    /** How much of the content stays visible beside the open menu. */
    public void setBehindOffsetRes(int resId) {
        mBehindOffset = getContext().getResources().getDimensionPixelSize(resId);
        mBehind.setPadding(0, 0, mBehindOffset, 0);
    }

    /** Moves the window's content into this view and puts this view in the window. */
    public void attachToActivity(Activity activity, int slideStyle) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        View content = decor.getChildAt(0);
        if (content != null) {
            decor.removeView(content);
            mAbove.addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        decor.addView(this, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setMenu(int layoutResId) {
        mBehind.removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutResId, mBehind, true);
    }

    public void setOnOpenListener(OnOpenListener listener) {
        mOpenListener = listener;
    }

    public boolean isMenuShowing() {
        return mMenuShowing;
    }

    public void showMenu() {
        mBehind.setVisibility(View.VISIBLE);
        mAbove.setTranslationX(menuWidth());
        if (!mMenuShowing) {
            mMenuShowing = true;
            if (mOpenListener != null) {
                mOpenListener.onOpen();
            }
        }
    }

    public void showContent() {
        mMenuShowing = false;
        mAbove.setTranslationX(0);
        mBehind.setVisibility(View.INVISIBLE);
    }

    private int menuWidth() {
        int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
        return Math.max(0, width - mBehindOffset);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mMenuShowing) {
            mAbove.setTranslationX(menuWidth());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mFromMargin = !mMenuShowing && mDownX < mMarginWidth;
                // a touch on the uncovered content closes the menu
                return mMenuShowing && mDownX >= menuWidth();
            case MotionEvent.ACTION_MOVE:
                return mFromMargin && ev.getX() - mDownX > mTouchSlop;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                return mMenuShowing || mFromMargin;
            case MotionEvent.ACTION_MOVE:
                if (mFromMargin && ev.getX() - mDownX > mTouchSlop) {
                    mFromMargin = false;
                    showMenu();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (mMenuShowing && mDownX >= menuWidth()) {
                    showContent();
                }
                mFromMargin = false;
                return true;
        }
        return true;
    }
}
