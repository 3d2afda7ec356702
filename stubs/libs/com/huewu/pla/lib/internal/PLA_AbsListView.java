// Stand-in for huewu PinterestLikeAdapterView PLA_AbsListView: a plain list with the library's own scroll listener type.
package com.huewu.pla.lib.internal;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListAdapter;

/**
 * Forwards ListView scroll callbacks to the library-typed listener, passing this view instead of
 * the AbsListView; a null listener clears the ListView one.
 */
public abstract class PLA_AbsListView extends PLA_AdapterView<ListAdapter> {

    public interface OnScrollListener {
        int SCROLL_STATE_IDLE = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
        int SCROLL_STATE_TOUCH_SCROLL = AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL;
        int SCROLL_STATE_FLING = AbsListView.OnScrollListener.SCROLL_STATE_FLING;

        void onScrollStateChanged(PLA_AbsListView view, int scrollState);

        void onScroll(PLA_AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);
    }

    public PLA_AbsListView(Context context) {
        super(context);
    }

    public PLA_AbsListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PLA_AbsListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnScrollListener(final OnScrollListener listener) {
        super.setOnScrollListener(listener == null ? null : new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                listener.onScrollStateChanged(PLA_AbsListView.this, scrollState);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                listener.onScroll(PLA_AbsListView.this, firstVisibleItem, visibleItemCount, totalItemCount);
            }
        });
    }
}
