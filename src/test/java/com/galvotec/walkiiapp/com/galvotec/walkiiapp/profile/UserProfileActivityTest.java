/*
 * Opens UserProfileActivity for signed-in account 1 against a freshly started backend whose
 * console output is discarded, stopping the backend afterwards. Robolectric's native graphics mode
 * is enabled for the photo pick-and-crop step that MissionScreens.pickAndCropPhoto performs. The
 * test waits for the loaded profile, uploads a cropped avatar, edits the name and slogan, and
 * leaves through the back button. It then checks the backend's account record, the local copy from
 * UserDataHandler, and that the screen finishes.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.profile;

import static com.galvotec.walkiiapp.com.galvotec.walkiiapp.main.MainActivityTest.account;
import static com.galvotec.walkiiapp.com.galvotec.walkiiapp.main.MainActivityTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.widget.EditText;
import android.widget.TextView;

import com.galvotec.walkiiapp.BackendScreens;
import com.galvotec.walkiiapp.MissionScreens;
import com.galvotec.walkiiapp.R;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.main.UserDataHandler;

import java.io.OutputStream;

import backend.Backend;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** Editing the own profile and avatar against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UserProfileActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private Backend backend;

    @After
    public void stopBackend() {
        if (backend != null) backend.stop();
    }

    /**
     * The profile shows the account the stand-in holds; a gallery image, cropped, is uploaded to the image host and
     * its link stored on the account; the edited name and slogan are saved on leaving.
     */
    @Test
    public void editTheProfileAndUploadAnAvatar() throws Exception {
        // Nothing is read from the backend's console here, so its output goes to a null stream.
        backend = BackendScreens.start(BackendScreens.SEED, OutputStream.nullOutputStream());
        BackendScreens.signIn(backend, 1);
        Activity profile = Robolectric.buildActivity(UserProfileActivity.class).setup().get();
        EditText name = profile.findViewById(R.id.ed_name);
        EditText slogan = profile.findViewById(R.id.ed_slogan);
        // The slogan is awaited as the last field to arrive; the name and ID label are read right
        // after without their own waits.
        settle(() -> "One more lap".equals(slogan.getText().toString()));
        assertEquals("Amy Chen", name.getText().toString());
        assertEquals("Walkii-ID:1", ((TextView) profile.findViewById(R.id.id_text)).getText().toString());

        profile.findViewById(R.id.imgbtn).performClick();
        // The avatar dialog's btn is the choice that leads to picking a photo.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn).performClick();
        MissionScreens.pickAndCropPhoto(profile);
        // The upload counts as done only when the account's image link starts with the backend's
        // own URL; a missing or outside link keeps the wait going.
        settle(() -> account(backend, 1).has("image") && account(backend, 1).get("image").getAsString().startsWith(backend.url()));

        // Markup characters are stripped when the name is saved: the angle brackets disappear but
        // the letters and the slash stay, which gives the value asserted below.
        name.setText("Amy <b>Chen</b>");
        slogan.setText("Two more laps");
        // Leaving through the back button is what sends the edited fields, so the slogan is
        // awaited on the backend after this tap.
        profile.findViewById(R.id.btn_back).performClick();
        settle(() -> "Two more laps".equals(account(backend, 1).get("slogan").getAsString()));
        assertEquals("Amy bChen/b", account(backend, 1).get("name").getAsString());
        assertEquals("Two more laps", UserDataHandler.getAccountData(context).getSlogan());
        assertTrue(profile.isFinishing());
    }
}
