// Stand-in for ML Kit pose detection's PoseLandmark (com.google.mlkit:pose-detection is not served):
// one body point of a detected pose, with the landmark types the app reads.
package com.google.mlkit.vision.pose;

import android.graphics.PointF;

public final class PoseLandmark {
    // Points of the 33-point body model, numbered from the nose.
    public static final int NOSE = 0;
    public static final int LEFT_EYE = 2;
    public static final int RIGHT_EYE = 5;
    public static final int LEFT_SHOULDER = 11;
    public static final int RIGHT_SHOULDER = 12;
    public static final int LEFT_ELBOW = 13;
    public static final int RIGHT_ELBOW = 14;
    public static final int LEFT_WRIST = 15;
    public static final int RIGHT_WRIST = 16;
    public static final int LEFT_INDEX = 19;
    public static final int LEFT_HIP = 23;
    public static final int RIGHT_HIP = 24;
    public static final int LEFT_KNEE = 25;
    public static final int RIGHT_KNEE = 26;
    public static final int LEFT_ANKLE = 27;
    public static final int RIGHT_ANKLE = 28;

    private final int landmarkType;
    private final PointF position;
    private final float inFrameLikelihood;

    /** A point as a run or test places it in front of the camera (image coordinates in pixels). */
    public PoseLandmark(int landmarkType, PointF position, float inFrameLikelihood) {
        this.landmarkType = landmarkType;
        this.position = position;
        this.inFrameLikelihood = inFrameLikelihood;
    }

    public int getLandmarkType() {
        return landmarkType;
    }

    public PointF getPosition() {
        return position;
    }

    public float getInFrameLikelihood() {
        return inFrameLikelihood;
    }
}
