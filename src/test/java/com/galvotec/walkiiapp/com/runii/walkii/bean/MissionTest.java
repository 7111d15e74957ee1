/*
 * Checks which screen the mission lists and screens open for each mission type, using Starter, a
 * context that records the intent it is asked to start instead of starting it. Missions are built
 * from small JSON strings with the same Gson date format the tests use for their Date values, so
 * the date checks compare like with like. Besides the type table, it covers the edit and history
 * pages chosen by type, the query string getWebViewUrl adds to a mission's note, and when joining
 * stops and a mission ends.
 */
package com.galvotec.walkiiapp.com.runii.walkii.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContextWrapper;
import android.content.Intent;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.Qrcode.MissioninfoActivityQRcode;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.audio.MissioninfoActivityWebAudio;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.audio.MissioninfoActivityWebVideo;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.bmi.MissioninfoActivityBMI_PICPage;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.bmi.MissioninfoActivityBodyInfo;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.bmi.MissioninfoActivityFora;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.bmi.MissioninfoActivityInBody;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.foodrecord.MissioninfoActivityFoodRecord;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.goodthings.MissioninfoActivityGoodThings;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.gps.MissioninfoActivityGPScheckin;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.gym.MissioninfoActivityPoseDetection;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.joggingrun.MissioninfoActivityRunAndJogging;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.joggingrun.MissioninfoActivityjoggingv2;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.main.MissioninfoActivityAllinOne;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.nfc.MissioninfoActivityNfc;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.pic.MissioninfoActivityPic;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.pic.MissioninfoActivityPicExercise;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.points.MissioninfoActivityPointsWithScore;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.questionnaire.MissioninfoActivityQuestionPage;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.step.MissioninfoStepActivity;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.webAndMultiMission.MissioninfoActivityWebMission;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.webview.MissioninfoActivityWebviewEdit;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.webview.MissioninfoActivityWebviewMission;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Mission's type-to-screen table as the lists dispatch with it, its edit/history pages and its join rules. */
@RunWith(RobolectricTestRunner.class)
public class MissionTest {
    /**
     * Dates are parsed as yyyy-MM-dd HH:mm:ss in the default time zone, both in the beans and in
     * the expected values.
     */
    private final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();

    /** Catches what a mission list or screen starts. */
    private static class Starter extends ContextWrapper {
        /**
         * Only the last intent is kept; each helper call makes a new Starter.
         */
        Intent started;

        Starter() {
            // With a null base, any Context call not overridden here fails, so the code under test
            // may only ask for the package name and start screens.
            super(null);
        }

        @Override
        public String getPackageName() {
            // new Intent(context, class) takes its package from here, and the null base cannot
            // supply it.
            return "com.galvotec.walkiiapp";
        }

        @Override
        public void startActivity(Intent intent) {
            started = intent;
        }
    }

    private MyMissionInfo myMission(int type) {
        // Only missionNo 7 and the type are set; every other field is left as the bean starts it.
        return gson.fromJson("{\"missionNo\":7,\"type\":" + type + "}", MyMissionInfo.class);
    }

    private String openedScreen(int type) {
        Starter starter = new Starter();
        MyMissionInfo info = myMission(type);
        info.toMyMissionActivity(info, 0, starter);
        // Gives the class name of the screen started, so a type that starts nothing fails here
        // with a NullPointerException.
        return starter.started.getComponent().getClassName();
    }

    @Test
    public void everyMissionFamilyOpensItsScreen() {
        // one type of each of getMissionActivity's kinds, then the callers' fallbacks: the photo record page, the
        // step screen for the open types and the generic web mission
        Object[][] families = {
                {29, MissioninfoActivityRunAndJogging.class}, {85, MissioninfoActivityjoggingv2.class},
                {38, MissioninfoActivityBodyInfo.class}, {66, MissioninfoActivityFora.class},
                {94, MissioninfoActivityInBody.class}, {55, MissioninfoActivityQRcode.class},
                {153, MissioninfoActivityNfc.class}, {64, MissioninfoActivityPoseDetection.class},
                {109, MissioninfoActivityGPScheckin.class}, {42, MissioninfoActivityQuestionPage.class},
                {41, MissioninfoActivityWebVideo.class}, {125, MissioninfoActivityWebAudio.class},
                {139, MissioninfoActivityGoodThings.class}, {40, MissioninfoActivityFoodRecord.class},
                {39, MissioninfoActivityPic.class}, {68, MissioninfoActivityPicExercise.class},
                {54, MissioninfoActivityPointsWithScore.class}, {84, MissioninfoActivityWebviewMission.class},
                {96, MissioninfoActivityAllinOne.class},
                {53, MissioninfoActivityBMI_PICPage.class}, {37, MissioninfoStepActivity.class},
                {2, MissioninfoActivityWebMission.class},
        };
        for (Object[] family : families) {
            // The message names the type, so a failure shows which family broke.
            assertEquals("type " + family[0], ((Class<?>) family[1]).getName(), openedScreen((Integer) family[0]));
        }
    }

