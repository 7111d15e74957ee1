/*
 * Checks that step counts written to the Health Connect test store reach the history list and the
 * day detail chart. setUp starts the backend from the seed and signs in account 1, then empties
 * the store and grants only the step read permission. tearDown stops the backend and empties the
 * store again, so no records reach the next test. steps inserts one-minute records, while waitFor
 * and hour turn the asynchronous screens into plain assertions.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import androidx.health.connect.client.HealthConnectStore;
import androidx.health.connect.client.permission.HealthPermission;
import androidx.health.connect.client.records.StepsRecord;
import androidx.health.connect.client.records.metadata.DataOrigin;
import androidx.health.connect.client.records.metadata.Metadata;

import com.galvotec.walkiiapp.BackendScreens;
import com.galvotec.walkiiapp.R;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.main.MissionRecordDetailActivity;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.io.OutputStream;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import backend.Backend;
import kotlin.jvm.JvmClassMappingKt;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Step history by day (HistoryActivity) and a day's detail (MissionRecordDetailActivity) read from Health Connect. */
@RunWith(RobolectricTestRunner.class)
public class HistoryActivityTest {
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = BackendScreens.start(BackendScreens.SEED, OutputStream.nullOutputStream());
        BackendScreens.signIn(backend, 1);
        HealthConnectStore.clear();
        HealthConnectStore.grant(Collections.singleton(
                HealthPermission.getReadPermission(JvmClassMappingKt.getKotlinClass(StepsRecord.class))));
    }

    @After
    public void tearDown() {
        backend.stop();
        HealthConnectStore.clear();
    }

    private static void steps(LocalDateTime start, long count) {
        // The local time is turned into an instant through the system default zone.
        Instant at = start.atZone(ZoneId.systemDefault()).toInstant();
        // The client record id is built from the start time, so each inserted record gets its own
        // id.
        Metadata metadata = new Metadata(Metadata.RECORDING_METHOD_AUTOMATICALLY_RECORDED, "r" + start,
                new DataOrigin("com.phone.steps"), Instant.EPOCH, null, 0, null);
        // Zone offsets are left null, and the record spans 60 seconds from its start, so a record
        // at 9:10 falls wholly within hour 9.
        HealthConnectStore.insert(new StepsRecord(at, null, at.plusSeconds(60), null, count, metadata));
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Runs up to 150 rounds, each advancing the looper clock 100 ms and sleeping 50 ms for
        // background threads: about 15 s simulated and 7.5 s real. The loop never fails on its
        // own; if the condition is never met, the caller's assertions fail instead.
        for (int i = 0; i < 150 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        // A final idle runs whatever the last round posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static float hour(BarChart chart, int hour) {
        float sum = 0;
        // Each data set adds its entry at the given index, taken to be the hour of day, so stacked
        // sets are summed into one total.
        for (IBarDataSet set : chart.getBarData().getDataSets()) sum += set.getEntryForIndex(hour).getY();
        return sum;
    }

    /** The history lists yesterday's steps; its row opens the day's detail, whose chart holds the steps of each hour. */
    @Test
    public void historyOpensTheDaysDetailWithItsHourlySteps() throws Exception {
        LocalDate yesterday = LocalDate.now().minusDays(1);
        steps(yesterday.atTime(9, 10), 2000);
        steps(yesterday.atTime(10, 20), 1500);
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        ListView list = history.findViewById(R.id.listView);
        // Waiting for the spinner to hide, as well as for two rows, keeps the click from landing
        // on a list that is still being filled.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() >= 2
                && history.findViewById(R.id.progressbar).getVisibility() != android.view.View.VISIBLE);

        // Rows run newest first: today, then yesterday.
        list.getOnItemClickListener().onItemClick(list, null, 1, 1);
        Intent detail = shadowOf(history).getNextStartedActivity();
        assertEquals(MissionRecordDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The expected value starts with a quote, as a JSON-encoded date string would.
        assertTrue(detail.getStringExtra("date").startsWith("\"" + yesterday));

        MissionRecordDetailActivity day = Robolectric.buildActivity(MissionRecordDetailActivity.class, detail).setup().get();
        BarChart chart = day.findViewById(R.id.barchat);
        waitFor(() -> chart.getBarData() != null);
        // 2000 steps at 9:10 and 1500 at 10:20 land in hours 9 and 10, and hour 11 stays empty.
        assertEquals(2000f, hour(chart, 9), 0f);
        assertEquals(1500f, hour(chart, 10), 0f);
        assertEquals(0f, hour(chart, 11), 0f);
    }
}
