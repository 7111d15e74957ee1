// Stand-in for play-services-fitness's DataReadRequest (the library is not served): which types to read
// raw or aggregated, over which time range, and the bucket length for aggregates.
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.DataType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public final class DataReadRequest {
    private final List<DataType> dataTypes;
    private final Map<DataType, DataType> aggregates;
    private final long startMillis;
    private final long endMillis;
    private final long bucketMillis;

    private DataReadRequest(Builder builder) {
        dataTypes = Collections.unmodifiableList(new ArrayList<>(builder.dataTypes));
        aggregates = Collections.unmodifiableMap(new LinkedHashMap<>(builder.aggregates));
        startMillis = builder.startMillis;
        endMillis = builder.endMillis;
        bucketMillis = builder.bucketMillis;
    }

    /** The types read point by point. */
    public List<DataType> getDataTypes() {
        return dataTypes;
    }

    /** Input type to output type of each aggregate. */
    public Map<DataType, DataType> getAggregates() {
        return aggregates;
    }

    public long getStartTime(TimeUnit unit) {
        return unit.convert(startMillis, TimeUnit.MILLISECONDS);
    }

    public long getEndTime(TimeUnit unit) {
        return unit.convert(endMillis, TimeUnit.MILLISECONDS);
    }

    /** Bucket length in milliseconds; 0 when the request has no buckets. */
    public long getBucketDurationMillis() {
        return bucketMillis;
    }

    public static final class Builder {
        private final List<DataType> dataTypes = new ArrayList<>();
        private final Map<DataType, DataType> aggregates = new LinkedHashMap<>();
        private long startMillis;
        private long endMillis;
        private long bucketMillis;

        public Builder read(DataType dataType) {
            if (!dataTypes.contains(dataType)) {
                dataTypes.add(dataType);
            }
            return this;
        }

        /**
         * The output type is stored as given, with no check that it fits the input type, and one
         * type may be both read and aggregated; the library rejects both.
         */
        public Builder aggregate(DataType inputType, DataType outputType) {
            aggregates.put(inputType, outputType);
            return this;
        }

        public Builder setTimeRange(long start, long end, TimeUnit unit) {
            startMillis = unit.toMillis(start);
            endMillis = unit.toMillis(end);
            return this;
        }

        /**
         * A later call replaces the length, and a zero or negative length is caught only in build
         * and only when aggregates exist; the library rejects both at this call.
         */
        public Builder bucketByTime(int duration, TimeUnit unit) {
            bucketMillis = unit.toMillis(duration);
            return this;
        }

        public DataReadRequest build() {
            if (startMillis <= 0 || endMillis < startMillis) {
                throw new IllegalStateException("Invalid time range: set a start before the end");
            }
            if (dataTypes.isEmpty() && aggregates.isEmpty()) {
                throw new IllegalStateException("Nothing to read: add a read or an aggregate");
            }
            if (!aggregates.isEmpty() && bucketMillis <= 0) {
                throw new IllegalStateException("An aggregate needs buckets");
            }
            if (bucketMillis > 0 && aggregates.isEmpty()) {
                throw new IllegalStateException("Buckets need an aggregate");
            }
            return new DataReadRequest(this);
        }
    }
}
