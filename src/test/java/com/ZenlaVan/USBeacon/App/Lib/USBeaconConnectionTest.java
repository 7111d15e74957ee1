/*
 * Tests the beacon connection class against a local backend started from the seed file before each
 * test and stopped after it. Every server step reports its outcome as an integer message through
 * the handler given to setServerInfo. The tests push those messages onto a blocking queue and take
 * them with a ten-second wait, so the asserts follow the order in which the messages arrive. The
 * main test chains login, update check and download from inside that handler, then loads the saved
 * file again with a fresh instance.
 */
package com.ZenlaVan.USBeacon.App.Lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.galvotec.walkiiapp.BackendScreens;

import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import backend.Backend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The beacon manager's server session against the stand-in's default seed: login, update check, list download. */
@RunWith(RobolectricTestRunner.class)
public class USBeaconConnectionTest {
    /**
     * The query UUID that the seed account is expected to hold after login.
     */
    private static final String QUERY = "1b4e28ba-2fa1-11d2-883f-0016d3cca427";
    private final LinkedBlockingQueue<Integer> events = new LinkedBlockingQueue<>();
    private final Context context = RuntimeEnvironment.getApplication();
    private Backend backend;
    private USBeaconServerInfo info;
    private USBeaconConnection conn;

    @Before
    public void startServer() throws Exception {
        // The backend's console output is discarded.
        backend = BackendScreens.start(BackendScreens.SEED, OutputStream.nullOutputStream());
        info = new USBeaconServerInfo();
        // Read from the walkii.usbeacon system property; if the property is unset, serverUrl is
        // null.
        info.serverUrl = System.getProperty("walkii.usbeacon");
        // Downloads go to the app's files directory, which the reload in the main test reuses.
        info.downloadPath = context.getFilesDir().getPath();
        conn = new USBeaconConnection();
        conn.setServerInfo(info, events::add);
    }

    @After
    public void stopServer() {
        backend.stop();
    }

    /**
     * Returns -1 instead of blocking forever when no message comes within ten seconds, so a
     * missing step fails the next assertEquals.
     */
    private int next() throws InterruptedException {
        Integer e = events.poll(10, TimeUnit.SECONDS);
        return e == null ? -1 : e;
    }

    /** The README's sequence: each step is asked for when the one before has answered. */
    @Test
    public void loginThenTheBeaconListIsDownloadedAndParsed() throws Exception {
        // Replaces the handler so that each step is requested only after the previous one
        // succeeds. events.add comes first, so the recorded order matches the order of delivery.
        conn.setServerInfo(info, msg -> {
            events.add(msg);
            if (msg == USBeaconConnection.MSG_LOGIN_SUCCESSFUL) conn.checkForUpdates();
            else if (msg == USBeaconConnection.MSG_HAS_UPDATE) conn.downloadBeaconListFile();
        });
        conn.loginWithEmail("ops@example.com", "s3cret");
        assertEquals(USBeaconConnection.MSG_LOGIN_SUCCESSFUL, next());
        assertEquals(USBeaconConnection.MSG_HAS_UPDATE, next());
        assertEquals(USBeaconConnection.MSG_DOWNLOAD_FINISHED, next());
        assertEquals(USBeaconConnection.MSG_DATA_UPDATE_FINISHED, next());
        // A successful login stores the account's query UUID in the server info.
        assertEquals(UUID.fromString(QUERY), conn.mServerInfo.queryUuid);

        assertEquals(2, conn.getUSBeaconList().getList().size());
        USBeaconData gate = conn.getUSBeaconList().getList().get(0);
        assertEquals(5, gate.id);
        assertEquals("Gate", gate.name);
        assertEquals(3, gate.major);
        assertEquals(4, gate.minor);
        assertEquals("https://shop.example/gate", gate.DistData.get(USBeaconData.Dist.Immediate).strWebUrl);
        assertEquals("Welcome & come in", gate.DistData.get(USBeaconData.Dist.Near).description);
        assertEquals("Lobby", conn.getUSBeaconList().getList().get(1).name);

        // The saved zip is what a later start loads.
        USBeaconConnection later = new USBeaconConnection();
        USBeaconServerInfo local = new USBeaconServerInfo();
        local.downloadPath = info.downloadPath;
        // A fresh instance that has only the download path must find the zip that the first
        // download saved.
        later.setServerInfo(local, events::add);
        later.loadLocalBeaconList();
        assertEquals(USBeaconConnection.MSG_LOAD_BEACON_LIST_SUCCESSFULLY, next());
        assertEquals("Gate", later.getUSBeaconList().getList().get(0).name);

        // A download that fails after a list was loaded reports the failure, not the old list.
        conn.webZipFile = info.serverUrl + "/missing.zip";
        conn.downloadBeaconListFile();
        assertEquals(USBeaconConnection.MSG_DOWNLOAD_FAILED, next());
    }

    @Test
    public void aFacebookLoginIsAcceptedAndAWrongPasswordRefused() throws Exception {
        conn.loginWithFB("fb-77");
        assertEquals(USBeaconConnection.MSG_LOGIN_SUCCESSFUL, next());

        // Cleared so the test can show that the refused login does not set it.
        conn.mServerInfo.queryUuid = null;
        conn.loginWithEmail("ops@example.com", "guess");
        assertEquals(USBeaconConnection.MSG_LOGIN_FAILED, next());
        assertNull(conn.mServerInfo.queryUuid);
    }

    @Test
    public void anUnknownQueryHasNoUpdateAndNothingIsDownloaded() throws Exception {
        // A random UUID matches no list on the server.
        conn.mServerInfo.queryUuid = UUID.randomUUID();
        conn.checkForUpdates();
        assertEquals(USBeaconConnection.MSG_HAS_NO_UPDATE, next());
        conn.downloadBeaconListFile();
        assertEquals(USBeaconConnection.MSG_DOWNLOAD_FAILED, next());
        // No further message may be left after the failure.
        assertTrue(events.isEmpty());
    }
}
