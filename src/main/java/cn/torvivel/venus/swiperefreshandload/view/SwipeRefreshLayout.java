/*
 * Touch handling runs in two stages: onInterceptTouchEvent records the down point and claims the
 * gesture once a move passes the slop in an allowed direction while the child cannot scroll that
 * way; onTouchEvent then shifts the child by half the finger travel and, on release past the
 * trigger distance, sets the refreshing or loading flag and calls the listener. While a flag is
 * set no drag starts, until the caller clears it through setRefreshing or setLoading.
 */
package cn.torvivel.venus.swiperefreshandload.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;

/**
 * 下拉刷新 + 上拉加载的布局，包住一个可滚动的子 View（一般是列表）。
 * 子 View 已在顶部时向下拉，松手后回调 OnRefreshListener.onRefresh()；
 * 子 View 已在底部时向上拉，松手后回调 OnLoadListener.onLoad()。
 * 刷新/加载进行中时在顶部/底部显示一条彩色进度条。
 */
public class SwipeRefreshLayout extends ViewGroup {

    public enum Mode {
        /** 下拉刷新和上拉加载都可以 */
        BOTH,
        /** 只能下拉刷新 */
        PULL_FROM_START,
        /** 只能上拉加载 */
        PULL_FROM_END,
        /** 都不可以 */
        DISABLED
    }

    public interface OnRefreshListener {
        void onRefresh();
    }

    public interface OnLoadListener {
        void onLoad();
    }

    /**
     * The child moves half as far as the finger: a 256px pull gives a 128px offset.
     */
    private static final float DRAG_RATE = 0.5f;
    /**
     * Converted to pixels in the constructor; at density 2 a release needs 128px of offset, that
     * is 256px of finger travel.
     */
    private static final int TRIGGER_DISTANCE_DP = 64;
    private static final int BAR_HEIGHT_DP = 4;

    private Mode mMode = Mode.BOTH;
    private OnRefreshListener mRefreshListener;
    private OnLoadListener mLoadListener;
    private boolean mRefreshing = false;
    private boolean mLoading = false;

    private final int mTouchSlop;
    private final float mTriggerDistance;
    private final float mBarHeight;
    private final Paint mPaint = new Paint();
    private int[] mColors = {0xFF33B5E5, 0xFFFFBB33, 0xFF99CC00, 0xFF33B5E5};

    /**
     * Finger y at the down event, shifted by one slop when a drag starts so the offset counts from
     * where the drag begins.
     */
    private float mDownY;
    private boolean mBeingDragged;
    // 1: 下拉（刷新）；-1: 上拉（加载）
    private int mDragDirection;
    /**
     * Signed child translation: at or above 0 for a pull-down, at or below 0 for a pull-up.
     */
    private float mDragOffset;

