/*
 * A year-and-month picker dialog made of two NumberPickers that reports through DatePickerDialog's
 * listener interface. The constructor builds the pickers and buttons, then seeds them through
 * updateDate, which clamps the values. The OK button reads both pickers and hands back the stored
 * day unchanged.
 */
package cn.torvivel.venus.view;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

/**
 * 只选年份和月份的日期对话框，用法同 DatePickerDialog：
 * 点“确定”时回调 OnDateSetListener.onDateSet(null, year, monthOfYear, dayOfMonth)，月份从 0 开始。
 */
public class MonthPickerDialog extends AlertDialog implements DialogInterface.OnClickListener {

    /**
     * Years offered by the picker; updateDate clamps any year outside this range.
     */
    private static final int MIN_YEAR = 1970;
    private static final int MAX_YEAR = 2100;

    private final DatePickerDialog.OnDateSetListener mCallBack;
    private final NumberPicker mYearPicker;
    private final NumberPicker mMonthPicker;
    private int mDayOfMonth;

    public MonthPickerDialog(Context context, DatePickerDialog.OnDateSetListener callBack,
                             int year, int monthOfYear, int dayOfMonth) {
        super(context);
        mCallBack = callBack;

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER);

        mYearPicker = new NumberPicker(context);
        mYearPicker.setMinValue(MIN_YEAR);
        mYearPicker.setMaxValue(MAX_YEAR);
        mYearPicker.setWrapSelectorWheel(false);
        // Blocking descendant focus keeps the picker's inner edit field from taking focus and
        // opening the keyboard, so values change only by scrolling.
        mYearPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        String[] months = new String[12];
        for (int i = 0; i < 12; i++) {
            months[i] = (i + 1) + "月";
        }
        mMonthPicker = new NumberPicker(context);
        // Values 0 to 11 follow the 0-based month convention while the labels read 1月 to 12月, so
        // value 0 shows 1月.
        mMonthPicker.setMinValue(0);
        mMonthPicker.setMaxValue(11);
        mMonthPicker.setDisplayedValues(months);
        mMonthPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Puts 16 dp, converted to pixels, on both sides of each picker.
        lp.leftMargin = lp.rightMargin = (int) (16 * context.getResources().getDisplayMetrics().density);
        layout.addView(mYearPicker, lp);
        layout.addView(mMonthPicker, lp);

        setView(layout);
        setTitle("选择月份");
        setButton(BUTTON_POSITIVE, "确定", this);
        // A null listener on Cancel just dismisses the dialog.
        setButton(BUTTON_NEGATIVE, "取消", (DialogInterface.OnClickListener) null);

        updateDate(year, monthOfYear, dayOfMonth);
    }

    /**
     * 设置对话框当前显示的年月（monthOfYear 从 0 开始）
     */
    public void updateDate(int year, int monthOfYear, int dayOfMonth) {
        // Out-of-range input is clamped: year 1900 shows as 1970, and month 12 shows as 11,
        // labeled 12月.
        mYearPicker.setValue(Math.max(MIN_YEAR, Math.min(MAX_YEAR, year)));
        mMonthPicker.setValue(Math.max(0, Math.min(11, monthOfYear)));
        // The day is never shown; it is kept only to be returned in the callback.
        mDayOfMonth = dayOfMonth;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == BUTTON_POSITIVE && mCallBack != null) {
            // The view argument is null because there is no DatePicker, so listeners must not use
            // it.
            mCallBack.onDateSet(null, mYearPicker.getValue(), mMonthPicker.getValue(), mDayOfMonth);
        }
    }
}
