/*
 * Takes a breathing mission from its question page to a credited session. The challenge button
 * opens a dialog of lengths, and the first length starts MissioninfoActivityMeditation with a
 * duration of 180 seconds. The test then reuses that intent with 2 seconds, starts the session,
 * waits for the completion dialog and finds the stored missionInfoDetail for mission 1011. The
 * account joins 1011 before each test, and the backend is stopped after it.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.Meditation;

import static com.galvotec.walkiiapp.MissionScreens.await;
import static com.galvotec.walkiiapp.com.galvotec.walkiiapp.Qrcode.QrCheckinTest.dialogText;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;

import com.galvotec.walkiiapp.R;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.Qrcode.QrCheckinTest;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.questionnaire.MissioninfoActivityQuestionPage;
import com.google.gson.JsonObject;

import backend.Backend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Breathing / meditation: the mission page's challenge picks a length, the session runs it out and is credited. */
@RunWith(RobolectricTestRunner.class)
public class MeditationTest {
    /**
     * Mission 1011 goes to the page as its "data" extra; signIn joins the same number and the
     * credit check filters on it.
     */
    private static final String BREATHING = "{\"missionNo\":1011,\"missionName\":\"Calm Breathing\",\"type\":124,\"target\":1,"
            + "\"note\":\"about:blank\",\"rule\":\"about:blank\",\"startDate\":\"2025-01-01 00:00:00\",\"endDate\":\"2099-12-31 15:59:59\"}";
    private Backend backend;
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void signIn() throws Exception {
        backend = QrCheckinTest.joined(1011);
        // Gives every media source a 1000 ms duration and no preparation delay, so the shadowed
        // MediaPlayer can prepare whatever the session plays.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @After
    public void stop() {
        backend.stop();
    }

    @Test
    public void challengeOpensTheChosenSessionWhichIsCreditedWhenItRunsOut() throws Exception {
        MissioninfoActivityQuestionPage page = Robolectric.buildActivity(MissioninfoActivityQuestionPage.class,
                new Intent(app, MissioninfoActivityQuestionPage.class).putExtra("data", BREATHING)).setup().get();
        Button challenge = page.findViewById(R.id.btn);
        // The button shows btn_challenge only after the page has loaded the mission, so clicking
        // earlier could hit another state.
        await(() -> app.getString(R.string.btn_challenge).contentEquals(challenge.getText()));
        challenge.performClick();
        Dialog lengths = ShadowDialog.getLatestDialog();
        lengths.findViewById(R.id.btn1).performClick();
        Intent session = shadowOf(page).getNextStartedActivity();
        assertEquals(MissioninfoActivityMeditation.class.getName(), session.getComponent().getClassName());
        // The first length button, btn1, stands for 180 seconds.
        assertEquals(180, session.getIntExtra("duration", 0));

        ShadowDialog.reset();
        session.putExtra("duration", 2); // the same session, two seconds long
        MissioninfoActivityMeditation breathing = Robolectric.buildActivity(MissioninfoActivityMeditation.class, session).setup().get();
        ((android.widget.FrameLayout) breathing.findViewById(R.id.content_frame)).getChildAt(2).performClick();
        await(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("恭喜完成", dialogText(R.id.content));
        JsonObject credited = backend.entities("missionInfoDetail").stream()
                .filter(o -> o.getAsJsonObject("id").get("missionNo").getAsInt() == 1011).findFirst().get();
        // The credited distance is the session length in seconds: 2 here, not the 180 the dialog
        // chose.
        assertEquals(2, credited.get("distance").getAsInt());
    }
}