    public SwipeRefreshLayout(Context context) {
        this(context, null);
    }

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mTriggerDistance = TRIGGER_DISTANCE_DP * density;
        mBarHeight = BAR_HEIGHT_DP * density;
        setWillNotDraw(false);
    }

    public void setMode(Mode mode) {
        // Null becomes DISABLED so the mode checks never meet null.
        mMode = mode == null ? Mode.DISABLED : mode;
    }

    /**
     * 设置进度条的四种颜色（颜色资源 id）
     */
    public void setColor(int colorRes1, int colorRes2, int colorRes3, int colorRes4) {
        mColors = new int[]{
                getResources().getColor(colorRes1), getResources().getColor(colorRes2),
                getResources().getColor(colorRes3), getResources().getColor(colorRes4)};
        invalidate();
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        mRefreshListener = listener;
    }

    public void setOnLoadListener(OnLoadListener listener) {
        mLoadListener = listener;
    }

    /**
     * Callers pass false when their refresh finishes; until then interception stays off and the
     * top bar keeps drawing.
     */
    public void setRefreshing(boolean refreshing) {
        if (mRefreshing != refreshing) {
            mRefreshing = refreshing;
            invalidate();
        }
    }

    public void setLoading(boolean loading) {
        if (mLoading != loading) {
            mLoading = loading;
            invalidate();
        }
    }

    private boolean canPullFromStart() {
        // Requires a listener as well as the mode, so onTouchEvent can call the listener without a
        // null check.
        return (mMode == Mode.BOTH || mMode == Mode.PULL_FROM_START) && mRefreshListener != null;
    }

    private boolean canPullFromEnd() {
        return (mMode == Mode.BOTH || mMode == Mode.PULL_FROM_END) && mLoadListener != null;
    }

    private View getTarget() {
        return getChildCount() > 0 ? getChildAt(0) : null;
    }

    // 子 View（或其中可滚动的后代）还能否向 direction 方向滚动：-1 向上，1 向下
    private static boolean canScroll(View view, int direction) {
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (view.canScrollVertically(direction)) {
            return true;
        }
        // An AdapterView is judged only by its own check above, not its item rows; other groups
        // are searched depth-first so a scrollable descendant blocks the pull.
        if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (canScroll(group.getChildAt(i), direction)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        // Every child gets exactly the padded size; padding larger than the view clamps the size
        // to 0.
        int childWidth = Math.max(0, width - getPaddingLeft() - getPaddingRight());
        int childHeight = Math.max(0, height - getPaddingTop() - getPaddingBottom());
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).layout(getPaddingLeft(), getPaddingTop(),
                    width - getPaddingRight(), height - getPaddingBottom());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        View target = getTarget();
        // Returning false while refreshing or loading leaves every touch to the child, so no
        // second pull can begin.
        if (!isEnabled() || target == null || mRefreshing || mLoading) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getY();
                mBeingDragged = false;
                mDragDirection = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - mDownY;
                // Example with a 16px slop: a 20px downward move with the child at its top starts
                // a pull-down; if the child can still scroll up, it keeps the gesture.
                if (dy > mTouchSlop && canPullFromStart() && !canScroll(target, -1)) {
                    startDrag(1);
                } else if (dy < -mTouchSlop && canPullFromEnd() && !canScroll(target, 1)) {
                    startDrag(-1);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mBeingDragged = false;
                break;
        }
        return mBeingDragged;
    }

    private void startDrag(int direction) {
        mBeingDragged = true;
        mDragDirection = direction;
        // Moving the reference point by one slop in the drag direction makes the offset start near
        // 0 instead of jumping by the slop.
        mDownY += direction * mTouchSlop;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        View target = getTarget();
        // Until a drag is claimed, events run through the intercept checks; answering true to the
        // down event keeps this gesture's later moves arriving here.
        if (!mBeingDragged || target == null) {
            // 子 View 不处理的事件（如空列表）也可以开始拖动
            return onInterceptTouchEvent(ev) || ev.getActionMasked() == MotionEvent.ACTION_DOWN;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                float offset = (ev.getY() - mDownY) * DRAG_RATE;
                // Clamped so moving back past the start point leaves the child at 0 instead of
                // pushing it the other way.
                mDragOffset = mDragDirection > 0 ? Math.max(0, offset) : Math.min(0, offset);
                target.setTranslationY(mDragOffset);
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean trigger = ev.getActionMasked() == MotionEvent.ACTION_UP
                        && Math.abs(mDragOffset) >= mTriggerDistance;
                // Saved first because the reset below clears mDragDirection; only an up event, not
                // a cancel, can fire.
                int direction = mDragDirection;
                mBeingDragged = false;
                mDragDirection = 0;
                mDragOffset = 0;
                target.setTranslationY(0);
                invalidate();
                if (trigger) {
                    if (direction > 0) {
                        // The flag is set before the listener runs, so a listener that finishes at
                        // once and calls setRefreshing(false) clears it.
                        setRefreshing(true);
                        mRefreshListener.onRefresh();
                    } else {
                        setLoading(true);
                        mLoadListener.onLoad();
                    }
                }
                break;
        }
        return true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        int width = getWidth();
        if (mRefreshing) {
            drawBar(canvas, 0, width);
        }
        if (mLoading) {
            drawBar(canvas, getHeight() - mBarHeight, width);
        }
        if (mBeingDragged && mDragOffset != 0) {
            // 拖动中：按拖动距离画一段进度
            float fraction = Math.min(1f, Math.abs(mDragOffset) / mTriggerDistance);
            float w = width * fraction;
            float top = mDragDirection > 0 ? 0 : getHeight() - mBarHeight;
            mPaint.setColor(mColors[0]);
            canvas.drawRect((width - w) / 2f, top, (width + w) / 2f, top + mBarHeight, mPaint);
        }
    }

    private void drawBar(Canvas canvas, float top, int width) {
        // With four colours on a 1080px width each slice is 270px wide.
        float part = width / (float) mColors.length;
        for (int i = 0; i < mColors.length; i++) {
            mPaint.setColor(mColors[i]);
            canvas.drawRect(part * i, top, part * (i + 1), top + mBarHeight, mPaint);
        }
    }
}
