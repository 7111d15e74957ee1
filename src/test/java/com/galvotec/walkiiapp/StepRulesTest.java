/*
 * Builds one-minute step records that differ only in data origin, recording method, count and
 * start minute, then feeds them to the CommonKt functions. One test checks which records
 * getMaxSingleSource leaves out of the day's count. The other pins the history period that
 * getHistoryPeriod returns for three holder numbers.
 */
package com.galvotec.walkiiapp;

import static org.junit.Assert.assertEquals;

import androidx.health.connect.client.records.StepsRecord;
import androidx.health.connect.client.records.metadata.DataOrigin;
import androidx.health.connect.client.records.metadata.Metadata;

import com.galvotec.walkiiapp.com.rinnii.walk.tool.ParaData;

import java.time.Instant;
import java.time.Period;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Common.kt's rules for counting the day's steps and for how far back a holder's history goes. */
@RunWith(RobolectricTestRunner.class)
public class StepRulesTest {
    /**
     * Each record starts the given number of minutes after 08:00 UTC on one fixed day and lasts
     * one minute; minute 10, for example, gives 08:10 to 08:11.
     */
    private static StepsRecord record(String origin, int method, long count, int minute) {
        Instant start = Instant.parse("2026-12-16T08:00:00Z").plusSeconds(minute * 60L);
        Metadata metadata = new Metadata(method, "", new DataOrigin(origin), Instant.EPOCH, null, 0, null);
        return new StepsRecord(start, null, start.plusSeconds(60), null, count, metadata);
    }

    @Test
    public void manualEntriesAndBugListSourcesNeverCount() {
        // The 9000 is left out because it is a manual entry. The 8000 is left out although its
        // origin is upper-cased: had it counted, the largest source would be 8000 and not 120. So
        // the match against ParaData.bugList ignores case.
        List<StepsRecord> records = Arrays.asList(
                record("com.phone.steps", Metadata.RECORDING_METHOD_MANUAL_ENTRY, 9000, 0),
                record(ParaData.bugList[0].toUpperCase(), Metadata.RECORDING_METHOD_AUTOMATICALLY_RECORDED, 8000, 5),
                record("com.watch.steps", Metadata.RECORDING_METHOD_AUTOMATICALLY_RECORDED, 120, 10));
        assertEquals(120, CommonKt.getMaxSingleSource(records));
        // With only the manual entry there is no source left, so the result is 0, not 9000.
        assertEquals(0, CommonKt.getMaxSingleSource(Arrays.asList(records.get(0))));
    }

    @Test
    public void historyPeriodDependsOnTheMissionHolder() {
        // Holder 76 gets one day, holder 1581 gets fourteen, and holder 3 falls to seven days.
        assertEquals(Period.ofDays(1), CommonKt.getHistoryPeriod(76));
        assertEquals(Period.ofDays(14), CommonKt.getHistoryPeriod(1581));
        assertEquals(Period.ofDays(7), CommonKt.getHistoryPeriod(3));
    }
}
