/*
 * Robolectric tests of the two home-control box classes. Each box connects by address to a bonded
 * device, and its shadow RFCOMM socket carries the bytes both ways. Commands are read back from
 * the socket's output sink and compared byte for byte. Replies are written into the socket's input
 * feeder before read() is called. As these tests show, read() returns how many bytes of a partial
 * frame it still holds. Complete frames, and reported errors, are then taken in order from the ack
 * queue until it returns null.
 */
package com.ZenlaVan.BT.HCBox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.ZenlaVan.BT.BTPeer;

import java.io.InputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Both home-control boxes over a paired device's serial socket: commands framed, replies parsed. */
@RunWith(RobolectricTestRunner.class)
public class HCBoxTest {
    private static final String ADDRESS = "00:11:22:33:44:66";

    /**
     * Each test starts from an enabled adapter and a bonded, named device, the state that
     * connect(ADDRESS) runs against.
     */
    @Before
    public void pairBox() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName("Lazy@Home");
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
    }

    /**
     * Besides reading count bytes, it checks that nothing else is waiting, so a frame with an
     * extra byte fails the test.
     */
    private static byte[] sent(BTPeer box, int count) throws Exception {
        InputStream sink = shadowOf(box.btSocket).getOutputStreamSink();
        byte[] b = new byte[count];
        assertEquals(count, sink.read(b));
        assertEquals(0, sink.available());
        return b;
    }

    /**
     * Feeds each int as one byte into the stream the box reads from its socket.
     */
    private static void reply(BTPeer box, int... bytes) throws Exception {
        for (int b : bytes) shadowOf(box.btSocket).getInputStreamFeeder().write(b);
    }

    @Test
    public void theLightCommandIsFramedAndItsAckParsedAcrossReads() throws Exception {
        HCBox box = new HCBox();
        assertTrue(box.connect(ADDRESS));
        box.cmdLightOn((byte) 2, (byte) 5);
        // B0, length 10, A1, data 0D (group 2 << 5 | channel 5) 55 00 00, sum A1+0D+45+55 = 0x148 -> 48.
        assertArrayEquals(new byte[]{(byte) 0xb0, 0x0a, 0x00, (byte) 0xa1, 0x0d, 0x45, 0x55, 0, 0, 0x48}, sent(box, 10));

        // The learned-code reply arrives in two pieces, then the lighting ack.
        reply(box, 0xb0, 0x06);
        // The length byte 06 announces a six-byte frame and only two bytes have come. So read
        // holds them, returns 2 and queues nothing.
        assertEquals(2, box.read());
        assertFalse(box.hasAckPacket());
        // The four remaining bytes complete the learned-code frame, whose last byte 1D is the sum
        // 16 + 07 of its command and data. A whole five-byte ack follows, so both frames are
        // queued and read returns 0.
        reply(box, 0x00, 0x16, 0x07, 0x1d, 0xb0, 0x05, 0x00, 0xe1, 0xe1);
        assertEquals(0, box.read());
        HCBoxPacket learned = box.getAckPacket();
        assertEquals(HCBox.ACK_LEARNING_DATA, learned.packet_command);
        assertArrayEquals(new byte[]{0x07}, learned.packet_data);
        assertEquals(HCBox.ACK_LIGHTING, box.getAckPacket().packet_command);
        // Once both queued frames are taken, the queue is empty.
        assertNull(box.getAckPacket());
    }

    @Test
    public void theSecondBoxFramesAnIrShotAndReadsTheErrorCodeOfItsReply() throws Exception {
        com.ZenlaVan.BT.HCBox2.HCBox box = new com.ZenlaVan.BT.HCBox2.HCBox();
        assertTrue(box.connect(ADDRESS));
        box.cmdShooting((byte) 0x26, (byte) 1, new byte[]{0x10, 0x20});
        // B0, length 9, 05, frequency, mode, IR bytes, sum 05+26+01+10+20 = 5C.
        assertArrayEquals(new byte[]{(byte) 0xb0, 0x09, 0x00, 0x05, 0x26, 0x01, 0x10, 0x20, 0x5c}, sent(box, 9));

        reply(box, 0xb0, 0x05, 0x00, 0xe3, 0xe3);      // the box found a bad checksum
        box.read();
        assertEquals(com.ZenlaVan.BT.HCBox2.HCBox.ACK_ERR_CRC, box.getAckPacket().packet_command);
    }

    @Test
    public void aBadHeaderOrLengthIsQueuedAsAReadErrorAndTheHeldBytesDropped() throws Exception {
        HCBox box = new HCBox();
        box.connect(ADDRESS);
        // A first byte other than B0 is reported as a header error. The well-formed frame after it
        // is dropped with it, so exactly one error is queued.
        reply(box, 0x55, 0xb0, 0x05, 0x00, 0xe1, 0xe1);
        assertEquals(0, box.read());
        assertEquals(HCBox.ACK_READ_HEADER_ERROR, box.getAckPacket().packet_command);
        assertNull(box.getAckPacket());

        com.ZenlaVan.BT.HCBox2.HCBox box2 = new com.ZenlaVan.BT.HCBox2.HCBox();
        box2.connect(ADDRESS);
        // A length byte of zero is rejected as a receive-length error.
        reply(box2, 0xb0, 0x00, 0x00);
        assertEquals(0, box2.read());
        assertEquals(com.ZenlaVan.BT.HCBox2.HCBox.ACK_ERR_RECV_LEN, box2.getAckPacket().packet_command);
        // A length below the five bytes of the shortest frame is an error too.
        reply(box2, 0xb0, 0x03, 0x00, 0x55);
        assertEquals(0, box2.read());
        assertEquals(com.ZenlaVan.BT.HCBox2.HCBox.ACK_ERR_RECV_LEN, box2.getAckPacket().packet_command);

        // Once the link is lost nothing is sent or read.
        box2.disconnect();
        // After disconnect, a command writes nothing and read returns 0.
        box2.cmdGetInfo();
        assertEquals(0, box2.read());
        assertFalse(box2.isConnected());
    }
}
