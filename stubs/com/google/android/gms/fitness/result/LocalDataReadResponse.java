// Stand-in for play-services-fitness's LocalDataReadResponse (Local Recording API; the library is not
// served): what a LocalRecordingClient read completes with.
package com.google.android.gms.fitness.result;

import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.LocalDataSet;
import com.google.android.gms.fitness.data.LocalDataType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public final class LocalDataReadResponse {
    private final Map<LocalDataType, LocalDataSet> dataSets;

    public LocalDataReadResponse(Map<LocalDataType, LocalDataSet> dataSets) {
        this.dataSets = new LinkedHashMap<>(dataSets);
    }

    /** The points read of that type; an empty set when the request did not read it. */
    public LocalDataSet getDataSet(LocalDataType dataType) {
        LocalDataSet dataSet = dataSets.get(dataType);
        return dataSet != null ? dataSet : LocalDataSet.of(dataType, new ArrayList<DataPoint>());
    }
}
