/*
 * Robolectric tests of the serial link manager and the two Bluetooth services, run against a
 * bonded device through the shadow adapter, device and RFCOMM socket. Each test builds a Manager
 * subclass or a service, sends it system broadcasts for link or bond changes, and idles the main
 * looper so queued handlers run before the asserts. Manager records the command of every ack it
 * receives. Its await polls that record for connect-finish acks while the connect work runs, so
 * connection checks wait on real acks instead of a fixed delay. Bytes the code writes are read
 * back from the shadow socket's output sink.
 */
package com.ZenlaVan.BT;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Serial links to paired devices (a paired device and its socket stand in for the hardware) and the two services. */
@RunWith(RobolectricTestRunner.class)
public class BTManagerTest {
    private static final String ADDRESS = "00:11:22:33:44:55";
    private Application app;
    private BluetoothDevice device;

    /**
     * Runs before each test: it enables the adapter and marks the device bonded under an iReemo
     * name, which the supported-name checks and the binder lookup below depend on.
     */
    @Before
    public void pairDevice() {
        app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName("iReemo-1");
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
    }

    /**
     * Records only the command code of each ack. The list is copy-on-write so that await can
     * stream over it while onAck appends to it.
     */
    private static class Manager extends BTManager {
        final List<Integer> acks = new CopyOnWriteArrayList<>();

        @Override
        public void onAck(int cmd, int result) {
            acks.add(cmd);
        }

        /**
         * Waits until at least finishes connect-finish acks have been recorded, idling the main
         * looper so posted messages get delivered. It gives up without failing after 200 rounds of
         * 50 ms, about 10 s, so a connect that never happens shows up as the next assertion
         * failing.
         */
        void await(int finishes) throws InterruptedException {
            for (int i = 0; i < 200 && acks.stream().filter(a -> a == MSG_BT_CONNECT_FINISH).count() < finishes; i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(50);
            }
        }
    }

    /**
     * Reads exactly count bytes of what the peer's socket has sent. A shorter read fails the test,
     * so the caller must know the written length.
     */
    private static byte[] sent(BTPeer peer, int count) throws Exception {
        InputStream sink = shadowOf(peer.btSocket).getOutputStreamSink();
        byte[] b = new byte[count];
        assertEquals(count, sink.read(b));
        return b;
    }

    @Test
    public void connectsByAddressSendsThroughThePeerAndReconnectsAfterTheLinkDrops() throws Exception {
        // The last argument to connectBTDevice is the number of connect attempts, as the
        // listen-only call with 0 in the next test shows.
        Manager m = new Manager();
        m.initial(app);
        m.connectBTDevice(ADDRESS, 1);
        m.await(1);
        assertTrue(m.isBTDeviceConnected());
        assertEquals("iReemo-1", m.getBTDeviceName());
        // A three-byte report written through the peer must reach the socket byte for byte.
        m.mBTPeer.write(new byte[]{(byte) 0xa1, 0x01, 0x02});
        assertArrayEquals(new byte[]{(byte) 0xa1, 0x01, 0x02}, sent(m.mBTPeer, 3));

        // The link drops: the peer is closed, and the worker, still holding its attempt, connects anew.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        // Idling delivers the disconnect broadcast, and its handling must pass MSG_BT_DISCONNECT
        // to onAck.
        ShadowLooper.idleMainLooper();
        assertTrue(m.acks.contains(BTManager.MSG_BT_DISCONNECT));
        // await counts every finish ack recorded so far, so 2 here means one more connect after
        // the first.
        m.await(2);
        assertTrue(m.isBTDeviceConnected());
        assertEquals(ADDRESS, m.getBTDeviceAddress());
        // After destroy the manager must report no connection.
        m.destroy();
        assertEquals(false, m.isBTDeviceConnected());
    }

