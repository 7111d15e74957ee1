/*
 * Draws a ring-shaped progress indicator that animates toward the value given to setmProgress. The
 * ring has a pale track, a clockwise arc from 12 o'clock filled with a sweep gradient, and a round
 * knob with a shadow at the arc's leading end. onMeasure derives the radius, stroke, arc bounds,
 * shadow and gradient from the measured width. onDraw moves the drawn value a fraction of the way
 * toward the target on each frame and schedules more frames until the two meet.
 */
package com.galvotec.walkiiapp.com.rinnii.walk.tool;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;

public class CircleProgressRingJog extends View {
    private Paint mBackPaint;
    private Paint mFrontPaint;
    private Paint mNodePaint;
    private Paint mNodeInnerPaint;

    private int mWidth;
    private int mHeight;

    private float mStrokeWidth = 20;
    private float mRadius = 200;

    private RectF mRect = new RectF();

    /**
     * The drawn value, eased toward mTargetProgress in onDraw. It is a float so that the small
     * steps accumulate.
     */
    private float mProgress = 0;
    private int mTargetProgress = 0;
    private final int mMax = 100;

    private static final int TRACK_COLOR = 0xFFE7F5F3;
    private static final int GRAD_DARK   = 0xFF14AA9C;
    private static final int GRAD_LIGHT  = 0xFF5ADECD;
    private static final int NODE_COLOR  = 0xFF22C6B8;

    public CircleProgressRingJog(Context context) { super(context); init(); }
    public CircleProgressRingJog(Context context, AttributeSet attrs) { super(context, attrs); init(); }
    public CircleProgressRingJog(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr); init();
    }

    /**
     * Only stores the target. The invalidate starts onDraw, which animates from the current
     * mProgress.
     */
    public void setmProgress(int progress) {
        mTargetProgress = progress;
        invalidate();
    }

    private void init() {
        // Uses a software layer so the node paint's shadow layer is rendered, because
        // hardware-accelerated canvases on older Android releases ignore shadow layers on shapes.
        setLayerType(LAYER_TYPE_SOFTWARE, null);

        mBackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBackPaint.setColor(TRACK_COLOR);
        mBackPaint.setStyle(Paint.Style.STROKE);
        mBackPaint.setStrokeCap(Paint.Cap.ROUND);

        mFrontPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mFrontPaint.setStyle(Paint.Style.STROKE);
        mFrontPaint.setStrokeCap(Paint.Cap.ROUND);

        // 선단 점(외곽)
        mNodePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mNodePaint.setStyle(Paint.Style.FILL);
        mNodePaint.setColor(NODE_COLOR);

        // 선단 점(안쪽 하얀 원)
        mNodeInnerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mNodeInnerPaint.setStyle(Paint.Style.FILL);
        mNodeInnerPaint.setColor(0xFFFFFFFF);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        mWidth  = getRealSize(widthMeasureSpec);
        mHeight = getRealSize(heightMeasureSpec);
        setMeasuredDimension(mWidth, mHeight);

        // Sizes come from the width alone: 500 px gives a radius of 200 and a stroke of 200/12 ≈
        // 16.7. The shadow, bounds and gradient are rebuilt here because they depend on these
        // values.
        mRadius      = mWidth * 2 / 5f;
        mStrokeWidth = mRadius / 12f;

        mBackPaint.setStrokeWidth(mStrokeWidth);
        mFrontPaint.setStrokeWidth(mStrokeWidth);

        // 선단 점 그림자
        mNodePaint.setShadowLayer(mStrokeWidth * 0.9f, 0, 0, 0x8022C6B8); // ARGB, 약 50% 투명도의 NODE_COLOR

        // Square arc bounds with side 2*mRadius, centred in the view, for example (50, 50, 450,
        // 450) in a 500x500 view.
        int rx = (mWidth  - (int)(mRadius * 2)) / 2;
        int ry = (mHeight - (int)(mRadius * 2)) / 2;
        mRect.set(rx, ry, rx + (int)(mRadius*2), ry + (int)(mRadius*2));

        // A SweepGradient starts at 3 o'clock, so rotating it -90 degrees about the centre moves
        // its start to 12 o'clock to match the arc. The light-dark-light stops make both ends of
        // the ring meet in the same shade.
        SweepGradient sg = new SweepGradient(mWidth/2f, mHeight/2f,
                new int[]{GRAD_LIGHT, GRAD_DARK, GRAD_LIGHT}, null);
        Matrix m = new Matrix();
        m.setRotate(-90f, mWidth/2f, mHeight/2f);
        sg.setLocalMatrix(m);
        mFrontPaint.setShader(sg);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = mWidth / 2f;
        float cy = mHeight / 2f;

        // Each frame closes 18% of the remaining gap and schedules the next frame. Within 0.4 of
        // the target it snaps to the target and stops. Going from 0 to 50, the drawn values are 9,
        // 16.4, 22.4 and so on.
        float diff = (float)mTargetProgress - mProgress;
        if (Math.abs(diff) > 0.4f) {
            mProgress += diff * 0.18f;
            postInvalidateOnAnimation();
        } else {
            mProgress = (float)mTargetProgress;
        }

        // Track
        canvas.drawCircle(cx, cy, mRadius, mBackPaint);

        // Arc
        float sweep = mProgress / mMax * 360f;
        // Sweeps of 0.5 degrees or less draw no arc, but the knob below is still drawn, at 12
        // o'clock when progress is zero.
        if (sweep > 0.5f) {
            canvas.drawArc(mRect, -90f, sweep, false, mFrontPaint);
        }

        // Leading dot
        double rad = Math.toRadians(sweep - 90f);
        // The knob sits on the ring's centre line at the arc's end. A sweep of 90 gives an angle
        // of 0 radians and the point (cx + mRadius, cy), which is 3 o'clock. A filled circle of
        // 0.95 stroke widths with a white circle of 0.42 on top forms the knob.
        float dx = (float)(cx + mRadius * Math.cos(rad));
        float dy = (float)(cy + mRadius * Math.sin(rad));
        canvas.drawCircle(dx, dy, mStrokeWidth * 0.95f, mNodePaint);
        canvas.drawCircle(dx, dy, mStrokeWidth * 0.42f, mNodeInnerPaint);
    }

    /**
     * Non-EXACTLY specs use the current radius and stroke, which on the first measure pass are the
     * field defaults: 200*2 + 20 = 420.
     */
    private int getRealSize(int measureSpec) {
        int mode = MeasureSpec.getMode(measureSpec);
        int size = MeasureSpec.getSize(measureSpec);
        if (mode == MeasureSpec.EXACTLY) return size;
        return (int)(mRadius * 2 + mStrokeWidth);
    }
}
