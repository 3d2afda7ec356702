/*
 * A movement method for TextViews that finds the clickable span under a touch. The link stays
 * selected while pressed and fires on finger-up only if the press was short. Touches that miss
 * every link clear the selection and go to the parent handling.
 */
package cn.torvivel.venus.view;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * 聊天气泡里的链接点击：只有短按才打开链接，长按（复制消息等）不触发链接。
 */
public class LinkMovementClickMethod extends LinkMovementMethod {

    // 按下到抬起超过此时长视为长按
    private static final long CLICK_DELAY = 500L;

    private static LinkMovementClickMethod sInstance;

    /**
     * Set on each down over a link. Because getInstance returns one shared object, every widget
     * using it shares this timestamp.
     */
    private long lastDownTime;

    public static LinkMovementClickMethod getInstance() {
        if (sInstance == null) {
            sInstance = new LinkMovementClickMethod();
        }
        return sInstance;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        int action = event.getAction();

        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
            int x = (int) event.getX();
            int y = (int) event.getY();
            // Converts the touch point to layout coordinates by removing padding and adding
            // scroll, so the offset lookup finds the character actually under the finger.
            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();
            x += widget.getScrollX();
            y += widget.getScrollY();

            Layout layout = widget.getLayout();
            if (layout == null) {
                return false;
            }
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);

            ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);
            if (link.length != 0) {
                if (action == MotionEvent.ACTION_UP) {
                    // An up within 500 ms of the down fires the link. A later up only clears the
                    // selection, so a long press does not open the link.
                    if (System.currentTimeMillis() - lastDownTime < CLICK_DELAY) {
                        link[0].onClick(widget);
                    }
                    Selection.removeSelection(buffer);
                } else {
                    Selection.setSelection(buffer, buffer.getSpanStart(link[0]), buffer.getSpanEnd(link[0]));
                    lastDownTime = System.currentTimeMillis();
                }
                // Consumes touches on a link so that the parent method does not handle them again.
                return true;
            } else {
                Selection.removeSelection(buffer);
            }
        }

        return super.onTouchEvent(widget, buffer, event);
    }
}
