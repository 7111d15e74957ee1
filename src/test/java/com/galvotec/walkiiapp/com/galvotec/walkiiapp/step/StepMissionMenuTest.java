/*
 * Covers MissioninfoStepActivity for team step mission 1002 with account 1 signed in: the menu
 * dialog opened from the events tab's btnupload, with its back-fill, ranking, rename, team-change
 * and encouragement entries, plus the forum button and the team tab. Every test starts from
 * signIn, which seeds the backend through MissionScreens and stores a step limit of 40000 on the
 * device. FitnessStore is cleared before and after each test so sensor points inserted by one test
 * do not reach the next. Backend state that a screen must find on load, such as both accounts'
 * steps or a second teammate, is posted through HttpUtile before the screen opens. Results are
 * read from the backend's entity lists, often by polling with looper idles and short sleeps.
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
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.galvotec.walkiiapp.MissionScreens;
import com.galvotec.walkiiapp.R;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.main.MissioninfoUploadpastDateDataActivity;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.pic.MissionForumActivity;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.HttpUtile;
import com.google.android.gms.fitness.FitnessStore;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataType;
import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.util.function.Consumer;
import java.time.LocalDate;
import java.util.List;
import java.time.ZoneId;
import java.util.concurrent.TimeUnit;

import backend.Backend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The team step mission's team tab and its events tab's menu: back-fill past days, the person ranking, the team's name and a change of team, encouragement, the forum. */
@RunWith(RobolectricTestRunner.class)
public class StepMissionMenuTest {
    private Backend backend;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void signIn() throws Exception {
        // No change to the seed; the forum test builds its own backend with an edited mission.
        backend = signIn(seed -> { });
        FitnessStore.clear();
    }

    /**
     * The stand-in started with the seed as edit changes it; account 1 signed in, its device's step limit 40000 (also used
     * by StepMissionScreenshotTest).
     */
    static Backend signIn(Consumer<JsonObject> edit) throws Exception {
        // MissionScreens.seed applies the edit to the seed and returns the path of the resulting
        // seed.
        Path seed = MissionScreens.seed(edit);
        Backend backend = MissionScreens.signIn(seed, "{\"serialNo\":1,\"identification\":\"amy@example.com\",\"name\":\"Amy\",\"level\":0}");
        // commit writes synchronously, so the limit is stored before any screen reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("loc_data", Context.MODE_PRIVATE).edit().putString("maxstep", "40000").commit();
        return backend;
    }

    /** Accounts 1 and 2 have walked 3000 and 9000 steps (2100 and 6300 m) in mission 1002 (also used by JoggingV2MissionTest). */
    public static void bothWalked() throws Exception {
        // The three %d slots are the account number, distance and duration, in that order;
        // duration carries the steps, with distance at 7/10 of them (3000 gives 2100).
        String detail = "{\"missionInfoDetail\":{\"id\":{\"missionNo\":1002,\"accountSerialNo\":%d,\"sequenceNo\":0},"
                + "\"distance\":%d,\"duration\":%d,\"calories\":0,\"finishTime\":\"2026-01-11 09:00:00\",\"source\":0,\"timezone\":8}}";
        // Both posts go through the app's own HTTP helper before any screen opens, so ranking
        // screens find both rows on their first load.
        HttpUtile.getHtmlByPost("/missionInfo/updateMissionInfoForWalkii.do", String.format(detail, 1, 2100, 3000));
        HttpUtile.getHtmlByPost("/missionInfo/updateMissionInfoForWalkii.do", String.format(detail, 2, 6300, 9000));
    }

    /** A person ranking's row as "name#rank", the name shown in its distance field (also used by JoggingV2MissionTest). */
    public static String ranked(ListView rows, int row) {
        // The row is built fresh from the adapter with no recycled view, so it does not depend on
        // what the ListView has laid out.
        android.view.View v = rows.getAdapter().getView(row, null, rows);
        return ((TextView) v.findViewById(R.id.dist)).getText().toString() + "#" + ((TextView) v.findViewById(R.id.rank)).getText().toString();
    }

    @After
    public void stop() {
        backend.stop();
        FitnessStore.clear();
    }

