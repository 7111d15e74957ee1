/*
 * Tests NFC check-in on MissioninfoActivityNfc using QrCheckinTest's shared helpers. joined(1005)
 * starts a backend with the account joined to the mission, tag() builds an intent carrying NDEF
 * text, checkins() counts stored check-ins, and dialogText() reads a view of the newest dialog.
 * The setup enables the NFC system feature before the screen is built, and the backend is stopped
 * after each test. Tags reach the screen through newIntent, in the same way a new intent arrives
 * at a running activity.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.nfc;

import static com.galvotec.walkiiapp.MissionScreens.await;
import static com.galvotec.walkiiapp.com.galvotec.walkiiapp.Qrcode.QrCheckinTest.checkins;
import static com.galvotec.walkiiapp.com.galvotec.walkiiapp.Qrcode.QrCheckinTest.dialogText;
import static com.galvotec.walkiiapp.com.galvotec.walkiiapp.Qrcode.QrCheckinTest.settle;
import static com.galvotec.walkiiapp.com.galvotec.walkiiapp.Qrcode.QrCheckinTest.tag;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;

import com.galvotec.walkiiapp.R;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.Qrcode.QrCheckinTest;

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
import org.robolectric.shadows.ShadowToast;

/** NFC check-in: after "sense" is pressed, a tag's NDEF text is matched to the mission's points and the check-in stored. */
@RunWith(RobolectricTestRunner.class)
public class NfcCheckinTest {
    /**
     * Mission 1005 with type 153 and target 3; note and rule point at about:blank, so its pages
     * load nothing.
     */
    private static final String NFC_MISSION = "{\"missionNo\":1005,\"missionName\":\"Campus tags\",\"type\":153,\"target\":3,"
            + "\"note\":\"about:blank\",\"rule\":\"about:blank\",\"startDate\":\"2025-01-01 00:00:00\",\"endDate\":\"2099-12-31 15:59:59\"}";
    private Backend backend;

    @Before
    public void signIn() throws Exception {
        // The backend is kept so the test can count check-ins and stop it afterwards.
        backend = QrCheckinTest.joined(1005);
        // Set before any screen is built, so the screen sees a device with NFC.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
    }

    @After
    public void stop() {
        backend.stop();
    }

    @Test
    public void senseThenTagStoresTheCheckinAndUnknownTagsAreRefused() throws Exception {
        Intent open = new Intent(RuntimeEnvironment.getApplication(), MissioninfoActivityNfc.class).putExtra("data", NFC_MISSION);
        ActivityController<MissioninfoActivityNfc> screen = Robolectric.buildActivity(MissioninfoActivityNfc.class, open).setup();
        // Lets the screen's start-up loading finish before any tag arrives.
        settle();

        // A tag delivered before the sense button is pressed is refused with a toast, and no
        // dialog opens.
        screen.newIntent(tag("walkii-qr=Clock tower"));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.toast_press_sense_first), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        screen.get().findViewById(R.id.btn).performClick();
        // After the sense button (btn), the same tag text matches the point "Clock tower", and its
        // name shows in the dialog's content view.
        screen.newIntent(tag("walkii-qr=Clock tower"));
        // Waits both for the stored check-in and for the dialog, since they may arrive in either
        // order; the asserts below check each.
        await(() -> checkins(backend) == 1 && ShadowDialog.getLatestDialog() != null);
        assertEquals(1, checkins(backend));
        assertEquals("Clock tower", dialogText(R.id.content));

        // Clears the recorded dialogs so that the next wait sees only the dialog for the unknown
        // tag.
        ShadowDialog.reset();
        screen.get().findViewById(R.id.btn).performClick();
        // Text that matches none of the mission's points gives label_nfc_tag_not_in_mission, and
        // the check-in count stays at 1.
        screen.newIntent(tag("Broom closet"));
        await(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.label_nfc_tag_not_in_mission), dialogText(R.id.desc));
        assertEquals(1, checkins(backend));
    }
}
