// Stand-in for play-services-fitness's LocalDataPoint (Local Recording API; the library is not served):
// a point the phone recorded itself.
package com.google.android.gms.fitness.data;

import java.util.concurrent.TimeUnit;

public final class LocalDataPoint {
    private final LocalDataType dataType;
    private final DataPoint point;

    LocalDataPoint(LocalDataType dataType, DataPoint point) {
        this.dataType = dataType;
        this.point = point;
    }

    public LocalDataType getDataType() {
        return dataType;
    }

    public LocalValue getValue(LocalField field) {
        return new LocalValue(point.getValue(field.toField()));
    }

    public long getStartTime(TimeUnit unit) {
        return point.getStartTime(unit);
    }

    public long getEndTime(TimeUnit unit) {
        return point.getEndTime(unit);
    }
}
