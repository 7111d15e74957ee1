package com.galvotec.walkiiapp.com.galvotec.walkiiapp.gym;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import com.google.mlkit.vision.pose.Pose;
import com.google.mlkit.vision.pose.PoseLandmark;

/**
 * Drawn over the camera preview of the pose screens (Camera3Activity, Camera5Activity): the
 * detected skeleton, mapped to the preview the way the screens map landmarks (scaled, offset and
 * mirrored), and the guides of the current step. While calibrating it shows the zone the eyes
 * and ankles must reach (amber, green once calibrated); while exercising it colours the skeleton
 * by the exercise phase, shows the squat depth line and the boxing target, and flashes when a
 * repetition is counted.
 */
public class SkeletonOverlayView extends View {

    /** Exercise types that use a guide, as MissioninfoActivityPoseDetectionWebtab numbers them. */
    static final int TYPE_SQUAT = 0, TYPE_BOXING = 3, TYPE_LUNGE = 8;
    /** pose_shift of boxing names the hand to punch with. */
    static final int HAND_LEFT = 0;
    /** How long the repetition flash lasts. */
    static final long FLASH_MS = 400;

    private static final int[][] BONES = {
            {PoseLandmark.LEFT_SHOULDER, PoseLandmark.RIGHT_SHOULDER},
            {PoseLandmark.LEFT_SHOULDER, PoseLandmark.LEFT_ELBOW},
            {PoseLandmark.LEFT_ELBOW, PoseLandmark.LEFT_WRIST},
            {PoseLandmark.RIGHT_SHOULDER, PoseLandmark.RIGHT_ELBOW},
            {PoseLandmark.RIGHT_ELBOW, PoseLandmark.RIGHT_WRIST},
            {PoseLandmark.LEFT_SHOULDER, PoseLandmark.LEFT_HIP},
            {PoseLandmark.RIGHT_SHOULDER, PoseLandmark.RIGHT_HIP},
            {PoseLandmark.LEFT_HIP, PoseLandmark.RIGHT_HIP},
            {PoseLandmark.LEFT_HIP, PoseLandmark.LEFT_KNEE},
            {PoseLandmark.LEFT_KNEE, PoseLandmark.LEFT_ANKLE},
            {PoseLandmark.RIGHT_HIP, PoseLandmark.RIGHT_KNEE},
            {PoseLandmark.RIGHT_KNEE, PoseLandmark.RIGHT_ANKLE},
    };
    private static final int[] JOINTS = {
            PoseLandmark.NOSE, PoseLandmark.LEFT_EYE, PoseLandmark.RIGHT_EYE,
            PoseLandmark.LEFT_SHOULDER, PoseLandmark.RIGHT_SHOULDER, PoseLandmark.LEFT_ELBOW,
            PoseLandmark.RIGHT_ELBOW, PoseLandmark.LEFT_WRIST, PoseLandmark.RIGHT_WRIST,
            PoseLandmark.LEFT_HIP, PoseLandmark.RIGHT_HIP, PoseLandmark.LEFT_KNEE,
            PoseLandmark.RIGHT_KNEE, PoseLandmark.LEFT_ANKLE, PoseLandmark.RIGHT_ANKLE,
    };

    private static final int COLOR_IDLE = 0xFFFFFFFF;
    private static final int COLOR_ACTIVE = 0xFFFFD600;
    private static final int COLOR_DONE = 0xFF00E676;
    private static final int COLOR_WAIT = 0xFFFFAB00;
    private static final int COLOR_LEFT_HAND = 0xFF2979FF;
    private static final int COLOR_RIGHT_HAND = 0xFFFF6D00;

    private final Paint bonePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint jointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint guidePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint flashPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;

    private Pose pose;
    private float scaleFactor = 1f, widthOffset = 0f, heightOffset = 0f;
    private boolean calibrating = false, calibrated = false;
    private int exerciseType = -1, shift = 0;
    private boolean phaseActive = false, targetReached = false, secondTarget = false;
    private long flashStart = 0;
    private float squatKneeHipDist = 0f;
    private float boxingArmReach = 0f;

    public SkeletonOverlayView(Context context) {
        this(context, null);
    }

