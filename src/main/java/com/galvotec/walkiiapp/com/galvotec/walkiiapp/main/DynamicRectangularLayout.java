/*
 * A FrameLayout whose height is always half its measured width. Its children are measured with
 * that exact height, and the frame then reports width by width/2, whatever height spec it was
 * given.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.main;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class DynamicRectangularLayout extends FrameLayout {

    public DynamicRectangularLayout(Context context) {
        super(context);
    }

    public DynamicRectangularLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public DynamicRectangularLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	int screenSize = widthMeasureSpec;
        // The incoming width spec is reused to derive the height. For example, a width of 720
        // gives the children an EXACTLY spec of 360.
        int newHeightMeasureSpec = View.MeasureSpec.makeMeasureSpec(
                View.MeasureSpec.getSize(screenSize) / 2, View.MeasureSpec.EXACTLY);
        
        super.onMeasure(widthMeasureSpec, newHeightMeasureSpec);
        
        screenSize = View.MeasureSpec.getSize(widthMeasureSpec);
        // This overrides the size set by super, so the frame ends at 720×360 whatever its children
        // request.
        setMeasuredDimension(screenSize, screenSize / 2);
    }

}
