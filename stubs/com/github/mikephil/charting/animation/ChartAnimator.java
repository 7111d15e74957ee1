// Stand-in for MPAndroidChart 3.0.x (com.github.PhilJay:MPAndroidChart, not served here): ChartAnimator.
// The app starts no chart animation, so the stand-in draws every bar at its full height and this
// object is only handed from the chart to its renderer.
package com.github.mikephil.charting.animation;

public class ChartAnimator {
}
