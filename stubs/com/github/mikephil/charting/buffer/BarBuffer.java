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

    public BarBuffer(int size) {
        buffer = new float[size];
    }

    /** The number of floats filled in by the last {@link #feed}. */
    public int size() {
        return index;
    }

    /**
     * Fills the buffer with the data set's bars in value units: each bar is barWidth wide around
     * its x; stack segments pile up from zero, positive ones upward and negative ones downward.
     */
    public void feed(IBarDataSet dataSet, float barWidth) {
        index = 0;
        float half = barWidth / 2f;
        for (int i = 0; i < dataSet.getEntryCount(); i++) {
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
        buffer[index++] = left;
        buffer[index++] = top;
        buffer[index++] = right;
        buffer[index++] = bottom;
    }
}
