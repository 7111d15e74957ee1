package com.galvotec.walkiiapp.com.galvotec.walkiiapp.Qrcode;

import static com.galvotec.walkiiapp.MissionScreens.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import com.galvotec.walkiiapp.BackendScreens;
import com.galvotec.walkiiapp.MissionScreens;
import com.galvotec.walkiiapp.R;
import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;

import backend.Backend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** QR check-in: a code read is matched against the mission's codes, stored once, and refused when used or unknown. */
@RunWith(RobolectricTestRunner.class)
public class QrCheckinTest {
    public static final String ACCOUNT = "{\"serialNo\":1,\"identification\":\"amy@example.com\",\"name\":\"Amy Chen\",\"gender\":false,"
            + "\"weight\":55,\"height\":162,\"deviceType\":4,\"chartletAuthority\":\"000\",\"accountStatus\":0}";
    private Backend backend;

    @Before
    public void signIn() throws Exception {
        backend = joined(1005);
    }

    /** The stand-in started with the seed, the account signed in and joined to the mission (also used by other mission tests). */
    public static Backend joined(int missionNo) throws Exception {
        Backend backend = MissionScreens.signIn(BackendScreens.SEED, ACCOUNT);
        join(missionNo);
        return backend;
    }

    /** The account joins the mission, as the mission page's join button does. */
    public static void join(int missionNo) throws Exception {
        com.galvotec.walkiiapp.com.rinnii.walk.tool.HttpUtile.getHtmlByPost("/missionInfo/insertMissionInfo.do",
                "{\"token\":\"seed-token-amy\",\"missionInfo\":{\"id\":{\"missionNo\":" + missionNo
                        + ",\"accountSerialNo\":1},\"status\":1,\"stage\":0,\"score\":0}}");
    }

    @After
    public void stop() {
        backend.stop();
    }

    /** A tag holding one NDEF text record, as the platform hands it to the foreground activity. */
    public static Intent tag(String text) {
        Tag tag = Tag.createMockTag(new byte[] {1, 2, 3, 4}, new int[0], new Bundle[0], 0L);
        return new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag)
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {new NdefMessage(NdefRecord.createTextRecord("en", text))});
    }

    /** Lets the screen's background fetches come back. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }

    /** The text of the latest dialog's view, or null if no dialog was shown (also used by other check-in tests). */
    public static String dialogText(int id) {
        Dialog d = ShadowDialog.getLatestDialog();
        return d == null ? null : ((TextView) d.findViewById(id)).getText().toString();
    }

    /** Account 1's check-ins stored for mission 1005 (also used by NfcCheckinTest). */
    public static long checkins(Backend backend) {
        return backend.entities("missionInfoDetail").stream().map(o -> o.getAsJsonObject("id"))
                .filter(id -> id.get("missionNo").getAsInt() == 1005 && id.get("accountSerialNo").getAsInt() == 1).count();
    }

    /** The seed's mission, as the app's list holds and routes it, opened with its codes and this account's check-ins fetched. */
    private static ActivityController<MissioninfoActivityQRcode> open() throws Exception {
        ActivityController<MissioninfoActivityQRcode> screen = Robolectric.buildActivity(MissioninfoActivityQRcode.class, MissionScreens.open(1005)).setup();
        settle();
        return screen;
    }

    /** The check-in stored for mission 1005. */
    private JsonObject stored() {
        return backend.entities("missionInfoDetail").stream()
                .filter(o -> o.getAsJsonObject("id").get("missionNo").getAsInt() == 1005).findFirst().get();
    }

    @Test
    public void codeIsStoredOnceThenRefusedAndUnknownCodesAreRefused() throws Exception {
        ActivityController<MissioninfoActivityQRcode> screen = open();
        assertEquals("SCAN", ((TextView) screen.get().findViewById(R.id.btn)).getText().toString());

        screen.newIntent(tag("walkii-qr=Clock tower"));
        await(() -> checkins(backend) == 1 && ShadowDialog.getLatestDialog() != null);
        assertEquals(1, checkins(backend));
        assertEquals("Clock tower", dialogText(R.id.content));
        assertEquals("You found the clock tower", dialogText(R.id.desc));
        assertEquals(4.0, stored().get("distance").getAsDouble(), 0);
        assertEquals("a tag read is marked as NFC", 9.0, stored().get("calories").getAsDouble(), 0);

        ShadowDialog.reset();
        settle(); // the check-ins are fetched again
        screen.newIntent(tag("walkii-qr=Clock tower"));
        await(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.level_data_used), dialogText(R.id.desc));
        assertEquals("a used code is not stored again", 1, checkins(backend));

        ShadowDialog.reset();
        screen.newIntent(tag("walkii-qr=Nowhere"));
        await(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.level_nodata), dialogText(R.id.content));
        assertEquals(1, checkins(backend));
    }

    @Test
    public void cameraScanIsNotMarkedAsAnNfcRead() throws Exception {
        ActivityController<MissioninfoActivityQRcode> screen = open();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        screen.get().findViewById(R.id.btn).performClick();
        BarcodeView camera = ShadowDialog.getLatestDialog().findViewById(R.id.qr_barcode_view);
        BarcodeCallback decoder = ReflectionHelpers.getField(camera, "callback");
        decoder.barcodeResult(new BarcodeResult(new Result("walkii-qr=Clock tower", null, null, BarcodeFormat.QR_CODE), null));
        await(() -> checkins(backend) == 1);
        assertEquals(0.0, stored().get("calories").getAsDouble(), 0);
    }

    /** Each code the seed gives the QR mission checks in once, its message shown. */
    @Test
    public void everyCodeOfTheSeedChecksIn() throws Exception {
        ActivityController<MissioninfoActivityQRcode> screen = open();
        java.util.List<JsonObject> codes = MissionScreens.find(backend, "missionDetail", "id.missionNo", 1005);
        for (int i = 0; i < codes.size(); i++) {
            long stored = i + 1;
            ShadowDialog.reset();
            screen.newIntent(tag(codes.get(i).get("desc1").getAsString()));
            await(() -> checkins(backend) == stored && ShadowDialog.getLatestDialog() != null);
            assertEquals(codes.get(i).get("desc2").getAsString(), dialogText(R.id.desc));
            settle(); // the check-ins are fetched again
        }
        assertEquals(4, checkins(backend));
    }
}
