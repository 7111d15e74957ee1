package com.galvotec.walkiiapp.com.galvotec.walkiiapp.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.health.connect.client.HealthConnectStore;
import androidx.health.connect.client.records.StepsRecord;
import androidx.health.connect.client.records.metadata.DataOrigin;
import androidx.health.connect.client.records.metadata.Metadata;

import com.galvotec.walkiiapp.main.healthconnect.HealthConnectManager;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The older Health Connect screen: it sums today's step records once both step permissions are held. */
@RunWith(RobolectricTestRunner.class)
public class MyHealthConnectActivityTest {
    @After
    public void tearDown() {
        HealthConnectStore.clear();
    }

    /** The screen's sums, as it logs them. */
    private static List<String> totals() {
        List<String> totals = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("DDW")) {
            if (item.msg.startsWith("totalsteps=")) totals.add(item.msg);
        }
        return totals;
    }

    /** Job 16: with read and write granted the screen adds up today's records; without them it reads nothing. */
    @Test
    public void sumsTodaysStepsOnlyWithBothPermissions() throws Exception {
        Instant start = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant();
        for (long count : new long[] {700, 300}) {
            Metadata metadata = new Metadata(Metadata.RECORDING_METHOD_AUTOMATICALLY_RECORDED, "r" + count,
                    new DataOrigin("com.phone.steps"), Instant.EPOCH, null, 0, null);
            HealthConnectStore.insert(new StepsRecord(start.plusMillis(count), null, start.plusMillis(count + 60), null, count, metadata));
        }
        Robolectric.buildActivity(MyHealthConnectActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(), totals());

        HealthConnectStore.grant(HealthConnectManager.Companion.getPERMISSIONS());
        Robolectric.buildActivity(MyHealthConnectActivity.class).setup();
        for (int i = 0; i < 100 && totals().isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(List.of("totalsteps=1000"), totals());
    }
}
