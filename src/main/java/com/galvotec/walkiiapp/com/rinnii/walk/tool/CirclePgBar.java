/*
 * Draws a circular progress ring with a percentage in the middle and two caption lines below it,
 * and animates the ring upward one step per frame. setmProgress stores the target value, text
 * sizes and captions, then rebuilds the paints through init and requests a redraw. onMeasure
 * derives the radius and stroke width from the measured width. onDraw draws the grey circle, the
 * arc from twelve o'clock and the texts, and keeps invalidating itself until the shown value
 * reaches the target.
 */
package com.galvotec.walkiiapp.com.rinnii.walk.tool;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

public class CirclePgBar extends View {
    private Paint mBackPaint; //背景進度條
    private Paint mFrontPaint; //前方進度條
    private Paint mTextPaint; //顯示中間的進度文字
    private Paint mTextPaint2; //第二層顯示文字

    /**
     * These are defaults used until onMeasure replaces them with values derived from the width.
     */
    private float mStrokeWidth = 20.0f; //筆寬度
    private float mHalfStrokeWidth = mStrokeWidth / 2.0f; //筆寬度的一半
    private float mRadius = 200f; //設定半徑
    private int mWidth; //繪圖區域寬度
    private int mHeight;
    private RectF mRect; //用以繪製的矩形
    /**
     * mProgress is the value drawn and only ever increases; mTargetProgress is where the animation
     * stops.
     */
    private int mProgress = 0;
    private int mTargetProgress = 0;
    private int mMax = 100;
    /**
     * Text sizes stay 0 until setmProgress supplies them.
     */
    private  float textsize=0;
    private  float textsize2=0;
    private  String index="";
    private  String index2="";
    /**
     * Kept so that init can load the font from the app's assets.
     */
    private Context context=null;
    public CirclePgBar(Context context) {
        super(context);
        this.context=context;
        init();
    }

    public CirclePgBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context=context;
        init();
    }

    public CirclePgBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context=context;
        init();
    }

    public void setmProgress(int mProgress,float text,String import_index,float text2,String second) {
        this.mTargetProgress = mProgress;
        textsize=text;
        index=import_index;
        index2=second;
        textsize2=text2;
        // init rebuilds all four paints so that the new text sizes apply; it reads the current
        // mStrokeWidth, so measured stroke widths are kept.
        init();
        invalidate();
    }

    private void init() {
        //初始化畫筆：background
        mBackPaint = new Paint();
        mBackPaint.setColor(Color.rgb(240, 240, 240));
        mBackPaint.setAntiAlias(true);
        mBackPaint.setStyle(Paint.Style.STROKE);
        mBackPaint.setStrokeWidth(mStrokeWidth);

        //初始化畫筆：frontground
        mFrontPaint = new Paint();
        // The arc and the percentage text both use main_color from mappingTable.
        mFrontPaint.setColor(new mappingTable().main_color);
        mFrontPaint.setAntiAlias(true);
        mFrontPaint.setStyle(Paint.Style.STROKE);
        mFrontPaint.setStrokeWidth(mStrokeWidth);

        //初始化畫筆：text
        mTextPaint = new Paint();
        mTextPaint.setColor(new mappingTable().main_color);
        mTextPaint.setAntiAlias(true);
        mTextPaint.setTextSize(textsize);

        // The font is loaded from assets each time init runs, that is, on construction and on
        // every setmProgress.
        mTextPaint.setTypeface(Typeface.createFromAsset(context.getAssets(),"fonts/trade.ttf"));
        mTextPaint.setTextAlign(Paint.Align.CENTER);



        //初始化畫筆：text2
        mTextPaint2 = new Paint();
        mTextPaint2.setColor(android.graphics.Color.GRAY);
        // Anti-aliasing is turned off for the caption paint, unlike the other three paints.
        mTextPaint2.setAntiAlias(false);
        mTextPaint2.setTextSize(textsize2);
        mTextPaint2.setTypeface(Typeface.createFromAsset(context.getAssets(),"fonts/trade.ttf"));
        mTextPaint2.setTextAlign(Paint.Align.CENTER);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) { //量測元件大小並依寬度決定半徑與筆寬
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        mWidth = getRealSize(widthMeasureSpec);
        mHeight = getRealSize(heightMeasureSpec);
        setMeasuredDimension(mWidth, mHeight); //設定量測結果

        // Integer arithmetic: a width of 420 gives 840/5 = 168 for the radius and 21 for the
        // stroke.
        mRadius = mWidth * 2 / 5; //半徑 = 寬度的 2/5
        mStrokeWidth = mRadius / 8; //Stroke 是 mRadius 的 1/8
        mHalfStrokeWidth = mStrokeWidth / 2;
        // Stroke width is applied here and also in init, so paints created by a later init call
        // keep it.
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
        // Text is centre-aligned, and its x and y are shifted by half the stroke width from the
        // view's centre.
        canvas.drawText(progressStr, mWidth / 2 + mHalfStrokeWidth, mHeight / 2 + mHalfStrokeWidth, mTextPaint); //相對於原點位置繪製


        //開始繪圖：text2
        canvas.drawText(index, mWidth/2 +mHalfStrokeWidth, mHeight*65/100 +mHalfStrokeWidth, mTextPaint2); //相對於原點位置繪製
        canvas.drawText(index2, mWidth/2 +mHalfStrokeWidth, mHeight*72/100 +mHalfStrokeWidth, mTextPaint2); //相對於原點位置繪製
        // Each frame raises the shown value by one and requests another draw, so reaching 100
        // takes 100 frames.
        if (mProgress < mTargetProgress) {
            mProgress++;
            invalidate();
        }
    }

    //依量測模式決定尺寸大小
    public int getRealSize(int measureSpec) {
        int mode = MeasureSpec.getMode(measureSpec);
        int size = MeasureSpec.getSize(measureSpec);
        // An EXACTLY spec uses its given size; otherwise the fixed 420 px wanted size is used,
        // capped by the limit when the mode is AT_MOST.
        if (mode == MeasureSpec.AT_MOST || mode == MeasureSpec.UNSPECIFIED) {
            // In wrap_content mode the size comes from the initial radius and stroke,
            // 200*2+20 = 420 px, limited by the AT_MOST size.
            int wanted = (int) (200f * 2 + 20f);
            return mode == MeasureSpec.AT_MOST ? Math.min(wanted, size) : wanted;
        }
        return size;
    }

    private void initRect() { //建立繪製圓弧用的置中矩形
        // Created once, on first draw, and set from the current measured size on every draw.
        if (mRect == null) {
            mRect = new RectF();
        }

        // Example: at 420×420 with radius 168 the square side is 336 and the padding is 42 on each
        // side, so the arc is centred like the background circle.
        int rectWidth = (int) (mRadius * 2);
        int paddingLeft = (mWidth - rectWidth) / 2;
        int paddingTop = (mHeight - rectWidth) / 2;

        mRect.set(paddingLeft, paddingTop, paddingLeft + rectWidth, paddingTop + rectWidth);
    }
}
