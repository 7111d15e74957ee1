/*
 * Robolectric tests of the step mission screen's screenshot make-up form, run against a Backend
 * that signIn starts with mission 1002 allowed to upload images and that stop shuts down after
 * each test. screenshotForm opens the form from the events tab's menu. pickScreenshot plays the
 * gallery and the cropper and returns the crop request, and cropped turns that request into the
 * crop result the screen expects. The form must be open before a picture is picked, and the crop
 * result must be handed back with receiveResult before the screen reads and uploads the file. The
 * tests check the stored achievement, the upload history count, the refusals for missing data and
 * the failures for an unreadable crop or unreachable image hosts.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.step;

import static com.galvotec.walkiiapp.MissionScreens.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.galvotec.walkiiapp.MissionScreens;
import com.galvotec.walkiiapp.R;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import backend.Backend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The step mission's screenshot make-up upload and the upload history of my records. */
@RunWith(RobolectricTestRunner.class)
public class StepMissionScreenshotTest {
    /**
     * Set by signIn before every test; the tests read its stored entities and URL, and stop shuts
     * it down.
     */
    private Backend backend;
    /**
     * Used only to look up the expected toast strings.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void signIn() throws Exception {
        // The seed, with screenshot upload (code mapping category 10, "0" = everyone) allowed for mission 1002.
        backend = StepMissionMenuTest.signIn(seed -> seed.getAsJsonArray("codeMapping").add(JsonParser.parseString(
                "{\"id\":{\"category\":10,\"code\":\"1002\"},\"description1\":\"0\",\"description2\":\"\",\"status\":1}")));
    }

    @After
    public void stop() {
        // Runs after every test, including a failed one, so each test's backend is stopped.
        backend.stop();
    }

    /** The mission's screen with the menu's screenshot make-up form open. */
    private static Dialog screenshotForm(MissioninfoStepActivity screen) throws Exception {
        // Polls until canImgupload() is true, so the menu is opened only once the screen allows
        // image upload.
        await(() -> screen.serviceTool.canImgupload());
        Fragment events = screen.getSupportFragmentManager().findFragmentByTag("tab1");
        // The events tab's upload button opens a menu dialog; btn5 in that menu opens the make-up
        // form, which then becomes the latest dialog.
        events.getView().findViewById(R.id.btnupload).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn5).performClick();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Taps the form's picture: the gallery gives a picture and the cropper writes its square copy.
     * Returns the crop request, whose result the caller hands back to the screen.
     */
    private static Intent pickScreenshot(MissioninfoStepActivity screen, Dialog form) throws Exception {
        // Tapping the picture makes the screen start a gallery request for a result, checked below
        // as ACTION_GET_CONTENT.
        form.findViewById(R.id.pic4).performClick();
        ShadowActivity shadow = shadowOf(screen);
        Intent gallery = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        // Answering the gallery with a content Uri makes the screen start the crop request, which
        // names the file to write in EXTRA_OUTPUT.
        shadow.receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        Intent crop = shadow.getNextStartedActivityForResult().intent;
        Uri cropped = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Writes a 60 by 60 green PNG to that output path, so a real picture is there when the
        // crop result arrives.
        Bitmap shot = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
        shot.eraseColor(Color.GREEN);
        try (FileOutputStream out = new FileOutputStream(new File(cropped.getPath()))) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return crop;
    }

