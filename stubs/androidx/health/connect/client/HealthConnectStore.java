// Stand-in for the phone's Health Connect service (a service of the phone that can't be had under
// Robolectric). It keeps the step records written on this device and the permissions the user granted
// this app, and answers the client calls the app makes from them: step records by time range in pages,
// the step total of a range and the granted permissions. A run or test fills it with insert() and grant();
// the host (src/test/java/androidx/health/connect/client/ShadowHealthConnectClient.java) reports Health
// Connect as available and hands out client() where the app calls HealthConnectClient.getOrCreate.
package androidx.health.connect.client;

import androidx.health.connect.client.aggregate.AggregationResult;
import androidx.health.connect.client.records.Record;
import androidx.health.connect.client.records.StepsRecord;
import androidx.health.connect.client.request.AggregateGroupByDurationRequest;
import androidx.health.connect.client.request.AggregateGroupByPeriodRequest;
import androidx.health.connect.client.request.AggregateRequest;
import androidx.health.connect.client.request.ChangesTokenRequest;
import androidx.health.connect.client.request.ReadRecordsRequest;
import androidx.health.connect.client.response.InsertRecordsResponse;
import androidx.health.connect.client.response.ReadRecordsResponse;
import androidx.health.connect.client.time.TimeRangeFilter;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.reflect.KClass;

public final class HealthConnectStore implements HealthConnectClient, PermissionController {
    private static final List<StepsRecord> records = new ArrayList<>();
    private static final Set<String> granted = new HashSet<>();
    private static final HealthConnectStore client = new HealthConnectStore();

    private HealthConnectStore() {
    }

    public static HealthConnectStore client() {
        return client;
    }

    public static synchronized void insert(StepsRecord record) {
        records.add(record);
    }

    public static synchronized void grant(Set<String> permissions) {
        granted.addAll(permissions);
    }

    /** Empties the store and takes back every permission. */
    public static synchronized void clear() {
        records.clear();
        granted.clear();
    }

    private static Instant instant(Instant at, LocalDateTime local) {
        return at != null ? at : local == null ? null : local.atZone(ZoneId.systemDefault()).toInstant();
    }

    /** The step records that start within the filter's range, oldest first. */
    private static synchronized List<StepsRecord> stepsIn(TimeRangeFilter filter) {
        Instant start = instant(filter.getStartTime(), filter.getLocalStartTime());
        Instant end = instant(filter.getEndTime(), filter.getLocalEndTime());
        List<StepsRecord> found = new ArrayList<>();
        for (StepsRecord record : records) {
            if ((start == null || !record.getStartTime().isBefore(start))
                    && (end == null || record.getStartTime().isBefore(end))) {
                found.add(record);
            }
        }
        found.sort(Comparator.comparing(StepsRecord::getStartTime));
        return found;
    }

    private static synchronized void checkGranted(String permission) {
        if (!granted.contains(permission)) throw new SecurityException("Caller doesn't have " + permission);
    }

    @Override
    public PermissionController getPermissionController() {
        return this;
    }

    /** Under the class lock, like grant() and clear(), which write the same static set. */
    @Override
    public Object getGrantedPermissions(Continuation<? super Set<String>> continuation) {
        synchronized (HealthConnectStore.class) {
            return new LinkedHashSet<>(granted);
        }
    }

    @Override
    public Object revokeAllPermissions(Continuation<? super Unit> continuation) {
        // The real PermissionController revokes the app's permissions here; this stub only throws,
        // and grants last until clear().
        throw new UnsupportedOperationException("revokeAllPermissions");
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Record> Object readRecords(ReadRecordsRequest<T> request,
            Continuation<? super ReadRecordsResponse<T>> continuation) {
        // A request for any other record type gets an empty page with no permission check, where
        // Health Connect refuses reads the app holds no permission for; the request's data-origin
        // filter is also ignored.
        if (!StepsRecord.class.equals(kotlin.jvm.JvmClassMappingKt.getJavaClass(request.getRecordType()))) {
            return new ReadRecordsResponse<T>(Collections.emptyList(), null);
        }
        checkGranted("android.permission.health.READ_STEPS");
        List<StepsRecord> found = stepsIn(request.getTimeRangeFilter());
        if (!request.getAscendingOrder()) Collections.reverse(found);
        int from = request.getPageToken() == null ? 0 : Integer.parseInt(request.getPageToken());
        int to = Math.min(found.size(), from + request.getPageSize());
        String next = to < found.size() ? String.valueOf(to) : null;
        return new ReadRecordsResponse<T>((List<T>) new ArrayList<>(found.subList(from, to)), next);
    }

    @Override
    public Object aggregate(AggregateRequest request, Continuation<? super AggregationResult> continuation) {
        // Unlike the real aggregate, which answers each metric the request names, this returns
        // only the step total, summed over records that start in the range, and checks only the
        // steps permission.
        checkGranted("android.permission.health.READ_STEPS");
        long total = 0;
        for (StepsRecord record : stepsIn(request.getTimeRangeFilter$connect_client_release())) {
            total += record.getCount();
        }
        Map<String, Long> longs = new HashMap<>();
        longs.put(StepsRecord.COUNT_TOTAL.getMetricKey(), total);
        return new AggregationResult(longs, new HashMap<>(), new HashSet<>());
    }

    @Override
    public Object insertRecords(List<? extends Record> list, Continuation<? super InsertRecordsResponse> continuation) {
        // The writing, deleting, single-record, grouped-aggregate and change-token calls from here
        // down all throw, where the real client carries them out.
        throw new UnsupportedOperationException("insertRecords");
    }

    @Override
    public Object updateRecords(List<? extends Record> list, Continuation<? super Unit> continuation) {
        throw new UnsupportedOperationException("updateRecords");
    }

    @Override
    public Object deleteRecords(KClass<? extends Record> type, List<String> ids, List<String> clientIds,
            Continuation<? super Unit> continuation) {
        throw new UnsupportedOperationException("deleteRecords");
    }

    @Override
    public Object deleteRecords(KClass<? extends Record> type, TimeRangeFilter filter,
            Continuation<? super Unit> continuation) {
        throw new UnsupportedOperationException("deleteRecords");
    }

    @Override
    public <T extends Record> Object readRecord(KClass<T> type, String id,
            Continuation<? super androidx.health.connect.client.response.ReadRecordResponse<T>> continuation) {
        throw new UnsupportedOperationException("readRecord");
    }

    @Override
    public Object aggregateGroupByDuration(AggregateGroupByDurationRequest request, Continuation continuation) {
        throw new UnsupportedOperationException("aggregateGroupByDuration");
    }

    @Override
    public Object aggregateGroupByPeriod(AggregateGroupByPeriodRequest request, Continuation continuation) {
        throw new UnsupportedOperationException("aggregateGroupByPeriod");
    }

    @Override
    public Object getChangesToken(ChangesTokenRequest request, Continuation<? super String> continuation) {
        throw new UnsupportedOperationException("getChangesToken");
    }

    @Override
    public Object getChanges(String token, Continuation continuation) {
        throw new UnsupportedOperationException("getChanges");
    }
}
