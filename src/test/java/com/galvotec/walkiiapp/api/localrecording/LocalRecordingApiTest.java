/*
 * Checks readStepsRecordFlow against the local recording client. Step deltas are inserted into the
 * static FitnessStore, and the first list the flow emits is read back: one entry per day, oldest
 * first, each summed only up to the given end time. The store is cleared after each test so
 * inserted points do not carry over.
 */
package com.galvotec.walkiiapp.api.localrecording;

import static org.junit.Assert.assertEquals;

import com.galvotec.walkiiapp.data.StepCalculateProvider;
import com.google.android.gms.fitness.FitnessLocal;
import com.google.android.gms.fitness.FitnessStore;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataType;

import java.time.LocalDateTime;
import java.time.Period;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowKt;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The local-recording reader: one entry a day, oldest first, each day's steps summed from the phone's own sensor. */
@RunWith(RobolectricTestRunner.class)
public class LocalRecordingApiTest {
    /**
     * Uses the system zone, the same zone the expected day start is built in, so the test holds in
     * any time zone.
     */
    private static long at(LocalDateTime time) {
        return time.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    /**
     * Inserts one step-count delta covering ten minutes from start; every call here passes a null
     * package.
     */
    private static void steps(LocalDateTime start, int count, String appPackage) {
        FitnessStore.insert(DataPoint.create(DataType.TYPE_STEP_COUNT_DELTA, at(start), at(start.plusMinutes(10)),
                TimeUnit.MILLISECONDS, count, appPackage, null));
    }

    /**
     * FitnessStore is static, so without this a later test would also sum these points.
     */
    @After
    public void clear() {
        FitnessStore.clear();
    }

    @Test
    public void readsEachDayOfThePeriodFromThePhonesSensor() throws Exception {
        // The end time is 18:00, and a one-day period reaches back to the day before, which gives
        // two day entries.
        LocalDateTime today = LocalDateTime.of(2025, 6, 10, 18, 0);
        steps(today.minusDays(1).withHour(9), 1200, null);
        steps(today.minusDays(1).withHour(20), 300, null);
        steps(today.withHour(8), 2500, null);
        steps(today.withHour(19), 700, null);                // after the end time

        Flow<List<StepCalculateProvider>> flow = LocalRecordingApiKt.readStepsRecordFlow(
                FitnessLocal.getLocalRecordingClient(RuntimeEnvironment.getApplication()), today, Period.ofDays(1));
        // first takes only the flow's first emission, and runBlocking waits for it on the test
        // thread.
        List<StepCalculateProvider> days = BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, continuation) -> FlowKt.first(flow, continuation));

        // Yesterday is 1200 + 300 = 1500; today counts only the 08:00 delta of 2500, because the
        // 19:00 one starts after the 18:00 end.
        assertEquals(2, days.size());
        assertEquals(1500, days.get(0).getSteps());
        // A day's date is its start of day in the system zone, not the time of any sample.
        assertEquals(Date.from(today.minusDays(1).toLocalDate().atStartOfDay(ZoneId.systemDefault()).toInstant()),
                days.get(0).getDate());
        assertEquals(2500, days.get(1).getSteps());
    }
}