    /** The account's missions as the home tab lists them; the team step mission opened through the dispatcher, its menu open. */
    private MissioninfoStepActivity openMenu() throws Exception {
        MissioninfoStepActivity screen = Robolectric.buildActivity(MissioninfoStepActivity.class, MissionScreens.open(1002)).setup().get();
        // Idling lets the tab fragments attach before the events fragment is looked up by its tag.
        shadowOf(Looper.getMainLooper()).idle();

        // The events tab's menu.
        Fragment events = screen.getSupportFragmentManager().findFragmentByTag("tab1");
        events.getView().findViewById(R.id.btnupload).performClick();
        return screen;
    }

    /** The company's step mission of the seed opens on the screen the dispatcher names, with its events tab. */
    @Test
    public void aSeedStepMissionOpensWithItsTabs() throws Exception {
        Intent opened = MissionScreens.open(MissionScreens.find(backend, "mission", "missionNo", 1007).get(0));
        // Builds whichever class the dispatcher names; asSubclass throws if that class is not a
        // FragmentActivity.
        Class<? extends FragmentActivity> named = Class.forName(opened.getComponent().getClassName()).asSubclass(FragmentActivity.class);
        FragmentActivity screen = Robolectric.buildActivity(named, opened).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(screen.getSupportFragmentManager().findFragmentByTag("tab1"));
    }