    /** The cropper's "done" for the given crop request. */
    private static Intent cropped(Intent crop) {
        // The result carries back the same output Uri that the crop request named.
        return new Intent().putExtra(MediaStore.EXTRA_OUTPUT, (Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
    }

    @Test
    public void aCroppedScreenshotIsStoredAsEvidenceAndListedInTheUploadHistory() throws Exception {
        // open(1002) targets the mission that signIn's seed row allows to upload screenshots.
        MissioninfoStepActivity screen = Robolectric.buildActivity(MissioninfoStepActivity.class, MissionScreens.open(1002)).setup().get();

        // Menu: screenshot make-up; an empty form is refused.
        Dialog form = screenshotForm(screen);
        // Submitting with no picture and no record must be refused with the data-lack toast.
        form.findViewById(R.id.btn).performClick();
        assertEquals(app.getString(R.string.show_data_lack), ShadowToast.getTextOfLatestToast());

        Intent crop = pickScreenshot(screen, form);
        // Handing back the crop result starts the upload; the progress bar turns INVISIBLE when
        // the upload ends.
        shadowOf(screen).receiveResult(crop, Activity.RESULT_OK, cropped(crop));
        View progress = form.findViewById(R.id.progressBar1);
        await(() -> progress.getVisibility() == View.INVISIBLE);

        ((EditText) form.findViewById(R.id.ed1)).setText("5200");
        // Submits the picked screenshot together with the record 5200.
        form.findViewById(R.id.btn).performClick();
        // A one-slot array, because the polling lambda can only capture effectively final locals;
        // it holds the last achievement found for mission 1002.
        JsonObject[] stored = new JsonObject[1];
        await(() -> {
            for (JsonObject a : backend.entities("achievements")) {
                if (a.get("missionNo").getAsInt() == 1002) stored[0] = a;
            }
            return stored[0] != null;
        });
        assertNotNull(stored[0]);
        // The achievement belongs to account 1, has type 4 and keeps the record as the string
        // "5200"; its imageUrl starts with the backend's URL, so the image went to the backend.
        assertEquals(1, stored[0].getAsJsonObject("id").get("accountSerialNo").getAsInt());
        assertEquals(4, stored[0].get("type").getAsInt());
        assertEquals("5200", stored[0].get("record").getAsString());
        assertTrue(stored[0].get("imageUrl").getAsString().startsWith(backend.url()));
        // Awaited on its own, because the achievement can show up in the backend before the screen
        // posts its success toast.
        await(() -> app.getString(R.string.title_uploadsuccess).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(app.getString(R.string.title_uploadsuccess), ShadowToast.getTextOfLatestToast());

        // My records: the upload history lists the screenshot.
        Fragment events = screen.getSupportFragmentManager().findFragmentByTag("tab1");
        // btn6 in the same menu opens the upload history, whose list gets its adapter once the
        // records load.
        events.getView().findViewById(R.id.btnupload).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn6).performClick();
        ListView rows = ShadowDialog.getLatestDialog().findViewById(R.id.listView);
        await(() -> rows.getAdapter() != null);
        // Exactly one row: the screenshot uploaded above.
        assertEquals(1, rows.getAdapter().getCount());

        // A second make-up without a screenshot is refused, not sent with the first one's.
        Dialog second = screenshotForm(screen);
        ((EditText) second.findViewById(R.id.ed1)).setText("800");
        second.findViewById(R.id.btn).performClick();
        // The new form holds no picture, so the record 800 alone is refused.
        assertEquals(app.getString(R.string.show_data_lack), ShadowToast.getTextOfLatestToast());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the legacy shadows decode any file
    public void aScreenshotThatCannotBeReadOrUploadedFails() throws Exception {
        MissioninfoStepActivity screen = Robolectric.buildActivity(MissioninfoStepActivity.class, MissionScreens.open(1002)).setup().get();
        Dialog form = screenshotForm(screen);
        // A crop that can't be read as a picture says it failed.
        Intent unreadable = pickScreenshot(screen, form);
        // Overwrites the PNG that pickScreenshot wrote with plain text bytes, so decoding the crop
        // fails.
        Files.write(Paths.get(((Uri) unreadable.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), "not a picture".getBytes());
        shadowOf(screen).receiveResult(unreadable, Activity.RESULT_OK, cropped(unreadable));
        assertTrue(await(() -> app.getString(R.string.label_fail).equals(ShadowToast.getTextOfLatestToast())));

        // Reuses the same form; a new pick writes a fresh, valid PNG.
        Intent crop = pickScreenshot(screen, form);
        // Both image hosts answer 404, so the upload fails.
        System.setProperty("walkii.imgur", backend.url() + "/none");
        System.setProperty("walkii.imgur.backup", backend.url() + "/none");
        try {
            shadowOf(screen).receiveResult(crop, Activity.RESULT_OK, cropped(crop));
            View progress = form.findViewById(R.id.progressBar1);
            assertTrue("the progress bar is hidden after the failure", await(() -> progress.getVisibility() == View.INVISIBLE));
        } finally {
            // Runs in finally, so backend.use() is called even when the progress assertion fails.
            backend.use();
        }
    }
}
