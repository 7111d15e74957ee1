/*
 * Runs an ML Kit pose detector in stream mode over CameraX frames. imageProcess turns each frame
 * into an InputImage with its rotation, starts detection, and stores the latest result in the
 * public pose field. It also returns the Task, so callers can chain onto the same result. getAngle
 * measures the angle at a middle landmark between two others.
 */
package com.galvotec.walkiiapp.com.rinnii.walk.tool;

import android.annotation.SuppressLint;
import android.util.Log;

import androidx.camera.core.ImageProxy;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.pose.Pose;
import com.google.mlkit.vision.pose.PoseDetection;
import com.google.mlkit.vision.pose.PoseDetector;
import com.google.mlkit.vision.pose.PoseLandmark;
import com.google.mlkit.vision.pose.defaults.PoseDetectorOptions;

public class PoseDetectUtils {
    private int count = 0;
    private long lastTimeStamp = 0;
    public Pose pose;
    private PoseDetector poseDetector = PoseDetection.getClient(new PoseDetectorOptions.Builder()
            .setDetectorMode(PoseDetectorOptions.STREAM_MODE)
            .build());

    @SuppressLint("UnsafeExperimentalUsageError")
    public Task<Pose> imageProcess(final ImageProxy imageProxy) {
        // The rotation is passed so the detector sees the frame upright. getImage is an
        // experimental CameraX call, hence the lint suppression.
        InputImage inputImage = InputImage.fromMediaImage(imageProxy.getImage(), imageProxy.getImageInfo().getRotationDegrees());


        return poseDetector.process(inputImage)
                .addOnSuccessListener(pose -> {
                    if (pose.getAllPoseLandmarks().isEmpty()) {
                        Log.d("DDW", "isEmpty");
                    } else {
                         Log.d("DDW", pose.getPoseLandmark(PoseLandmark.LEFT_INDEX).getPosition().x + "");
                    }
                    // Set in the success callback, so pose holds the previous frame's result until
                    // this detection finishes.
                    this.pose = pose;
                })
                .addOnFailureListener(e -> {
                    // when fail
                });

    }

    /**
     * Takes the direction from the middle point to each outer point and subtracts. With middle
     * (0,0), first (1,0) and last (0,1), this gives 90 - 0 = 90 degrees.
     */
    private double getAngle(PoseLandmark firstPoint, PoseLandmark midPoint, PoseLandmark lastPoint) {
        double result =
                Math.toDegrees(
                        Math.atan2(lastPoint.getPosition().y - midPoint.getPosition().y,
                                lastPoint.getPosition().x - midPoint.getPosition().x)
                                - Math.atan2(firstPoint.getPosition().y - midPoint.getPosition().y,
                                firstPoint.getPosition().x - midPoint.getPosition().x)
                );

        result = Math.abs(result); // Angle should never be negative
        // A raw difference of 340 degrees becomes 20, the same joint measured the short way round.
        if (result > 180) result = (360.0 - result); // Keep the angle within 0 to 180 degrees

        return result;
    }
}
