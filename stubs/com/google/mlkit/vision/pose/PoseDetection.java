// Stand-in for ML Kit pose detection's PoseDetection (com.google.mlkit:pose-detection is not served).
// No pose model runs here: a detector "sees" the landmarks that a run or test placed in front of the
// camera with setLandmarksInView, and finds no person (an empty pose) when none were placed.
package com.google.mlkit.vision.pose;

import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

public final class PoseDetection {
    private static volatile List<PoseLandmark> landmarksInView = new ArrayList<>();

    private PoseDetection() {
    }

    public static PoseDetector getClient(PoseDetectorOptionsBase options) {
        return image -> Tasks.forResult(new Pose(landmarksInView));
    }

    /** Stand-in only: the landmarks every later process() call finds; null or empty for no person. */
    public static void setLandmarksInView(List<PoseLandmark> landmarks) {
        landmarksInView = landmarks == null ? new ArrayList<>() : new ArrayList<>(landmarks);
    }
}
