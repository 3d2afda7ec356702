/*
 * A ViewPager whose swipe paging can be turned off with setNoScroll. While off it neither
 * intercepts nor handles touches, so children still receive them and setCurrentItem still changes
 * pages.
 */
package cn.torvivel.venus.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 可以禁止手指左右滑动翻页的 ViewPager（setCurrentItem 仍可翻页）。
 */
public class VenusViewPager extends ViewPager {

    private boolean noScroll = false;

    public VenusViewPager(Context context) {
        super(context);
    }

    public VenusViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNoScroll(boolean noScroll) {
        this.noScroll = noScroll;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (noScroll) {
            return false;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Not intercepting leaves every gesture to the child views while paging is off.
        if (noScroll) {
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }
}
