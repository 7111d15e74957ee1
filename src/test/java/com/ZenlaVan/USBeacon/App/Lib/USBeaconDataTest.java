package com.ZenlaVan.USBeacon.App.Lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Beacons decoded from advertisements, matched against the server list and read from its XML. */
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
    public void anAdvertisementIsDecodedIntoABeacon() {
        USBeaconData b = USBeaconData.generateUSBeacon(null, frame());
        assertEquals("A0A1A2A3-A4A5-A6A7-A8A9-AAABACADAEAF", b.beaconUuid);
        assertEquals(258, b.major);
        assertEquals(65280, b.minor);
        assertEquals(-59, b.oneMeterRssi);

        // The same frame without the flags field.
        byte[] bare = java.util.Arrays.copyOfRange(frame(), 3, 30);
        assertEquals(258, iBeaconData.generateiBeacon(bare).major);
    }

    @Test
    public void otherAdvertisementsAndCutFramesAreNoBeacons() {
        byte[] other = frame();
        other[5] = 0x06;                       // another maker's id
        assertNull(USBeaconData.generateUSBeacon(null, other));
        assertNull(iBeaconData.generateiBeacon(java.util.Arrays.copyOf(frame(), 29)));
        assertNull(iBeaconData.generateiBeacon(null));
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

    @Test
    public void theServerListFillsOneDistanceSlotPerDevice() throws Exception {
        String xml = "<ZenlaVan><count>2</count>"
                + "<device><id>5</id><version>3.4</version><name>Gate</name><beacon_uuid>U1</beacon_uuid>"
                + "<url>https://a</url><extend_1><name>floor</name><content>2F</content></extend_1></device>"
                + "<device><describe>near the gate</describe><tel>123</tel></device>"
                + "</ZenlaVan>";
        XmlParserUSBeaconList parser = new XmlParserUSBeaconList();
        parser.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));

        USBeaconData b = parser.BeaconList.getList().get(0);
        assertEquals(1, parser.BeaconList.getList().size());
        assertEquals(5, b.id);
        assertEquals(3, b.major);
        assertEquals(4, b.minor);
        USBeaconDistData immediate = b.DistData.get(USBeaconData.Dist.Immediate);
        assertEquals("https://a", immediate.strWebUrl);
        assertEquals("floor", immediate.extraData.get(0).name);
        assertEquals("2F", immediate.extraData.get(0).content);
        USBeaconDistData near = b.DistData.get(USBeaconData.Dist.Near);
        assertEquals("near the gate", near.description);
        assertEquals("123", near.phone);
    }
}
