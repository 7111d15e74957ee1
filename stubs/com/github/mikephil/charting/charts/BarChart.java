// Stand-in for MPAndroidChart 3.0.x (com.github.PhilJay:MPAndroidChart, not served here): BarChart.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.dataprovider.BarDataProvider;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.renderer.BarChartRenderer;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * A view that draws bars (stacked or not) from its data, with an x axis and a y axis on each side.
 * The x range spans the bars; each y axis runs from zero (or its fixed minimum) to the highest
 * stack of the data sets scaled on it, with a tenth of room on top.
 */
public class BarChart extends View implements BarDataProvider {
    private static final float SPACE_TOP = 0.1f;

    private BarData mData;
    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis(YAxis.AxisDependency.LEFT);
    private final YAxis mAxisRight = new YAxis(YAxis.AxisDependency.RIGHT);
    private final Description mDescription = new Description();
    private final Legend mLegend = new Legend();
    private final ChartAnimator mAnimator = new ChartAnimator();
    private final ViewPortHandler mViewPortHandler = new ViewPortHandler();
    private final Transformer mLeftTransformer = new Transformer(mViewPortHandler);
    private final Transformer mRightTransformer = new Transformer(mViewPortHandler);
    private BarChartRenderer mRenderer;
    /**
     * The content area gets its grey background unless this is switched off, whereas
     * MPAndroidChart leaves the grid background off until it is enabled.
     */
    private boolean mDrawGridBackground = true;
    private boolean mTouchEnabled = true;
    private float mExtraTopOffset;

    private final Paint mGridBackgroundPaint = new Paint();
    private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private float mXMin, mXMax;
    private final float[] mLeftRange = new float[2];
    private final float[] mRightRange = new float[2];

    public BarChart(Context context) {
        super(context);
        init();
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BarChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setWillNotDraw(false);
        mRenderer = new BarChartRenderer(this, mAnimator, mViewPortHandler);
        mGridBackgroundPaint.setColor(Color.rgb(240, 240, 240));
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setStrokeWidth(Utils.convertDpToPixel(1f));
        mLabelPaint.setTextSize(Utils.convertDpToPixel(10f));
    }

    /** Shows this data; the renderer the chart holds makes its buffers for it. */
    public void setData(BarData data) {
        // Unlike MPAndroidChart, which works out the axis ranges and offsets as soon as data is
        // set, the stub does that in prepare on every draw.
        mData = data;
        mRenderer.initBuffers();
        invalidate();
    }

    @Override
    public BarData getBarData() {
        return mData;
    }

    @Override
    public Transformer getTransformer(YAxis.AxisDependency axis) {
        return axis == YAxis.AxisDependency.RIGHT ? mRightTransformer : mLeftTransformer;
    }

    /** No axis of the stand-in can be turned upside down. */
    @Override
    public boolean isInverted(YAxis.AxisDependency axis) {
        // MPAndroidChart instead returns the inverted flag set on that axis, so its bars can grow
        // downward.
        return false;
    }

