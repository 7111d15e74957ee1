// Stand-in for play-services-fitness's DataReadResult (the library is not served): the data sets and
// buckets that a read found in the device store.
package com.google.android.gms.fitness.result;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class DataReadResult implements Result {
    private final Map<DataType, DataSet> dataSets;
    private final List<Bucket> buckets;
    private final Status status;

    public DataReadResult(Map<DataType, DataSet> dataSets, List<Bucket> buckets, Status status) {
        this.dataSets = new LinkedHashMap<>(dataSets);
        this.buckets = Collections.unmodifiableList(new ArrayList<>(buckets));
        this.status = status;
    }

    /** The points read of that type; an empty set when the request did not read it. */
    public DataSet getDataSet(DataType dataType) {
        DataSet dataSet = dataSets.get(dataType);
        return dataSet != null ? dataSet : new DataSet(dataType, new ArrayList<DataPoint>());
    }

    public List<Bucket> getBuckets() {
        return buckets;
    }

    @Override
    public Status getStatus() {
        return status;
    }
}
