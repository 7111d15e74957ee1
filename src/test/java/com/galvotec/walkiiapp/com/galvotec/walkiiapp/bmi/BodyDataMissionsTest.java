package com.galvotec.walkiiapp.com.galvotec.walkiiapp.bmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.galvotec.walkiiapp.MissionScreens;
import com.galvotec.walkiiapp.R;
import com.google.gson.JsonObject;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Body data missions opened through the dispatcher, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BodyDataMissionsTest {
    private MissionScreens app;

    @After
    public void stop() {
        if (app != null) app.stop();
    }

    private static void confirmDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((Button) dialog.findViewById(R.id.button2)).performClick();
    }

    /** Job 49: weight mission (38) -> add -> weight, height and photo -> the achievement with the image link and BMI note, and the detail. */
    @Test
    public void bodyInfoWeightWithPhotoStoresAchievementAndDetail() throws Exception {
        app = new MissionScreens("2038:38");
        Intent opened = app.open(2038);
        assertEquals(MissioninfoActivityBodyInfo.class.getName(), opened.getComponent().getClassName());
        MissioninfoActivityBodyInfo body = Robolectric.buildActivity(MissioninfoActivityBodyInfo.class, opened).setup().get();
        Button add = body.findViewById(R.id.btn);
        assertTrue(MissionScreens.await(add::isEnabled));
        add.performClick();
        Intent toEdit = shadowOf(body).getNextStartedActivity();
        MissioninfoActivityEditWeightAndPic edit = Robolectric.buildActivity(MissioninfoActivityEditWeightAndPic.class, toEdit).setup().get();
        ((EditText) edit.findViewById(R.id.lb_weight)).setText("70");
        ((EditText) edit.findViewById(R.id.lb_height)).setText("175");
        edit.findViewById(R.id.pic4).performClick();
        MissionScreens.pickAndCropPhoto(edit);
        assertTrue(MissionScreens.await(() -> edit.findViewById(R.id.progressBar1).getVisibility() == android.view.View.GONE));
        edit.findViewById(R.id.btn).performClick();
        confirmDialog();
        assertTrue(MissionScreens.await(edit::isFinishing));

        List<JsonObject> posts = app.find("achievements", "missionNo", 2038, "id.accountSerialNo", 1);
        assertEquals(1, posts.size());
        assertEquals("175,70,22.857143", posts.get(0).get("note").getAsString());
        assertTrue(posts.get(0).get("imageUrl").getAsString().startsWith(app.backend.url()));
        List<JsonObject> details = app.find("missionInfoDetail", "id.missionNo", 2038, "id.accountSerialNo", 1);
        assertEquals(1, details.size());
        assertEquals(175.0, details.get(0).get("distance").getAsDouble(), 0.01);
        assertEquals(70.0, details.get(0).get("calories").getAsDouble(), 0.01);
    }
    /** Job 48: body record mission (67) -> weight, bone weight and body fat with a photo -> the achievement with the image link, and the detail. */
    @Test
    public void bodyRecordWithPhotoStoresAchievementAndDetail() throws Exception {
        app = new MissionScreens("2067:67");
        Intent opened = app.open(2067);
        assertEquals(MissioninfoActivityBMI_PICPage.class.getName(), opened.getComponent().getClassName());
        MissioninfoActivityBMI_PICPage page = Robolectric.buildActivity(MissioninfoActivityBMI_PICPage.class, opened).setup().get();
        MissionScreens.await(() -> false == page.isFinishing());
        page.findViewById(R.id.btn).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.ed_weight)).setText("62.5");
        ((EditText) dialog.findViewById(R.id.ed_boneweight)).setText("2.4");
        ((EditText) dialog.findViewById(R.id.ed_body_weight)).setText("21");
        dialog.findViewById(R.id.btn_img).performClick();
        MissionScreens.pickAndCropPhoto(page);
        assertTrue(MissionScreens.await(() -> dialog.findViewById(R.id.progressBar1).getVisibility() != android.view.View.VISIBLE));
        dialog.findViewById(R.id.btn).performClick();
        assertTrue(MissionScreens.await(() -> !dialog.isShowing()));

        List<JsonObject> posts = app.find("achievements", "missionNo", 2067, "id.accountSerialNo", 1);
        assertEquals(1, posts.size());
        assertEquals("62.5,2.4,21.0", posts.get(0).get("note").getAsString());
        assertTrue(posts.get(0).get("imageUrl").getAsString().startsWith(app.backend.url()));
        List<JsonObject> details = app.find("missionInfoDetail", "id.missionNo", 2067, "id.accountSerialNo", 1);
        assertEquals(1, details.size());
        assertEquals(62.5, details.get(0).get("calories").getAsDouble(), 0.01);
        assertEquals(21.0, details.get(0).get("distance").getAsDouble(), 0.01);
        assertEquals(24, details.get(0).get("duration").getAsInt());
    }
}
