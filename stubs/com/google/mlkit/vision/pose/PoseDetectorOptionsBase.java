// Stand-in for ML Kit pose detection's PoseDetectorOptionsBase (com.google.mlkit:pose-detection-common
// is not served): detector mode, executor and the model files that a builder sets.
package com.google.mlkit.vision.pose;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.concurrent.Executor;

public abstract class PoseDetectorOptionsBase {
    public static final int STREAM_MODE = 1;
    public static final int SINGLE_IMAGE_MODE = 2;

    @Retention(RetentionPolicy.CLASS)
    @IntDef({STREAM_MODE, SINGLE_IMAGE_MODE})
    public @interface DetectorMode {
    }

    private final int detectorMode;
    private final Executor executor;
    private final String personDetectorModelPath;
    private final String landmarkModelPath;

    protected PoseDetectorOptionsBase(@NonNull Builder<?> builder) {
        detectorMode = builder.detectorMode;
        executor = builder.executor;
        personDetectorModelPath = builder.personDetectorModelPath;
        landmarkModelPath = builder.landmarkModelPath;
    }

    public int getDetectorMode() {
        return detectorMode;
    }

    @Nullable
    public Executor getExecutor() {
        return executor;
    }

    @Nullable
    public String getPersonDetectorModelPath() {
        return personDetectorModelPath;
    }

    @Nullable
    public String getLandmarkModelPath() {
        return landmarkModelPath;
    }

    public abstract static class Builder<B extends Builder<B>> {
        private int detectorMode = STREAM_MODE;
        private Executor executor;
        private String personDetectorModelPath;
        private String landmarkModelPath;

        @NonNull
        public abstract PoseDetectorOptionsBase build();

        @NonNull
        public B setDetectorMode(@DetectorMode int detectorMode) {
            this.detectorMode = detectorMode;
            return self();
        }

        @NonNull
        public B setExecutor(@NonNull Executor executor) {
            this.executor = executor;
            return self();
        }

        /** The model files (asset paths) an options class names for its detector; the flag is not used here. */
        @NonNull
        protected B setModelInfo(boolean flag, @NonNull String personDetectorModelPath,
                                 @NonNull String landmarkModelPath) {
            this.personDetectorModelPath = personDetectorModelPath;
            this.landmarkModelPath = landmarkModelPath;
            return self();
        }

        @SuppressWarnings("unchecked")
        private B self() {
            return (B) this;
        }
    }
}
