// Stand-in for MPAndroidChart 3.0.x (com.github.PhilJay:MPAndroidChart, not served here): BarBuffer.
package com.github.mikephil.charting.buffer;

import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

/**
 * The rectangles of one data set's bars, four floats each (left, top, right, bottom), one per bar
 * or per stack segment, in entry order.
 */
public class BarBuffer {
    public final float[] buffer;
    private int index;
    private float phaseX = 1f;
    private float phaseY = 1f;
    private boolean inverted;
    private float barWidth = 1f;

    public BarBuffer(int size) {
        buffer = new float[size];
    }

    /** The number of floats filled in by the last {@link #feed}. */
    public int size() {
        return index;
    }

    /** How much of the animation has run: the share of entries (x) and of their heights (y). */
    public void setPhases(float phaseX, float phaseY) {
        this.phaseX = phaseX;
        this.phaseY = phaseY;
    }

    /** The index of the data set this buffer belongs to; the stand-in's bars don't depend on it. */
    public void setDataSet(int index) {
    }

    /** Whether the data set's axis is upside down, so that bars grow downward. */
    public void setInverted(boolean inverted) {
        this.inverted = inverted;
    }

    /** The width of each bar in x units. */
    public void setBarWidth(float barWidth) {
        this.barWidth = barWidth;
    }

    /**
     * Fills the buffer with the data set's bars in value units: each bar is barWidth wide around
     * its x; stack segments pile up from zero, positive ones upward and negative ones downward.
     */
    public void feed(IBarDataSet dataSet) {
        index = 0;
        float half = barWidth / 2f;
        int shown = (int) Math.ceil(dataSet.getEntryCount() * phaseX);
        for (int i = 0; i < shown; i++) {
            BarEntry e = dataSet.getEntryForIndex(i);
            if (e == null) continue;
            float left = e.getX() - half;
            float right = e.getX() + half;
            float[] vals = e.getYVals();
            if (vals == null) {
                float y = e.getY();
                add(left, Math.max(y, 0f), right, Math.min(y, 0f));
                continue;
            }
            float positive = 0f;
            float negative = 0f;
            for (float v : vals) {
                if (v >= 0f) {
                    add(left, positive + v, right, positive);
                    positive += v;
                } else {
                    add(left, negative, right, negative + v);
                    negative += v;
                }
            }
        }
    }

    private void add(float left, float top, float right, float bottom) {
        if (index + 4 > buffer.length) return;
        if (inverted) {
            float swap = top;
            top = bottom;
            bottom = swap;
        }
        buffer[index++] = left;
        buffer[index++] = top * phaseY;
        buffer[index++] = right;
        buffer[index++] = bottom * phaseY;
    }
}
