// Stand-in for MPAndroidChart 3.0.x (com.github.PhilJay:MPAndroidChart, not served here): ViewPortHandler.
package com.github.mikephil.charting.utils;

import android.graphics.RectF;

/** The chart's content area: the part of the view, in pixels, inside the axes and offsets. */
public class ViewPortHandler {
    /** Half a hundredth of a pixel: a bar edge that lands on the border counts as inside. */
    private static final float TOLERANCE = 0.005f;

    private final RectF contentRect = new RectF();

    /** Sets the content area from the view's size and the room kept free on each side. */
    public void setContent(float width, float height, float left, float top, float right, float bottom) {
        contentRect.set(left, top, Math.max(left, width - right), Math.max(top, height - bottom));
    }

    public RectF getContentRect() {
        return contentRect;
    }

    /** Whether x is not left of the content area. */
    public boolean isInBoundsLeft(float x) {
        return x >= contentRect.left - TOLERANCE;
    }

    /** Whether x is not right of the content area. */
    public boolean isInBoundsRight(float x) {
        return x <= contentRect.right + TOLERANCE;
    }

    public boolean isInBoundsX(float x) {
        return isInBoundsLeft(x) && isInBoundsRight(x);
    }
}
