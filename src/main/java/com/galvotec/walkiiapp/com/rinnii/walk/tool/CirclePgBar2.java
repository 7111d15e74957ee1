package com.galvotec.walkiiapp.com.rinnii.walk.tool;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class CirclePgBar2 extends View {
    private Paint mBackPaint; //背景進度條
    private Paint mFrontPaint; //前方進度條
    private Paint mTextPaint; //顯示中間的進度文字

    private float mStrokeWidth = 10.0f; //筆寬度
    private float mHalfStrokeWidth = mStrokeWidth / 2.0f; //筆寬度的一半
    private float mRadius = 200f; //設定半徑
    private int mWidth; //繪圖區域寬度
    private int mHeight;
    private RectF mRect; //用以繪製的矩形
    private int mProgress = 0;
    /**
     * Starts at 100 and is set by setmProgress; each animation climbs from 0 up to this value.
     */
    private int mTargetProgress = 100;
    private int mMax = 100;
    private Context context=null;
    public CirclePgBar2(Context context) {
        super(context);
        this.context=context;
        init();
    }

    public CirclePgBar2(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CirclePgBar2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void setmProgress(int mProgress) {
        // Sets the target value; onDraw then climbs from 0 up to it.
        this.mTargetProgress = mProgress;
        this.mProgress = 0;
        init();
        invalidate();
    }

    private void init() {
        //初始化畫筆：background
        mBackPaint = new Paint();
        mBackPaint.setColor(Color.rgb(240, 240, 240));
        mBackPaint.setAntiAlias(true);
        mBackPaint.setStyle(Paint.Style.STROKE);
        // Stroke width is 10 at construction; onMeasure then applies the measured value.
        mBackPaint.setStrokeWidth(mStrokeWidth);

        //初始化畫筆：frontground
        mFrontPaint = new Paint();
        mFrontPaint.setColor(new mappingTable().main_color);
        mFrontPaint.setAntiAlias(true);
        mFrontPaint.setStyle(Paint.Style.STROKE);
        mFrontPaint.setStrokeWidth(mStrokeWidth);

        //初始化畫筆：text
        mTextPaint = new Paint();
        mTextPaint.setColor(new mappingTable().main_color);
        mTextPaint.setAntiAlias(true);
        mTextPaint.setTextSize(35);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) { //量測元件大小並依寬度決定半徑與筆寬
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        mWidth = getRealSize(widthMeasureSpec);
        mHeight = getRealSize(heightMeasureSpec);
        setMeasuredDimension(mWidth, mHeight); //設定量測結果

        mRadius = mWidth * 2 / 5; //半徑 = 寬度的 2/5
        // A 420 px width gives radius 168 and stroke 56. The measured stroke moves the text,
        // sizes wrap_content and is applied to the paints.
        mStrokeWidth = mRadius / 3; //Stroke 是 mRadius 的 1/3
        mHalfStrokeWidth = mStrokeWidth / 2;
        mBackPaint.setStrokeWidth(mStrokeWidth);
        mFrontPaint.setStrokeWidth(mStrokeWidth);

    }

    @Override //開始繪圖！
    protected void onDraw(Canvas canvas) {
        initRect();
        //開始繪圖：background
        float degree = ((float) mProgress / mMax) * 360F;

        canvas.drawCircle(mWidth / 2, mHeight / 2, mRadius, mBackPaint); //相對於原點位置繪製

        //開始繪圖：frontground
        canvas.drawArc(mRect, -90F, degree, false, mFrontPaint); //弧線

        //開始繪圖：text
        String progressStr = mProgress + "%";
        canvas.drawText(progressStr, mWidth / 2 + mHalfStrokeWidth, mHeight / 2 + mHalfStrokeWidth, mTextPaint); //相對於原點位置繪製

        // Each frame adds 1 and redraws until the target is reached.
        if (mProgress < mTargetProgress) {
            mProgress++;
            invalidate();
        }
    }

    //依量測模式決定尺寸大小
    public int getRealSize(int measureSpec) {
        int mode = MeasureSpec.getMode(measureSpec);
        int size = MeasureSpec.getSize(measureSpec);
        if (mode == MeasureSpec.AT_MOST || mode == MeasureSpec.UNSPECIFIED) {
            // In wrap_content mode the size comes from the current radius and stroke, initially
            // 200*2+10 = 410 px.
            return (int) (mRadius * 2 + mStrokeWidth);
        }
        return size;
    }

    private void initRect() { //建立繪製圓弧用的置中矩形
        // Built once, on first draw, from the size measured by then.
        if (mRect == null) {
            mRect = new RectF();

            int rectWidth = (int) (mRadius * 2);
            int paddingLeft = (mWidth - rectWidth) / 2;
            int paddingTop = (mHeight - rectWidth) / 2;

            mRect.set(paddingLeft, paddingTop, paddingLeft + rectWidth, paddingTop + rectWidth);
        }
    }
}
