// Stand-in for ML Kit pose detection's default PoseDetectorOptions (com.google.mlkit:pose-detection is
// not served): options with the base model.
package com.google.mlkit.vision.pose.defaults;

import androidx.annotation.NonNull;

import com.google.mlkit.vision.pose.PoseDetectorOptionsBase;

public final class PoseDetectorOptions extends PoseDetectorOptionsBase {
    private PoseDetectorOptions(Builder builder) {
        super(builder);
    }

    public static final class Builder extends PoseDetectorOptionsBase.Builder<Builder> {
        @NonNull
        @Override
        public PoseDetectorOptions build() {
            return new PoseDetectorOptions(this);
        }
    }
}
