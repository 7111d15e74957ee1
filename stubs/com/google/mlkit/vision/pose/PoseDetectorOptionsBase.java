// Stand-in for ML Kit pose detection's PoseDetectorOptionsBase (com.google.mlkit:pose-detection-common
// is not served): the builder calls the app makes; no model runs here, so the options hold nothing.
package com.google.mlkit.vision.pose;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.concurrent.Executor;

public abstract class PoseDetectorOptionsBase {
    public static final int STREAM_MODE = 1;

    @Retention(RetentionPolicy.CLASS)
    @IntDef({STREAM_MODE})
    public @interface DetectorMode {
    }

    protected PoseDetectorOptionsBase(@NonNull Builder<?> builder) {
    }

    public abstract static class Builder<B extends Builder<B>> {
        @NonNull
        public abstract PoseDetectorOptionsBase build();

        @NonNull
        public B setDetectorMode(@DetectorMode int detectorMode) {
            return self();
        }

        @NonNull
        public B setExecutor(@NonNull Executor executor) {
            return self();
        }

        /** The model files (asset paths) an options class names for its detector. */
        @NonNull
        protected B setModelInfo(boolean flag, @NonNull String personDetectorModelPath,
                                 @NonNull String landmarkModelPath) {
            return self();
        }

        @SuppressWarnings("unchecked")
        private B self() {
            return (B) this;
        }
    }
}
