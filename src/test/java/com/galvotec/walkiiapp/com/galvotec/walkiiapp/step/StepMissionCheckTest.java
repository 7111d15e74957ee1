/*
 * Covers the check button on the events tab of MissioninfoStepActivity for team step mission 1002,
 * with account 1 signed in to a seeded backend that is stopped afterwards. Each test first writes
 * into loc_data what the home tab keeps after counting a day (homeTabCounted), opens the mission
 * through MissionScreens.open, polls the events fragment's private fields by reflection until its
 * data has loaded, then taps the button. The outcome is read from the backend's missionInfo row
 * for account 1 (progress) and from the latest toast. Steps from an earlier day, or above the
 * 40000 cap at level 0, leave the total at 0. A stopped backend gives a failure toast instead.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.step;

import static com.galvotec.walkiiapp.MissionScreens.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.galvotec.walkiiapp.BackendScreens;
import com.galvotec.walkiiapp.MissionScreens;
import com.galvotec.walkiiapp.R;
import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import backend.Backend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Today's steps credited to a step mission from its events tab, and the rules that refuse them. */
@RunWith(RobolectricTestRunner.class)
public class StepMissionCheckTest {
    private Backend backend;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void signIn() throws Exception {
        // The seed with its team step mission 1002; the account: homeTabCounted keeps it.
        backend = MissionScreens.signIn(BackendScreens.SEED, null);
    }

    @After
    public void stop() {
        backend.stop();
    }

