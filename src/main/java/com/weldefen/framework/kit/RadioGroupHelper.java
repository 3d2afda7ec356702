/*
 * Maps between a RadioButton's id and its position among the group's RadioButtons. Only
 * RadioButton children are counted, so other views in the group, such as dividers, do not shift
 * the positions.
 */
package com.weldefen.framework.kit;

import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

/**
 * RadioGroup 中 RadioButton 的序号与 id 互查
 */
public class RadioGroupHelper {

    public static int getPosition(RadioGroup group, int checkedId) {
        int position = 0;
        // Example: with the children RadioButton, divider, RadioButton, the second button has
        // position 1, not 2.
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof RadioButton) {
                if (child.getId() == checkedId) {
                    return position;
                }
                position++;
            }
        }
        // Returns -1 when no direct child RadioButton has the id, as when -1 is passed in because
        // nothing is checked.
        return -1;
    }

    public static RadioButton getRadioButton(RadioGroup group, int position) {
        int index = 0;
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof RadioButton) {
                if (index == position) {
                    return (RadioButton) child;
                }
                index++;
            }
        }
        // Returns null for a negative position or one past the last RadioButton.
        return null;
    }
}
