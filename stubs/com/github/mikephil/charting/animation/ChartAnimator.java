// Stand-in for MPAndroidChart 3.0.x (com.github.PhilJay:MPAndroidChart, not served here): ChartAnimator.
// The app starts no chart animation, so the stand-in's phases always show every bar at its full
// height.
package com.github.mikephil.charting.animation;

public class ChartAnimator {
    /** The share of entries shown so far; always all of them. */
    public float getPhaseX() {
        return 1f;
    }

    /** The share of each bar's height shown so far; always the full height. */
    public float getPhaseY() {
        return 1f;
    }
}
