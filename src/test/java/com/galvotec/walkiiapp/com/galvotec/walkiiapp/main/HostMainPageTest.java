/*
 * Runs the Home tab of HostActivity against a freshly started backend for each test, with account
 * 1 signed in. Each test starts with Health Connect empty and the StepsRecord read permission
 * granted. Steps are placed in HealthConnectStore with steps(). The app's background requests are
 * then given time to run by waitFor or settle, which pump the main looper. The results are read
 * back from the backend's entities, such as walkingInfo, missionInfoDetail, missionInfo and
 * account. Tests that need a different seed stop the backend and start another, which also
 * replaces the field that tearDown stops.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.health.connect.client.HealthConnectStore;
import androidx.health.connect.client.permission.HealthPermission;
import androidx.health.connect.client.records.StepsRecord;
import androidx.health.connect.client.records.metadata.DataOrigin;
import androidx.health.connect.client.records.metadata.Metadata;

import com.galvotec.walkiiapp.BackendScreens;
import com.galvotec.walkiiapp.MissionScreens;
import com.galvotec.walkiiapp.R;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.HttpUtile;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.ParaData;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MyMissionInfo;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.profile.UserProfileActivity;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.webAndMultiMission.WebViewOnlyActivity;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Mission;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.google.android.gms.fitness.FitnessStore;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataType;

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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The Home tab (HostMainPage under HostActivity): today's steps from Health Connect, their upload and the missions fed from them. */
@RunWith(RobolectricTestRunner.class)
public class HostMainPageTest {
    /**
     * Replaced by tests that need another seed, so tearDown always stops whichever backend is
     * current.
     */
    private Backend backend;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        backend = BackendScreens.start(BackendScreens.SEED, OutputStream.nullOutputStream());
        BackendScreens.signIn(backend, 1);
        // Grants ACTIVITY_RECOGNITION, which homeSchedulesTheHourlyStepCounter relies on.
        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
        // The phone's start-up (androidx.startup, which Robolectric does not run) gives each run of the app its WorkManager.
        for (String instance : new String[] {"sDefaultInstance", "sDelegatedInstance"}) {
            // WorkManager.initialize throws if an instance is already set. Each test runs in the
            // same JVM, so both static instances are cleared first, letting each test initialize
            // its own.
            Field field = WorkManagerImpl.class.getDeclaredField(instance);
            field.setAccessible(true);
            field.set(null, null);
        }
        WorkManager.initialize(app, new Configuration.Builder().build());
        // Health Connect is a static store shared by tests. It is cleared, then only the
        // StepsRecord read permission is granted. getKotlinClass turns the Java class into the
        // KClass the Kotlin API expects.
        HealthConnectStore.clear();
        HealthConnectStore.grant(Collections.singleton(
                HealthPermission.getReadPermission(JvmClassMappingKt.getKotlinClass(StepsRecord.class))));
    }

    @After
    public void tearDown() {
        backend.stop();
        // Clears the records and the grant left by this test. FitnessStore is cleared by the one
        // test that fills it.
        HealthConnectStore.clear();
    }

    /** Today's step records of one app in Health Connect, one a second from midnight (so they lie before now). */
    static void steps(String origin, long... counts) {
        // Midnight in the JVM's default zone, the same zone today() formats in. Record i runs from
        // midnight+i s to midnight+i+1 s. For example, counts 2000, 1000 give two one-second
        // records totalling 3000.
        java.time.Instant start = LocalDate.now().atStartOfDay().atZone(ZoneId.systemDefault()).toInstant();
        for (int i = 0; i < counts.length; i++) {
            java.time.Instant at = start.plusMillis(1000L * i);
            // The client record id is the origin followed by the index, and DataOrigin carries the
            // bare origin, so one call's records all share a source.
            Metadata metadata = new Metadata(Metadata.RECORDING_METHOD_AUTOMATICALLY_RECORDED, origin + i,
                    new DataOrigin(origin), java.time.Instant.EPOCH, null, 0, null);
            HealthConnectStore.insert(new StepsRecord(at, null, at.plusMillis(1000), null, counts[i], metadata));
        }
    }

    /** Lets the screen's requests run until done holds (or about 8 s passed). */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // 150 rounds of 50 ms real sleep is about 7.5 s of wall time, plus the final 2 s of looper
        // time.
        waitFor(done, 150);
    }

    /** Lets the screen's requests run for about a second and a half, for checks that nothing happened. */
    static void settle() throws InterruptedException {
        // done never holds, so all 30 rounds run, which is about 1.5 s of real sleep.
        waitFor(() -> false, 30);
    }

    /**
     * Each round advances the main looper's clock by 100 ms and sleeps 50 ms so background threads
     * can post their replies. done is checked before every round. The closing two-second idle
     * always runs, even when done held at once, so work posted after the reply still happens.
     */
    static void waitFor(BooleanSupplier done, int rounds) throws InterruptedException {
        for (int i = 0; i < rounds && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private static String today() {
        // Uses the default zone, matching the "times" prefix the app writes for today.
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    /** Account 1's walking record of today at the stand-in, or null. */
    private JsonObject todaysRecord() {
        for (JsonObject w : backend.entities("walkingInfo")) {
            JsonObject id = w.getAsJsonObject("id");
            // A record counts only if it is account 1's and its "times" begins with today's
            // yyyy-MM-dd.
            if (id.get("identification").getAsInt() == 1 && id.get("times").getAsString().startsWith(today())) return w;
        }
        return null;
    }

    /**
     * Counts the same records todaysRecord matches, so a duplicate upload for today would show as
     * more than 1.
     */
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

    /** The largest single source's steps (a fake-step app's never) are shown on the ring and uploaded as today's record. */
    @Test
    public void todaysStepsAreShownAndUploadedAsANewDaysRecord() throws Exception {
        // com.phone.steps totals 2000 + 1000 = 3000. The 9000 from the bugList source must be
        // ignored, since a larger single source would otherwise win.
        steps("com.phone.steps", 2000, 1000);
        steps(ParaData.bugList[0], 9000);
        HostActivity host = startHome().get();
        TextView shown = host.findViewById(R.id.tv_home_steps);
        // Waits for both the upload and the ring, because they finish independently.
        waitFor(() -> todaysRecord() != null && shown.getText().toString().equals("3000"));

        JsonObject record = todaysRecord();
        assertNotNull(record);
        assertEquals(3000, record.get("duration").getAsInt());
        // 2100 is the distance the app derives from the 3000 uploaded steps.
        assertEquals(2100, record.get("distance").getAsInt());
        assertEquals("3000", shown.getText().toString());
    }

    /** A record of the same day is updated, and only once the steps grew by more than ten. */
    @Test
    public void sameDayRecordIsUpdatedOnlyAfterMoreThanTenNewSteps() throws Exception {
        // Puts a day record of 2995 steps on the backend first, so Home finds an existing record
        // for today.
        HttpUtile.getHtmlByPost("/walkingInfo/insertWalkingInfo.do", "{\"walkingInfo\":{\"id\":{\"identification\":1,\"times\":\""
                + today() + " 00:30:00\"},\"distance\":2093,\"calories\":73,\"duration\":2995,\"missionNo\":0,\"groupNo\":0}}");
        // 3000 steps is only 5 above the stored 2995, which is not more than ten, so the record
        // must stay at 2995.
        steps("com.phone.steps", 3000);
        startHome();
        settle();
        assertEquals(2995, todaysRecord().get("duration").getAsInt());

        // Adds 0 and 500 from the same source. The total becomes 3000 + 0 + 500 = 3500, which is
        // 505 above 2995, so an update is expected. It must change that record rather than add a
        // second one.
        steps("com.phone.steps", 0, 500);
        startHome();
        waitFor(() -> todaysRecord().get("duration").getAsInt() != 2995);
        assertEquals(3500, todaysRecord().get("duration").getAsInt());
        assertEquals(1, todaysRecords());
    }

    /** Makes the team step challenge 1002 (an open type account 1 joined) an auto-sync mission: cost 999. */
    private void autoSync() throws Exception {
        backend.stop();
        // A fresh backend loses the earlier state. Mission 1002 is overridden with cost 999, the
        // value the tests treat as auto-sync.
        backend = BackendScreens.start(MissionScreens.seed(MissionScreens.mission(1002, "{\"cost\":999}")), OutputStream.nullOutputStream());
    }

    /** Account 1's progress record of today in the auto-sync mission 1002, or null. */
    private JsonObject todaysAutoSync() {
        for (JsonObject d : backend.entities("missionInfoDetail")) {
            JsonObject id = d.getAsJsonObject("id");
            // Matched by mission 1002, account 1 and a finishTime starting with today's date.
            if (id.get("missionNo").getAsInt() == 1002 && id.get("accountSerialNo").getAsInt() == 1
                    && d.get("finishTime").getAsString().startsWith(today())) return d;
        }
        return null;
    }

    /** Today's uploaded steps are credited to a joined auto-sync mission (an open type of cost 999). */
    @Test
    public void todaysStepsAreCreditedToTheAutoSyncMission() throws Exception {
        autoSync();
        steps("com.phone.steps", 4000);
        startHome();
        waitFor(() -> todaysAutoSync() != null);

        assertEquals(4000, todaysAutoSync().get("duration").getAsInt());
        // Every missionInfo row for account 1 in mission 1002 must carry the same 4000 as today's
        // detail.
        for (JsonObject info : backend.entities("missionInfo")) {
            JsonObject id = info.getAsJsonObject("id");
            if (id.get("missionNo").getAsInt() == 1002 && id.get("accountSerialNo").getAsInt() == 1) {
                assertEquals(4000, info.get("duration").getAsInt());
            }
        }
    }

    /** A day at the max-step cap (100,000) is uploaded but credited to no mission. */
    @Test
    public void aDayAtTheStepCapIsNotCreditedToMissions() throws Exception {
        autoSync();
        // 60000 + 40000 = 100000, exactly at the cap, so the day is uploaded but not credited.
        steps("com.phone.steps", 60000, 40000);
        startHome();
        waitFor(() -> todaysRecord() != null);
        // The record appears first. settle then allows about 1.5 s more, so any mission credit
        // that was going to follow would have arrived before todaysAutoSync is checked.
        settle();

        assertEquals(100000, todaysRecord().get("duration").getAsInt());
        assertNull(todaysAutoSync());
    }

    /** A mission pinned by a long press moves to the front of the grid, and a tap opens its screen through Mission.getMissionActivity. */
    @Test
    public void pinnedMissionComesFirstAndOpensItsScreen() throws Exception {
        HostActivity host = startHome().get();
        GridView grid = host.findViewById(R.id.gv);
        // More than one mission is needed, otherwise the last item would already be first.
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 1);
        int last = grid.getAdapter().getCount() - 1;
        // Tapping the last item and reading its Intent with opened() identifies which mission will
        // be pinned, and removes that Intent from the queue.
        grid.getOnItemClickListener().onItemClick(grid, null, last, last);
        MyMissionInfo pinned = opened(host);

        grid.getOnItemLongClickListener().onItemLongClick(grid, null, last, last);
        // The long press opens a dialog, and its button2 pins the mission.
        ShadowDialog.getLatestDialog().findViewById(R.id.button2).performClick();
        grid.getOnItemClickListener().onItemClick(grid, null, 0, 0);
        // peek keeps the Intent in the queue, because opened() below takes it off to read the
        // mission.
        Intent intent = shadowOf(host).peekNextStartedActivity();
        assertEquals(pinned.getMissionNo(), opened(host).getMissionNo());
        assertEquals(Mission.getMissionActivity(pinned.getType()).getName(), intent.getComponent().getClassName());
    }

    /** The mission the last started screen was opened with. */
    private static MyMissionInfo opened(android.app.Activity host) {
        // Takes the next started Intent off the queue. A second call sees the Intent after it, or
        // null.
        Intent intent = shadowOf(host).getNextStartedActivity();
        // The date format must match the one the app used to write the "data" extra, or dates fail
        // to parse.
        return new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create()
                .fromJson(intent.getStringExtra("data"), MyMissionInfo.class);
    }

    private static void enterTarget(HostActivity host, String value) {
        // Tapping the progress ring opens the target dialog, where button confirms the typed
        // value.
        host.findViewById(R.id.home_progress_ring).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.input)).setText(value);
        dialog.findViewById(R.id.button).performClick();
    }

    /** A daily target from the dialog is kept on the device and sent with the account. */
    @Test
    public void dailyTargetIsStoredAndSentWithTheAccount() throws Exception {
        HostActivity host = startHome().get();
        enterTarget(host, "12000");
        // The target reaches the account's averageDistance on the backend, as the assertions below
        // check.
        waitFor(() -> account1().get("averageDistance").getAsInt() == 12000);

        assertEquals(12000, host.outputData_int("d_target"));
        assertEquals(12000, account1().get("averageDistance").getAsInt());
    }

    private JsonObject account1() {
        // Returns null if no account has serial number 1. Callers then fail with a
        // NullPointerException instead of an assertion message.
        for (JsonObject a : backend.entities("account")) if (a.get("serialNo").getAsInt() == 1) return a;
        return null;
    }

    /** Targets outside 1001-69999 and non-numbers are refused. */
    @Test
    public void dailyTargetOutsideItsBoundsIsRefused() throws Exception {
        HostActivity host = startHome().get();
        // Each refusal must show label_fail and leave d_target at 0. The next lines check the two
        // boundary values, 1001 and 69999, which are accepted.
        for (String refused : new String[] {"1000", "70000", "abc"}) {
            enterTarget(host, refused);
            assertEquals(app.getString(R.string.label_fail), ShadowToast.getTextOfLatestToast());
            assertEquals(0, host.outputData_int("d_target"));
        }
        enterTarget(host, "1001");
        assertEquals(1001, host.outputData_int("d_target"));
        enterTarget(host, "69999");
        assertEquals(69999, host.outputData_int("d_target"));
    }

    /** With activity recognition allowed, Home schedules the hourly step counter. */
    @Test
    public void homeSchedulesTheHourlyStepCounter() throws Exception {
        startHome();
        settle();
        // The unique work name is "DailyStepTracker", and exactly one entry must exist for it.
        List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("DailyStepTracker").get();
        assertEquals(1, work.size());
    }

    /** "More": Home opens the full list of my missions, whose rows open each mission's screen. */
    @Test
    public void moreListsMyMissionsAndOpensThem() throws Exception {
        HostActivity host = startHome().get();
        host.findViewById(R.id.btn_home_more).performClick();
        Intent more = shadowOf(host).getNextStartedActivity();
        assertEquals(MyMissionListActivity.class.getName(), more.getComponent().getClassName());

        MyMissionListActivity list = Robolectric.buildActivity(MyMissionListActivity.class, more).setup().get();
        ListView rows = list.findViewById(R.id.listView);
        // Waits for the rows to load from the backend before tapping the first one.
        waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() > 0);
        rows.getOnItemClickListener().onItemClick(rows, null, 0, 0);
        Intent intent = shadowOf(list).peekNextStartedActivity();
        MyMissionInfo opened = opened(list);
        assertEquals(Mission.getMissionActivity(opened.getType()).getName(), intent.getComponent().getClassName());
    }

    /** The enterprise card shows the vendor and its member count from the stand-in; an InBody vendor's row opens the InBody page. */
    @Test
    public void vendorCardShowsItsMembersAndOpensInBody() throws Exception {
        // The seed's first vendor is switched to type 7 with 42 members on the backend through its
        // update endpoint.
        JsonObject vendor = backend.entities("vendor").get(0);
        vendor.addProperty("type", 7);
        vendor.addProperty("member", 42);
        JsonObject body = new JsonObject();
        body.add("vendor", vendor);
        HttpUtile.getHtmlByPost("/vendor/updateVendor.do", body.toString());
        // The local copy saved in preferences has no member count. The 42 on the card can
        // therefore only come from the backend's reply.
        vendor.remove("member");
        app.getSharedPreferences("loc_data", Context.MODE_PRIVATE).edit().putString("vendor", vendor.toString()).commit();

        HostActivity host = startHome().get();
        TextView members = host.findViewById(R.id.tv_home_vendor_members);
        String expected = app.getString(R.string.home_vendor_members, "42");
        waitFor(() -> members.getText().toString().equals(expected));
        assertEquals("Acme Corp", ((TextView) host.findViewById(R.id.tv_home_vendor_name)).getText().toString());
        assertEquals(expected, members.getText().toString());
        assertEquals(android.view.View.VISIBLE, host.findViewById(R.id.home_inbody_section).getVisibility());

        host.findViewById(R.id.home_inbody_row).performClick();
        Intent inBody = shadowOf(host).getNextStartedActivity();
        // The URL must carry uid 1, msid 0, the host's current token and vendor 501.
        assertTrue(inBody.getStringExtra("url").endsWith("inbody_main.html?uid=1&msid=0&token=" + host.getToken() + "&vendorno=501"));
    }

    /** The avatar uploaded from the profile shows on Home. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the crop screen crops real bitmaps
    public void theUploadedAvatarShowsOnHome() throws Exception {
        UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class).setup().get();
        profile.findViewById(R.id.imgbtn).performClick();
        // The dialog's btn starts the photo pick, which pickAndCropPhoto then completes and crops.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn).performClick();
        MissionScreens.pickAndCropPhoto(profile);
        // The upload has finished once account 1 on the backend has an "image".
        waitFor(() -> account1().has("image"));
        profile.findViewById(R.id.btn_back).performClick();

        ImageView avatar = startHome().get().findViewById(R.id.img_user);
        waitFor(() -> shown(avatar) != null);
        assertNotNull("the downloaded picture replaces the placeholder", shown(avatar));
    }

    private static android.graphics.Bitmap shown(ImageView v) {
        // Any drawable other than a BitmapDrawable counts as nothing shown, which covers a
        // placeholder of another drawable type.
        return v.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) v.getDrawable()).getBitmap() : null;
    }

    /** The bell opens the account's notifications page. */
    @Test
    public void bellOpensTheNotificationsPage() throws Exception {
        HostActivity host = startHome().get();
        host.findViewById(R.id.btn_noti).performClick();
        Intent page = shadowOf(host).getNextStartedActivity();
        assertEquals(WebViewOnlyActivity.class.getName(), page.getComponent().getClassName());
        assertTrue(page.getStringExtra("url").endsWith("/notification_list.html?uid=1"));
    }

    /** With the public-missions button switched on (code mapping 4), Home opens the public missions, each with its joined count. */
    @Test
    public void publicMissionsShowTheirJoinedCounts() throws Exception {
        backend.stop();
        // A new backend whose codeMapping rows of category 4 get description2 "1", which switches
        // the public-missions button on. Sign-in must then be repeated against this backend.
        backend = BackendScreens.start(MissionScreens.seed(seed -> seed.getAsJsonArray("codeMapping").forEach(c -> {
            if (c.getAsJsonObject().getAsJsonObject("id").get("category").getAsInt() == 4) c.getAsJsonObject().addProperty("description2", "1");
        })), OutputStream.nullOutputStream());
        BackendScreens.signIn(backend, 1);
        HostActivity host = startHome().get();
        android.view.View button = host.findViewById(R.id.btn_public);
        // The button stays hidden until the code mapping has been read from the backend.
        waitFor(() -> button.getVisibility() == android.view.View.VISIBLE);
        button.performClick();

        Intent open = MissionScreens.started(host, NewPublicMissionListActivity.class);
        ListView rows = Robolectric.buildActivity(NewPublicMissionListActivity.class, open).setup().get().findViewById(R.id.listView);
        waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() > 0);
        String daily = null;
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            // Builds each row from the adapter without a recycled view, so every row is bound anew
            // and can be read even if off screen.
            android.view.View row = rows.getAdapter().getView(i, null, rows);
            if (((TextView) row.findViewById(R.id.text)).getText().toString().equals("Daily 8000 Steps")) {
                daily = ((TextView) row.findViewById(R.id.count)).getText().toString();
            }
        }
        assertEquals("accounts 1 and 2 joined it", "Joined : 2", daily);
    }

    /** Without the Health Connect read permission, the phone's own local recording gives the day's steps. */
    @Test
    public void withoutHealthConnectPermissionLocalRecordingCounts() throws Exception {
        // Clearing also drops the read grant from setUp, so the 5000 steps inserted next cannot be
        // read and must not be counted.
        HealthConnectStore.clear();
        steps("com.phone.steps", 5000);
        long midnight = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        // 1800 steps in one second just after midnight, entered through the local step recording.
        FitnessStore.insert(DataPoint.create(DataType.TYPE_STEP_COUNT_DELTA, midnight, midnight + 1000,
                TimeUnit.MILLISECONDS, 1800, null, null));
        try {
            startHome();
            waitFor(() -> todaysRecord() != null);
            assertEquals(1800, todaysRecord().get("duration").getAsInt());
        } finally {
            // Cleared here because tearDown clears only Health Connect.
            FitnessStore.clear();
        }
    }
}
