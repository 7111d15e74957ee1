// Stand-in for the Samsung Health Data SDK's HealthDataResolver (the SDK is not had here): aggregate
// reads of the step counts the Samsung Health app holds (SamsungHealthApp). Reading needs the store
// connected and the user's read permission for the data type.
package com.samsung.android.sdk.healthdata;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Handler;

import androidx.annotation.Nullable;

public class HealthDataResolver {
    private final HealthDataStore store;

    public HealthDataResolver(HealthDataStore store, @Nullable Handler handler) {
        this.store = store;
    }

    public HealthResultHolder<AggregateResult> aggregate(AggregateRequest request) {
        store.checkConnected();
        if (!SamsungHealthApp.isGranted(new HealthPermissionManager.PermissionKey(request.dataType,
                HealthPermissionManager.PermissionType.READ))) {
            throw new SecurityException("No read permission for " + request.dataType);
        }
        MatrixCursor cursor = new MatrixCursor(new String[]{request.alias});
        if (HealthConstants.StepCount.HEALTH_DATA_TYPE.equals(request.dataType)
                && HealthConstants.StepCount.COUNT.equals(request.property)) {
            cursor.addRow(new Object[]{SamsungHealthApp.sumStepsInLocalRange(request.start, request.end)});
        }
        return new HealthResultHolder<>(new AggregateResult(cursor));
    }

    /** A sum of one property over the records whose local start time lies in [start, end). */
    public static class AggregateRequest {
        public enum AggregateFunction {
            SUM
        }

        private final String dataType;
        private final String property;
        private final String alias;
        private final long start;
        private final long end;

        private AggregateRequest(Builder builder) {
            dataType = builder.dataType;
            property = builder.property;
            alias = builder.alias;
            start = builder.start;
            end = builder.end;
        }

        public static class Builder {
            private String dataType;
            private String property;
            private String alias;
            private long start;
            private long end;

            public Builder setDataType(String dataType) {
                this.dataType = dataType;
                return this;
            }

            public Builder addFunction(AggregateFunction function, String property, String alias) {
                this.property = property;
                this.alias = alias;
                return this;
            }

            /** Local times: the records' start time plus their time offset. */
            public Builder setLocalTimeRange(String startTimeProperty, String timeOffsetProperty,
                                             long start, long end) {
                this.start = start;
                this.end = end;
                return this;
            }

            public AggregateRequest build() {
                if (dataType == null || property == null || alias == null || end < start) {
                    throw new IllegalStateException("Set a data type, a function and a time range");
                }
                return new AggregateRequest(this);
            }
        }
    }

    public static class AggregateResult {
        private final Cursor cursor;

        AggregateResult(Cursor cursor) {
            this.cursor = cursor;
        }

        /** One row with the aggregate under its alias; no row for a type the app does not sum. */
        public Cursor getResultCursor() {
            return cursor;
        }

        public void close() {
            cursor.close();
        }
    }
}
