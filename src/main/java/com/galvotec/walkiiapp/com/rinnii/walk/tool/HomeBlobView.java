/*
 * Draws a tappable teal blob whose look tracks a step count: steps are clamped to 0–10000 and
 * turned into t in 0–1, and t drives diameter, saturation, lightness, highlight strength,
 * breathing, drift and overall opacity. setSteps eases t from the value on screen to the new
 * target over 1200 ms. onDraw advances the breathing, drift and colour-shift phases by real frame
 * time and applies a touch-driven squish. It keeps asking for frames while motion is on, a tap
 * boost is running, or a step transition is in progress. When system animators are off, the squish
 * is dropped and a tap instead gives a short brightness boost.
 */
package com.galvotec.walkiiapp.com.rinnii.walk.tool;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;

import androidx.core.graphics.ColorUtils;

import com.galvotec.walkiiapp.R;

/**
 * 歩数を表す色玉を手描きする View。
 * ステップ数 0〜CAP を 0〜1 に正規化し、色・輝度・サイズ・演出を連続補間する。
 */
public class HomeBlobView extends View {

    /**
     * Squish stages: PRESS holds at its target once finished, RELEASE chains into SPRING, and
     * SPRING and CANCEL settle to IDLE with the scale reset to 1.
     */
    private static final int SQ_IDLE = 0;
    private static final int SQ_PRESS = 1;
    private static final int SQ_RELEASE = 2;
    private static final int SQ_SPRING = 3;
    private static final int SQ_CANCEL = 4;

    public static boolean isEnabled;

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path clipPath = new Path();

    /**
     * Reference container size; drawScale is min(w,h) / (160 * density), so a 320dp square view
     * doubles every dp dimension below.
     */
    private static final float BASE_CONTAINER_DP = 160f;
    /**
     * Steps are clamped to this cap and divided by it, so 2500 steps gives t = 0.25.
     */
    private static final float STEP_CAP = 10000f;

    private float density = 1f;

    // 値補間
    private float tFrom = 0f, tTo = 0f;
    private long tStartMs = 0L;
    private static final long PARAM_TRANSITION_MS = 1200L;

    // 呼吸・漂い・色移動の位相
    private double phaseBreath = 0, phaseFloat = 0, phaseDepth = 0, phaseLight = 0;
    /**
     * Zero means there is no previous frame, so the next frame advances the phases by nothing.
     */
    private long lastFrameNanos = 0L;

    // スクイッシュ
    private float sqX = 1f, sqY = 1f;
    private float sqFromX = 1f, sqFromY = 1f, sqToX = 1f, sqToY = 1f;
    private long sqStartMs = 0L;
    private long sqDurMs = 0L;
    private int sqStage = SQ_IDLE;
    private final OvershootInterpolator springInterpolator = new OvershootInterpolator(1.6f);

    // タップ時ブースト（モーション無効時）
    private long boostStartMs = -1L;
    private static final long BOOST_MS = 300L;

    public HomeBlobView(Context context) {
        super(context);
        init();
    }

