// Stand-in for play-services-fitness's LocalDataReadRequest (the library is not served): the types and
// time range of a read from the phone's local recording.
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.LocalDataType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class LocalDataReadRequest {
    private final List<LocalDataType> dataTypes;
    private final long startMillis;
    private final long endMillis;

    private LocalDataReadRequest(Builder builder) {
        dataTypes = Collections.unmodifiableList(new ArrayList<>(builder.dataTypes));
        startMillis = builder.startMillis;
        endMillis = builder.endMillis;
    }

    public List<LocalDataType> getDataTypes() {
        return dataTypes;
    }

    public long getStartTime(TimeUnit unit) {
        return unit.convert(startMillis, TimeUnit.MILLISECONDS);
    }

    public long getEndTime(TimeUnit unit) {
        return unit.convert(endMillis, TimeUnit.MILLISECONDS);
    }

    /**
     * Only raw reads can be built here; the library's builder also has aggregate and bucketByTime,
     * which this stub lacks.
     */
    public static final class Builder {
        private final List<LocalDataType> dataTypes = new ArrayList<>();
        private long startMillis;
        private long endMillis;

        public Builder read(LocalDataType dataType) {
            if (!dataTypes.contains(dataType)) {
                dataTypes.add(dataType);
            }
            return this;
        }

        public Builder setTimeRange(long start, long end, TimeUnit unit) {
            startMillis = unit.toMillis(start);
            endMillis = unit.toMillis(end);
            return this;
        }

        public LocalDataReadRequest build() {
            if (startMillis <= 0 || endMillis < startMillis) {
                throw new IllegalStateException("Invalid time range: set a start before the end");
            }
            if (dataTypes.isEmpty()) {
                throw new IllegalStateException("Nothing to read: add a read");
            }
            return new LocalDataReadRequest(this);
        }
    }
}
