/*
 * Options for the full pose landmark model. build registers the person-detector and full landmark
 * model asset paths before the options object is made. The overrides return this Builder rather
 * than the base type, so chained calls can still end in this build.
 */
package com.google.mlkit.vision.pose.accurate;

import androidx.annotation.NonNull;
import androidx.annotation.RecentlyNonNull;

import com.google.mlkit.vision.pose.PoseDetectorOptionsBase;

import java.util.concurrent.Executor;

public class AccuratePoseDetectorOptions extends PoseDetectorOptionsBase {
  public static class Builder extends PoseDetectorOptionsBase.Builder<Builder> {
    @Override
    @NonNull
    public AccuratePoseDetectorOptions build() {
      // The paths are asset paths under mlkit_pose; build sets them each time before creating the
      // options.
      super.setModelInfo(
          false,
          "mlkit_pose/pose_person_detector_f16.tflite",
          "mlkit_pose/pose_landmark_detector_full_f16.tflite");
      return new AccuratePoseDetectorOptions(this, null);
    }

    @Override
    @NonNull
    public Builder setDetectorMode(@DetectorMode int detectorMode) {
      return super.setDetectorMode(detectorMode);
    }

    @Override
    @NonNull
    public Builder setExecutor(@RecentlyNonNull Executor executor) {
      return super.setExecutor(executor);
    }
  }

  /** Internal constructor, do not use directly. This is used by the builder to create the object. */
  AccuratePoseDetectorOptions(Builder builder, zza unused) {
    super(builder);
  }
}
