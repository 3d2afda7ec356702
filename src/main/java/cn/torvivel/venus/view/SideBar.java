/*
 * A vertical index strip of 26 letters plus "#", drawn in rows of equal height. onDraw paints the
 * rows and highlights the chosen one. dispatchTouchEvent maps the touch's y to a row; on each
 * change of row it calls the listener and updates the optional text view, and on lift or cancel it
 * resets everything. Both methods share choose, where -1 means no row.
 */
package cn.torvivel.venus.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * 好友列表右侧的 A-Z 字母索引条。手指按住或滑过某个字母时回调监听器，
 * 并在中间的提示框里显示该字母。
 */
public class SideBar extends View {

    /**
     * Row labels in display order. Drawing and touch mapping both divide the height by this
     * length, 27.
     */
    private static final String[] b = {"A", "B", "C", "D", "E", "F", "G", "H", "I",
            "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V",
            "W", "X", "Y", "Z", "#"};

    private OnTouchingLetterChangedListener onTouchingLetterChangedListener;
    /**
     * Index into b of the highlighted row, or -1 while untouched.
     */
    private int choose = -1;
    private Paint paint = new Paint();
    private TextView mTextDialog;

    public SideBar(Context context) {
        super(context);
    }

    public SideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SideBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * 设置显示当前字母的提示框
     */
    public void setTextView(TextView mTextDialog) {
        this.mTextDialog = mTextDialog;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int height = getHeight();
        int width = getWidth();
        if (height == 0) {
            return;
        }
        // Integer division leaves any remainder of the height unused at the bottom: 500 px gives
        // 18 px rows covering 486 px.
        int singleHeight = height / b.length;
        float density = getResources().getDisplayMetrics().density;

        for (int i = 0; i < b.length; i++) {
            paint.reset();
            paint.setAntiAlias(true);
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            // Text is 80% of a row but never larger than 14 dp, so tall bars do not get oversized
            // letters.
            paint.setTextSize(Math.min(singleHeight * 0.8f, 14 * density));
            paint.setColor(i == choose ? Color.parseColor("#3399ff") : Color.parseColor("#666666"));
            float xPos = width / 2f - paint.measureText(b[i]) / 2f;
            // Row i's baseline is at its bottom edge, so each glyph sits inside its own row.
            float yPos = singleHeight * i + singleHeight;
            canvas.drawText(b[i], xPos, yPos, paint);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        final int oldChoose = choose;
        if (getHeight() == 0) {
            return true;
        }
        // Maps y to a row by its share of the height: on a 540 px bar, y = 100 gives 100 / 540 ×
        // 27 = 5.0, the letter F. Results outside 0 to 26 from drags past the view are ignored
        // below.
        final int c = (int) (event.getY() / getHeight() * b.length);

        switch (action) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Lift or cancel clears the highlight and the tint and hides the text view, but
                // does not call the listener.
                setBackgroundColor(Color.TRANSPARENT);
                choose = -1;
                invalidate();
                if (mTextDialog != null) {
                    mTextDialog.setVisibility(View.INVISIBLE);
                }
                break;

            default:
                setBackgroundColor(Color.parseColor("#22000000"));
                // Fires only when the row changes, so holding or sliding within one letter calls
                // the listener once. The background tint is reapplied on every event.
                if (oldChoose != c && c >= 0 && c < b.length) {
                    if (onTouchingLetterChangedListener != null) {
                        onTouchingLetterChangedListener.onTouchingLetterChanged(b[c]);
                    }
                    if (mTextDialog != null) {
                        mTextDialog.setText(b[c]);
                        mTextDialog.setVisibility(View.VISIBLE);
                    }
                    choose = c;
                    invalidate();
                }
                break;
        }
        // Consumes every event so the strip keeps receiving the whole gesture.
        return true;
    }

    public void setOnTouchingLetterChangedListener(
            OnTouchingLetterChangedListener onTouchingLetterChangedListener) {
        this.onTouchingLetterChangedListener = onTouchingLetterChangedListener;
    }

    public interface OnTouchingLetterChangedListener {
        void onTouchingLetterChanged(String s);
    }
}