    @Test
    public void aPairedDeviceConnectingStartsAutoConnectOnlyForASupportedName() throws Exception {
        Manager m = new Manager();
        m.initial(app);
        // Adapter name iReemo-2 is accepted later against the entry iReemo, so a listed name need
        // not equal the whole device name.
        m.setSupportedDeviceName(new String[]{"Lazy@Home", "iReemo"});
        m.connectBTDevice(ADDRESS, 0);                  // listens, with no attempt left
        shadowOf(device).setName("Keyboard");
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        ShadowLooper.idleMainLooper();
        // An unsupported name leaves the reconnect counter at zero, so no auto-connect started.
        assertEquals(0, m.mReconnectCount);

        shadowOf(device).setName("iReemo-2");
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        ShadowLooper.idleMainLooper();
        // A supported name sets the counter to the full RECONNECT_COUNT, and the worker then
        // connects.
        assertEquals(m.RECONNECT_COUNT, m.mReconnectCount);
        m.await(1);
        assertTrue(m.isBTDeviceConnected());
        m.destroy();
    }

    @Test
    public void aBondedSupportedDevicePromptsToInstallThenToStartItsApp() {
        // The service is created only; the bond broadcast sent next is what triggers its prompt.
        // Its title uses Lazy@Home, not the full device name Lazy@Home 2.
        BTSrvStartApp service = Robolectric.buildService(BTSrvStartApp.class).create().get();
        shadowOf(device).setName("Lazy@Home 2");
        Intent bonded = new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        app.sendBroadcast(bonded);
        ShadowLooper.idleMainLooper();

        AlertDialog install = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("App : Lazy@Home doesn't exist !!", shadowOf(install).getTitle().toString());
        // Pressing the positive button must start an activity whose data is the store page of the
        // HC package.
        install.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Uri.parse("market://details?id=com.ZenlaVan.HC"), shadowOf(service).getNextStartedActivity().getData());

        // Installed but not in the foreground: the prompt offers to start it.
        PackageInfo hc = new PackageInfo();
        hc.packageName = "com.ZenlaVan.HC";
        // With the package installed, the same bond broadcast must yield the start prompt instead
        // of the install prompt.
        shadowOf(app.getPackageManager()).installPackage(hc);
        app.sendBroadcast(bonded);
        ShadowLooper.idleMainLooper();
        assertEquals("Start Lazy@Home", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        service.onDestroy();
    }

    @Test
    public void aBondedPadIsOfferedThePadAppByBothServices() {
        shadowOf(device).setName("iReemoPad-1");
        Intent bonded = new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        // Both service types must answer a pad name the same way, naming the app iReemoPad from
        // iReemoPad-1.
        for (Class<? extends Service> type : List.of(BTSrvStartApp.class, BTSrvConnection.class)) {
            Service service = Robolectric.buildService(type).create().get();
            app.sendBroadcast(bonded);
            ShadowLooper.idleMainLooper();
            assertEquals("App : iReemoPad doesn't exist !!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
            service.onDestroy();
        }
    }

    @Test
    public void theConnectionServiceConnectsTheBondedDeviceNamedThroughItsBinder() throws Exception {
        // The adapter must list the device as bonded, because the service picks the device by name
        // from the bonded set.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));
        BTSrvConnection service = Robolectric.buildService(BTSrvConnection.class).create().get();
        IBTSrvConnection binder = IBTSrvConnection.Stub.asInterface(service.onBind(new Intent()));
        // This is the same socket the service will connect, so its connected state shows what the
        // service did.
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(BTPeer.SPP_UUID);   // the device's one SPP socket

        binder.connectBT("iReemo");                     // no bonded device has this name
        // connectBT runs on mThreadConnection. Joining the thread waits until the attempt has
        // ended before the socket is checked.
        service.mThreadConnection.join();
        assertFalse(socket.isConnected());

        // Only the exact device name matches, so this call connects the socket.
        binder.connectBT("iReemo-1");
        service.mThreadConnection.join();
        assertTrue(socket.isConnected());
        service.onDestroy();
    }
}