    public SkeletonOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        bonePaint.setStyle(Paint.Style.STROKE);
        bonePaint.setStrokeWidth(4f * density);
        bonePaint.setStrokeCap(Paint.Cap.ROUND);
        jointPaint.setStyle(Paint.Style.FILL);
        guidePaint.setStyle(Paint.Style.STROKE);
        guidePaint.setStrokeWidth(3f * density);
        flashPaint.setStyle(Paint.Style.STROKE);
        flashPaint.setStrokeWidth(12f * density);
        flashPaint.setColor(COLOR_DONE);
    }

    /**
     * A calibration frame; calibrated is true on the frame where the four points lined up.
     */
    public void updateCalibration(Pose pose, float scaleFactor, float postScaleWidthOffset,
                                  float postScaleHeightOffset, boolean calibrated) {
        setPose(pose, scaleFactor, postScaleWidthOffset, postScaleHeightOffset);
        this.calibrating = true;
        this.calibrated = calibrated;
        invalidate();
    }

    /**
     * An exercise frame. pose1 and pose2 are the two phases of the exercise (for the squat: down
     * and standing; for boxing: right or left side active), pose4 and pose3 that its target
     * position is reached, justDone that this frame counted a repetition, and poseShift the
     * exercise's step (for boxing the hand to punch with).
     */
    public void updateExercise(Pose pose, float scaleFactor, float postScaleWidthOffset,
                               float postScaleHeightOffset, int exerciseType, boolean justDone,
                               boolean pose1, boolean pose2, boolean pose4, boolean pose3,
                               int poseShift) {
        setPose(pose, scaleFactor, postScaleWidthOffset, postScaleHeightOffset);
        this.calibrating = false;
        this.exerciseType = exerciseType;
        this.phaseActive = pose1;
        this.targetReached = pose4;
        this.secondTarget = pose3;
        this.shift = poseShift;
        if (justDone) {
            flashStart = SystemClock.uptimeMillis();
        }
        invalidate();
    }

    /** The standing hip-to-knee distance in view pixels; it sizes the squat depth line. */
    public void setSquatKneeHipDist(float dist) {
        this.squatKneeHipDist = dist;
        invalidate();
    }

    /** The average arm reach in view pixels; it sizes and places the boxing target. */
    public void setBoxingArmReach(float reach) {
        this.boxingArmReach = reach;
        invalidate();
    }

    private void setPose(Pose pose, float scaleFactor, float widthOffset, float heightOffset) {
        this.pose = pose;
        this.scaleFactor = scaleFactor;
        this.widthOffset = widthOffset;
        this.heightOffset = heightOffset;
    }

    /** The landmark's place on this view, or null when the pose lacks it. */
    private PointF point(int landmark) {
        if (pose == null) return null;
        PoseLandmark l = pose.getPoseLandmark(landmark);
        if (l == null) return null;
        // Mirrored for the front camera, like the screens' translateX/translateY.
        return new PointF(getWidth() - (l.getPosition().x * scaleFactor - widthOffset),
                l.getPosition().y * scaleFactor - heightOffset);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth(), h = getHeight();
        if (calibrating) {
            drawCalibrationZone(canvas, w, h);
        } else if (pose != null) {
            if ((exerciseType == TYPE_SQUAT || exerciseType == TYPE_LUNGE) && squatKneeHipDist > 0) {
                drawSquatLine(canvas);
            } else if (exerciseType == TYPE_BOXING && boxingArmReach > 0) {
                drawBoxingTarget(canvas);
            }
        }
        drawSkeleton(canvas);

        long since = SystemClock.uptimeMillis() - flashStart;
        if (flashStart > 0 && since < FLASH_MS) {
            flashPaint.setAlpha((int) (255 * (FLASH_MS - since) / FLASH_MS));
            canvas.drawRect(0, 0, w, h, flashPaint);
            postInvalidateOnAnimation();
        }
    }

    /**
     * The band the eyes must reach (middle third across, from 1/8 of the height down by a fifth
     * of it) and the line the ankles must pass (7/8 of the height).
     */
    private void drawCalibrationZone(Canvas canvas, int w, int h) {
        guidePaint.setColor(calibrated ? COLOR_DONE : COLOR_WAIT);
        canvas.drawRect(w / 3f, h / 8f, w * 2 / 3f, h / 8f + h * 0.2f, guidePaint);
        canvas.drawLine(w / 3f, h * 7 / 8f, w * 2 / 3f, h * 7 / 8f, guidePaint);
    }

    /**
     * The height the hips must drop to: half the standing hip-to-knee distance above the knees,
     * green while the user is down.
     */
    private void drawSquatLine(Canvas canvas) {
        PointF lk = point(PoseLandmark.LEFT_KNEE), rk = point(PoseLandmark.RIGHT_KNEE);
        if (lk == null || rk == null) return;
        float y = (lk.y + rk.y) / 2f - squatKneeHipDist * 0.5f;
        guidePaint.setColor(phaseActive ? COLOR_DONE : COLOR_IDLE);
        canvas.drawLine(Math.min(lk.x, rk.x) - squatKneeHipDist, y, Math.max(lk.x, rk.x) + squatKneeHipDist, y, guidePaint);
    }

    /**
     * The box the punch must land in: 70% of an arm's reach beyond the outer shoulder of the
     * active side, at shoulder height, 70% of the reach wide, coloured by the hand to use.
     */
    private void drawBoxingTarget(Canvas canvas) {
        PointF ls = point(PoseLandmark.LEFT_SHOULDER), rs = point(PoseLandmark.RIGHT_SHOULDER);
        if (ls == null || rs == null) return;
        float shY = (ls.y + rs.y) / 2f;
        // pose1 marks the right side active, pose2 the left.
        float cx = phaseActive ? Math.max(ls.x, rs.x) + boxingArmReach * 0.7f
                : Math.min(ls.x, rs.x) - boxingArmReach * 0.7f;
        float half = boxingArmReach * 0.35f;
        guidePaint.setColor(shift == HAND_LEFT ? COLOR_LEFT_HAND : COLOR_RIGHT_HAND);
        canvas.drawRect(cx - half, shY - half, cx + half, shY + half, guidePaint);
    }

    /**
     * Bones yellow in the active phase and white otherwise; joints green once the target position
     * is reached.
     */
    private void drawSkeleton(Canvas canvas) {
        if (pose == null) return;
        bonePaint.setColor(!calibrating && phaseActive ? COLOR_ACTIVE : COLOR_IDLE);
        for (int[] bone : BONES) {
            PointF a = point(bone[0]), b = point(bone[1]);
            if (a != null && b != null) {
                canvas.drawLine(a.x, a.y, b.x, b.y, bonePaint);
            }
        }
        jointPaint.setColor(!calibrating && (targetReached || secondTarget) ? COLOR_DONE : COLOR_IDLE);
        for (int joint : JOINTS) {
            PointF p = point(joint);
            if (p != null) {
                canvas.drawCircle(p.x, p.y, 5f * density, jointPaint);
            }
        }
    }
}
