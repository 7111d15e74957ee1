// Stand-in for MPAndroidChart 3.0.x (com.github.PhilJay:MPAndroidChart, not served here): AxisBase.
package com.github.mikephil.charting.components;

import android.graphics.Color;
import android.graphics.DashPathEffect;

/** What the x and y axes share: line, grid, label spacing and an optional fixed minimum. */
public abstract class AxisBase extends ComponentBase {
    private boolean drawGridLines = true;
    private boolean drawAxisLine = true;
    private int axisLineColor = Color.GRAY;
    private int gridColor = Color.rgb(200, 200, 200);
    private DashPathEffect gridDashPathEffect;
    private float granularity;
    private boolean customMinimum;
    private float axisMinimum;
    private int labelCount = 6;
    private boolean forceLabels;

    public void setDrawGridLines(boolean enabled) {
        drawGridLines = enabled;
    }

    public boolean isDrawGridLinesEnabled() {
        return drawGridLines;
    }

    public void setDrawAxisLine(boolean enabled) {
        drawAxisLine = enabled;
    }

    public boolean isDrawAxisLineEnabled() {
        return drawAxisLine;
    }

    public void setAxisLineColor(int color) {
        axisLineColor = color;
    }

    public int getAxisLineColor() {
        return axisLineColor;
    }

    public void setGridColor(int color) {
        gridColor = color;
    }

    public int getGridColor() {
        return gridColor;
    }

    /** Draws the grid lines dashed with this effect. */
    public void setGridDashedLine(DashPathEffect effect) {
        gridDashPathEffect = effect;
    }

    public DashPathEffect getGridDashPathEffect() {
        return gridDashPathEffect;
    }

    /** The smallest step between two labels. */
    public void setGranularity(float granularity) {
        this.granularity = granularity;
    }

    /** Fixes the lower end of the axis instead of taking it from the data. */
    public void setAxisMinimum(float min) {
        customMinimum = true;
        axisMinimum = min;
    }

    /**
     * About {@code count} labels at round steps; with {@code force} exactly {@code count} labels
     * spread evenly from the lower to the upper end.
     */
    public void setLabelCount(int count, boolean force) {
        labelCount = Math.max(2, count);
        forceLabels = force;
    }

    /** The lower end of the axis: the fixed minimum, or {@code dataMin} when none is set. */
    public float resolveMinimum(float dataMin) {
        return customMinimum ? axisMinimum : dataMin;
    }

    /** The values at which this axis puts its labels and grid lines, between min and max. */
    public float[] labelValues(float min, float max) {
        float range = max - min;
        if (range <= 0f) return new float[]{min};
        if (forceLabels) {
            float[] values = new float[labelCount];
            float step = range / (labelCount - 1);
            for (int i = 0; i < labelCount; i++) values[i] = min + step * i;
            return values;
        }
        double step = roundStep(range / labelCount);
        if (granularity > 0f && step < granularity) step = granularity;
        double first = Math.ceil(min / step) * step;
        int n = 0;
        for (double v = first; v <= max + step * 1e-6; v += step) n++;
        float[] values = new float[n];
        for (int i = 0; i < n; i++) values[i] = (float) (first + step * i);
        return values;
    }

    /** The label text of a value: whole numbers without decimals, else one decimal. */
    public String formatLabel(float value) {
        if (Math.abs(value - Math.rint(value)) < 1e-3f) return String.valueOf(Math.round(value));
        return String.format("%.1f", value);
    }

    /** 1, 2 or 5 times a power of ten, at least {@code raw}. */
    private static double roundStep(double raw) {
        double magnitude = Math.pow(10, Math.floor(Math.log10(raw)));
        double r = raw / magnitude;
        if (r > 5) return 10 * magnitude;
        if (r > 2) return 5 * magnitude;
        if (r > 1) return 2 * magnitude;
        return magnitude;
    }
}
