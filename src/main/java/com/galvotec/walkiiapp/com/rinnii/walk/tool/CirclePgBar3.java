/*
 * Draws a circular progress ring: a light grey full circle as the track, with an arc in the main
 * colour that starts at 12 o'clock and runs clockwise in proportion to the value given to
 * setmProgress out of mMax. onMeasure fixes the view size and derives the radius and stroke width
 * from the width. onDraw builds the arc bounds once, on its first call, from those measured
 * values. onDraw then schedules the next frame itself.
 */
package com.galvotec.walkiiapp.com.rinnii.walk.tool;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class CirclePgBar3 extends View {

    private Paint mBackPaint;
    private Paint mFrontPaint;

    private int mWidth;
    private int mHeight;

    /**
     * The starting values of 20 and 200 only size the view in getRealSize before the first
     * onMeasure; after that, onMeasure derives both from the width.
     */
    private float mStrokeWidth = 20;
    private float mHalfStrokeWidth = mStrokeWidth / 2;

    private RectF mRect;
    private float mRadius = 200;

    // 进度
    private int mProgress = 0;
    private int mTargetProgress = 0; // 目标进度
    private int mMax = 100;

    private Context context;

    public CirclePgBar3(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public CirclePgBar3(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CirclePgBar3(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Stores the value as the drawn progress and rebuilds both paints from the current stroke
     * width. No invalidate is needed here because onDraw already asks for another frame after each
     * draw.
     */
    public void setmProgress(int mProgress) {
        this.mTargetProgress = mProgress;
        init();
    }

    private void init() {

        mBackPaint = new Paint();
        mBackPaint.setColor(Color.rgb(240, 240, 240));
        mBackPaint.setStyle(Paint.Style.STROKE);
        mBackPaint.setStrokeWidth(mStrokeWidth);

        mFrontPaint = new Paint();
        mFrontPaint.setColor(new mappingTable().main_color);
        mFrontPaint.setStyle(Paint.Style.STROKE);
        mFrontPaint.setStrokeWidth(mStrokeWidth);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);


        mWidth = getRealSize(widthMeasureSpec);
        mHeight = getRealSize(heightMeasureSpec);
        this.setMeasuredDimension(mWidth, mHeight);

        // 设置圆的半径
        mRadius = mWidth * 2 / 5;
        // With int arithmetic, a 500 px width gives a radius of 500*2/5 = 200 and a stroke of
        // 200/8 = 25. Both paints are reset because init set them from the earlier stroke width.
        mStrokeWidth = mRadius / 8;
        mHalfStrokeWidth = mStrokeWidth / 2;

        mBackPaint.setStrokeWidth(mStrokeWidth);
        mFrontPaint.setStrokeWidth(mStrokeWidth);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // Built only once, on the first draw, after measuring has set mWidth, mHeight and mRadius.
        if (mRect == null) {
            initRect();
        }

        // The fraction of mMax becomes degrees, so 25 of 100 gives 90. Drawn from -90, the arc
        // starts at 12 o'clock and covers a quarter of the track.
        float progress =(float) mTargetProgress / mMax * 360;
        canvas.drawCircle(mWidth / 2, mHeight / 2, mRadius, mBackPaint);
        canvas.drawArc(mRect, -90, progress, false, mFrontPaint);//画圆弧，进度条前景

        // Asks for another draw straight away, so the view redraws continuously and shows new
        // progress values without setmProgress calling invalidate.
        invalidate();

    }

    /**
     * EXACTLY keeps the parent's size. AT_MOST and UNSPECIFIED ask for the ring diameter plus one
     * stroke width, for example 200*2 + 20 = 420 px with the starting values.
     */
    public int getRealSize(int measureSpec) {

        int mode = MeasureSpec.getMode(measureSpec);
        int size = MeasureSpec.getSize(measureSpec);

        int realSize;
        switch (mode) {

            case MeasureSpec.EXACTLY: {
                realSize = size;
                break;
            }

            case MeasureSpec.AT_MOST:
            case MeasureSpec.UNSPECIFIED: {
                realSize = (int) (mRadius * 2 + mStrokeWidth);
                break;
            }

            default: {
                realSize = size;
                break;
            }
        }
        return realSize;
    }

    private void initRect() {

        mRect = new RectF();

        // Centres a square with side 2*mRadius in the view, so a width of 500 and a radius of 200
        // give left 50 and right 450. The stroke straddles this edge, half inside it and half
        // outside.
        int startX = (int) ((mWidth - mRadius * 2) / 2);
        int endX = (int) (mWidth - (mWidth - mRadius * 2) / 2);
        int startY = (int) ((mHeight - mRadius * 2) / 2);
        int endY = (int) (mHeight - (mHeight - mRadius * 2) / 2);

        mRect.set(startX, startY, endX, endY);
    }
}
