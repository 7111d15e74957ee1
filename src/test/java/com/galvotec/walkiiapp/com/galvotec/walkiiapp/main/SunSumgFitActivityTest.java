/*
 * Checks SunSumgFitActivity's Samsung Health connection and StepCountReader's reading of today's
 * steps, with the SDK's behaviour set up through the SamsungHealthApp test helper (inserted step
 * counts, a forced connection error). Each test builds the activity, then idles the main looper so
 * that the posted connection and result callbacks run before the asserts. The helper's state is
 * reset after every test, so an error or inserted counts cannot leak into the next one.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import com.samsung.android.sdk.healthdata.HealthConnectionErrorResult;
import com.samsung.android.sdk.healthdata.HealthDataStore;
import com.samsung.android.sdk.healthdata.SamsungHealthApp;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Samsung Health steps: SunSumgFitActivity's connection and StepCountReader's read of the day's step trend. */
@RunWith(RobolectricTestRunner.class)
public class SunSumgFitActivityTest {
    @After
    public void tearDown() {
        // Clears the connection error and the inserted step counts set through SamsungHealthApp.
        SamsungHealthApp.reset();
    }

    private static long at(int hour, int minute) {
        // Epoch milliseconds of a clock time today in the system zone; at(0, 12) is 00:12 local
        // time today.
        return LocalDate.now().atTime(hour, minute).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    /** The screen connects and has the user grant the step reads; then the reader gets today's total and its ten-minute slots. */
    @Test
    public void readerGetsTodaysStepsAndTheirTenMinuteSlots() {
        // Runs the screen's own connect-and-grant flow first; idling lets its queued callbacks
        // finish.
        Robolectric.buildActivity(SunSumgFitActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // 1200 steps between 00:12 and 00:14, and 800 between 00:31 and 00:33.
        SamsungHealthApp.insertStepCount(at(0, 12), at(0, 14), 1200);
        SamsungHealthApp.insertStepCount(at(0, 31), at(0, 33), 800);
        List<Integer> counts = new ArrayList<>();
        List<StepCountReader.StepBinningData> slots = new ArrayList<>();
        // A one-slot array lets the anonymous listener refer to the store that is still being
        // constructed.
        HealthDataStore[] store = new HealthDataStore[1];
        store[0] = new HealthDataStore(RuntimeEnvironment.getApplication(), new HealthDataStore.ConnectionListener() {
            @Override
            public void onConnected() {
                new StepCountReader(store[0], new StepCountReader.StepCountObserver() {
                    @Override
                    public void onChanged(int count) {
                        counts.add(count);
                    }

                    @Override
                    public void onBinningDataChanged(List<StepCountReader.StepBinningData> binningData) {
                        slots.addAll(binningData);
                    }
                }).requestDailyStepCount(StepCountReader.TODAY_START_UTC_TIME);
            }

            @Override
            public void onConnectionFailed(HealthConnectionErrorResult error) {
            }

            @Override
            public void onDisconnected() {
            }
        });
        // The connection callbacks are posted to the main looper, so the idle below runs
        // onConnected and the reader's results before the asserts.
        store[0].connectService();
        shadowOf(Looper.getMainLooper()).idle();

        // The day's total, 1200 + 800 = 2000, is reported in a single onChanged call.
        assertEquals(List.of(2000), counts);
        // Slot 1 covers 00:10–00:20 and holds the 1200 from 00:12; slot 2 (00:20) is empty; slot 3
        // (00:30) holds the 800 from 00:31.
        assertEquals("00:10", slots.get(1).time);
        assertEquals(1200, slots.get(1).count);
        assertEquals(0, slots.get(2).count);
        assertEquals(800, slots.get(3).count);
    }

    /** A phone without Samsung Health: the screen asks to install it. */
    @Test
    public void missingSamsungHealthAsksForItsInstall() {
        SamsungHealthApp.setConnectionError(2); // not installed
        Robolectric.buildActivity(SunSumgFitActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The install request is an AlertDialog with this exact message.
        assertEquals("Please install Samsung Health", shadowOf(dialog).getMessage().toString());
    }

    /** Ok on the install request starts Samsung Health's install, so the screen opened again connects without asking. */
    @Test
    public void okOnTheInstallRequestInstallsSamsungHealth() {
        SamsungHealthApp.setConnectionError(2); // not installed
        Robolectric.buildActivity(SunSumgFitActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button, then a reset of the recorded dialogs, so the check below sees only
        // dialogs from the reopened screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.reset();

        Robolectric.buildActivity(SunSumgFitActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // Null means the reopened screen showed no dialog at all.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
