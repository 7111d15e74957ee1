package com.ZenlaVan.USBeacon.App.Lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import backend.Backend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The beacon manager's server session against the stand-in: login, update check, list download. */
@RunWith(RobolectricTestRunner.class)
public class USBeaconConnectionTest {
    private static final String QUERY = "1b4e28ba-2fa1-11d2-883f-0016d3cca427";
    private final LinkedBlockingQueue<Integer> events = new LinkedBlockingQueue<>();
    private Backend backend;
    private Path dir;
    private USBeaconConnection conn;

    @Before
    public void startServer() throws Exception {
        dir = Files.createTempDirectory("usbeacon");
        Path seed = dir.resolve("seed.json");
        Files.write(seed, ("{\"usbeaconManager\": [{\"account\": \"ops@example.com\", \"password\": \"s3cret\", \"facebookId\": \"fb-77\","
                + " \"account_uuid\": \"acc-1\", \"dataquery_uuid\": \"" + QUERY + "\"}],"
                + "\"usbeaconDevice\": ["
                + "{\"dataquery_uuid\": \"" + QUERY + "\", \"id\": 5, \"version\": \"3.4\", \"name\": \"Gate\","
                + " \"beacon_uuid\": \"A0A1A2A3-A4A5-A6A7-A8A9-AAABACADAEAF\", \"url\": \"https://shop.example/gate\"},"
                + "{\"dataquery_uuid\": \"" + QUERY + "\", \"describe\": \"Welcome & come in\"}]}").getBytes(StandardCharsets.UTF_8));
        backend = Backend.start(seed, 0, new PrintStream(OutputStream.nullOutputStream()));
        backend.use();

        USBeaconServerInfo info = new USBeaconServerInfo();
        info.serverUrl = System.getProperty("walkii.usbeacon");
        info.downloadPath = dir.toString();
        conn = new USBeaconConnection();
        conn.setServerInfo(info, events::add);
    }

    @After
    public void stopServer() throws Exception {
        backend.stop();
        for (Path p : Files.list(dir).toArray(Path[]::new)) Files.delete(p);
        Files.delete(dir);
    }

    private int next() throws InterruptedException {
        Integer e = events.poll(10, TimeUnit.SECONDS);
        return e == null ? -1 : e;
    }

    @Test
    public void loginThenTheBeaconListIsDownloadedAndParsed() throws Exception {
        conn.loginWithEmail("ops@example.com", "s3cret");
        assertEquals(USBeaconConnection.MSG_LOGIN_SUCCESSFUL, next());
        assertEquals(UUID.fromString(QUERY), conn.mServerInfo.queryUuid);

        conn.checkForUpdates();
        assertEquals(USBeaconConnection.MSG_HAS_UPDATE, next());
        conn.downloadBeaconListFile();
        assertEquals(USBeaconConnection.MSG_DOWNLOAD_FINISHED, next());
        assertEquals(USBeaconConnection.MSG_DATA_UPDATE_FINISHED, next());

        assertEquals(1, conn.getUSBeaconList().getList().size());
        USBeaconData gate = conn.getUSBeaconList().getList().get(0);
        assertEquals(5, gate.id);
        assertEquals("Gate", gate.name);
        assertEquals(3, gate.major);
        assertEquals(4, gate.minor);
        assertEquals("https://shop.example/gate", gate.DistData.get(USBeaconData.Dist.Immediate).strWebUrl);
        assertEquals("Welcome & come in", gate.DistData.get(USBeaconData.Dist.Near).description);

        // The saved zip is what a later start loads.
        USBeaconConnection later = new USBeaconConnection();
        USBeaconServerInfo info = new USBeaconServerInfo();
        info.downloadPath = dir.toString();
        later.setServerInfo(info, events::add);
        later.loadLocalBeaconList();
        assertEquals(USBeaconConnection.MSG_LOAD_BEACON_LIST_SUCCESSFULLY, next());
        assertEquals("Gate", later.getUSBeaconList().getList().get(0).name);
    }

    @Test
    public void aFacebookLoginIsAcceptedAndAWrongPasswordRefused() throws Exception {
        conn.loginWithFB("fb-77");
        assertEquals(USBeaconConnection.MSG_LOGIN_SUCCESSFUL, next());

        conn.mServerInfo.queryUuid = null;
        conn.loginWithEmail("ops@example.com", "guess");
        assertEquals(USBeaconConnection.MSG_LOGIN_FAILED, next());
        assertNull(conn.mServerInfo.queryUuid);
    }

    @Test
    public void anUnknownQueryHasNoUpdateAndNothingIsDownloaded() throws Exception {
        conn.mServerInfo.queryUuid = UUID.randomUUID();
        conn.checkForUpdates();
        assertEquals(USBeaconConnection.MSG_HAS_NO_UPDATE, next());
        conn.downloadBeaconListFile();
        assertEquals(USBeaconConnection.MSG_DOWNLOAD_FAILED, next());
        assertTrue(events.isEmpty());
    }
}
