// Stand-in for play-services-fitness's LocalDataSet (Local Recording API; the library is not served):
// the points of one type that a local read returned.
package com.google.android.gms.fitness.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class LocalDataSet {
    private final LocalDataType dataType;
    private final List<LocalDataPoint> dataPoints;

    private LocalDataSet(LocalDataType dataType, List<LocalDataPoint> dataPoints) {
        this.dataType = dataType;
        this.dataPoints = Collections.unmodifiableList(dataPoints);
    }

    /** Stand-in only: a set of the stored points of that type. */
    public static LocalDataSet of(LocalDataType dataType, List<DataPoint> points) {
        List<LocalDataPoint> localPoints = new ArrayList<>();
        for (DataPoint point : points) {
            localPoints.add(new LocalDataPoint(dataType, point));
        }
        return new LocalDataSet(dataType, localPoints);
    }

    public LocalDataType getDataType() {
        return dataType;
    }

    public List<LocalDataPoint> getDataPoints() {
        return dataPoints;
    }
}
