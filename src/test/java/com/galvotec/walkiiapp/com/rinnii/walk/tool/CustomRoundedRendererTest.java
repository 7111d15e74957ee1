package com.galvotec.walkiiapp.com.rinnii.walk.tool;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The bars CustomRoundedRenderer draws for a BarChart: one rounded-top path per bar. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class CustomRoundedRendererTest {
    private static final float RADIUS = 12f;

    /** Keeps the paths drawn and the colour each was drawn with. */
    private static class RecordingCanvas extends Canvas {
        final List<Path> paths = new ArrayList<>();
        final List<Integer> colors = new ArrayList<>();

        RecordingCanvas() {
            super(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888));
        }

        @Override
        public void drawPath(Path path, Paint paint) {
            paths.add(path);
            colors.add(paint.getColor());
        }
    }

    /** A 400 x 300 chart of bars at x = 1, 2, 3, drawn the way the app swaps in its renderer. */
    private static RecordingCanvas draw(float xAxisMinimum, float... values) {
        List<BarEntry> entries = new ArrayList<>();
        for (int i = 0; i < values.length; i++) {
            entries.add(new BarEntry(i + 1, new float[]{values[i]}));
        }
        BarDataSet set = new BarDataSet(entries, "steps");
        set.setColors(Arrays.asList(Color.RED, Color.BLUE));
        BarData data = new BarData(set);
        data.setBarWidth(0.5f);

        BarChart chart = new BarChart(RuntimeEnvironment.getApplication());
        chart.setData(data);
        chart.getXAxis().setAxisMinimum(xAxisMinimum);
        chart.getAxisLeft().setAxisMinimum(0f);
        CustomRoundedRenderer renderer = new CustomRoundedRenderer(chart, chart.getAnimator(),
                chart.getViewPortHandler(), RADIUS);
        chart.setRenderer(renderer);
        renderer.initBuffers();

        chart.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        chart.layout(0, 0, 400, 300);
        RecordingCanvas canvas = new RecordingCanvas();
        chart.draw(canvas);
        return canvas;
    }

    private static RectF bounds(Path path) {
        RectF r = new RectF();
        path.computeBounds(r, true);
        return r;
    }

    /** The highest point of the path on its left edge: where the top-left rounding ends. */
    private static float leftEdgeTop(Path path) {
        RectF b = bounds(path);
        float[] pts = path.approximate(0.25f);
        float top = Float.MAX_VALUE;
        for (int i = 0; i < pts.length; i += 3) {
            if (Math.abs(pts[i + 1] - b.left) < 0.01f) top = Math.min(top, pts[i + 2]);
        }
        return top;
    }

    @Test
    public void eachBarIsOneRoundedTopPathInItsColourSittingOnTheAxis() {
        RecordingCanvas canvas = draw(0f, 100f, 4f, 50f);

        assertEquals(3, canvas.paths.size());
        assertEquals(Arrays.asList(Color.RED, Color.BLUE, Color.RED), canvas.colors);

        RectF tall = bounds(canvas.paths.get(0));
        RectF low = bounds(canvas.paths.get(1));
        RectF half = bounds(canvas.paths.get(2));
        // All bars stand on the same baseline, equally wide and one x step apart.
        assertEquals(tall.bottom, low.bottom, 0.01f);
        assertEquals(tall.bottom, half.bottom, 0.01f);
        assertEquals(tall.width(), half.width(), 0.01f);
        assertEquals(low.left - tall.left, half.left - low.left, 0.01f);
        // Heights follow the values 100, 4 and 50.
        assertEquals(0.5f, half.height() / tall.height(), 0.001f);
        assertEquals(0.04f, low.height() / tall.height(), 0.001f);

        // The tall bar's top corners are rounded by the radius; its bottom corners are square.
        assertEquals(tall.top + RADIUS, leftEdgeTop(canvas.paths.get(0)), 0.05f);
    }

    @Test
    public void aBarLeftOfTheChartIsNotDrawnAndTheOthersKeepTheirColours() {
        // The axis starts at 1.5, so the bar at x = 1 (0.75 to 1.25) lies wholly left of the chart.
        RecordingCanvas canvas = draw(1.5f, 100f, 4f, 50f);

        assertEquals(2, canvas.paths.size());
        assertEquals(Arrays.asList(Color.BLUE, Color.RED), canvas.colors);
        // The bars drawn are those of 4 and 50.
        assertEquals(0.08f, bounds(canvas.paths.get(0)).height() / bounds(canvas.paths.get(1)).height(), 0.001f);
    }
}