    /**
     * Formats the current time plus offsetMs in GMT using the pattern of the stored times; gmt(-2
     * * 86400000L) is the same moment two days earlier.
     */
    private static String gmt(long offsetMs) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(new Date(System.currentTimeMillis() + offsetMs));
    }

    /** What the home tab keeps after counting the day (account, today's walking info, hourly buckets, limits). */
    private void homeTabCounted(int level, int steps, String times) {
        // Distance and calories use integer math: 4000 steps give 4000 * 7 / 10 = 2800 and 4000 /
        // 40 = 100. The single hourly bucket is hour 8 on the date part (first 10 characters) of
        // times. maxstep is the cap and checkmaxstep 3000 is set next to it. commit writes
        // synchronously, so the screen opened next reads these values.
        app.getSharedPreferences("loc_data", Context.MODE_PRIVATE).edit()
                .putString("account", "{\"serialNo\":1,\"identification\":\"amy@example.com\",\"name\":\"Amy\",\"level\":" + level + "}")
                .putString("walkinginfo", "{\"id\":{\"identification\":1,\"times\":\"" + times + "\"},\"distance\":" + steps * 7 / 10
                        + ",\"calories\":" + steps / 40 + ",\"duration\":" + steps + "}")
                .putString("perhourstep", "{\"dtgWalkList\":[{\"id\":{\"dataHour\":8,\"accountSerialNo\":1,\"dataDate\":\""
                        + times.substring(0, 10) + "\"},\"steps\":" + steps + ",\"calories\":0,\"distance\":0}]}")
                .putString("maxstep", "40000").putString("checkmaxstep", "3000").commit();
    }

    /**
     * getDeclaredField looks only at the object's own class, not its superclasses, so renaming
     * these fields in the fragment breaks the wait in check.
     */
    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /**
     * Returns the progress row of mission 1002 for account 1, or null if it is missing; callers
     * call get on it directly.
     */
    private JsonObject progress() {
        for (JsonObject i : backend.entities("missionInfo")) {
            JsonObject id = i.getAsJsonObject("id");
            if (id.get("missionNo").getAsInt() == 1002 && id.get("accountSerialNo").getAsInt() == 1) return i;
        }
        return null;
    }

    private MissioninfoStepActivity check() throws Exception {
        return check(false, () -> { });
    }

    /**
     * Opens the mission through the dispatcher, waits for its events tab to have the server time (and, when the day
     * was checked before, the day's record), and presses "check".
     */
    private MissioninfoStepActivity check(boolean checkedToday, Runnable beforeTap) throws Exception {
        // find returns the seeded mission rows matching missionNo 1002, and the first one is
        // handed to the dispatcher.
        Intent opened = MissionScreens.open(MissionScreens.find(backend, "mission", "missionNo", 1002).get(0));
        assertEquals(MissioninfoStepActivity.class.getName(), opened.getComponent().getClassName());

        MissioninfoStepActivity screen = Robolectric.buildActivity(MissioninfoStepActivity.class, opened).setup().get();
        Fragment events = screen.getSupportFragmentManager().findFragmentByTag("tab1");
        assertNotNull(events);
        // The wait's result is not asserted, so the tap happens even on a timeout; an exception
        // from the reflective reads counts as not ready yet.
        await(() -> {
            try {
                return field(events, "sysDate") != null && field(events, "missionInfo") != null
                        && (!checkedToday || field(events, "lastMissioninfodetail") != null);
            } catch (Exception e) {
                return false;
            }
        });
        // Runs between the load and the tap, for example stopping the backend so that only the
        // sync fails.
        beforeTap.run();
        events.getView().findViewById(R.id.btn).performClick();
        return screen;
    }

    @Test
    public void todaysStepsRaiseTheMissionTotalsAndTheHourlyBucketsAreSaved() throws Exception {
        homeTabCounted(0, 4000, gmt(0));
        check();
        // The toast is also awaited because it arrives after the sync, not together with the
        // updated total.
        await(() -> progress().get("duration").getAsInt() == 4000 && !backend.entities("dtgWalk").isEmpty()
                && ShadowToast.getLatestToast() != null);
        assertEquals(4000, progress().get("duration").getAsInt());
        assertEquals(2800, progress().get("distance").getAsInt());
        assertEquals(app.getString(R.string.show_updateSuccess), ShadowToast.getTextOfLatestToast());
        // Looks for the bucket homeTabCounted stored, hour 8 with all 4000 steps; checkmaxstep is
        // 3000, below this day's 4000.
        boolean bucket = false;
        for (JsonObject d : backend.entities("dtgWalk")) {
            bucket |= d.getAsJsonObject("id").get("dataHour").getAsInt() == 8 && d.get("steps").getAsInt() == 4000;
        }
        assertTrue(bucket);
    }

    @Test
    public void aSecondCheckOnTheSameDayCreditsOnlyTheNewSteps() throws Exception {
        homeTabCounted(0, 4000, gmt(0));
        check();
        await(() -> progress().get("duration").getAsInt() == 4000);
        // A second count of 6000 steps on the same day must add only the 2000 new steps, so the
        // total becomes 6000, not 4000 + 6000 = 10000.
        homeTabCounted(0, 6000, gmt(0));
        // checkedToday makes check also wait for the day's earlier record, which the difference is
        // computed from.
        check(true, () -> { });
        // The wait is on any change from 4000, so a wrong total fails the assertion below rather
        // than timing out.
        await(() -> progress().get("duration").getAsInt() != 4000);
        assertEquals(6000, progress().get("duration").getAsInt());
    }

    @Test
    public void aCheckWhoseSyncFailsShowsAFailureAndCanBeTappedAgain() throws Exception {
        homeTabCounted(0, 4000, gmt(0));
        // The backend is stopped after the screen has loaded, so the tap's sync is what fails.
        MissioninfoStepActivity screen = check(false, backend::stop);
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.show_checkinfail), ShadowToast.getTextOfLatestToast());
        Fragment events = screen.getSupportFragmentManager().findFragmentByTag("tab1");
        // The button must stay clickable so the check can be tapped again.
        assertTrue(events.getView().findViewById(R.id.btn).isClickable());
    }

    @Test
    public void aMissionWhoseProgressCannotBeFetchedSaysItFailed() throws Exception {
        homeTabCounted(0, 4000, gmt(0));
        Intent opened = MissionScreens.open(MissionScreens.find(backend, "mission", "missionNo", 1002).get(0));
        // Stopped after the dispatcher has chosen the screen but before the screen is built, so
        // the screen's own progress request fails.
        backend.stop();
        Robolectric.buildActivity(MissioninfoStepActivity.class, opened).setup();
        assertTrue(await(() -> app.getString(R.string.show_fail).equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void stepsOfAnotherDayAreRefused() throws Exception {
        // Times dated two days back do not count as today, so the check is refused and the total
        // stays 0.
        homeTabCounted(0, 4000, gmt(-2 * 86400000L));
        check();
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.label_fail), ShadowToast.getTextOfLatestToast());
        assertEquals(0, progress().get("duration").getAsInt());
    }

    @Test
    public void stepsAboveTheCapAreRefusedUnlessTheAccountMayBypassIt() throws Exception {
        // 45000 steps exceed the maxstep of 40000 that homeTabCounted stores, and level 0 does not
        // lift the cap.
        homeTabCounted(0, 45000, gmt(0));
        check();
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.btn_dataupload_limited), ShadowToast.getTextOfLatestToast());
        assertEquals(0, progress().get("duration").getAsInt());

        // The same 45000 steps at level 999 are credited in full.
        homeTabCounted(999, 45000, gmt(0));
        check();
        await(() -> progress().get("duration").getAsInt() == 45000);
        assertEquals(45000, progress().get("duration").getAsInt());
    }
}
