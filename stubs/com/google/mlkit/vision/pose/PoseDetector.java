// Stand-in for ML Kit pose detection's PoseDetector (com.google.mlkit:pose-detection is not served):
// no pose model runs here; see PoseDetection.
package com.google.mlkit.vision.pose;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;

public interface PoseDetector {
    /** Completes with the pose seen in the image. */
    Task<Pose> process(InputImage image);

    /** No model is loaded here, so closing releases nothing. */
    default void close() {
    }
}
