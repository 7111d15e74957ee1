/*
 * Tests the BLE scan manager through the shadow adapter's LE scan callback. The test starts a
 * scan, takes the one callback that was registered, and calls onLeScan with hand-built
 * advertisements. Each advertisement must reach the listener's beacon method or its battery
 * method, depending on its UUID, or neither when its header does not match. Stopping the scan must
 * remove the callback from the adapter.
 */
package com.ZenlaVan.USBeacon.App.Lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.galvotec.walkiiapp.com.rinnii.walk.tool.ScanIBeaconData;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A BLE scan: advertisements the adapter reports become beacons or battery reports for the listener. */
@RunWith(RobolectricTestRunner.class)
public class iBeaconScanManagerTest {

    /** Flags, then 1A FF 4C 00 02 15, the UUID bytes, major, minor and the power at one metre. */
    private static byte[] advertisement(int[] uuid, int major, int minor) {
        // The sixteen zeros are filled with the UUID below. Major and minor are written high byte
        // first, two bytes each.
        byte[] f = {0x02, 0x01, 0x06, 0x1a, (byte) 0xff, 0x4c, 0x00, 0x02, 0x15,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                (byte) (major >> 8), (byte) major, (byte) (minor >> 8), (byte) minor, (byte) 0xc5};
        for (int i = 0; i < 16; i++) f[9 + i] = (byte) uuid[i];
        return f;
    }

    @Test
    public void aScannedAdvertisementIsReportedAsABeaconOrABatteryReading() {
        List<iBeaconData> beacons = new ArrayList<>();
        List<BatteryPowerData> batteries = new ArrayList<>();
        // The listener collects each beacon and each battery report the manager produces.
        iBeaconScanManager scan = new iBeaconScanManager(RuntimeEnvironment.getApplication(), new iBeaconScanManager.OniBeaconScan() {
            public void onScaned(iBeaconData b) { beacons.add(b); }
            public void onBatteryPowerScaned(BatteryPowerData b) { batteries.add(b); }
        });
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // Must return true once the adapter is enabled.
        assertTrue(scan.startScaniBeacon(5000));
        // After the scan starts, the shadow must hold exactly one LE callback, and the test drives
        // it directly.
        BluetoothAdapter.LeScanCallback callback = shadowOf(adapter).getSingleLeScanCallback();
        BluetoothDevice device = adapter.getRemoteDevice("AA:BB:CC:DD:EE:01");

        int[] shop = {0xe2, 0xc5, 0x6d, 0xb5, 0xdf, 0xfb, 0x48, 0xd2, 0xb0, 0x60, 0xd0, 0xf5, 0xa7, 0x10, 0x96, 0xe0};
        // The RSSI of -70 must come back unchanged on the reported beacon.
        callback.onLeScan(device, -70, advertisement(shop, 1, 2));
        int[] battery = {0x00, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, 0x88, 0x99, 0xaa, 0xbb, 0xcc, 0xdd, 0xee, 0xff};
        // A frame with this UUID must arrive as a battery report, not as a beacon.
        callback.onLeScan(device, -80, advertisement(battery, 7, 0x0125));   // type 1, 3.7 V
        byte[] other = advertisement(shop, 1, 2);
        // Changing byte 5 breaks the manufacturer header, so this frame must be reported as
        // neither kind.
        other[5] = 0x06;                                                      // not Apple's iBeacon
        callback.onLeScan(device, -60, other);

        assertEquals(1, beacons.size());
        // Copied into the app's scan data type so that its fields can be checked.
        ScanIBeaconData seen = ScanIBeaconData.copyOf(beacons.get(0));
        assertEquals("E2C56DB5-DFFB-48D2-B060-D0F5A71096E0", seen.beaconUuid);
        assertEquals(1, seen.major);
        assertEquals(2, seen.minor);
        assertEquals(-70, seen.rssi);
        // 0xC5 read as a signed byte is -59, taken from the last advertisement byte.
        assertEquals(-59, seen.oneMeterRssi);
        assertEquals("AA:BB:CC:DD:EE:01", seen.macAddress);

        assertEquals(1, batteries.size());
        assertEquals(1, batteries.get(0).dataType);
        assertEquals(3.7, batteries.get(0).batteryPower, 1e-9);

        scan.stopScaniBeacon();
        // The manager itself is the registered callback, so stopping must remove it from the
        // adapter.
        assertFalse(shadowOf(adapter).getLeScanCallbacks().contains(scan));
    }
}
