/*
 * Robolectric tests of BluetoothUtils connecting to, reading from and disconnecting from a meter
 * that MeterManager places at a fixed address. Every test builds BluetoothUtils on a fresh
 * FragmentActivity, and connect polls until the link is up or about two seconds pass. The @After
 * step removes every placed meter, so no test sees another test's meter.
 */
package com.galvotec.walkiiapp.com.rinnii.walk.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.taidoc.pclinklibrary.meter.record.WeightScaleRecord;
import com.taidoc.pclinklibrary.meter.util.MeterManager;

import java.util.Arrays;
import java.util.Date;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The Fora screen's connect and read sequence through BluetoothUtils, against a meter in range. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothUtilsTest {
    /**
     * The one address used both to place the meter and to connect to it.
     */
    private static final String SCALE = "00:11:22:33:44:55";

    @After
    public void removeMeters() {
        MeterManager.removeAllMeters();
    }

    /** connectDevice works on its own thread and reports to the main looper; waits for either. */
    private static boolean connect(BluetoothUtils utils, String address) throws InterruptedException {
        // Up to 100 rounds of 20 ms, about 2 s; each round idles the main looper so callbacks
        // posted there run. The final state is returned, so a meter that never connects gives
        // false.
        utils.connectDevice(address);
        for (int i = 0; i < 100 && !utils.isConnected(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return utils.isConnected();
    }

    @Test
    public void connectedScaleGivesItsRecordsUpToTheStoredTotal() throws Exception {
        // Two readings 90,000,000 ms, or 25 hours, apart; both are stored, so the stored total is
        // 2.
        WeightScaleRecord older = new WeightScaleRecord(new Date(1_700_000_000_000L), 70.5, 21.0, 12.8);
        WeightScaleRecord newest = new WeightScaleRecord(new Date(1_700_090_000_000L), 70.1, 20.6, 12.4);
        MeterManager.placeMeter(SCALE, Arrays.asList(older, newest));
        BluetoothUtils utils = new BluetoothUtils(Robolectric.buildActivity(FragmentActivity.class).setup().get());

        assertTrue(connect(utils, SCALE));
        // The argument caps the count: 10 against two stored records gives 2, and 1 gives 1.
        assertEquals(2, utils.getRecordsFromMeter(10).size());
        assertEquals(1, utils.getRecordsFromMeter(1).size());
    }

    @Test
    public void disconnectedScaleNoLongerCountsAsConnected() throws Exception {
        MeterManager.placeMeter(SCALE, Arrays.asList(
                new WeightScaleRecord(new Date(1_700_000_000_000L), 70.5, 21.0, 12.8)));
        BluetoothUtils utils = new BluetoothUtils(Robolectric.buildActivity(FragmentActivity.class).setup().get());
        assertTrue(connect(utils, SCALE));

        utils.disconnectDevice();
        // Polls the same way as connect, up to about 2 s, but without idling the main looper.
        for (int i = 0; i < 100 && utils.isConnected(); i++) {
            Thread.sleep(20);
        }
        assertFalse(utils.isConnected());
    }

    @Test
    public void meterOutOfRangeNeverConnects() throws Exception {
        BluetoothUtils utils = new BluetoothUtils(Robolectric.buildActivity(FragmentActivity.class).setup().get());

        // No meter is placed in this test, so connect times out and returns false.
        assertFalse(connect(utils, SCALE));
    }
}
