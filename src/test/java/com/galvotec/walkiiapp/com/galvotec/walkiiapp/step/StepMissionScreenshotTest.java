package com.galvotec.walkiiapp.com.galvotec.walkiiapp.step;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.galvotec.walkiiapp.R;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.main.tokenHandler;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.HttpUtile;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MyMissionInfo;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import backend.Backend;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The step mission's screenshot make-up upload and the upload history of my records (job 39). */
@RunWith(RobolectricTestRunner.class)
public class StepMissionScreenshotTest {
    private Backend backend;
    private Application app;

    @Before
    public void signIn() throws Exception {
        // The seed, with screenshot upload (code mapping category 10, "0" = everyone) allowed for mission 1002.
        JsonObject seed = JsonParser.parseString(Files.readString(Paths.get("stubs/backend/seed.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        seed.getAsJsonArray("codeMapping").add(JsonParser.parseString(
                "{\"id\":{\"category\":10,\"code\":\"1002\"},\"description1\":\"0\",\"description2\":\"\",\"status\":1}"));
        Path file = Files.createTempFile("seed", ".json");
        Files.writeString(file, seed.toString());
        backend = Backend.start(file, 0, new PrintStream(new ByteArrayOutputStream(), true, "UTF-8"));
        Files.delete(file);
        backend.use();
        app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("loc_data", Context.MODE_PRIVATE).edit()
                .putString("account", "{\"serialNo\":1,\"identification\":\"amy@example.com\",\"name\":\"Amy\",\"level\":0}")
                .putString("maxstep", "40000").commit();
        tokenHandler.saveToke("seed-token-amy", app);
        HttpUtile.getHtmlByPost("/mission/updateMission.do", "{\"mission\":{\"missionNo\":1002,\"note\":\"about:blank\",\"loc\":\"0,0\"}}");
    }

    @After
    public void stop() {
        backend.stop();
    }

    private static void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void aCroppedScreenshotIsStoredAsEvidenceAndListedInTheUploadHistory() throws Exception {
        JSONArray mine = new JSONObject(HttpUtile.getHtmlByPost("/mission/getAllInvolveMissionWithInfoByAccountSerialNo.do",
                "{\"accountSerialNo\":1,\"token\":\"seed-token-amy\"}")).getJSONArray("dataList");
        MyMissionInfo info = null;
        for (int i = 0; i < mine.length(); i++) {
            MyMissionInfo m = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create()
                    .fromJson(mine.getJSONObject(i).toString(), MyMissionInfo.class);
            if (m.getMissionNo() == 1002) info = m;
        }
        Activity list = Robolectric.buildActivity(Activity.class).setup().get();
        info.toMyMissionActivity(info, 0, list);
        MissioninfoStepActivity screen = Robolectric.buildActivity(MissioninfoStepActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        idleUntil(() -> screen.serviceTool.canImgupload());
        Fragment events = screen.getSupportFragmentManager().findFragmentByTag("tab1");
        events.getView().findViewById(R.id.btnupload).performClick();

        // Menu: screenshot make-up; an empty form is refused.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn5).performClick();
        Dialog form = ShadowDialog.getLatestDialog();
        form.findViewById(R.id.btn).performClick();
        assertEquals(app.getString(R.string.show_data_lack), ShadowToast.getTextOfLatestToast());

        // The gallery gives a picture, the cropper its square copy.
        form.findViewById(R.id.pic4).performClick();
        ShadowActivity shadow = shadowOf(screen);
        Intent gallery = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        shadow.receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        Intent crop = shadow.getNextStartedActivityForResult().intent;
        Uri cropped = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Bitmap shot = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
        shot.eraseColor(Color.GREEN);
        try (FileOutputStream out = new FileOutputStream(new File(cropped.getPath()))) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadow.receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, cropped));
        View progress = form.findViewById(R.id.progressBar1);
        idleUntil(() -> progress.getVisibility() == View.INVISIBLE);

        ((EditText) form.findViewById(R.id.ed1)).setText("5200");
        form.findViewById(R.id.btn).performClick();
        JsonObject[] stored = new JsonObject[1];
        idleUntil(() -> {
            for (JsonObject a : backend.entities("achievements")) {
                if (a.get("missionNo").getAsInt() == 1002) stored[0] = a;
            }
            return stored[0] != null;
        });
        assertNotNull(stored[0]);
        assertEquals(1, stored[0].getAsJsonObject("id").get("accountSerialNo").getAsInt());
        assertEquals(4, stored[0].get("type").getAsInt());
        assertEquals("5200", stored[0].get("record").getAsString());
        assertTrue(stored[0].get("imageUrl").getAsString().startsWith(backend.url()));
        idleUntil(() -> app.getString(R.string.title_uploadsuccess).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(app.getString(R.string.title_uploadsuccess), ShadowToast.getTextOfLatestToast());

        // My records: the upload history lists the screenshot.
        events.getView().findViewById(R.id.btnupload).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn6).performClick();
        ListView rows = ShadowDialog.getLatestDialog().findViewById(R.id.listView);
        idleUntil(() -> rows.getAdapter() != null);
        assertEquals(1, rows.getAdapter().getCount());
    }
}
