package com.google.mlkit.vision.pose.accurate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.google.mlkit.vision.pose.PoseDetectorOptionsBase;

import java.util.concurrent.Executor;

import org.junit.Test;

/** The accurate options fix the person-detector and full-landmark models on every build. */
public class AccuratePoseDetectorOptionsTest {
    @Test
    public void buildKeepsTheChainedSettingsAndNamesTheAccurateModels() {
        Executor executor = Runnable::run;
        AccuratePoseDetectorOptions options = new AccuratePoseDetectorOptions.Builder()
                .setDetectorMode(PoseDetectorOptionsBase.SINGLE_IMAGE_MODE)
                .setExecutor(executor)
                .build();

        assertEquals(PoseDetectorOptionsBase.SINGLE_IMAGE_MODE, options.getDetectorMode());
        assertSame(executor, options.getExecutor());
        assertEquals("mlkit_pose/pose_person_detector_f16.tflite", options.getPersonDetectorModelPath());
        assertEquals("mlkit_pose/pose_landmark_detector_full_f16.tflite", options.getLandmarkModelPath());
    }
}