    public void setRenderer(BarChartRenderer renderer) {
        if (renderer != null) mRenderer = renderer;
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public Description getDescription() {
        return mDescription;
    }

    public Legend getLegend() {
        return mLegend;
    }

    public ChartAnimator getAnimator() {
        return mAnimator;
    }

    public ViewPortHandler getViewPortHandler() {
        return mViewPortHandler;
    }

    /** Whether the content area gets a light grey background. */
    public void setDrawGridBackground(boolean enabled) {
        mDrawGridBackground = enabled;
    }

    public void setTouchEnabled(boolean enabled) {
        mTouchEnabled = enabled;
    }

    /** Extra room above the content area, in dp. */
    public void setExtraTopOffset(float offset) {
        mExtraTopOffset = offset;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches only reach the plain view handling here, so nothing can be dragged, zoomed or
        // tapped to highlight a bar, all of which MPAndroidChart's own touch listener does while
        // touch is enabled.
        return mTouchEnabled && super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Without data the stub draws nothing at all, while MPAndroidChart writes its no-data text
        // in the middle of the view.
        if (mData == null) return;
        prepare();
        RectF content = mViewPortHandler.getContentRect();
        if (mDrawGridBackground) canvas.drawRect(content, mGridBackgroundPaint);
        drawGrid(canvas);
        canvas.save();
        canvas.clipRect(content);
        mRenderer.drawData(canvas);
        canvas.restore();
        drawAxisLines(canvas);
        drawLabels(canvas);
        // The description and the legend are never drawn, even when enabled, unlike
        // MPAndroidChart, which draws both; prepare keeps no room for a legend either.
        mRenderer.drawValues(canvas);
    }

    /** Works out the value ranges, the content area and the value-to-pixel mapping of both axes. */
    private void prepare() {
        float barWidth = mData.getBarWidth();
        float dataXMin = Float.MAX_VALUE, dataXMax = -Float.MAX_VALUE;
        for (IBarDataSet set : mData.getDataSets()) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry e = set.getEntryForIndex(i);
                if (e == null) continue;
                dataXMin = Math.min(dataXMin, e.getX());
                dataXMax = Math.max(dataXMax, e.getX());
            }
        }
        if (dataXMin > dataXMax) {
            dataXMin = 0f;
            dataXMax = 0f;
        }
        mXMin = mXAxis.resolveMinimum(dataXMin - barWidth / 2f);
        mXMax = Math.max(dataXMax + barWidth / 2f, mXMin + 1e-3f);
        yRange(mAxisLeft, mLeftRange);
        yRange(mAxisRight, mRightRange);

