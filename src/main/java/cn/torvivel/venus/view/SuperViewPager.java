/*
 * A ViewPager that sends each page event to one replaceable listener and then to any number of
 * added ones. init installs a single internal dispatcher on the superclass. The overridden
 * setOnPageChangeListener only fills the replaceable slot, so callers cannot detach the
 * dispatcher.
 */
package cn.torvivel.venus.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;

/**
 * 支持多个翻页监听器的 ViewPager（support-v4 的 ViewPager 只能 setOnPageChangeListener 一个）。
 */
public class SuperViewPager extends ViewPager {

    /**
     * Listener set through setOnPageChangeListener. It is called before the added ones, and null
     * means there is none.
     */
    private OnPageChangeListener mListener;
    private final List<OnPageChangeListener> mListeners = new ArrayList<OnPageChangeListener>();

    public SuperViewPager(Context context) {
        super(context);
        init();
    }

    public SuperViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // Calls super so that the dispatcher is registered with ViewPager itself, bypassing the
        // override below.
        super.setOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (mListener != null) {
                    mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
                }
                // Iterates over a copy, so a listener may add listeners during a callback without
                // a ConcurrentModificationException; listeners added that way are first called on
                // the next event.
                for (OnPageChangeListener l : new ArrayList<OnPageChangeListener>(mListeners)) {
                    l.onPageScrolled(position, positionOffset, positionOffsetPixels);
                }
            }

            @Override
            public void onPageSelected(int position) {
                if (mListener != null) {
                    mListener.onPageSelected(position);
                }
                for (OnPageChangeListener l : new ArrayList<OnPageChangeListener>(mListeners)) {
                    l.onPageSelected(position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (mListener != null) {
                    mListener.onPageScrollStateChanged(state);
                }
                for (OnPageChangeListener l : new ArrayList<OnPageChangeListener>(mListeners)) {
                    l.onPageScrollStateChanged(state);
                }
            }
        });
    }

    @Override
    public void setOnPageChangeListener(OnPageChangeListener listener) {
        mListener = listener;
    }

    public void addOnPageChangeListener(OnPageChangeListener listener) {
        // Null and duplicate listeners are ignored, so each listener is called once per event.
        // There is no way to remove one.
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }
}
