package cn.torvivel.venus.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * 数字角标：贴在目标 View 的右上角显示未读数，数目为 0 时隐藏。
 */
public class BadgeView extends TextView {

    public BadgeView(Context context) {
        this(context, null);
    }

    public BadgeView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setTextColor(Color.WHITE);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        setTypeface(Typeface.DEFAULT_BOLD);
        setGravity(Gravity.CENTER);
        int padH = dip2Px(5);
        int padV = dip2Px(1);
        setPadding(padH, padV, padH, padV);
        // A 16 dp minimum width with 8 dp corners keeps one-digit counts from being narrower than
        // their rounded ends.
        setMinWidth(dip2Px(16));

        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.parseColor("#FF3B30"));
        bg.setCornerRadius(dip2Px(8));
        setBackgroundDrawable(bg);

        // RIGHT|TOP only takes effect inside a FrameLayout, which setTargetView guarantees.
        setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.TOP));

        setBadgeCount(0);
    }

    /**
     * 设置未读数，小于等于 0 时隐藏角标
     */
    public void setBadgeCount(int count) {
        // Counts above 99 show "99+". A count of 0 or below hides the badge, so the text is never
        // seen then.
        setText(count > 99 ? "99+" : String.valueOf(count));
        setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * 把角标贴到目标 View 上：目标的父布局是 FrameLayout 时直接加入，
     * 否则用一个 FrameLayout 包住目标再加入。同一目标上先前的角标会被替换。
     */
    public void setTargetView(View target) {
        // A view can have only one parent, so detach first or addView throws.
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
        if (target == null || !(target.getParent() instanceof ViewGroup)) {
            return;
        }

        ViewGroup parent = (ViewGroup) target.getParent();
        if (parent instanceof FrameLayout) {
            // Loop backwards so removals don't shift indexes still to be visited. This removes
            // every BadgeView in that FrameLayout.
            for (int i = parent.getChildCount() - 1; i >= 0; i--) {
                if (parent.getChildAt(i) instanceof BadgeView) {
                    parent.removeViewAt(i);
                }
            }
            parent.addView(this);
        } else {
            // The wrapper takes the target's slot and layout params so the surrounding layout is
            // unchanged. A later call on the same target finds a FrameLayout parent and replaces
            // the badge.
            int index = parent.indexOfChild(target);
            ViewGroup.LayoutParams targetParams = target.getLayoutParams();
            parent.removeView(target);

            FrameLayout container = new FrameLayout(getContext());
            target.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            container.addView(target);
            container.addView(this);
            parent.addView(container, index, targetParams);
        }
    }

    private int dip2Px(float dip) {
        return (int) (dip * getContext().getResources().getDisplayMetrics().density + 0.5f);
    }
}
