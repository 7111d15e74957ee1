/*
 * Draws a continuously animated, colour-shifting blob made of three translucent layers that drifts
 * toward a position set by device tilt. setTilt only stores target offsets. Each onDraw eases the
 * current offset toward them, derives colour, size and wobble from elapsed time, and draws the
 * layers through drawLayer and buildBlobPath. It then calls invalidate to request the next frame.
 * The Paint and Path are reused across layers and frames.
 */
package com.galvotec.walkiiapp.com.rinnii.walk.tool;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

public class AbstractBlobView extends View {
    private Paint mPaint;
    private Path mPath;
    private long mStartTime;

    // 目標偏移
    private float offsetX = 0, offsetY = 0;
    private float targetOffsetX = 0, targetOffsetY = 0;

    public AbstractBlobView(Context context) {
        super(context);
        init();
    }

    public AbstractBlobView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPath = new Path();
        mStartTime = System.currentTimeMillis();
    }

    // 提供外部調用（傳感器回傳 roll/pitch）
    public void setTilt(float roll, float pitch) {
        // Scales tilt by 15 pixels per unit, so a roll of 0.5 targets a shift of 7.5 pixels to the
        // right.
        targetOffsetX = roll * 15f;
        targetOffsetY = pitch * 15f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // 時間差
        float t = (System.currentTimeMillis() - mStartTime) / 1000f;

        float w = getWidth();
        float h = getHeight();

        // 平滑插值 Tilt 位移
        offsetX += (targetOffsetX - offsetX) * 0.1f;
        offsetY += (targetOffsetY - offsetY) * 0.1f;

        // 主體中心 = 中心 + Tilt 位移
        float cx = w / 2 + offsetX;
        float cy = h * 0.4f + offsetY; // 中心位於高度 40%

        // 基礎半徑
        float baseRadius = Math.min(w, h) * 0.2f;

        // 漸變色彩
        float hue = (t * 10) % 360;
        int color1 = Color.HSVToColor(new float[]{hue, 0.5f, 0.9f});
        int color2 = Color.HSVToColor(new float[]{(hue + 40) % 360, 0.6f, 0.8f});

        // 呼吸感縮放
        float growth = (float) (Math.sin(t * 1.1f) * 0.5 + Math.sin(t * 0.7f) * 0.5) * 0.08f;
        float radius = baseRadius * (1.5f * (1 + growth));

        // 主體 Blob（核心）
        drawLayer(canvas, cx, cy, radius * 1.2f, color1, 0.15f, t, 12, 0.3f);

        // 中層（有拉伸液體感）
        drawLayer(canvas, cx, cy, radius * 1.1f, color2, 0.4f, t * 0.8f, 15, 0.2f);

        // 外層（霧氣 + 高光）
        drawLayer(canvas, cx, cy, radius, Color.WHITE, 0.2f, t * 1.2f, 8, 0.1f);

        // 下一幀
        invalidate();
    }

    private void drawLayer(Canvas canvas, float cx, float cy, float radius,
                           int color, float alpha, float time, int points, float distortion) {
        // buildBlobPath appends to the path, so it must be cleared first or the previous layer's
        // outline would be drawn again.
        mPath.reset();
        buildBlobPath(mPath, cx, cy, radius, points, distortion, time);

        // 半透明顏色
        int alphaColor = Color.argb(
                (int) (255 * alpha),
                Color.red(color),
                Color.green(color),
                Color.blue(color)
        );

        // 漸變效果 - 更接近流體感
        RadialGradient gradient = new RadialGradient(
                cx, cy, radius * 1.5f,
                new int[] {alphaColor, Color.TRANSPARENT},
                null,
                Shader.TileMode.CLAMP
        );
        mPaint.setShader(gradient);

        canvas.drawPath(mPath, mPaint);
    }

    private void buildBlobPath(Path path, float cx, float cy, float radius,
                               int numPoints, float distortion, float time) {
        float[][] pts = new float[numPoints][2];
        // Points sit at equal angles, e.g. 12 points are 30 degrees apart.
        float angleStep = (float) (2 * Math.PI / numPoints);

        for (int i = 0; i < numPoints; i++) {
            float angle = i * angleStep;

            // 基於時間和索引生成不同頻率的噪聲（增加變化）
            float n1 = (float) Math.sin(time * 0.9f + i * 0.8f);
            float n2 = (float) Math.cos(time * 1.3f + i * 1.1f);
            float noise = (n1 + n2) / 2f;

            // noise lies in -1..1, so with distortion 0.3 each point's radius varies between 0.7
            // and 1.3 times the layer radius.
            float r = radius * (1 + noise * distortion);

            // 設定點位置
            pts[i][0] = cx + (float) Math.cos(angle) * r;
            pts[i][1] = cy + (float) Math.sin(angle) * r;
        }

        // 產生平滑路徑（使用二次貝茲曲線）
        path.moveTo(pts[0][0], pts[0][1]);

        for (int i = 0; i < numPoints; i++) {
            float[] current = pts[i];
            float[] next = pts[(i + 1) % numPoints];

            // 當前點作為控制點，終點取當前點和下一個點的中點，讓曲線更加平滑
            float controlX = (current[0] + next[0]) / 2f;
            float controlY = (current[1] + next[1]) / 2f;

            // 使用quadTo繪製平滑曲線
            path.quadTo(current[0], current[1], controlX, controlY);
        }

        // 閉合路徑
        path.close();
    }
}
