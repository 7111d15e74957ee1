/*
 * Runs readStepsRecordFlow against a client that answers every read with a fixed list of records.
 * It takes the flow's first emission and checks the per-day providers. The test expects one
 * provider per day from the start of the period to endTime, oldest first. Each day's steps are the
 * largest total among its sources, leaving out records after endTime and those from the ignored
 * package.
 */
package com.galvotec.walkiiapp.api.healthconnect;

import static org.junit.Assert.assertEquals;

import androidx.health.connect.client.HealthConnectClient;
import androidx.health.connect.client.records.StepsRecord;
import androidx.health.connect.client.records.metadata.DataOrigin;
import androidx.health.connect.client.records.metadata.Metadata;
import androidx.health.connect.client.response.ReadRecordsResponse;

import com.galvotec.walkiiapp.data.StepCalculateProvider;

import java.lang.reflect.Proxy;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.Period;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.flow.FlowKt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** HealthConnectApi.kt reads the stored step records of Health Connect into one provider per day. */
@RunWith(RobolectricTestRunner.class)
public class HealthConnectApiTest {
    /**
     * Local times go through the system default zone, so the day boundaries the test expects line
     * up with the Date values the providers hold.
     */
    private static Instant at(LocalDateTime time) {
        return time.atZone(ZoneId.systemDefault()).toInstant();
    }

    private static StepsRecord record(String origin, LocalDateTime start, long count) {
        // Origin plus start time gives each record its own metadata id.
        Metadata metadata = new Metadata(Metadata.RECORDING_METHOD_AUTOMATICALLY_RECORDED, origin + start,
                new DataOrigin(origin), Instant.EPOCH, null, 0, null);
        return new StepsRecord(at(start), null, at(start.plusMinutes(1)), null, count, metadata);
    }

    /** A Health Connect holding the given records: every read returns them in one page. */
    private static HealthConnectClient store(List<StepsRecord> records) {
        // A dynamic proxy implements the client interface. Any call other than readRecords throws
        // UnsupportedOperationException, so the test fails if the code under test asks for
        // anything else.
        return (HealthConnectClient) Proxy.newProxyInstance(HealthConnectClient.class.getClassLoader(),
                new Class<?>[] {HealthConnectClient.class}, (proxy, method, args) -> {
                    if (!method.getName().equals("readRecords")) throw new UnsupportedOperationException(method.getName());
                    // A null page token means the reader sees the whole list as a single, final
                    // page.
                    return new ReadRecordsResponse<>(records, null);
                });
    }

    @Test
    public void eachDayGetsTheLargestSingleSourceTotalOldestDayFirst() throws Exception {
        LocalDateTime dayBefore = LocalDateTime.of(2025, 6, 10, 0, 0);
        LocalDateTime today = dayBefore.plusDays(1);
        LocalDateTime endTime = today.withHour(12);
        // On the day before, the phone has 300 + 200 = 500 against the watch's 400, so 500 wins.
        // Today the 9000 and the 13:00 record are left out, so the watch's 700 wins.
        HealthConnectClient client = store(Arrays.asList(
                record("com.phone.steps", dayBefore.withHour(9), 300),
                record("com.phone.steps", dayBefore.withHour(10), 200),
                record("com.watch.steps", dayBefore.withHour(11), 400),
                record("com.mc.simplehealth", today.withHour(8), 9000),
                record("com.watch.steps", today.withHour(9), 700),
                record("com.phone.steps", endTime.plusHours(1), 5000)));

        // Passing the continuation lets Java call the suspending first(), and runBlocking waits
        // for the flow's first list of days.
        List<StepCalculateProvider> days = BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, continuation) -> FlowKt.first(
                        HealthConnectApiKt.readStepsRecordFlow(client, endTime, Period.ofDays(1)), continuation));

        assertEquals(2, days.size());
        assertEquals(Date.from(at(dayBefore)), days.get(0).getDate());
        assertEquals(500, days.get(0).getSteps());
        assertEquals(Date.from(at(today)), days.get(1).getDate());
        // The ignored package and the record after endTime count for nothing.
        assertEquals(700, days.get(1).getSteps());
        // The day's detail list has one entry, since the winning 700 comes from a single record.
        assertEquals(1, days.get(1).getWalkingInfoDetailList().size());
    }
}
