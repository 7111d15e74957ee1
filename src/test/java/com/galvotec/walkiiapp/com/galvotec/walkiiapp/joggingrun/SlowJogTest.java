package com.galvotec.walkiiapp.com.galvotec.walkiiapp.joggingrun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.galvotec.walkiiapp.MissionScreens;
import com.galvotec.walkiiapp.R;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.HttpUtile;
import com.google.gson.JsonObject;

import backend.Backend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

/** Slow jog: the hub's page sets the target, the jog counts the step sensor, the timed jog is credited. */
@RunWith(RobolectricTestRunner.class)
public class SlowJogTest {
    private Backend backend;
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<ExecuteJoggingService> service;

    @Before
    public void joined() throws Exception {
        // The seed's run mission as a slow-jog mission (type 93), joined by account 1.
        backend = MissionScreens.signIn(MissionScreens.seed(MissionScreens.mission(1003, "{\"type\":93}")), RunningMissionTest.ACCOUNT);
        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
        HttpUtile.getHtmlByPost("/missionInfo/insertMissionInfo.do",
                "{\"missionInfo\":{\"id\":{\"missionNo\":1003,\"accountSerialNo\":1},\"status\":1,\"groupNo\":0},\"token\":\"seed-token-amy\"}");
    }

    @After
    public void stop() {
        backend.stop();
    }

    private static Button button(View v, String text) {
        if (v instanceof Button && ((Button) v).getText().toString().equals(text)) return (Button) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Button b = button(((ViewGroup) v).getChildAt(i), text);
                if (b != null) return b;
            }
        }
        return null;
    }

    @Test
    public void timedJogIsCreditedWithTheStepsCounted() throws Exception {
        Dialog done = jog(30);
        JsonObject credited = null;
        for (JsonObject info : backend.entities("missionInfo")) {
            JsonObject id = info.getAsJsonObject("id");
            if (id.get("missionNo").getAsInt() == 1003 && info.has("duration") && info.get("duration").getAsInt() > 0) credited = info;
        }
        assertNotNull(credited);
        assertEquals(36, credited.get("duration").getAsInt());
        assertEquals(2, credited.get("distance").getAsInt());
        assertEquals(app.getString(R.string.title_mission_completed), ((TextView) done.findViewById(R.id.content)).getText().toString());

        service.get().onStartCommand(new Intent(ExecuteJoggingService.ACTION_STOP), 0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    /** A jog short of its target says how many steps were asked, with the blanks around the number. */
    @Test
    public void aJogShortOfItsTargetSaysTheTarget() throws Exception {
        assertEquals("Not reached yet: 40 to go", ((TextView) jog(40).findViewById(R.id.desc)).getText().toString());
    }

    /**
     * The hub's page sets a 2-second jog of targetSteps, the jog counts 36 steps on the step sensor and is
     * uploaded when its time has run; returns the dialog it then shows.
     */
    private Dialog jog(int targetSteps) throws Exception {
        Intent toHub = MissionScreens.open(MissionScreens.find(backend, "mission", "missionNo", 1003).get(0));
        Activity hub = Robolectric.buildActivity(MissioninfoActivityRunAndJogging.class, toHub).setup().get();

        // The mission page's bridge sets the jog; then the action button opens it.
        Object bridge = shadowOf((WebView) hub.findViewById(R.id.webview)).getJavascriptInterface("android");
        ((MissioninfoActivityRunAndJogging.WebAppInterface) bridge).showToast("{\"customTargetDur\":2,\"customTargetStep\":" + targetSteps + "}");
        Intent toJog = RunningMissionTest.pressAction(hub);
        assertNotNull(toJog);
        assertEquals(MissioninfoActivityjogging.class.getName(), toJog.getComponent().getClassName());
        assertEquals(2, toJog.getIntExtra("target_dur", 0));

        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor counter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
        shadowOf(sensors).addSensor(counter);
        Activity jog = Robolectric.buildActivity(MissioninfoActivityjogging.class, toJog).setup().get();
        button(jog.getWindow().getDecorView(), app.getString(R.string.btn_start_jogging)).performClick();
        Intent play = shadowOf(app).getNextStartedService();
        assertEquals(ExecuteJoggingService.ACTION_PLAY, play.getAction());
        service = Robolectric.buildService(ExecuteJoggingService.class, play).create().startCommand(0, 1);
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());

        // The counter reports steps since boot: 5000 at the start, 5036 later.
        for (float total : new float[]{5000f, 5012f, 5036f}) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(counter)
                    .setTimestamp(System.nanoTime()).setValues(new float[]{total}).build());
        }
        // When the 2 seconds have run the jog is uploaded and the screen shows how it went.
        for (int i = 0; i < 700 && ShadowDialog.getLatestDialog() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        Dialog done = ShadowDialog.getLatestDialog();
        assertNotNull(done);
        return done;
    }
}
