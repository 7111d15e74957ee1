// Stand-in for the Samsung Health Data SDK's HealthConstants (the SDK is not had here): the names of the
// step-count data type and its properties.
package com.samsung.android.sdk.healthdata;

public final class HealthConstants {
    private HealthConstants() {
    }

    public static final class StepCount {
        public static final String HEALTH_DATA_TYPE = "com.samsung.health.step_count";
        public static final String COUNT = "count";
        public static final String START_TIME = "start_time";
        public static final String TIME_OFFSET = "time_offset";

        private StepCount() {
        }
    }
}