    @Test
    public void yesterdaysPhoneStepsAreUploadedToTheMission() throws Exception {
        // The phone's own sensor counted 6000 steps yesterday morning.
        long start = LocalDate.now().minusDays(1).atTime(9, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        // 6000 steps in a 30-minute window (1800000 ms) starting at 09:00 yesterday, local time.
        FitnessStore.insert(DataPoint.create(DataType.TYPE_STEP_COUNT_DELTA, start, start + 1800000L, TimeUnit.MILLISECONDS, 6000, null, null));
        // Days above 5000 steps also send their hourly steps.
        app.getSharedPreferences("loc_data", Context.MODE_PRIVATE).edit().putString("checkmaxstep", "5000").commit();

        MissioninfoStepActivity screen = openMenu();
        // btn2 of the menu leads to the past-days upload screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn2).performClick();
        Intent toUpload = shadowOf(screen).getNextStartedActivity();
        assertEquals(MissioninfoUploadpastDateDataActivity.class.getName(), toUpload.getComponent().getClassName());

        Activity upload = Robolectric.buildActivity(MissioninfoUploadpastDateDataActivity.class, toUpload).setup().get();
        ListView days = upload.findViewById(R.id.listView);
        // The day list arrives after a load, so the adapter is awaited before a row is built.
        await(() -> days.getAdapter() != null && days.getAdapter().getCount() != 0);
        assertNotNull(days.getAdapter());
        // Newest first: yesterday's row uploads its 6000 steps.
        days.getAdapter().getView(0, null, days).findViewById(R.id.btn).performClick();
        JsonObject credited = null;
        // Polls for at most 500 rounds of 10 ms (about 5 s), idling the main looper each round so
        // the upload's callbacks run; the last matching detail is kept.
        for (int i = 0; i < 500 && credited == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (JsonObject d : backend.entities("missionInfoDetail")) {
                if (d.getAsJsonObject("id").get("missionNo").getAsInt() == 1002) credited = d;
            }
            Thread.sleep(10);
        }
        assertNotNull(credited);
        assertEquals(6000, credited.get("duration").getAsInt());
        // 4200 is 7/10 of 6000, the same ratio as the figures in bothWalked.
        assertEquals(4200, credited.get("distance").getAsInt());
        assertEquals(2, credited.get("source").getAsInt());
        // Yesterday's date in GMT and in local time can differ near midnight, so either date
        // prefix is accepted.
        assertTrue(credited.get("finishTime").getAsString().startsWith(
                java.time.ZonedDateTime.now(ZoneId.of("GMT")).minusDays(1).toLocalDate().toString())
                || credited.get("finishTime").getAsString().startsWith(LocalDate.now().minusDays(1).toString()));
        // Account 1's total for mission 1002 must equal the back-filled day, since nothing else
        // was credited in this test.
        for (JsonObject i : backend.entities("missionInfo")) {
            JsonObject id = i.getAsJsonObject("id");
            if (id.get("missionNo").getAsInt() == 1002 && id.get("accountSerialNo").getAsInt() == 1) {
                assertEquals(6000, i.get("duration").getAsInt());
            }
        }
        // The hourly steps are stored in dtgWalk apart from the mission detail and can arrive
        // later, hence their own wait.
        assertTrue("the day's hourly steps are stored",
                await(() -> !MissionScreens.find(backend, "dtgWalk", "id.accountSerialNo", 1, "steps", 6000).isEmpty()));
    }

    @Test
    public void personRankingListsTheMembersByTheirSteps() throws Exception {
        bothWalked();
        MissioninfoStepActivity screen = openMenu();
        // btn4 of the menu opens the person ranking.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn4).performClick();
        Intent toRank = shadowOf(screen).getNextStartedActivity();
        assertEquals(MissioninfoRankingPage.class.getName(), toRank.getComponent().getClassName());

        Activity ranking = Robolectric.buildActivity(MissioninfoRankingPage.class, toRank).setup().get();
        ListView rows = ranking.findViewById(R.id.listView);
        await(() -> rows.getAdapter() != null && rows.getAdapter().getCount() >= 2);
        // Exactly two rows, one for each account that walked.
        assertEquals(2, rows.getAdapter().getCount());
        // Account 2, with 9000 steps, ranks first and account 1, with 3000, second; the name is
        // read from the distance field.
        assertEquals("Ben Lin#1", ranked(rows, 0));
        assertEquals("Amy Chen#2", ranked(rows, 1));
    }

    @Test
    public void theTeamLeaderRenamesTheTeamButNotToAnEmptyName() throws Exception {
        // Account 1 leads team 1 ("Striders") of the mission: the team number is the leader's number.
        openMenu();
        // btn8 of the menu opens the rename dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn8).performClick();
        Dialog rename = ShadowDialog.getLatestDialog();
        // Confirming with the field still empty must produce the empty-name toast.
        rename.findViewById(R.id.button2).performClick();
        assertEquals(app.getString(R.string.show_team_name_empty), ShadowToast.getTextOfLatestToast());

        ((EditText) rename.findViewById(R.id.input)).setText("Trail Blazers");
        rename.findViewById(R.id.button2).performClick();
        // The await result is not asserted; the stored group name below is the real check.
        await(() -> app.getString(R.string.title_uploadsuccess).equals(ShadowToast.getTextOfLatestToast()));
        String name = null;
        for (JsonObject g : backend.entities("groupInfo")) {
            JsonObject id = g.getAsJsonObject("id");
            // The leader's team is group 1 of mission 1002, matching account 1's number.
            if (id.get("missionNo").getAsInt() == 1002 && id.get("groupNo").getAsInt() == 1) name = g.get("groupName").getAsString();
        }
        assertEquals("Trail Blazers", name);
    }

    @Test
    public void changingToATeamThatDoesNotExistIsRefused() throws Exception {
        MissioninfoStepActivity screen = Robolectric.buildActivity(MissioninfoStepActivity.class, MissionScreens.open(1002)).setup().get();
        // Waits until the screen's serviceTool allows a group change before the menu is opened.
        await(() -> screen.serviceTool.canGroupChange());
        screen.getSupportFragmentManager().findFragmentByTag("tab1").getView().findViewById(R.id.btnupload).performClick();
        // btn9 of the menu opens the team-code dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn9).performClick();
        Dialog code = ShadowDialog.getLatestDialog();
        ((EditText) code.findViewById(R.id.input)).setText("7");
        code.findViewById(R.id.button2).performClick();
        // The reply comes as a new dialog, so the wait ends when the latest dialog changes.
        await(() -> ShadowDialog.getLatestDialog() != code);
        assertEquals(app.getString(R.string.show_no_team), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.content)).getText().toString());
        // Account 1 must still be recorded in group 1 of the mission, in exactly one missionInfo
        // row.
        assertEquals(1, MissionScreens.find(backend, "missionInfo", "id.missionNo", 1002, "id.accountSerialNo", 1, "groupNo", 1).size());
    }

    @Test
    public void encouragementIsPushedToEveryTeammate() throws Exception {
        // Moves account 2 into group 1 directly, so account 1's team has a teammate to receive the
        // push.
        HttpUtile.getHtmlByPost("/missionInfo/updateMissionInfoGroupByAccountSerialNoAndMissionNo.do",
                "{\"accountSerialNo\":2,\"missionNo\":1002,\"groupNo\":1}");
        openMenu();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn3).performClick();
        Dialog message = ShadowDialog.getLatestDialog();
        ((EditText) message.findViewById(R.id.input)).setText("Go team!");
        // The message dialog sends with btn, not button2.
        message.findViewById(R.id.btn).performClick();
        String pushedToBen = null;
        // Polls for at most 500 rounds of 10 ms, idling the main looper each round so the send's
        // callbacks run.
        for (int i = 0; i < 500 && pushedToBen == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (JsonObject n : backend.entities("notification")) {
                if (n.getAsJsonObject("id").get("accountSerialNo").getAsInt() == 2) pushedToBen = n.get("message").getAsString();
            }
            Thread.sleep(10);
        }
        // The stored message is compared as one whole string.
        assertEquals("mission,9,Amy,Go team!", pushedToBen);
    }

    @Test
    public void theForumOfAForumMissionStoresAPostButNotAnEmptyOne() throws Exception {
        // Missions of holder 99999 have a forum.
        backend.stop();
        // The seed is read when the backend starts, so a different holder needs a restarted
        // backend; the old one is stopped first.
        backend = signIn(MissionScreens.mission(1002, "{\"holderSerialNo\":99999}"));
        MissioninfoStepActivity screen = openMenu();
        // The menu dialog opened by openMenu is dismissed so the forum button on the screen behind
        // it can be used.
        ShadowDialog.getLatestDialog().dismiss();
        android.view.View forumButton = screen.findViewById(R.id.btn_forum);
        assertEquals(android.view.View.VISIBLE, forumButton.getVisibility());
        forumButton.performClick();
        Intent toForum = shadowOf(screen).getNextStartedActivity();
        assertEquals(MissionForumActivity.class.getName(), toForum.getComponent().getClassName());

        Activity forum = Robolectric.buildActivity(MissionForumActivity.class, toForum).setup().get();
        forum.findViewById(R.id.send).performClick();
        // An empty send is refused locally with a toast, read without waiting.
        assertEquals(app.getString(R.string.show_no_input), ShadowToast.getTextOfLatestToast());
        ((EditText) forum.findViewById(R.id.msg)).setText("Lunch walk at noon?");
        forum.findViewById(R.id.send).performClick();
        ListView posts = forum.findViewById(R.id.listView);
        // The new post appears only after a reload, so the list is awaited.
        await(() -> posts.getAdapter() != null && posts.getAdapter().getCount() != 0);
        assertEquals(1, posts.getAdapter().getCount());
        List<JsonObject> stored = backend.entities("missionForum");
        // The last stored forum entity is taken as the new post.
        JsonObject post = stored.get(stored.size() - 1);
        assertEquals(1002, post.getAsJsonObject("id").get("missionNo").getAsInt());
        assertEquals(1, post.get("accountSerialNo").getAsInt());
        assertEquals("Lunch walk at noon?", post.get("message").getAsString());
    }

    @Test
    public void theTeamTabRanksTheTeamsByTheirMembersSteps() throws Exception {
        bothWalked();
        MissioninfoStepActivity screen = openMenu();
        ShadowDialog.getLatestDialog().dismiss();
        // A team mission has a team tab besides the events and status tabs. Robolectric's TabHost calls the
        // screen's tab listener even for the tab already shown, and that listener selects the tab again, so
        // the tab is selected here with only the tab host's own fragment switching.
        androidx.fragment.app.FragmentTabHost host = screen.findViewById(android.R.id.tabhost);
        // The listener is removed before switching tabs, for the reason given above.
        host.setOnTabChangedListener(null);
        host.setCurrentTabByTag("tab4");
        shadowOf(Looper.getMainLooper()).idle();
        // The team tab's fragment exists only after the switch and the idle above.
        Fragment teams = screen.getSupportFragmentManager().findFragmentByTag("tab4");
        ListView rows = teams.getView().findViewById(R.id.listView);
        // The team rows arrive after a load, so at least two are awaited before the exact count is
        // checked.
        await(() -> rows.getAdapter() != null && rows.getAdapter().getCount() >= 2);
        assertEquals(2, rows.getAdapter().getCount());
        assertEquals("Pacers", ((TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.name)).getText().toString());
        // Striders, the team account 1 leads with 3000 steps, ranks behind the other team.
        assertEquals("Striders", ((TextView) rows.getAdapter().getView(1, null, rows).findViewById(R.id.name)).getText().toString());
    }
}
