// Stand-in for play-services-fitness's DataReadResponse (the library is not served): what a
// HistoryClient read completes with.
package com.google.android.gms.fitness.result;

import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;

import java.util.List;

public final class DataReadResponse {
    private final DataReadResult result;

    public DataReadResponse(DataReadResult result) {
        this.result = result;
    }

    public DataSet getDataSet(DataType dataType) {
        return result.getDataSet(dataType);
    }

    public List<Bucket> getBuckets() {
        return result.getBuckets();
    }
}
