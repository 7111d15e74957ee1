/*
 * Opens body-data missions through MissionScreens and checks what the backend then holds. Each
 * test builds a MissionScreens from "missionNo:type" pairs. MissionScreens.open returns the intent
 * the app routes that mission to, and the test asserts its target class before driving the screen.
 * Stored achievements, missionInfoDetail and inbodyData rows are read back with find. Meters
 * placed in MeterManager are removed in a finally block, and app is stopped after each test.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.bmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.galvotec.walkiiapp.MissionScreens;
import com.galvotec.walkiiapp.R;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.main.MissioninfoActivityBMIinit;
import com.google.gson.JsonObject;
import com.taidoc.pclinklibrary.meter.record.WeightScaleRecord;
import com.taidoc.pclinklibrary.meter.util.MeterManager;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Body data missions opened through the dispatcher, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BodyDataMissionsTest {
    /**
     * Assigned by each test; the null check in stop covers a test that fails before assigning it.
     */
    private MissionScreens app;

    @After
    public void stop() {
        if (app != null) app.stop();
    }

    /**
     * Confirms the latest dialog by clicking its button2, which is how saves are accepted here.
     */
    private static void confirmDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((Button) dialog.findViewById(R.id.button2)).performClick();
    }

    /**
     * Weight mission (38) -> add -> weight, height and photo: a weight out of range is refused; then the achievement
     * with the image link and the BMI in its note, and the detail.
     */
    @Test
    public void bodyInfoWeightWithPhotoStoresAchievementAndDetail() throws Exception {
        // Mission 2038 with type 38 is the only mission this test seeds.
        app = new MissionScreens("2038:38");
        Intent opened = MissionScreens.open(2038);
        assertEquals(MissioninfoActivityBodyInfo.class.getName(), opened.getComponent().getClassName());
        MissioninfoActivityBodyInfo body = Robolectric.buildActivity(MissioninfoActivityBodyInfo.class, opened).setup().get();
        Button add = body.findViewById(R.id.btn);
        // The add button is enabled only after the mission has loaded, so the click waits for
        // that.
        assertTrue(MissionScreens.await(add::isEnabled));
        add.performClick();
        Intent toEdit = shadowOf(body).getNextStartedActivity();
        MissioninfoActivityEditWeightAndPic edit = Robolectric.buildActivity(MissioninfoActivityEditWeightAndPic.class, toEdit).setup().get();
        ((EditText) edit.findViewById(R.id.lb_weight)).setText("70");
        ((EditText) edit.findViewById(R.id.lb_height)).setText("175");
        edit.findViewById(R.id.pic4).performClick();
        // The photo is picked and cropped, and the wait for the progress bar to go makes sure its
        // upload finished before saving.
        MissionScreens.pickAndCropPhoto(edit);
        assertTrue(MissionScreens.await(() -> edit.findViewById(R.id.progressBar1).getVisibility() == android.view.View.GONE));
        ((EditText) edit.findViewById(R.id.lb_weight)).setText("15");
        edit.findViewById(R.id.btn).performClick();
        assertEquals(edit.getString(R.string.lebel_data_incorrect), ShadowToast.getTextOfLatestToast());
        ((EditText) edit.findViewById(R.id.lb_weight)).setText("."); // not a number
        edit.findViewById(R.id.btn).performClick();
        assertEquals(edit.getString(R.string.lebel_data_incorrect), ShadowToast.getTextOfLatestToast());
        ((EditText) edit.findViewById(R.id.lb_weight)).setText("70");
        edit.findViewById(R.id.btn).performClick();
        ShadowDialog.getLatestDialog().cancel(); // the back key closes the confirmation: save works again
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Cancelling the confirmation must leave save clickable again, or the second click would
        // do nothing.
        assertTrue(edit.findViewById(R.id.btn).isClickable());
        edit.findViewById(R.id.btn).performClick();
        confirmDialog();
        assertTrue(MissionScreens.await(edit::isFinishing));

        List<JsonObject> posts = app.find("achievements", "missionNo", 2038, "id.accountSerialNo", 1);
        assertEquals(1, posts.size());
        // The note holds height, weight and BMI: 70 / (1.75 × 1.75) = 70 / 3.0625 = 22.857142…,
        // shown to six decimals.
        assertEquals("175,70,22.857143", posts.get(0).get("note").getAsString());
        assertTrue(posts.get(0).get("imageUrl").getAsString().startsWith(app.backend.url()));
        List<JsonObject> details = app.find("missionInfoDetail", "id.missionNo", 2038, "id.accountSerialNo", 1);
        assertEquals(1, details.size());
        // In the detail, distance holds the height and calories the weight.
        assertEquals(175.0, details.get(0).get("distance").getAsDouble(), 0.01);
        assertEquals(70.0, details.get(0).get("calories").getAsDouble(), 0.01);
    }
    /** Body record mission (67) -> weight, bone weight and body fat with a photo -> the achievement with the image link, and the detail. */
    @Test
    public void bodyRecordWithPhotoStoresAchievementAndDetail() throws Exception {
        app = new MissionScreens("2067:67");
        Intent opened = MissionScreens.open(2067);
        assertEquals(MissioninfoActivityBMI_PICPage.class.getName(), opened.getComponent().getClassName());
        MissioninfoActivityBMI_PICPage page = Robolectric.buildActivity(MissioninfoActivityBMI_PICPage.class, opened).setup().get();
        assertTrue(MissionScreens.await(() -> "0".equals(((TextView) page.findViewById(R.id.tv)).getText().toString()))); // progress loaded
        page.findViewById(R.id.btn).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.ed_weight)).setText("62.5");
        ((EditText) dialog.findViewById(R.id.ed_boneweight)).setText("2.4");
        ((EditText) dialog.findViewById(R.id.ed_body_weight)).setText("21");
        dialog.findViewById(R.id.btn_img).performClick();
        // The image is uploaded from the dialog, so the wait is on the dialog's own progress bar.
        MissionScreens.pickAndCropPhoto(page);
        assertTrue(MissionScreens.await(() -> dialog.findViewById(R.id.progressBar1).getVisibility() != android.view.View.VISIBLE));
        dialog.findViewById(R.id.btn).performClick();
        assertTrue(MissionScreens.await(() -> !dialog.isShowing()));

        List<JsonObject> posts = app.find("achievements", "missionNo", 2067, "id.accountSerialNo", 1);
        assertEquals(1, posts.size());
        // The note holds weight, bone weight and body fat; the 21 typed in comes back as 21.0, so
        // it is stored as a number.
        assertEquals("62.5,2.4,21.0", posts.get(0).get("note").getAsString());
        assertTrue(posts.get(0).get("imageUrl").getAsString().startsWith(app.backend.url()));
        List<JsonObject> details = app.find("missionInfoDetail", "id.missionNo", 2067, "id.accountSerialNo", 1);
        assertEquals(1, details.size());
        // Calories holds the weight and distance the body fat; duration holds 24 for a bone weight
        // of 2.4, ten times the entered value.
        assertEquals(62.5, details.get(0).get("calories").getAsDouble(), 0.01);
        assertEquals(21.0, details.get(0).get("distance").getAsDouble(), 0.01);
        assertEquals(24, details.get(0).get("duration").getAsInt());
    }
    /**
     * The BMI set-up saved without touching its pickers keeps the account's stored gender, and shows the height it
     * sends in place of a stored height of 0.
     */
    @Test
    public void bmiSetUpKeepsTheStoredGenderAndShowsTheHeightItSends() throws Exception {
        // Seeds the account with gender true and height 0, so the set-up screen has to supply a
        // height of its own.
        app = new MissionScreens(seed -> {
            seed.getAsJsonArray("account").get(0).getAsJsonObject().addProperty("gender", true);
            seed.getAsJsonArray("account").get(0).getAsJsonObject().addProperty("height", 0);
        }, "2038:38");
        Intent setUp = new Intent(RuntimeEnvironment.getApplication(), MissioninfoActivityBMIinit.class)
                .putExtra("data", MissionScreens.open(2038).getStringExtra("data"));
        MissioninfoActivityBMIinit screen = Robolectric.buildActivity(MissioninfoActivityBMIinit.class, setUp).setup().get();
        // With a stored height of 0, the height button shows 170.0, the same value that is saved
        // below.
        assertEquals("170.0", ((Button) screen.findViewById(R.id.btnheight)).getText().toString());
        screen.findViewById(R.id.btndone).performClick();
        // The screen saves the account as JSON under "account" in the "loc_data" preferences; an
        // empty default would fail the parse below.
        String stored = RuntimeEnvironment.getApplication().getSharedPreferences("loc_data", Context.MODE_PRIVATE).getString("account", "");
        assertTrue(MissionScreens.GSON.fromJson(stored, JsonObject.class).get("gender").getAsBoolean());
        assertEquals(170, MissionScreens.GSON.fromJson(stored, JsonObject.class).get("height").getAsInt());
    }
    /**
     * The same address places the fake meter and names the shadowed remote device, so the scan and
     * the reader find the same scale.
     */
    private static final String SCALE = "00:11:22:33:44:55";

    /** Measure on the Fora screen: scan, pick the scale from the device list, let the connect-and-read delay pass. */
    private static void measure(MissioninfoActivityFora fora) throws Exception {
        // The first second of idling lets the scan list the scale, and btn1 on the device list
        // dialog picks it.
        fora.findViewById(R.id.btn).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn1).performClick();
        Thread.sleep(200); // the connect thread links to the meter in range
        // Four more seconds cover the screen's delay between connecting and reading the records.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
    }

    /** Fora scale mission (80): the newest reading is uploaded once; the same reading measured again is not. */
    @Test
    public void foraScaleUploadsTheNewestReadingOnlyOnce() throws Exception {
        app = new MissionScreens("2080:80");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter.getRemoteDevice(SCALE)).setName("FORA W600");
        // The newest reading is an hour old; the other reading is 86,400,000 ms, one day, before
        // it.
        Date newest = new Date((System.currentTimeMillis() / 1000 - 3600) * 1000); // a meter keeps whole seconds
        MeterManager.placeMeter(SCALE, Arrays.asList(
                new WeightScaleRecord(new Date(newest.getTime() - 86_400_000L), 71.0, 21.4, 13.0),
                new WeightScaleRecord(newest, 70.1, 20.6, 12.4)));
        try {
            Intent opened = MissionScreens.open(2080);
            assertEquals(MissioninfoActivityFora.class.getName(), opened.getComponent().getClassName());
            MissioninfoActivityFora fora = Robolectric.buildActivity(MissioninfoActivityFora.class, opened).setup().get();
            Button btn = fora.findViewById(R.id.btn);
            assertTrue(MissionScreens.await(btn::isEnabled));

            measure(fora);
            assertTrue(MissionScreens.await(() -> app.find("missionInfoDetail", "id.missionNo", 2080).size() == 1));
            JsonObject detail = app.find("missionInfoDetail", "id.missionNo", 2080).get(0);
            assertEquals(70.1, detail.get("calories").getAsDouble(), 0.01);
            assertEquals(20.6, detail.get("distance").getAsDouble(), 0.01);
            // The third value of the newest reading, 12.4, reads back as 12 through getAsInt.
            assertEquals(12, detail.get("duration").getAsInt());
            for (int i = 0; i < 10; i++) { // the screen fetches the new last detail
                Thread.sleep(50);
                ShadowLooper.idleMainLooper();
            }

            // Measuring again returns the same newest reading, so the screen shows the expected
            // no-new-data title and stores nothing more.
            measure(fora);
            assertTrue(MissionScreens.await(() -> "沒有新數據".equals(
                    ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title)).getText().toString())));
            assertEquals(1, app.find("missionInfoDetail", "id.missionNo", 2080).size());
        } finally {
            // MeterManager holds placed meters statically, so removing them keeps them out of
            // later tests even when an assertion fails.
            MeterManager.removeAllMeters();
        }
    }
    /** InBody mission (94): sync with the enterprise's InBody account brings its readings into the mission. */
    @Test
    public void inBodySyncPullsTheEnterpriseAccountsReadings() throws Exception {
        app = new MissionScreens("2094:94");
        // Copies vendor 501 from the backend into the "vendor" preference; commit writes it
        // synchronously, so the screen reads it when it is set up.
        for (JsonObject v : app.backend.entities("vendor")) {
            if (v.get("vendorNo").getAsInt() == 501) {
                RuntimeEnvironment.getApplication().getSharedPreferences("loc_data", Context.MODE_PRIVATE).edit()
                        .putString("vendor", v.toString()).commit();
            }
        }
        Intent opened = MissionScreens.open(2094);
        assertEquals(MissioninfoActivityInBody.class.getName(), opened.getComponent().getClassName());
        MissioninfoActivityInBody inBody = Robolectric.buildActivity(MissioninfoActivityInBody.class, opened).setup().get();
        Button sync = inBody.findViewById(R.id.btn);
        assertTrue(MissionScreens.await(sync::isEnabled));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS); // a phone's clock runs long past the button's one-second guard
        sync.performClick();

        // One sync brings in two inbodyData rows for this account and mission, followed by the
        // sync_completed toast.
        assertTrue(MissionScreens.await(() -> app.find("inbodyData", "id.missionNo", 2094, "id.accountSerialNo", 1).size() == 2));
        assertTrue(MissionScreens.await(() -> inBody.getString(R.string.sync_completed).equals(ShadowToast.getTextOfLatestToast())));
    }
    /** Fora scale mission, Bluetooth off: the screen asks to turn it on, and measuring finds no meter and says so. */
    @Test
    public void foraWithBluetoothOffFindsNoMeter() throws Exception {
        app = new MissionScreens("2066:66");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        // The adapter is off, so the screen is expected to ask for Bluetooth to be turned on.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // A meter is placed even so, which shows that it is the adapter being off, not a missing
        // meter, that stops the read.
        MeterManager.placeMeter(SCALE, Arrays.asList(new WeightScaleRecord(new Date(1_700_000_000_000L), 70.0, 20.0, 12.0)));
        try {
            MissioninfoActivityFora fora = Robolectric.buildActivity(MissioninfoActivityFora.class, MissionScreens.open(2066)).setup().get();
            boolean askedToTurnOn = false;
            // Every started activity is drained, because the enable request need not be the first
            // one started.
            for (Intent i = shadowOf(fora).getNextStartedActivity(); i != null; i = shadowOf(fora).getNextStartedActivity()) {
                askedToTurnOn |= BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(i.getAction());
            }
            assertTrue(askedToTurnOn);
            Button btn = fora.findViewById(R.id.btn);
            assertTrue(MissionScreens.await(btn::isEnabled));
            btn.performClick();
            // Twenty seconds of idling lets the scan give up, after which the dialog shows
            // msg_no_device.
            ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
            assertEquals(fora.getString(R.string.msg_no_device),
                    ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.cont)).getText().toString());
            // With no meter read, nothing is stored for mission 2066.
            assertEquals(0, app.find("missionInfoDetail", "id.missionNo", 2066).size());
        } finally {
            MeterManager.removeAllMeters();
        }
    }
}
