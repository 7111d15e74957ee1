package com.galvotec.walkiiapp.com.galvotec.walkiiapp.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import androidx.health.connect.client.HealthConnectStore;
import androidx.health.connect.client.permission.HealthPermission;
import androidx.health.connect.client.records.StepsRecord;
import androidx.health.connect.client.records.metadata.DataOrigin;
import androidx.health.connect.client.records.metadata.Metadata;

import com.galvotec.walkiiapp.R;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.HttpUtile;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.ParaData;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Collections;
import java.util.Date;
import java.util.function.BooleanSupplier;

import backend.Backend;
import kotlin.jvm.JvmClassMappingKt;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The Home tab (HostMainPage under HostActivity): today's steps from Health Connect, their upload and the missions fed from them. */
@RunWith(RobolectricTestRunner.class)
public class HostMainPageTest {
    private Backend backend;
    private Application app;

    @Before
    public void setUp() throws Exception {
        backend = Backend.start(Paths.get("stubs/backend/seed.json"), 0, new PrintStream(new ByteArrayOutputStream(), true, "UTF-8"));
        backend.use();
        app = RuntimeEnvironment.getApplication();
        for (JsonObject a : backend.entities("account")) {
            if (a.get("serialNo").getAsInt() == 1) {
                app.getSharedPreferences("loc_data", Context.MODE_PRIVATE).edit().putString("account", a.toString()).commit();
            }
        }
        for (JsonObject t : backend.entities("token")) {
            if (t.get("accountSerialNo").getAsInt() == 1) tokenHandler.saveToke(t.get("token").getAsString(), app);
        }
        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
        HealthConnectStore.clear();
        HealthConnectStore.grant(Collections.singleton(
                HealthPermission.getReadPermission(JvmClassMappingKt.getKotlinClass(StepsRecord.class))));
    }

    @After
    public void tearDown() {
        backend.stop();
        HealthConnectStore.clear();
    }

    /** Today's step records of one app in Health Connect, one a minute from midnight. */
    static void steps(String origin, long... counts) {
        java.time.Instant start = LocalDate.now().atStartOfDay().atZone(ZoneId.systemDefault()).toInstant();
        for (int i = 0; i < counts.length; i++) {
            java.time.Instant at = start.plusSeconds(60L * i);
            Metadata metadata = new Metadata(Metadata.RECORDING_METHOD_AUTOMATICALLY_RECORDED, origin + i,
                    new DataOrigin(origin), java.time.Instant.EPOCH, null, 0, null);
            HealthConnectStore.insert(new StepsRecord(at, null, at.plusSeconds(60), null, counts[i], metadata));
        }
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 150 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private static String today() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    /** Account 1's walking record of today at the stand-in, or null. */
    private JsonObject todaysRecord() {
        for (JsonObject w : backend.entities("walkingInfo")) {
            JsonObject id = w.getAsJsonObject("id");
            if (id.get("identification").getAsInt() == 1 && id.get("times").getAsString().startsWith(today())) return w;
        }
        return null;
    }

    private int todaysRecords() {
        int n = 0;
        for (JsonObject w : backend.entities("walkingInfo")) {
            JsonObject id = w.getAsJsonObject("id");
            if (id.get("identification").getAsInt() == 1 && id.get("times").getAsString().startsWith(today())) n++;
        }
        return n;
    }

    private ActivityController<HostActivity> startHome() {
        return Robolectric.buildActivity(HostActivity.class).setup();
    }

    /** Job 8: the largest single source's steps (a fake-step app's never) are shown on the ring and uploaded as today's record. */
    @Test
    public void todaysStepsAreShownAndUploadedAsANewDaysRecord() throws Exception {
        steps("com.phone.steps", 2000, 1000);
        steps(ParaData.bugList[0], 9000);
        HostActivity host = startHome().get();
        waitFor(() -> todaysRecord() != null);

        JsonObject record = todaysRecord();
        assertNotNull(record);
        assertEquals(3000, record.get("duration").getAsInt());
        assertEquals(2100, record.get("distance").getAsInt());
        assertEquals("3000", ((TextView) host.findViewById(R.id.tv_home_steps)).getText().toString());
    }
}