    public HomeBlobView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public HomeBlobView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        density = getResources().getDisplayMetrics().density;
        strokePaint.setStyle(Paint.Style.STROKE);
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        setClickable(true);
        setFocusable(true);
        setHapticFeedbackEnabled(true);
        updateContentDescription(0);
    }

    /** 新しい歩数を設定。現在値から目標値へアニメーションする。 */
    public void setSteps(int steps) {
        // tFrom is sampled from the value currently shown, so a new call during a transition
        // continues from there without a jump; 600 ms into a 0→1 move it is 0.5.
        long now = SystemClock.uptimeMillis();
        tFrom = currentT(now);
        // Negative input becomes 0 and anything over 10000 becomes 1.
        tTo = Math.min(Math.max(steps, 0), (int) STEP_CAP) / STEP_CAP;
        tStartMs = now;
        // The spoken description uses the raw, unclamped count.
        updateContentDescription(steps);
        invalidate();
    }

    private void updateContentDescription(int steps) {
        // Any exception from the string lookup is swallowed, leaving the previous description in
        // place.
        try {
            setContentDescription(getContext().getString(R.string.home_blob_a11y, String.valueOf(steps)));
        } catch (Exception ignored) {
        }
    }

    @Override
    public CharSequence getAccessibilityClassName() {
        // Accessibility services announce this view as a button.
        return Button.class.getName();
    }

    private boolean motionEnabled() {
        // Returns false when the system animator duration scale is zero.
        return ValueAnimator.areAnimatorsEnabled();
    }

    // =========================================================
    // タッチ
    // =========================================================

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return super.onTouchEvent(event);
        boolean motion = motionEnabled();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The blob widens to 1.3 and flattens to 0.9 over 150 ms, then holds there until
                // up or cancel, because PRESS never ends on its own.
                if (motion) startSquish(1.3f, 0.9f, 150L, SQ_PRESS);
                performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                return true;
            case MotionEvent.ACTION_UP:
                if (motion) {
                    // The release overshoots to narrow and tall; updateSquish then chains a 550 ms
                    // spring back to 1.
                    startSquish(0.94f, 1.08f, 160L, SQ_RELEASE);
                } else {
                    boostStartMs = SystemClock.uptimeMillis();
                    invalidate();
                }
                performClick();
                return true;
            case MotionEvent.ACTION_CANCEL:
                // Cancel eases back to 1 over 300 ms without firing a click.
                if (motion) startSquish(1f, 1f, 300L, SQ_CANCEL);
                return true;
        }
        // Other actions such as MOVE are consumed so the rest of the gesture keeps arriving here.
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    private void startSquish(float tx, float ty, long dur, int stage) {
        // Each squish starts from the current scale, so interrupting one mid-way does not jump.
        sqFromX = sqX;
        sqFromY = sqY;
        sqToX = tx;
        sqToY = ty;
        sqDurMs = dur;
        sqStartMs = SystemClock.uptimeMillis();
        sqStage = stage;
        invalidate();
    }

    private void updateSquish(long now) {
        if (sqStage == SQ_IDLE) return;
        float p = clamp01((float) (now - sqStartMs) / (float) sqDurMs);
        // The overshoot interpolator passes beyond 1 before settling, so the spring briefly
        // overshoots its target scale.
        float eased = (sqStage == SQ_SPRING) ? springInterpolator.getInterpolation(p) : easeOut(p);
        sqX = lerp(sqFromX, sqToX, eased);
        sqY = lerp(sqFromY, sqToY, eased);
        if (p >= 1f) {
            if (sqStage == SQ_RELEASE) {
                startSquish(1f, 1f, 550L, SQ_SPRING);
            } else if (sqStage != SQ_PRESS) {
                sqStage = SQ_IDLE;
                sqX = 1f;
                sqY = 1f;
            }
        }
    }

    /** ブースト中の追加輝度（0〜0.35）。300ms の三角波。 */
    private float boostValue(long now) {
        // Clearing the start time on completion also removes the boost from the redraw condition
        // in onDraw.
        if (boostStartMs < 0L) return 0f;
        float p = (float) (now - boostStartMs) / (float) BOOST_MS;
        if (p >= 1f) {
            boostStartMs = -1L;
            return 0f;
        }
        // Triangle wave: at 75 ms, p = 0.25 and tri = 0.5, adding 0.175; the peak of 0.35 comes at
        // 150 ms.
        float tri = p < 0.5f ? p * 2f : (1f - p) * 2f;
        return tri * 0.35f;
    }

    // =========================================================
    // 自走ループ
    // =========================================================

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Resetting the frame clock keeps time spent hidden from counting as one large frame.
        lastFrameNanos = 0L;
        if (visibility == VISIBLE) invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        lastFrameNanos = 0L;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        if (w == 0 || h == 0) return;
        long now = SystemClock.uptimeMillis();
        long nowNanos = System.nanoTime();
        // Seconds since the last frame, capped at 50 ms so a stall advances the phases by no more
        // than that.
        float frameT = (lastFrameNanos == 0L) ? 0f : (nowNanos - lastFrameNanos) / 1_000_000_000f;
        if (frameT > 0.05f) frameT = 0.05f;
        lastFrameNanos = nowNanos;

        boolean motion = motionEnabled();
        float t = currentT(now);

        // 値アニメーション（ease-in-out）
        float size = lerp(112f, 136f, t); // 玉の直径 (dp)
        float sat = lerp(0.62f, 0.95f, t);
        float light = lerp(0.66f, 0.58f, t);
        float alphaBase = lerp(0.35f, 0.6f, t);
        float breathAmp = lerp(0.02f, 0.04f, t);
        float breathDur = lerp(4.2f, 2.6f, t);
        float driftY = lerp(3f, 6f, t);
        // At t = 0, breathDur is 4.2 s, so one drift cycle takes about 5.8 s.
        float driftDur = breathDur * 0.69f * 2f;
        // From 10 s at t = 0 down to 4 s at t = 1; phaseDepth gains 1 every half of this, so one
        // full pingPong round trip takes depthDur.
        float depthDur = 6f / lerp(0.6f, 1.5f, t);

        float breathScale = 1f;
        float driftPx = 0f;

        if (motion) {
            phaseBreath += frameT / breathDur;
            phaseFloat += frameT / driftDur;
            phaseDepth += frameT / (depthDur / 2f);
            phaseLight += frameT / (depthDur * 0.37f);
            // Without motion, breathScale stays 1 but sinB is 0, so the blob is drawn unscaled.
            breathScale = breathAmp;
            updateSquish(now);
        } else {
            // Forcing the squish back to idle keeps a press made while animators are off from
            // leaving the blob deformed.
            sqX = 1f;
            sqY = 1f;
            sqStage = SQ_IDLE;
        }

        float cx = w / 2f;
        float drawScale = Math.min(w, h) / (BASE_CONTAINER_DP * density);
        float D = size * density * drawScale;
        float R = D / 2f;
        // The resting centre sits 6dp above the view centre, and the shadow is placed relative to
        // it.
        float landingY = h / 2f - 6f * density * drawScale;

        float sinB = motion ? (float) Math.sin(2 * Math.PI * phaseBreath) : 0f;
        float sinF = motion ? (float) Math.sin(2 * Math.PI * phaseFloat) : 0f;
        if (motion) driftPx = driftY * density * drawScale * sinF;
        // Breathing scales both axes on top of the squish; for example 0.04 amplitude at sinB = 1
        // with sqX = 1.3 gives 1.352.
        float qX = (1f + breathScale * sinB) * sqX;
        float qY = (1f + breathScale * sinB) * sqY;
        float driftCy = landingY + driftPx;

        float boost = boostValue(now);
        // At t = 1 the base of 0.6 plus a full 0.35 boost is capped to 0.8.
        float alphaNow = boost > 0f ? Math.min(alphaBase + boost, 0.8f) : alphaBase;

        // ---- 1) 全体の不透明度レイヤー ----
        int coronaAlpha = Math.round(lerp(0.35f, 1f, t) * 255f);
        int layerSave = canvas.saveLayerAlpha(0, 0, w, h, coronaAlpha);

        // ---- 2) 接地影 ----
        canvas.save();
        // The shadow follows the horizontal squish but ignores breathing and drift, so it stays
        // grounded.
        float shadowW = D * 0.9f * sqX;
        canvas.translate(cx, landingY + D * 0.42f);
        // The vertical scale squashes the circle into an ellipse exactly 0.26·D tall, whatever the
        // width.
        canvas.scale(1f, (D * 0.26f) / shadowW);
        fillPaint.setShader(new RadialGradient(0, 0, shadowW / 2f,
                new int[]{hsl(172, sat, 0.55f, 0.32f), hsl(172, sat, 0.55f, 0f)},
                null, Shader.TileMode.CLAMP));
        canvas.drawCircle(0, 0, shadowW / 2f, fillPaint);
        canvas.restore();

        // ---- 3) コア（青緑の塊）----
        canvas.save();
        canvas.translate(cx, driftCy);
        canvas.scale(qX, qY);
        // An offscreen layer keeps the DST_IN mask below from cutting into the shadow or anything
        // else beneath the core.
        int coreSave = canvas.saveLayer(-R, -R, R, R, null);
        // The centre works out to (-0.05·D, +0.05·D), just lower-left of the middle, with a radius
        // of 0.781·D.
        fillPaint.setShader(new RadialGradient(-R + D * 0.45f, -R + D * 0.55f, D * 0.781f,
                new int[]{hsl(170, sat, light, 1f),
                        hsl(166, sat * 0.9f, 0.76f, 0.95f),
                        hsl(162, 0.75f, 0.92f, 0.9f)},
                new float[]{0f, 0.55f, 1f}, Shader.TileMode.CLAMP));
        canvas.drawCircle(0, 0, R, fillPaint);

        // 芯の濃い核（位相で漂う）
        float cdx = lerp(0.38f, 0.5f, pingPong(phaseDepth));
        float cdy = lerp(0.64f, 0.56f, pingPong(phaseDepth));
        fillPaint.setShader(new RadialGradient(-R + D * cdx, -R + D * cdy, D * 0.6f,
                new int[]{hsl(176, sat, 0.5f, 0.28f), hsl(176, sat, 0.5f, 0f)},
                null, Shader.TileMode.CLAMP));
        canvas.drawCircle(0, 0, R, fillPaint);

        // 明るいハイライト（位相で漂う）
        float ld = pingPong(phaseLight);
        float ldx = lerp(0.64f, 0.56f, ld);
        float ldy = lerp(0.28f, 0.36f, ld);
        fillPaint.setShader(new RadialGradient(-R + D * ldx, -R + D * ldy, D * 0.5f,
                new int[]{Color.argb(Math.round(alphaNow * 255f), 255, 255, 255),
                        Color.argb(0, 255, 255, 255)},
                null, Shader.TileMode.CLAMP));
        canvas.drawCircle(0, 0, R, fillPaint);
        fillPaint.setShader(null);

        // 3b) 外縁を落とすラジアルマスク
        maskPaint.setShader(new RadialGradient(0, 0, R,
                new int[]{0xFF000000, 0xFF000000, 0x00000000},
                new float[]{0f, 0.97f, 1f},
                Shader.TileMode.CLAMP));
        canvas.drawCircle(0, 0, R, maskPaint);
        maskPaint.setShader(null);
        // Compositing the masked core here means the rim glow and stroke below are drawn outside
        // the mask.
        canvas.restoreToCount(coreSave);

        // 3c) 外縁付近の白いにじみ
        fillPaint.setShader(new RadialGradient(0, 0, R,
                new int[]{0x00FFFFFF, 0x00FFFFFF, 0x80FFFFFF, 0x00FFFFFF},
                new float[]{0f, 0.84f, 0.94f, 1f},
                Shader.TileMode.CLAMP));
        canvas.drawCircle(0, 0, R, fillPaint);
        fillPaint.setShader(null);

        // コア外縁の細い発光線
        strokePaint.setStrokeWidth(1.2f * density);
        strokePaint.setColor(hsl(168, sat, 0.62f, 0.45f));
        // Insetting by half the 1.2dp stroke width keeps the line inside 98.5% of the radius.
        canvas.drawCircle(0, 0, R * 0.985f - 0.6f * density, strokePaint);
        canvas.restore();

        // 全体レイヤー合成
        canvas.restoreToCount(layerSave);

        // 再描画判定
        boolean blobAnimating = (tStartMs != 0L && now - tStartMs < PARAM_TRANSITION_MS);
        // While motion is enabled this repeats every frame for as long as the view is drawn.
        if (motion || boostStartMs >= 0L || blobAnimating) {
            postInvalidateOnAnimation();
        }
    }

    // =========================================================
    // ヘルパ
    // =========================================================

    private float currentT(long now) {
        // A zero start time means setSteps was never called; with animators off, the target is
        // shown at once.
        if (tStartMs == 0L || !motionEnabled()) return tTo;
        float p = clamp01((float) (now - tStartMs) / (float) PARAM_TRANSITION_MS);
        return lerp(tFrom, tTo, easeInOut(p));
    }

    private static float clamp01(float v) {
        return v < 0f ? 0f : (v > 1f ? 1f : v);
    }

    private static float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }

    /** コサインによる ease-in-out */
    private static float easeInOut(float p) {
        // For example, p = 0.25 gives about 0.146, and p = 0.5 gives 0.5.
        return (float) (0.5 - 0.5 * Math.cos(p * Math.PI));
    }

    private static float easeOut(float p) {
        float inv = 1f - p;
        // Quadratic ease-out; p = 0.5 gives 0.75.
        return 1f - inv * inv;
    }

    /** 0→1→0 の往復（無限色移動用） */
    private static float pingPong(double phase) {
        // Phase 0 gives 0, phase 1 gives 1, and phase 2 gives 0 again.
        return (float) ((1.0 - Math.cos(Math.PI * phase)) / 2.0);
    }

    /** HSL → ARGB */
    private static int hsl(float h, float s, float l, float a) {
        // Saturation, lightness and alpha are clamped to 0–1; hue is passed through as given.
        return ColorUtils.setAlphaComponent(ColorUtils.HSLToColor(new float[]{h, clamp01(s), clamp01(l)}),
                Math.round(clamp01(a) * 255f));
    }
}
