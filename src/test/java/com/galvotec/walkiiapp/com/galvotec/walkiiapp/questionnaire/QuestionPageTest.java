/*
 * Gets a backend from QrCheckinTest.joined in which the signed-in account has joined mission 1013,
 * then opens MissioninfoActivityQuestionPage with the quiz mission as JSON in the data extra. It
 * waits until the page's button shows the answer label, taps it, and checks that the started
 * WebViewOnlyActivity's url carries the account number, the mission number and the account's
 * token.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.questionnaire;

import static com.galvotec.walkiiapp.MissionScreens.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.Button;

import com.galvotec.walkiiapp.R;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.Qrcode.QrCheckinTest;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.webAndMultiMission.WebViewOnlyActivity;

import backend.Backend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Quiz missions: the joined account's mission page offers the answer button, which opens the quiz page for this account and mission. */
@RunWith(RobolectricTestRunner.class)
public class QuestionPageTest {
    /**
     * The mission JSON has type 69 and an end date far in the future, and its note and rule pages
     * are blank.
     */
    private static final String QUIZ = "{\"missionNo\":1013,\"missionName\":\"Walking Quiz\",\"type\":69,\"target\":1,"
            + "\"note\":\"about:blank\",\"rule\":\"about:blank\",\"startDate\":\"2025-01-01 00:00:00\",\"endDate\":\"2099-12-31 15:59:59\"}";
    private Backend backend;
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void signIn() throws Exception {
        backend = QrCheckinTest.joined(1013);
    }

    @After
    public void stop() {
        // backend is set by the @Before method, so this stop relies on that method having
        // succeeded.
        backend.stop();
    }

    @Test
    public void answerButtonOpensTheQuizForThisAccountAndMission() throws Exception {
        MissioninfoActivityQuestionPage page = Robolectric.buildActivity(MissioninfoActivityQuestionPage.class,
                new Intent(app, MissioninfoActivityQuestionPage.class).putExtra("data", QUIZ)).setup().get();
        Button answer = page.findViewById(R.id.btn);
        // The result of await is not asserted; if the label never appears, the failure shows up in
        // the checks after the click.
        await(() -> app.getString(R.string.btn_ans).contentEquals(answer.getText()));
        answer.performClick();
        // The quiz screen starts synchronously on the click, so the intent is read without
        // waiting.
        Intent quiz = shadowOf(page).getNextStartedActivity();
        assertEquals(WebViewOnlyActivity.class.getName(), quiz.getComponent().getClassName());
        assertEquals("https://quiz.example/test/func/qa_mission.html?uid=1&msid=1013&token=seed-token-amy", quiz.getStringExtra("url"));
    }
}
