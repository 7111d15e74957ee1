/*
 * Robolectric tests that drive the run hub screens against a backend started for each test. Setup
 * signs ACCOUNT in on the shared seed, grants both location permissions and enables the GPS
 * provider, and teardown stops the backend. The outdoor run test goes from hub to running page to
 * the GPS ExecuteService (built by hand, since Robolectric only records service starts) to the
 * result page, then reads the uploaded runningInfo entity. The Garmin test swaps the stored
 * account for serial 2 and books a watch activity. The last test denies location and expects a
 * permission request instead of a service start.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.joggingrun;

import static com.galvotec.walkiiapp.MissionScreens.GSON;
import static com.galvotec.walkiiapp.MissionScreens.await;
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
import android.os.SystemClock;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galvotec.walkiiapp.BackendScreens;
import com.galvotec.walkiiapp.MissionScreens;
import com.galvotec.walkiiapp.R;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MyMissionInfo;
import com.google.gson.JsonObject;

import java.util.List;

import backend.Backend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

/** Runs from the run hub: the outdoor GPS run and a Garmin activity import. */
@RunWith(RobolectricTestRunner.class)
public class RunningMissionTest {
    /**
     * Package-private so the other mission tests in this package sign in the same account; the run
     * uploaded under it is expected with id.identification 1.
     */
    static final String ACCOUNT = "{\"serialNo\":1,\"identification\":\"amy@example.com\",\"name\":\"Amy\",\"gender\":false,"
            + "\"weight\":55,\"height\":165,\"level\":0,\"deviceType\":4}";
    /**
     * Created by MissionScreens.signIn in setup and stopped in teardown, so no test sees another's
     * backend state.
     */
    private Backend backend;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void signIn() throws Exception {
        backend = MissionScreens.signIn(BackendScreens.SEED, ACCOUNT);
        // Lets the run page start its GPS service; withoutLocationPermissionTheRunDoesNotStart
        // revokes this again.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Marks the GPS provider as enabled in the shadow LocationManager, the provider whose
        // fixes the outdoor run test simulates.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @After
    public void stop() {
        backend.stop();
    }

    /** Presses the hub's action button until it starts a screen (about 3 s at most); that screen, or null. */
    static Intent pressAction(Activity hub) throws InterruptedException {
        // Null until a click starts a screen; getNextStartedActivity consumes the intent it
        // returns, so each result is seen once.
        Intent started = null;
        for (int i = 0; i < 100 && started == null; i++) {
            // Runs work already posted to the main looper before each click, so results that
            // arrived in the meantime are handled before the button is pressed again.
            shadowOf(Looper.getMainLooper()).idle();
            hub.findViewById(R.id.btn).performClick();
            started = shadowOf(hub).getNextStartedActivity();
            // 100 tries with a 30 ms sleep after each miss give the roughly 3 s limit.
            if (started == null) Thread.sleep(30);
        }
        return started;
    }

    static Location fix(double lat, double lng) {
        // A GPS-provider fix with 5 m accuracy, stamped with the current wall-clock time and
        // elapsed realtime.
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(5f);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return l;
    }

    @Test
    public void outdoorRunShowsDistanceAndPaceFromTheTrackAndUploadsTheRun() throws Exception {
        // The run mission of the seed (type 29, a run).
        Intent toHub = MissionScreens.open(MissionScreens.find(backend, "mission", "missionNo", 1003).get(0));
        // Mission 1003 dispatches to the run hub.
        assertEquals(MissioninfoActivityRunAndJogging.class.getName(), toHub.getComponent().getClassName());

        // Hub: once the server time has come (same day), the action button opens the outdoor run.
        Activity hub = Robolectric.buildActivity(MissioninfoActivityRunAndJogging.class, toHub).setup().get();
        Intent toRun = pressAction(hub);
        assertNotNull(toRun);
        assertEquals(MissioninfoActivityRunning.class.getName(), toRun.getComponent().getClassName());

        // Running page: start asks the GPS service to PLAY; the service runs in the foreground.
        ActivityController<MissioninfoActivityRunning> running = Robolectric.buildActivity(MissioninfoActivityRunning.class, toRun).setup();
        running.get().findViewById(R.id.run_btn_main).performClick();
        // Robolectric only records the start request, so the test builds and starts ExecuteService
        // itself with startId 1.
        Intent play = shadowOf(app).getNextStartedService();
        assertEquals(ExecuteService.ACTION_PLAY, play.getAction());
        ServiceController<ExecuteService> service = Robolectric.buildService(ExecuteService.class, play).create().startCommand(0, 1);
        // A foreground notification shows the service entered the foreground.
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());

        // Three fixes 100 m apart northwards: 200 m of track.
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // 0.000899322 degrees of latitude is about 100 m, so i = 0, 1, 2 gives 25.0, 25.000899 and
        // 25.001799: two 100 m legs, the 200 m shown as "0.20" km.
        for (int i = 0; i < 3; i++) shadowOf(lm).simulateLocation(fix(25.0 + i * 0.000899322, 121.5));
        // Delivers the simulated fixes to the listeners on the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        TextView distance = running.get().findViewById(R.id.run_distance);
        await(() -> distance.getText().toString().equals("0.20"));
        assertEquals("0.20", distance.getText().toString());
        String time = ((TextView) running.get().findViewById(R.id.run_time)).getText().toString();
        // run_time is read as "mm:ss": "00:12" gives 0 × 60 + 12 = 12 seconds.
        int sec = Integer.parseInt(time.substring(0, 2)) * 60 + Integer.parseInt(time.substring(3));
        // Pace in seconds per km over 0.2 km: 12 s gives 12 / 0.2 = 60, formatted "01:00".
        int pace = (int) Math.round(sec / 0.2);
        assertEquals(String.format("%02d:%02d", pace / 60, pace % 60),
                ((TextView) running.get().findViewById(R.id.run_pace)).getText().toString());

        // Pause stops the service; end shows the result, whose "done" uploads the run.
        running.get().findViewById(R.id.run_btn_main).performClick();
        // The second press on the same main button pauses the run and asks the service to stop.
        Intent stopIntent = shadowOf(app).getNextStartedService();
        assertEquals(ExecuteService.ACTION_STOP, stopIntent.getAction());
        // Delivered by hand with startId 2, for the same reason as the start.
        service.get().onStartCommand(stopIntent, 0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        running.get().findViewById(R.id.run_btn_end).performClick();
        Intent toResult = shadowOf(running.get()).getNextStartedActivity();
        assertEquals(MissioninfoActivityRunningResult.class.getName(), toResult.getComponent().getClassName());

        // The result page receives the run from the running page's intent and shows the same 0.20
        // km.
        Activity result = Robolectric.buildActivity(MissioninfoActivityRunningResult.class, toResult).setup().get();
        assertEquals("0.20", ((TextView) result.findViewById(R.id.res_distance)).getText().toString());
        result.findViewById(R.id.res_btn_done).performClick();
        // The upload is asynchronous and the page finishes only after it, so the test waits for
        // that.
        await(result::isFinishing);
        assertTrue(result.isFinishing());
        List<JsonObject> runs = backend.entities("runningInfo");
        // The run just uploaded is taken to be the last runningInfo entity; its distance is stored
        // in metres, 200 for the 0.20 km.
        JsonObject run = runs.get(runs.size() - 1);
        assertEquals(200, run.get("distance").getAsInt());
        assertEquals(1, run.getAsJsonObject("id").get("identification").getAsInt());
    }

    @Test
    public void aGarminActivityChosenFromTheHubIsBookedToTheMission() throws Exception {
        // Ben's watch has a run of 2026-01-06 not yet synced (a TCX file, booked as group 3).
        app.getSharedPreferences("loc_data", Context.MODE_PRIVATE).edit()
                .putString("account", "{\"serialNo\":2,\"identification\":\"ben@example.com\",\"name\":\"Ben\",\"level\":0}").commit();
        // Same run mission 1003, now opened under account 2 from the "loc_data" preferences
        // written just above.
        JsonObject mission = MissionScreens.find(backend, "mission", "missionNo", 1003).get(0);
        Activity hub = Robolectric.buildActivity(MissioninfoActivityRunAndJogging.class, MissionScreens.open(mission)).setup().get();
        // The upload button opens a dialog whose btn4 leads to the Garmin import screen.
        hub.findViewById(R.id.btnupload).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn4).performClick();
        Intent toGarmin = shadowOf(hub).getNextStartedActivity();
        assertEquals(Garmin_sync_withrun.class.getName(), toGarmin.getComponent().getClassName());

        Activity garmin = Robolectric.buildActivity(Garmin_sync_withrun.class, toGarmin).setup().get();
        ListView activities = garmin.findViewById(R.id.listview);
        // The watch's activities load in the background; the single unsynced one is awaited.
        await(() -> activities.getAdapter() != null && activities.getAdapter().getCount() == 1);
        // Counted before booking so that exactly one new run can be checked afterwards.
        int before = backend.entities("runningInfo").size();
        shadowOf(activities).performItemClick(0);
        // Clicking the activity opens a confirmation dialog, and button2 books it.
        ShadowDialog.getLatestDialog().findViewById(R.id.button2).performClick();
        // Booked, marked synced, and the list fetched again without it.
        await(() -> backend.entities("garminConnect").get(1).get("status").getAsInt() == 0
                && activities.getAdapter() == null && garmin.findViewById(R.id.nodata).getVisibility() == View.VISIBLE);
        // Exactly one runningInfo entity was added by the booking.
        assertEquals(before + 1, backend.entities("runningInfo").size());

        List<JsonObject> runs = backend.entities("runningInfo");
        JsonObject run = runs.get(runs.size() - 1);
        assertEquals(1003, run.get("missionNo").getAsInt());
        assertEquals(4200, run.get("distance").getAsInt());
        // 1560 s is the activity's 26 minutes, next to its 4200 m.
        assertEquals(1560, run.get("duration").getAsInt());
        assertEquals(3, run.get("groupNo").getAsInt());
        assertEquals(2, run.getAsJsonObject("id").get("identification").getAsInt());
        // With its only activity now synced, the refetched list is empty and the no-data view
        // stays visible.
        assertEquals(View.VISIBLE, garmin.findViewById(R.id.nodata).getVisibility());
    }

    @Test
    public void withoutLocationPermissionTheRunDoesNotStart() throws Exception {
        // Overrides the grant made in setup.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        JsonObject mission = MissionScreens.find(backend, "mission", "missionNo", 1003).get(0);
        // The hub opens the run page with the mission as its "data".
        Intent toRun = new Intent(app, MissioninfoActivityRunning.class).putExtra("data", GSON.toJson(GSON.fromJson(mission, MyMissionInfo.class)));
        // The running page is built directly, without the hub, from the mission converted through
        // MyMissionInfo.
        Activity running = Robolectric.buildActivity(MissioninfoActivityRunning.class, toRun).setup().get();
        running.findViewById(R.id.run_btn_main).performClick();
        // Without permission, pressing start requests no service at all.
        assertEquals(null, shadowOf(app).getNextStartedService());
        // Instead the page asks for permissions, including fine location.
        assertTrue(java.util.Arrays.asList(shadowOf(running).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.ACCESS_FINE_LOCATION));
    }
}
