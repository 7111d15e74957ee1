/*
 * Draws a circular progress gauge: a full track circle, a teal arc that starts at twelve o'clock
 * and sweeps clockwise, a centred percentage with a half-size "%" sign, a label under it and, when
 * a target is set, a rounded pill showing that target. setProgress and setTarget only store values
 * and call invalidate. onDraw derives every size from the smaller of width and height. While an
 * 800 ms ease-out animation runs, onDraw advances shownFraction and schedules its own next frame.
 * setProgress and onDraw share the animation state, so a call made mid-animation starts from
 * wherever the arc currently is.
 */
package com.galvotec.walkiiapp.com.rinnii.walk.tool;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.galvotec.walkiiapp.R;

/**
 * 首頁圓環:Canvas 繪製進度弧 + 中央百分比(nunito black)+ 「達成率」+ 目標膠囊。
 * 進度弧隨進度變化平滑動畫。
 */
public class HomeProgressRingView extends View {

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint percentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcRect = new RectF();

    /**
     * Read once in init and used to turn fixed dp offsets into pixels: the 1 dp ring inset, the 5
     * dp downward shift and the 2 dp added to the pill text size.
     */
    private float density = 1f;
    /**
     * Clamped to zero or more but not capped, so the text can read above 100 while the arc stops
     * at a full circle.
     */
    private int percent = 0;

    // 進度平滑動畫狀態(0~1,以圓圈比例表示)
    private float shownFraction = 0f;
    /**
     * fromFraction is the arc position when setProgress was last called, and toFraction is where
     * the arc heads; both lie in 0..1.
     */
    private float fromFraction = 0f;
    private float toFraction = 0f;
    /**
     * Zero until the first setProgress, and onDraw treats zero as "no animation" and snaps the arc
     * to toFraction.
     */
    private long animStartMs = 0;
    private static final long ANIM_MS = 800;

    /**
     * Stays empty if the string lookup in init throws, and an empty label is then drawn as
     * nothing.
     */
    private String label = "";

    // 目標
    private int target = 0;

    private final Paint targetBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint targetTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused on every draw to hold the pill bounds, rather than being allocated inside onDraw.
     */
    private final RectF targetRect = new RectF();

    /**
     * All three constructors end in init, so the paints, label and description are prepared
     * however the view is created.
     */
    public HomeProgressRingView(Context context) {
        super(context);
        init();
    }

    public HomeProgressRingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public HomeProgressRingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        density = getResources().getDisplayMetrics().density;

        // ── 軌道底色 #E6F6F4 ──
        trackPaint.setStyle(Paint.Style.STROKE);
        // The same colour as the pill background, so the track and the pill match.
        trackPaint.setColor(0xFFE6F6F4);

        // ── 進度弧線(顏色於 onDraw 設定)──
        arcPaint.setStyle(Paint.Style.STROKE);
        // Round caps give the arc rounded ends; the stroke width is set in onDraw because it
        // depends on the view size.
        arcPaint.setStrokeCap(Paint.Cap.ROUND);

        // ── 百分比數字(nunito black)+ 「達成率」,皆為深灰 #1C1E23 ──
        percentPaint.setTextAlign(Paint.Align.CENTER);
        percentPaint.setColor(0xFF1C1E23);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setColor(0xFF1C1E23);
        // If the bundled font is null or fails to load, the number falls back to the default bold
        // typeface.
        try {
            android.graphics.Typeface t = androidx.core.content.res.ResourcesCompat.getFont(getContext(), R.font.nunito_black);
            percentPaint.setTypeface(t != null ? t : android.graphics.Typeface.DEFAULT_BOLD);
        } catch (Exception e) {
            percentPaint.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        }
        labelPaint.setTypeface(android.graphics.Typeface.create("sans-serif-medium", android.graphics.Typeface.NORMAL));

