/*
 * A toggle button whose height follows its width, which makes it square when the width is fixed.
 */
package com.galvotec.walkiiapp.com.rinnii.walk.tool;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatToggleButton;

public class SquareToggleButton extends AppCompatToggleButton {
    public SquareToggleButton(Context context) {
        super(context);
    }
    public SquareToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public SquareToggleButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Passing the width spec as the height spec measures the height under the same constraints
        // as the width.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
