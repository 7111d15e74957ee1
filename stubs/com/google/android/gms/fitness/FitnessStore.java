// Stand-in for the phone's fitness data store behind play-services-fitness (Google Fit and the local
// recording store are services of the phone, not had here). It keeps the data points recorded on this
// device and answers read requests from them. A run or test fills it through insert(); the History API,
// the HistoryClient and the LocalRecordingClient all read from it.
package com.google.android.gms.fitness;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.data.LocalDataSet;
import com.google.android.gms.fitness.data.LocalDataType;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.request.LocalDataReadRequest;
import com.google.android.gms.fitness.result.DataReadResult;
import com.google.android.gms.fitness.result.LocalDataReadResponse;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public final class FitnessStore {
    private static final List<DataPoint> points = new ArrayList<>();

    private FitnessStore() {
    }

    /** Records a data point on the device (from the phone's sensors when it has no app package). */
    public static synchronized void insert(DataPoint point) {
        points.add(point);
    }

    public static synchronized void clear() {
        points.clear();
    }

    /** The stored points of a type whose start lies in [start, end), in order of start. */
    private static synchronized List<DataPoint> select(DataType type, long startMillis, long endMillis,
                                                       boolean phoneOnly) {
        List<DataPoint> selected = new ArrayList<>();
        for (DataPoint point : points) {
            long start = point.getStartTime(TimeUnit.MILLISECONDS);
            if (point.getDataType() == type && start >= startMillis && start < endMillis
                    && (!phoneOnly || point.getOriginalDataSource().getAppPackageName() == null)) {
                selected.add(point);
            }
        }
        selected.sort((a, b) -> Long.compare(a.getStartTime(TimeUnit.MILLISECONDS),
                b.getStartTime(TimeUnit.MILLISECONDS)));
        return selected;
    }

    static DataReadResult read(DataReadRequest request) {
        long start = request.getStartTime(TimeUnit.MILLISECONDS);
        long end = request.getEndTime(TimeUnit.MILLISECONDS);
        Map<DataType, DataSet> dataSets = new LinkedHashMap<>();
        for (DataType type : request.getDataTypes()) {
            dataSets.put(type, new DataSet(type, select(type, start, end, false)));
        }
        List<Bucket> buckets = new ArrayList<>();
        long length = request.getBucketDurationMillis();
        for (long bucketStart = start; length > 0 && bucketStart < end; bucketStart += length) {
            long bucketEnd = Math.min(bucketStart + length, end);
            List<DataSet> aggregated = new ArrayList<>();
            for (Map.Entry<DataType, DataType> aggregate : request.getAggregates().entrySet()) {
                aggregated.add(aggregate(aggregate.getValue(),
                        select(aggregate.getKey(), bucketStart, bucketEnd, false)));
            }
            buckets.add(new Bucket(bucketStart, bucketEnd, aggregated));
        }
        return new DataReadResult(dataSets, buckets, Status.RESULT_SUCCESS);
    }

    /**
     * One point holding the sum of the inputs over their whole span; no point when there are none.
     * The app aggregates step counts only, so the sum is of whole numbers.
     */
    private static DataSet aggregate(DataType outputType, List<DataPoint> inputs) {
        List<DataPoint> result = new ArrayList<>();
        if (!inputs.isEmpty()) {
            Field field = outputType.getFields().get(0);
            int sum = 0;
            long first = Long.MAX_VALUE;
            long last = Long.MIN_VALUE;
            for (DataPoint input : inputs) {
                sum += input.getValue(field).asInt();
                first = Math.min(first, input.getStartTime(TimeUnit.MILLISECONDS));
                last = Math.max(last, input.getEndTime(TimeUnit.MILLISECONDS));
            }
            result.add(DataPoint.create(outputType, first, last, TimeUnit.MILLISECONDS, sum, null, "aggregated"));
        }
        return new DataSet(outputType, result);
    }

    /** Local recording holds what the phone's own sensors recorded. */
    static LocalDataReadResponse readLocal(LocalDataReadRequest request) {
        long start = request.getStartTime(TimeUnit.MILLISECONDS);
        long end = request.getEndTime(TimeUnit.MILLISECONDS);
        Map<LocalDataType, LocalDataSet> dataSets = new LinkedHashMap<>();
        for (LocalDataType type : request.getDataTypes()) {
            dataSets.put(type, LocalDataSet.of(type, select(type.toDataType(), start, end, true)));
        }
        return new LocalDataReadResponse(dataSets);
    }
}