    private Intent page(boolean edit, int type) {
        Starter starter = new Starter();
        if (edit) {
            Mission.toNewWebviewEdit(starter, myMission(type));
        } else {
            Mission.toNewWebviewHistory(starter, myMission(type));
        }
        // Edit and history both open the same web edit screen; only its url extra differs.
        assertEquals(MissioninfoActivityWebviewEdit.class.getName(), starter.started.getComponent().getClassName());
        // The mission travels as JSON in the mymissioninfo extra, and reading it back must give
        // missionNo 7.
        assertEquals(7, gson.fromJson(starter.started.getStringExtra("mymissioninfo"), MyMissionInfo.class).getMissionNo());
        return starter.started;
    }

    @Test
    public void editAndHistoryPagesFollowTheMissionKind() {
        // Type 66, which opens MissioninfoActivityFora, edits on BP_EDIT; type 13 gets the DYNAMIC
        // pages for both edit and history; type 29, which opens MissioninfoActivityRunAndJogging,
        // gets RUN_HISTORY.
        assertEquals(funcWebUrl.BP_EDIT, page(true, 66).getStringExtra("url"));
        assertEquals(funcWebUrl.DYNAMIC_EDIT, page(true, 13).getStringExtra("url"));
        assertEquals(funcWebUrl.RUN_HISTORY, page(false, 29).getStringExtra("url"));
        assertEquals(funcWebUrl.DYNAMIC_HISTORY, page(false, 13).getStringExtra("url"));
    }

    @Test
    public void aMissionPageWithAQueryGetsItsParametersAfterAnAmpersand() {
        MyMissionInfo info = gson.fromJson("{\"missionNo\":7,\"type\":2,\"note\":\"https://page.example/p?a=1\"}", MyMissionInfo.class);
        String url = info.getWebViewUrl(info, gson.fromJson("{\"status\":1}", MissionInfo.class));
        // The note already has ?a=1, so msid=7 and status=1 (from the MissionInfo) follow an
        // ampersand; the check stops at the trailing ampersand, so later parameters may vary.
        assertTrue(url, url.startsWith("https://page.example/p?a=1&msid=7&status=1&"));
    }

    private Mission listed(String json) {
        return gson.fromJson(json, Mission.class);
    }

    @Test
    public void joiningStopsAfterRegistrationAndTheMissionEndsAfterItsEndDate() throws Exception {
        Mission m = listed("{\"type\":2,\"startDate\":\"2026-01-01 00:00:00\","
                + "\"registrationDate\":\"2026-01-10 00:00:00\",\"endDate\":\"2026-01-31 23:59:59\"}");
        Date regDay = gson.fromJson("\"2026-01-10 00:00:00\"", Date.class);
        Date later = gson.fromJson("\"2026-01-20 08:00:00\"", Date.class);
        Date end = gson.fromJson("\"2026-01-31 23:59:59\"", Date.class);
        Date after = gson.fromJson("\"2026-02-01 00:00:00\"", Date.class);
        // Joining is still open at the exact registration time and stops after it.
        assertFalse(m.isStopJoin(regDay));
        assertTrue(m.isStopJoin(later));
        // The mission still runs at its end second and has ended one second later.
        assertFalse(m.isEnd(end));
        assertTrue(m.isEnd(after));

        Mission open = listed("{\"type\":2}");
        // With no dates, joining has not stopped and the mission has not ended, even after the
        // other mission's end, and the range text is empty.
        assertFalse(open.isStopJoin(after));
        assertFalse(open.isEnd(after));
        assertEquals("", open.showStarttoEnd());
    }
}
