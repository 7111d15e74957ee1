package com.ZenlaVan.BT.Dongle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The keyboard reports the SPP-to-HID dongle receives for typed text, and the acks read back from it. */
@RunWith(RobolectricTestRunner.class)
public class BTDongleTest {
    private BTDongle dongle;
    private ByteArrayOutputStream sent;

    @Before
    public void connect() {
        dongle = new BTDongle();
        sent = new ByteArrayOutputStream();
        dongle.btOutStream = sent;
        dongle.mIsConnected = true;
    }

    /** One keyboard report: A1 01 modifier 00 key 00 00 00 00 00. */
    private static byte[] key(int modifier, int key) {
        return new byte[]{(byte) 0xa1, 0x01, (byte) modifier, 0, (byte) key, 0, 0, 0, 0, 0};
    }

    private static byte[] concat(byte[]... reports) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] r : reports) out.write(r, 0, r.length);
        return out.toByteArray();
    }

    @Test
    public void typedTextIsSentAsKeyPressesEachFollowedByARelease() {
        dongle.cmdString("Hi?/\u0001 ", "UTF-16BE");
        byte[] release = key(0, 0);
        assertArrayEquals(concat(
                key(0x02, 0x0b), release,   // H: shift + h
                key(0x00, 0x0c), release,   // i
                key(0x02, 0x38), release,   // ?: shift + /
                key(0x00, 0x38), release,   // /
                // \u0001 has no key and sends nothing
                key(0x00, 0x2c), release),  // space
                sent.toByteArray());
    }

    @Test
    public void aCharacterWithoutAKeyIsTypedAsItsCodeOnTheKeypadWithAltHeld() {
        // U+4E2D = 20013: Alt + keypad 2, 0, 0, 1, 3, then everything released.
        dongle.cmdString("\u4e2d", "UTF-16BE");
        assertArrayEquals(concat(
                key(0x04, 0x5a), key(0x04, 0),
                key(0x04, 0x62), key(0x04, 0),
                key(0x04, 0x62), key(0x04, 0),
                key(0x04, 0x59), key(0x04, 0),
                key(0x04, 0x5b), key(0x04, 0),
                key(0, 0)),
                sent.toByteArray());
    }

    @Test
    public void acksAreQueuedAsPackets() {
        byte[] in = {(byte) 0xac};
        dongle.btInStream = new ByteArrayInputStream(in);
        assertEquals(1, dongle.read());
        assertEquals((byte) 0xac, dongle.getAckPacket().packet_header);

        // Auth reply to step 0: A2 01 and seven data bytes.
        dongle.btInStream = new ByteArrayInputStream(new byte[]{(byte) 0xa2, 0x01, 1, 2, 3, 4, 5, 6, 7});
        assertEquals(1, dongle.read());
        DonglePacket auth = dongle.getAckPacket();
        assertEquals((byte) 0xa2, auth.packet_header);
        assertEquals(1, auth.packet_cmd);
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6, 7}, auth.packet_data);

        // An auth reply with another command byte is dropped.
        dongle.btInStream = new ByteArrayInputStream(new byte[]{(byte) 0xa2, 0x03, 1, 2, 3, 4, 5, 6, 7});
        assertEquals(0, dongle.read());
        assertNull(dongle.getAckPacket());

        // An ack and an auth reply that arrive in one chunk are both queued.
        dongle.btInStream = new ByteArrayInputStream(new byte[]{(byte) 0xac, (byte) 0xa2, 0x01, 1, 2, 3, 4, 5, 6, 7});
        assertEquals(2, dongle.read());
        assertEquals((byte) 0xac, dongle.getAckPacket().packet_header);
        assertEquals((byte) 0xa2, dongle.getAckPacket().packet_header);
    }
}
