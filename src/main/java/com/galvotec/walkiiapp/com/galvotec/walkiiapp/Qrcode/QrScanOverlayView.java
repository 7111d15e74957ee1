/*
 * Draws a scanner overlay: a translucent dark mask with a rounded square hole, four rounded corner
 * brackets around that hole, and a centred hint text block below it. All geometry is rebuilt in
 * onSizeChanged. computeFrame places the square, and the mask path uses even-odd fill so the
 * rounded frame is cut out of the full-view rectangle. The corner path and hint layout are derived
 * from that same frame. onDraw only replays these cached objects, so any change to the frame or
 * hint must rebuild them before invalidating, as setHint does.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.Qrcode;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/** 半透明蒙版 + 圆角识别框 + 四角描边 + 框外提示文字。 */
public class QrScanOverlayView extends View {

    /**
     * The frame side is the smaller of 73% of the view width and 55% of its height, so it stays
     * square and fits in landscape too.
     */
    private static final float FRAME_WIDTH_RATIO = 0.73f;
    private static final float FRAME_MAX_HEIGHT_RATIO = 0.55f;
    /**
     * The centre sits at 42% of the height, above the middle, which leaves room for the hint text
     * under the frame.
     */
    private static final float FRAME_CENTER_Y_RATIO = 0.42f;

    private final Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint cornerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Path maskPath = new Path();
    private final Path cornerPath = new Path();

    /**
     * These four sizes are in pixels, converted from dp once at construction using the screen
     * density.
     */
    private final float cornerRadius;
    private final float cornerArm;
    private final float hintGap;
    private final float hintSideMargin;

    private RectF frame = new RectF();
    private CharSequence hint = "";
    /**
     * Stays null when there is no hint text or no usable width; onDraw then skips the text.
     */
    private StaticLayout hintLayout;

    public QrScanOverlayView(Context context) {
        this(context, null);
    }

    public QrScanOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        cornerRadius = 20f * density;
        cornerArm = 28f * density;
        hintGap = 24f * density;
        hintSideMargin = 32f * density;

        // Alpha 0x66 is about 40% opacity, so the camera preview stays faintly visible under the
        // mask.
        maskPaint.setColor(0x66000000);
        maskPaint.setStyle(Paint.Style.FILL);

        cornerPaint.setColor(0xFFE6E6E6);
        cornerPaint.setStyle(Paint.Style.STROKE);
        cornerPaint.setStrokeWidth(4f * density);
        cornerPaint.setStrokeCap(Paint.Cap.ROUND);

        textPaint.setColor(0xFFFFFFFF);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextSize(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, 16, getResources().getDisplayMetrics()));
    }

    /** 按视图尺寸计算水平居中的正方形取景框。 */
    public static RectF computeFrame(int viewWidth, int viewHeight) {
        // Example for a 1080x1920 view: min(788.4, 1056) gives a side of 788.4; the centre is
        // (540, 806.4), so the rect is (145.8, 412.2, 934.2, 1200.6). For a 1920x1080 view the
        // height limit wins and the side is 594.
        float frameWidth = Math.min(viewWidth * FRAME_WIDTH_RATIO,
                viewHeight * FRAME_MAX_HEIGHT_RATIO);
        float frameHeight = frameWidth;
        float cx = viewWidth / 2f;
        float cy = viewHeight * FRAME_CENTER_Y_RATIO;
        return new RectF(cx - frameWidth / 2f, cy - frameHeight / 2f,
                cx + frameWidth / 2f, cy + frameHeight / 2f);
    }

    public void setHint(CharSequence text) {
        hint = text != null ? text : "";
        // Before the first layout getWidth() is 0, so the layout becomes null here; onSizeChanged
        // rebuilds it once a real width is known.
        buildHintLayout(getWidth());
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The mask, corner path and hint position all depend on this frame, so each of them is
        // rebuilt below.
        frame = computeFrame(w, h);

        maskPath.reset();
        // With even-odd fill, the area inside both the full rect and the rounded frame is left
        // unfilled, which makes the frame a transparent hole.
        maskPath.setFillType(Path.FillType.EVEN_ODD);
        maskPath.addRect(0, 0, w, h, Path.Direction.CW);
        maskPath.addRoundRect(frame, cornerRadius, cornerRadius, Path.Direction.CW);

        buildCornerPath();
        buildHintLayout(w);
    }

    /**
     * Each corner is its own open subpath: a straight arm along one edge, a quarter arc inside a
     * 2*radius square at that corner, and an arm along the other edge. The arm (28dp) is longer
     * than the radius (20dp), so each straight piece is 8dp long.
     */
    private void buildCornerPath() {
        float l = frame.left;
        float t = frame.top;
        float r = frame.right;
        float b = frame.bottom;
        float rad = cornerRadius;
        float arm = cornerArm;
        float d = 2f * rad;

        cornerPath.reset();

        // Because forceMoveTo is false, arcTo joins the previous line to the arc start. At 180
        // degrees that start is (l, t+rad), exactly where the line ends.
        cornerPath.moveTo(l, t + arm);
        cornerPath.lineTo(l, t + rad);
        cornerPath.arcTo(new RectF(l, t, l + d, t + d), 180f, 90f, false);
        cornerPath.lineTo(l + arm, t);

        cornerPath.moveTo(r - arm, t);
        cornerPath.lineTo(r - rad, t);
        cornerPath.arcTo(new RectF(r - d, t, r, t + d), 270f, 90f, false);
        cornerPath.lineTo(r, t + arm);

        cornerPath.moveTo(r, b - arm);
        cornerPath.lineTo(r, b - rad);
        cornerPath.arcTo(new RectF(r - d, b - d, r, b), 0f, 90f, false);
        cornerPath.lineTo(r - arm, b);

        cornerPath.moveTo(l + arm, b);
        cornerPath.lineTo(l + rad, b);
        cornerPath.arcTo(new RectF(l, b - d, l + d, b), 90f, 90f, false);
        cornerPath.lineTo(l, b - arm);
    }

    private void buildHintLayout(int viewWidth) {
        // The width is the view width minus a margin on each side. For example, 1080px at density
        // 3 gives 1080 - 192 = 888px.
        int textWidth = (int) (viewWidth - 2f * hintSideMargin);
        if (textWidth <= 0 || hint.length() == 0) {
            hintLayout = null;
            return;
        }
        hintLayout = StaticLayout.Builder
                .obtain(hint, 0, hint.length(), textPaint, textWidth)
                .setAlignment(Layout.Alignment.ALIGN_CENTER)
                .setLineSpacing(0, 1.15f)
                .build();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The mask is drawn first, so the corner strokes sit on top of it.
        canvas.drawPath(maskPath, maskPaint);
        canvas.drawPath(cornerPath, cornerPaint);

        if (hintLayout != null) {
            canvas.save();
            // The layout starts at the left margin, hintGap below the frame. Its text is centred
            // within the layout width, so it ends up centred in the view.
            canvas.translate(hintSideMargin, frame.bottom + hintGap);
            hintLayout.draw(canvas);
            canvas.restore();
        }
    }
}