        float pad = Utils.convertDpToPixel(5f);
        float gap = Utils.convertDpToPixel(4f);
        float textHeight = mLabelPaint.getTextSize();
        float left = pad;
        float right = pad;
        float top = pad + Utils.convertDpToPixel(mExtraTopOffset);
        float bottom = pad;
        if (mAxisLeft.isEnabled()) left += widestLabel(mAxisLeft, mLeftRange) + gap;
        if (mAxisRight.isEnabled()) right += widestLabel(mAxisRight, mRightRange) + gap;
        if (mXAxis.isEnabled()) {
            if (mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM) bottom += textHeight + gap;
            else top += textHeight + gap;
        }
        mViewPortHandler.setContent(getWidth(), getHeight(), left, top, right, bottom);
        mLeftTransformer.setRanges(mXMin, mXMax - mXMin, mLeftRange[0], mLeftRange[1] - mLeftRange[0]);
        mRightTransformer.setRanges(mXMin, mXMax - mXMin, mRightRange[0], mRightRange[1] - mRightRange[0]);
    }

    /** The y range of an axis from the data sets scaled on it, or from all of them if none is. */
    private void yRange(YAxis axis, float[] out) {
        boolean any = false;
        for (IBarDataSet set : mData.getDataSets()) {
            any |= set.getAxisDependency() == axis.getAxisDependency();
        }
        float min = 0f, max = 0f;
        for (IBarDataSet set : mData.getDataSets()) {
            if (any && set.getAxisDependency() != axis.getAxisDependency()) continue;
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry e = set.getEntryForIndex(i);
                if (e == null) continue;
                float positive = 0f, negative = 0f;
                if (e.getYVals() == null) {
                    positive = Math.max(e.getY(), 0f);
                    negative = Math.min(e.getY(), 0f);
                } else {
                    for (float v : e.getYVals()) {
                        if (v >= 0f) positive += v;
                        else negative += v;
                    }
                }
                max = Math.max(max, positive);
                min = Math.min(min, negative);
            }
        }
        min = axis.resolveMinimum(min);
        if (max <= min) max = min + 1f;
        out[0] = min;
        out[1] = max + (max - min) * SPACE_TOP;
    }

    private float widestLabel(AxisBase axis, float[] range) {
        float widest = 0f;
        for (float v : axis.labelValues(range[0], range[1])) {
            widest = Math.max(widest, mLabelPaint.measureText(axis.formatLabel(v)));
        }
        return widest;
    }

    private void drawGrid(Canvas canvas) {
        RectF content = mViewPortHandler.getContentRect();
        if (mXAxis.isEnabled() && mXAxis.isDrawGridLinesEnabled()) {
            setLinePaint(mXAxis.getGridColor(), mXAxis);
            for (float v : mXAxis.labelValues(mXMin, mXMax)) {
                float x = pixel(mLeftTransformer, v, 0f)[0];
                canvas.drawLine(x, content.top, x, content.bottom, mLinePaint);
            }
        }
        drawYGrid(canvas, mAxisLeft, mLeftTransformer, mLeftRange);
        drawYGrid(canvas, mAxisRight, mRightTransformer, mRightRange);
        mLinePaint.setPathEffect(null);
    }

    private void drawYGrid(Canvas canvas, YAxis axis, Transformer trans, float[] range) {
        if (!axis.isEnabled() || !axis.isDrawGridLinesEnabled()) return;
        RectF content = mViewPortHandler.getContentRect();
        setLinePaint(axis.getGridColor(), axis);
        for (float v : axis.labelValues(range[0], range[1])) {
            float y = pixel(trans, mXMin, v)[1];
            canvas.drawLine(content.left, y, content.right, y, mLinePaint);
        }
    }

    private void setLinePaint(int color, AxisBase axis) {
        mLinePaint.setColor(color);
        mLinePaint.setPathEffect(axis.getGridDashPathEffect());
    }

    private void drawAxisLines(Canvas canvas) {
        RectF content = mViewPortHandler.getContentRect();
        if (mXAxis.isEnabled() && mXAxis.isDrawAxisLineEnabled()) {
            mLinePaint.setColor(mXAxis.getAxisLineColor());
            float y = mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM ? content.bottom : content.top;
            canvas.drawLine(content.left, y, content.right, y, mLinePaint);
        }
        if (mAxisLeft.isEnabled() && mAxisLeft.isDrawAxisLineEnabled()) {
            mLinePaint.setColor(mAxisLeft.getAxisLineColor());
            canvas.drawLine(content.left, content.top, content.left, content.bottom, mLinePaint);
        }
        if (mAxisRight.isEnabled() && mAxisRight.isDrawAxisLineEnabled()) {
            mLinePaint.setColor(mAxisRight.getAxisLineColor());
            canvas.drawLine(content.right, content.top, content.right, content.bottom, mLinePaint);
        }
    }

    private void drawLabels(Canvas canvas) {
        RectF content = mViewPortHandler.getContentRect();
        float gap = Utils.convertDpToPixel(4f);
        float textHeight = mLabelPaint.getTextSize();
        if (mXAxis.isEnabled()) {
            mLabelPaint.setColor(mXAxis.getTextColor());
            mLabelPaint.setTextAlign(Paint.Align.CENTER);
            float y = mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM
                    ? content.bottom + gap + textHeight : content.top - gap;
            for (float v : mXAxis.labelValues(mXMin, mXMax)) {
                canvas.drawText(mXAxis.formatLabel(v), pixel(mLeftTransformer, v, 0f)[0], y, mLabelPaint);
            }
        }
        if (mAxisLeft.isEnabled()) {
            mLabelPaint.setTextAlign(Paint.Align.RIGHT);
            drawYLabels(canvas, mAxisLeft, mLeftTransformer, mLeftRange, content.left - gap);
        }
        if (mAxisRight.isEnabled()) {
            mLabelPaint.setTextAlign(Paint.Align.LEFT);
            drawYLabels(canvas, mAxisRight, mRightTransformer, mRightRange, content.right + gap);
        }
    }

    private void drawYLabels(Canvas canvas, YAxis axis, Transformer trans, float[] range, float x) {
        mLabelPaint.setColor(axis.getTextColor());
        float centre = mLabelPaint.getTextSize() / 3f;
        for (float v : axis.labelValues(range[0], range[1])) {
            canvas.drawText(axis.formatLabel(v), x, pixel(trans, mXMin, v)[1] + centre, mLabelPaint);
        }
    }

    private static float[] pixel(Transformer trans, float x, float y) {
        float[] pt = new float[]{x, y};
        trans.pointValuesToPixel(pt);
        return pt;
    }
}
