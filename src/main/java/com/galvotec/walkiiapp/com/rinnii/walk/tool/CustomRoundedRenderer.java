/*
 * Replaces the chart's bar drawing for one data set. The renderer refills the shared bar buffer
 * and maps it to pixels, then draws each visible bar as a path. Each bar's top two corners are
 * rounded by the given radius, capped at the bar's height, and its base stays square. Each bar
 * takes the data set's colour for its entry index.
 */
package com.galvotec.walkiiapp.com.rinnii.walk.tool;

import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.buffer.BarBuffer;
import com.github.mikephil.charting.interfaces.dataprovider.BarDataProvider;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.renderer.BarChartRenderer;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class CustomRoundedRenderer extends BarChartRenderer {
    private float mRadius;

    public CustomRoundedRenderer(BarDataProvider chart, ChartAnimator animator, ViewPortHandler viewPortHandler, float radius) {
        super(chart, animator, viewPortHandler);
        mRadius = radius;
    }

    @Override
    protected void drawDataSet(Canvas c, IBarDataSet dataSet, int index) {
        // Returns without drawing when no buffer exists for this data set index.
        if (mBarBuffers == null || index >= mBarBuffers.length) return;
        BarBuffer buffer = mBarBuffers[index];
        if (buffer == null) return;
        Transformer trans = mChart.getTransformer(dataSet.getAxisDependency());
        // The buffer is refilled on every draw with the animation phases, inversion and bar width,
        // then converted from chart values to pixels in place.
        buffer.setPhases(mAnimator.getPhaseX(), mAnimator.getPhaseY());
        buffer.setDataSet(index);
        buffer.setInverted(mChart.isInverted(dataSet.getAxisDependency()));
        buffer.setBarWidth(mChart.getBarData().getBarWidth());
        buffer.feed(dataSet);
        trans.pointValuesToPixel(buffer.buffer);

        // The buffer holds 4 floats per bar: left, top, right, bottom. A bar whose right edge lies
        // left of the viewport is skipped, and the loop ends at the first bar whose left edge is
        // past the right edge, since later bars lie further right.
        for (int j = 0; j < buffer.size(); j += 4) {
            if (!mViewPortHandler.isInBoundsLeft(buffer.buffer[j + 2])) continue;
            if (!mViewPortHandler.isInBoundsRight(buffer.buffer[j])) break;

            int color = dataSet.getColor(j / 4);
            mRenderPaint.setColor(color);
            float left = buffer.buffer[j];
            float top = buffer.buffer[j + 1];
            float right = buffer.buffer[j + 2];
            float bottom = buffer.buffer[j + 3];

            float availableHeight = Math.abs(bottom - top);
            // Caps the radius at the bar's height, so a bar 5 px tall with a radius of 20 gets 5
            // px corners.
            float dynamicRadius = Math.min(mRadius, availableHeight);

            Path path = new Path();
            // Radii come in x/y pairs for the top-left, top-right, bottom-right and bottom-left
            // corners, so only the top two are rounded.
            float[] radii = new float[]{
                    dynamicRadius, dynamicRadius,
                    dynamicRadius, dynamicRadius,
                    0, 0, 0, 0
            };
            RectF rect = new RectF(left, top, right, bottom);

            path.addRoundRect(rect, radii, Path.Direction.CW);
            c.drawPath(path, mRenderPaint);
        }



    }


}
