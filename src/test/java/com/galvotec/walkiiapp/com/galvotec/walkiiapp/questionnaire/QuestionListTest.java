/*
 * Opens MissioninfoActivityQuestionList for quiz mission 1013 against a backend seeded through
 * MissionScreens with one extra detail row, then stops the backend. The test waits for the single
 * answer row, taps it, confirms the send, and expects a second dialog showing the result.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.questionnaire;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;

import com.galvotec.walkiiapp.MissionScreens;
import com.galvotec.walkiiapp.R;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The answer list of a quiz mission, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class QuestionListTest {
    private MissionScreens app;

    @After
    public void stop() {
        if (app != null) app.stop();
    }

    /** A quiz whose options have none marked correct still shows the result once an answer is sent. */
    @Test
    public void answerWithNoCorrectOptionShowsTheResult() throws Exception {
        // One detail row is added for mission 1013, so the answer list has exactly one row.
        app = new MissionScreens(seed -> seed.getAsJsonArray("missionDetail").add(MissionScreens.GSON.fromJson(
                "{\"id\":{\"missionNo\":1013,\"category\":\"1\"},\"param\":\"0\",\"desc1\":\"Walk\"}",
                JsonObject.class)));
        // The mission arrives as JSON in the data extra, as the other mission screens receive it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MissioninfoActivityQuestionList.class)
                .putExtra("data", "{\"missionNo\":1013,\"missionName\":\"Walking Quiz\"}");
        MissioninfoActivityQuestionList list = Robolectric.buildActivity(MissioninfoActivityQuestionList.class, intent).setup().get();
        ListView lv = list.findViewById(R.id.listView);
        assertTrue(MissionScreens.await(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 1));
        // performItemClick with a null view and position 0 selects the only row.
        lv.performItemClick(null, 0, 0);
        Dialog confirm = ShadowDialog.getLatestDialog();
        ((Button) confirm.findViewById(R.id.button2)).performClick();
        // Idling the main looper runs the posted answer handling, so the result dialog exists
        // before it is read.
        ShadowLooper.idleMainLooper();
        Dialog result = ShadowDialog.getLatestDialog();
        // The latest dialog must be a new one rather than the confirmation, and it must still be
        // showing.
        assertTrue(result != confirm && result.isShowing());
    }
}
