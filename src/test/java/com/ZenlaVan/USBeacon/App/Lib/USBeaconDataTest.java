package com.ZenlaVan.USBeacon.App.Lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Scanned beacons matched against the server list. */
@RunWith(RobolectricTestRunner.class)
public class USBeaconDataTest {

    /** An iBeacon advertisement after the flags field: 02 01 06, 1A FF 4C 00 02 15, UUID, major, minor, power. */
    private static byte[] frame() {
        byte[] f = new byte[30];
        byte[] head = {0x02, 0x01, 0x06, 0x1a, (byte) 0xff, 0x4c, 0x00, 0x02, 0x15};
        System.arraycopy(head, 0, f, 0, head.length);
        for (int i = 0; i < 16; i++) f[9 + i] = (byte) (0xa0 + i);
        f[25] = 0x01; f[26] = 0x02;            // major 258
        f[27] = (byte) 0xff; f[28] = 0x00;     // minor 65280
        f[29] = (byte) 0xc5;                   // -59 dBm at one metre
        return f;
    }

    @Test
    public void theListMatchesAScannedBeaconByUuidAndOptionallyMajorMinor() {
        USBeaconData listed = new USBeaconData();
        listed.id = 7;
        listed.beaconUuid = "a0a1a2a3-a4a5-a6a7-a8a9-aaabacadaeaf";
        listed.major = 258;
        listed.minor = 1;
        USBeaconList list = new USBeaconList();
        list.addUSBeacon(listed);

        iBeaconData scanned = iBeaconData.generateiBeacon(frame());
        assertEquals(listed, list.getUSBeacon(scanned, false));
        assertNull(list.getUSBeacon(scanned, true));

        // A second entry with the same UUID is not added.
        USBeaconData again = new USBeaconData(scanned);
        again.id = 8;
        list.addUSBeacon(again);
        assertEquals(1, list.getList().size());
    }
}
