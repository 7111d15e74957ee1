// Stand-in for play-services-fitness's DataPoint (the library is not served): values of one data type
// over a time interval, from one data source.
package com.google.android.gms.fitness.data;

import androidx.annotation.Nullable;

import java.util.concurrent.TimeUnit;

public final class DataPoint {
    private final DataType dataType;
    private final long startMillis;
    private final long endMillis;
    private final Value[] values;
    private final DataSource originalDataSource;

    /** A point of a one-field type, e.g. a step delta; appPackageName null means the phone's own sensor. */
    public static DataPoint create(DataType dataType, long start, long end, TimeUnit unit, Number value,
                                   @Nullable String appPackageName, @Nullable String streamName) {
        Field field = dataType.getFields().get(0);
        return new DataPoint(dataType, unit.toMillis(start), unit.toMillis(end),
                new Value[]{new Value(field.getFormat(), value)}, new DataSource(appPackageName, streamName));
    }

    private DataPoint(DataType dataType, long startMillis, long endMillis, Value[] values, DataSource source) {
        if (endMillis < startMillis) {
            throw new IllegalArgumentException("end before start");
        }
        this.dataType = dataType;
        this.startMillis = startMillis;
        this.endMillis = endMillis;
        this.values = values;
        this.originalDataSource = source;
    }

    public DataType getDataType() {
        return dataType;
    }

    public Value getValue(Field field) {
        int index = dataType.getFields().indexOf(field);
        if (index < 0) {
            throw new IllegalArgumentException(field + " is not a field of " + dataType);
        }
        return values[index];
    }

    public long getStartTime(TimeUnit unit) {
        return unit.convert(startMillis, TimeUnit.MILLISECONDS);
    }

    public long getEndTime(TimeUnit unit) {
        return unit.convert(endMillis, TimeUnit.MILLISECONDS);
    }

    public DataSource getOriginalDataSource() {
        return originalDataSource;
    }
}
