/*
 * Before each test, signs account 1 in on the seed backend, joins it to mission 1012 with a direct
 * insert call, and grants both location permissions. checkInAt opens the mission through the
 * dispatcher and reads the screen's private checkpoint list by reflection until it holds two
 * entries. It then feeds one GPS fix to the shadow location manager, drains the main looper and
 * presses the button. Each test reads the result dialog and the stored missionInfoDetail rows. A
 * fix inside a radius must store a row for 1012, and a fix outside every radius must store none.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.gps;

import static com.galvotec.walkiiapp.MissionScreens.await;
import static com.galvotec.walkiiapp.com.galvotec.walkiiapp.Qrcode.QrCheckinTest.dialogText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.galvotec.walkiiapp.BackendScreens;
import com.galvotec.walkiiapp.MissionScreens;
import com.galvotec.walkiiapp.R;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.HttpUtile;
import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.util.List;

import backend.Backend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A GPS check-in mission (seed mission 1012, two checkpoints) opened through the dispatcher. */
@RunWith(RobolectricTestRunner.class)
public class GpsCheckinTest {
    /**
     * A fresh backend is signed in by the before hook for each test and stopped by the after hook.
     */
    private Backend backend;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void joined() throws Exception {
        backend = MissionScreens.signIn(BackendScreens.SEED, "{\"serialNo\":1,\"identification\":\"amy@example.com\",\"name\":\"Amy\",\"level\":0}");
        // This creates account 1's missionInfo for mission 1012 with status 1 before any screen is
        // opened.
        HttpUtile.getHtmlByPost("/missionInfo/insertMissionInfo.do",
                "{\"missionInfo\":{\"id\":{\"missionNo\":1012,\"accountSerialNo\":1},\"status\":1,\"groupNo\":0},\"token\":\"seed-token-amy\"}");
        // Both permissions are granted to the application before any screen is built.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @After
    public void stop() {
        backend.stop();
    }

    /** Opens the mission through the dispatcher, waits for its checkpoints, stands at (lat, lng) and presses CHECK-IN. */
    private Activity checkInAt(double lat, double lng) throws Exception {
        Intent opened = MissionScreens.open(MissionScreens.find(backend, "mission", "missionNo", 1012).get(0));
        assertEquals(MissioninfoActivityGPScheckin.class.getName(), opened.getComponent().getClassName());

        Activity screen = Robolectric.buildActivity(MissioninfoActivityGPScheckin.class, opened).setup().get();
        // MissionDetaillist is private, so it is read by reflection. The wait ends only once both
        // of the mission's checkpoints are in the list.
        Field checkpoints = MissioninfoActivityGPScheckin.class.getDeclaredField("MissionDetaillist");
        checkpoints.setAccessible(true);
        await(() -> {
            try {
                return checkpoints.get(screen) != null && ((List<?>) checkpoints.get(screen)).size() == 2;
            } catch (IllegalAccessException e) {
                // An access failure counts as not ready yet, so await keeps polling.
                return false;
            }
        });
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lng);
        here.setAccuracy(5f);
        here.setTime(System.currentTimeMillis());
        // The fix is delivered through the shadow LocationManager. Idling the main looper then
        // runs any callbacks it posted before the button is pressed.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        shadowOf(Looper.getMainLooper()).idle();
        screen.findViewById(R.id.btn).performClick();
        return screen;
    }

    @Test
    public void checkInWithinACheckpointsRadiusIsRecordedForThatCheckpoint() throws Exception {
        checkInAt(25.0332, 121.5655); // about 24 m from the North gate (radius 50 m)
        await(() -> app.getString(R.string.title_checkin_success).equals(dialogText(R.id.content)));
        assertEquals("North gate", dialogText(R.id.desc));
        JsonObject stored = null;
        // The loop keeps the last missionInfoDetail row whose composite id has missionNo 1012.
        // Rows of other missions are ignored.
        for (JsonObject d : backend.entities("missionInfoDetail")) {
            if (d.getAsJsonObject("id").get("missionNo").getAsInt() == 1012) stored = d;
        }
        assertNotNull(stored);
        assertEquals(1, stored.get("duration").getAsInt());
        // The stored row's distance and calories fields must carry the fix's latitude and
        // longitude, within 1e-4, and its duration must be 1.
        assertEquals(25.0332, stored.get("distance").getAsDouble(), 1e-4);
        assertEquals(121.5655, stored.get("calories").getAsDouble(), 1e-4);
    }

    @Test
    public void outsideEveryRadiusTheNearestCheckpointAndItsDistanceAreShown() throws Exception {
        checkInAt(25.0330, 121.5684); // about 303 m east of the North gate, 790 m from the Boathouse
        await(() -> app.getString(R.string.label_no_location).equals(dialogText(R.id.content)));
        String shown = dialogText(R.id.desc);
        // The expected label is built with "25\\d" in place of the distance and used as a regex.
        // It therefore matches a shown distance of 250 to 259 with the checkpoint's name.
        assertTrue(shown, shown.matches(app.getString(R.string.label_checkin_distance, "North gate", "25\\d")));
        // Every stored missionInfoDetail row must belong to another mission, so this check-in
        // stored nothing for 1012.
        for (JsonObject d : backend.entities("missionInfoDetail")) {
            assertTrue(d.getAsJsonObject("id").get("missionNo").getAsInt() != 1012);
        }
    }
}