        // ── 目標膠囊:淺色底 #E6F6F4、青綠字 #22C6B8 ──
        targetBgPaint.setColor(0xFFE6F6F4);
        targetTextPaint.setColor(0xFF22C6B8);
        targetTextPaint.setTextAlign(Paint.Align.CENTER);
        targetTextPaint.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);

        // 無障礙:可點擊、可聚焦的元件
        setClickable(true);
        setFocusable(true);
        try { this.label = getContext().getString(R.string.home_progress_rate); } catch (Exception ignored) {}
        // Called here so the view has a description, built from percent 0, before any setProgress.
        updateContentDescription();
    }

    /** 設定進度百分比(rate),自動平滑動畫 */
    public void setProgress(int newPercent) {
        // Negative input becomes 0. Values above 100 are kept for the text, but toFraction caps at
        // 1, so 150 shows "150%" with a full ring.
        this.percent = Math.max(newPercent, 0);
        long now = android.os.SystemClock.uptimeMillis();
        // Starting from the visible shownFraction rather than the old toFraction means an
        // interrupted animation continues from where the arc is drawn, with no jump.
        fromFraction = shownFraction;
        toFraction = Math.min(this.percent, 100) / 100f;
        // uptimeMillis is the same clock onDraw reads, so elapsed time is measured consistently.
        animStartMs = now;
        updateContentDescription();
        invalidate();
    }

    /** 設定目標數值 */
    public void setTarget(int newTarget) {
        // A target of 0 or below hides the pill and drops its height from the vertical centring.
        this.target = Math.max(newTarget, 0);
        invalidate();
    }

    /** 無障礙服務以按鈕類別呈現此元件 */
    @Override
    public CharSequence getAccessibilityClassName() { return Button.class.getName(); }

    private void updateContentDescription() {
        setContentDescription(getContext().getString(R.string.home_progress_a11y, percent));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        // Skipped before layout, and the animation is not advanced on such calls.
        if (w == 0 || h == 0) return;

        // ── 進度平滑動畫(easeOutCubic)──
        long now = android.os.SystemClock.uptimeMillis();
        boolean animating = false;
        // When system animations are turned off (areAnimatorsEnabled is false), or no progress has
        // been set yet, the arc jumps straight to its destination.
        if (animStartMs != 0 && ValueAnimator.areAnimatorsEnabled()) {
            // t is the elapsed share of 800 ms, capped at 1. The ease is 1-(1-t)^3, so at 400 ms
            // t=0.5 and eased=0.875, and a move from 0 to 0.8 shows 0.7.
            float t = Math.min(1f, (now - animStartMs) / (float) ANIM_MS);
            float eased = 1f - (1f - t) * (1f - t) * (1f - t);
            shownFraction = fromFraction + (toFraction - fromFraction) * eased;
            animating = t < 1f;
        } else {
            shownFraction = toFraction;
        }

        float minDim = Math.min(w, h);
        // Example: on a 300 px view with density 2, stroke is 18 and radius is 150-9-2=139. The
        // half-stroke plus 1 dp inset keeps the stroke inside the view bounds.
        float stroke = minDim * 0.06f;
        float cx = w / 2f;
        float cy = h / 2f;
        float radius = minDim / 2f - stroke / 2f - 1 * density;

        arcRect.set(cx - radius, cy - radius, cx + radius, cy + radius);

        // ── 軌道 ──
        trackPaint.setStrokeWidth(stroke);
        canvas.drawCircle(cx, cy, radius, trackPaint);

        // ── 進度弧 ──
        if (shownFraction > 0) {
            arcPaint.setShader(null);
            arcPaint.setColor(0xFF22C6B8);
            arcPaint.setStrokeWidth(stroke);
            // -90 degrees is twelve o'clock, and a positive sweep runs clockwise by the shown
            // fraction of 360 degrees.
            canvas.drawArc(arcRect, -90f, 360f * shownFraction, false, arcPaint);
        }

        // ── 文字 ──
        percentPaint.setTextSize(minDim * 0.20f);
        labelPaint.setTextSize(minDim * 0.11f);
        String pctTxt = percent + "%";
        // 92% of the diameter inside the stroke; with radius 139 and stroke 18 this is 121*2*0.92,
        // about 222.6 px.
        float maxTextW = (radius - stroke) * 2 * 0.92f;

        // 數字與 % 分字號繪製(% = 數字的一半),必要時整體等比縮小以符合最大寬度
        String numTxt = String.valueOf(percent);
        float numSize = percentPaint.getTextSize();
        float totalW = percentPaint.measureText(numTxt);
        // The total width is the number at full size plus "%" at half size. The text size is
        // restored afterwards because the same paint is measured and drawn at both sizes.
        percentPaint.setTextSize(numSize / 2f); totalW += percentPaint.measureText("%");
        percentPaint.setTextSize(numSize);
        // If the text is too wide, the size scales by maxTextW/totalW (for example 222.6/250,
        // about 0.89). The width is then measured again at the new size so the centring uses the
        // real width.
        if (totalW > maxTextW) {
            numSize = numSize * maxTextW / totalW;
            percentPaint.setTextSize(numSize);
            totalW = percentPaint.measureText(numTxt);
            percentPaint.setTextSize(numSize / 2f); totalW += percentPaint.measureText("%");
            percentPaint.setTextSize(numSize);
        }

        Paint.FontMetrics pFm = percentPaint.getFontMetrics();
        Paint.FontMetrics lFm = labelPaint.getFontMetrics();

        // 數字高度取 ascent 的 78%
        float numAscent = -pFm.ascent * 0.78f;
        // 達成率與 % 的間距(4% 區塊高)
        float gap = minDim * 0.04f;
        // 達成率字高(ascent)
        float labelAscentBuffer = -lFm.ascent;

        // ── 目標區間(整塊內容垂直置中):達成率 + 間距 + 膠囊 ──
        targetTextPaint.setTextSize(minDim * 0.085f + 2 * density);
        Paint.FontMetrics tFm = targetTextPaint.getFontMetrics();
        // The pill height is the text's ascent plus descent, plus 2% of minDim as padding above
        // and below.
        float pillH = -tFm.ascent + tFm.descent + minDim * 0.02f * 2f;

        // 達成率 → 膠囊 的間距(3.5% 區塊高)
        float pillGap = target > 0 ? minDim * 0.035f : 0f;
        // 目標區塊高度(無目標時為 0)
        float tagBlockH = target > 0 ? pillH : 0f;

        // 整塊 = % block + gap + label block + pillGap + tagBlockH
        float totalBlockH = numAscent + gap + labelAscentBuffer + pillGap + tagBlockH;
        float blockTop = cy - totalBlockH / 2f;
        float fixedShift = 5 * density; // 整體下移微調

        // Text is drawn from its baseline, so the number's baseline sits numAscent below the block
        // top.
        float pctBaseline = blockTop + fixedShift + numAscent;

        // ── 繪製百分比數字(+ % 符號)──
        Paint.Align savedAlign = percentPaint.getTextAlign();
        // Switched to left alignment so the number and "%" can be placed side by side from sx. The
        // alignment is restored afterwards.
        percentPaint.setTextAlign(Paint.Align.LEFT);
        float sx = cx - totalW / 2f;
        canvas.drawText(numTxt, sx, pctBaseline, percentPaint);
        float afterNum = sx + percentPaint.measureText(numTxt);
        percentPaint.setTextSize(numSize / 2f);
        // "%" shares the number's baseline, so both bottoms line up even though "%" is half the
        // size.
        canvas.drawText("%", afterNum, pctBaseline, percentPaint);
        percentPaint.setTextSize(numSize);
        percentPaint.setTextAlign(savedAlign);

        // ── 繪製達成率 ──
        float labelTop = pctBaseline + gap;
        // The label top is one gap below the percentage baseline, and its baseline sits at 95% of
        // its ascent below that top.
        float lblBaseline = labelTop + labelAscentBuffer * 0.95f;
        canvas.drawText(label, cx, lblBaseline, labelPaint);

        // ── 繪製目標膠囊 ──
        if (target > 0) {
            String tagTxt = String.valueOf(target);
            float pillW = targetTextPaint.measureText(tagTxt) + minDim * 0.10f;
            // The pill starts below the label's full ascent plus pillGap.
            float pillTop = labelTop + labelAscentBuffer + pillGap;
            targetRect.set(cx - pillW / 2f, pillTop, cx + pillW / 2f, pillTop + pillH);
            canvas.drawRoundRect(targetRect, pillH / 2f, pillH / 2f, targetBgPaint);
            // The baseline sits one padding plus one ascent below the pill top, which keeps the
            // text inside the padded pill.
            float tagBaseline = pillTop + minDim * 0.02f - tFm.ascent;
            canvas.drawText(tagTxt, cx, tagBaseline, targetTextPaint);
        }

        // 動畫進行中持續重繪
        if (animating) postInvalidateOnAnimation();
    }
}
