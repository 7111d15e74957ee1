/*
 * Drives MissionActivity against the backend from BackendScreens: each test signs in as an
 * account, opens the screen with a seed mission's JSON, clicks through the join dialogs and then
 * checks the missionInfo rows the backend stored. mission() fetches seed data, open() builds the
 * screen, and joinButton() waits until a click on the button will do something. joined() reads
 * back the membership row and dialogSays() inspects the newest dialog. signIn must come before
 * open, because the screen looks up the signed-in account's join state when it starts.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.galvotec.walkiiapp.BackendScreens;
import com.galvotec.walkiiapp.R;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.HttpUtile;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowToast;

/** A mission's detail screen and joining it (seed missions), with its password, teams, policy and closed states. */
@RunWith(RobolectricTestRunner.class)
public class MissionActivityTest extends BackendScreens {

    private JsonObject mission(int missionNo) {
        // A linear scan of the backend's mission entities; an unknown number throws an
        // AssertionError naming it instead of returning null, so a wrong seed number fails at
        // once.
        for (JsonObject m : backend.entities("mission")) if (m.get("missionNo").getAsInt() == missionNo) return m;
        throw new AssertionError("no seed mission " + missionNo);
    }

    private MissionActivity open(JsonObject mission) {
        // The whole mission travels as JSON text in the "data" extra; setup() takes the activity
        // through create, start and resume before it is returned.
        Intent intent = new Intent(app, MissionActivity.class).putExtra("data", mission.toString());
        return Robolectric.buildActivity(MissionActivity.class, intent).setup().get();
    }

    /** The join button once the screen knows the account has not joined. */
    private Button joinButton(MissionActivity screen) throws Exception {
        Button join = screen.findViewById(R.id.btnJoin);
        // Clicking before the listener is attached would do nothing, so the helper polls until it
        // exists rather than clicking straight away.
        assertTrue(await(() -> join.hasOnClickListeners()));
        return join;
    }

    private JsonObject joined(int missionNo, int account) {
        for (JsonObject i : backend.entities("missionInfo")) {
            JsonObject id = i.getAsJsonObject("id");
            // Membership rows have a composite id of missionNo and accountSerialNo; both must
            // match, and null means the account has not joined.
            if (id.get("missionNo").getAsInt() == missionNo && id.get("accountSerialNo").getAsInt() == account) return i;
        }
        return null;
    }

    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    private static boolean dialogSays(String words) {
        Dialog d = dialog();
        // False when no dialog has appeared yet or the newest one was dismissed; shows() searches
        // the dialog's view tree for the text.
        return d != null && d.isShowing() && shows(d.getWindow().getDecorView(), words);
    }

    @Test
    public void joiningPutsTheMissionInMyMissions() throws Exception {
        signIn(3);
        MissionActivity screen = open(mission(1001));
        joinButton(screen).performClick();

        assertTrue(await(() -> dialogSays(app.getString(R.string.cont_join_mission))));
        // With no teams set up for mission 1001, the stored row has groupNo 0.
        assertEquals(0, joined(1001, 3).get("groupNo").getAsInt());
        // button2 on the confirmation moves on to MyMissionListActivity, which receives the
        // mission number in "msid".
        dialog().findViewById(R.id.button2).performClick();
        Intent next = started(screen);
        assertEquals(MyMissionListActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1001, next.getIntExtra("msid", 0));
    }

    /** A mission with teams set: the team chosen in the list is the one joined. */
    @Test
    public void theTeamChosenInTheListIsJoined() throws Exception {
        // Teams 7 and 9 are posted through the app's own HTTP helper before the screen opens, so
        // its team query finds both.
        HttpUtile.getHtmlByPost("/groupInfo/insertGroupInfo.do", "{\"groupInfo\":{\"id\":{\"missionNo\":1001,\"groupNo\":7},\"groupName\":\"Hill\"}}");
        HttpUtile.getHtmlByPost("/groupInfo/insertGroupInfo.do", "{\"groupInfo\":{\"id\":{\"missionNo\":1001,\"groupNo\":9},\"groupName\":\"River\"}}");
        signIn(3);
        MissionActivity screen = open(mission(1001));
        // the teams arrive on a thread of their own, apart from the join button's
        assertTrue(await(() -> ReflectionHelpers.<Boolean>getField(screen, "isConfirmTeamsSetting")));
        joinButton(screen).performClick();
        Dialog teams = dialog();
        // List position 1 is the second team, so the row asserted below must carry groupNo 9, not
        // 7.
        shadowOf((ListView) teams.findViewById(R.id.lv)).performItemClick(1);
        teams.findViewById(R.id.btn).performClick();
        // The join is stored in the background, so the test waits for the row before reading its
        // groupNo.
        assertTrue(await(() -> joined(1001, 3) != null));
        assertEquals(9, joined(1001, 3).get("groupNo").getAsInt());
    }

    @Test
    public void aJoinedMissionGoesStraightToMyMissions() throws Exception {
        signIn(1);
        MissionActivity screen = open(mission(1001));
        // Account 1 already has a row for 1001, so the screen moves on by itself without a click
        // and labels the button btn_joined.
        assertTrue(await(() -> startedScreen(screen, MyMissionListActivity.class)));
        assertEquals(app.getString(R.string.btn_joined), ((Button) screen.findViewById(R.id.btnJoin)).getText().toString());
    }

    @Test
    public void aWrongPasswordIsRefusedAndTheRightOneJoins() throws Exception {
        signIn(3);
        // Mission 1007 needs a password: "run" is wrong and "walk" is right.
        MissionActivity screen = open(mission(1007));
        joinButton(screen).performClick();
        Dialog pw = dialog();
        ((EditText) pw.findViewById(R.id.input)).setText("run");
        pw.findViewById(R.id.button2).performClick();
        // The refusal is only a toast; the same dialog stays open and is reused for the second
        // attempt, and no row exists yet.
        assertEquals(app.getString(R.string.show_confirm_pw), ShadowToast.getTextOfLatestToast());
        assertEquals(null, joined(1007, 3));

        ((EditText) pw.findViewById(R.id.input)).setText("walk");
        pw.findViewById(R.id.button2).performClick();
        assertTrue(await(() -> joined(1007, 3) != null));
    }

    /** An ended mission and one whose joining closed show so on the button and join nobody. */
    @Test
    public void closedMissionsCannotBeJoined() throws Exception {
        signIn(3);
        // Seed mission 1009 has ended: its button reads index_over, and the click below must store
        // nothing.
        MissionActivity ended = open(mission(1009));
        Button join = ended.findViewById(R.id.btnJoin);
        assertEquals(app.getString(R.string.index_over), join.getText().toString());
        join.performClick();

        JsonObject closed = mission(1001);
        // A registration deadline in the past closes joining while the mission itself still runs,
        // which gives the index_stopjoin label.
        closed.addProperty("registrationDate", "2025-02-01 00:00:00");
        MissionActivity stopped = open(closed);
        assertEquals(app.getString(R.string.index_stopjoin), ((Button) stopped.findViewById(R.id.btnJoin)).getText().toString());
        stopped.findViewById(R.id.btnJoin).performClick();
        // Lets any background work from the two clicks finish, so the null checks below really
        // mean nothing was stored.
        settle();
        assertEquals(null, joined(1009, 3));
        assertEquals(null, joined(1001, 3));
    }

    /** Team mission: a full team (code mapping cat 12: five) is refused; a new team is created under the account's number. */
    @Test
    public void teamsAreCreatedAndAFullTeamRefused() throws Exception {
        // Team 1 gets four more members: five in all, the mission's maximum.
        for (int account = 10; account < 14; account++) {
            // These rows go straight to the backend and fill team 1 to its limit before account 3
            // tries to join it.
            HttpUtile.getHtmlByPost("/missionInfo/insertMissionInfo.do", "{\"missionInfo\":{\"id\":{\"missionNo\":1002,\"accountSerialNo\":"
                    + account + "},\"status\":1,\"groupNo\":1}}");
        }
        signIn(3);
        MissionActivity screen = open(mission(1002));
        joinButton(screen).performClick();
        // btn3 leads to joining an existing team by number; btn, used below, leads to naming a new
        // team.
        dialog().findViewById(R.id.btn3).performClick();
        Dialog number = dialog();
        ((EditText) number.findViewById(R.id.input)).setText("1");
        number.findViewById(R.id.button2).performClick();
        // The full team is refused with show_full_team, and no membership row is written.
        assertTrue(await(() -> dialogSays(app.getString(R.string.show_full_team))));
        assertEquals(null, joined(1002, 3));

        // A fresh screen is opened for the second attempt, this time creating a team.
        MissionActivity again = open(mission(1002));
        joinButton(again).performClick();
        dialog().findViewById(R.id.btn).performClick();
        Dialog name = dialog();
        ((EditText) name.findViewById(R.id.input)).setText("Hikers");
        name.findViewById(R.id.button2).performClick();
        assertTrue(await(() -> joined(1002, 3) != null));
        assertEquals(3, joined(1002, 3).get("groupNo").getAsInt());
        boolean created = false;
        // Looks for the new team in groupInfo by both its name and its number.
        for (JsonObject g : backend.entities("groupInfo")) {
            created |= g.get("groupName").getAsString().equals("Hikers") && g.getAsJsonObject("id").get("groupNo").getAsInt() == 3;
        }
        assertTrue(created);
        // The success text is the label with the team number appended, here "3".
        assertTrue(await(() -> dialogSays(app.getString(R.string.label_teamcreate_success) + "3")));
    }

    /** Type 70: joining shows the mission's policy page; only an accepted policy joins. */
    @Test
    public void type70JoinsOnlyOnceThePolicyIsAccepted() throws Exception {
        signIn(3);
        JsonObject policyMission = mission(1001);
        // Only the type is changed to 70, so the ordinary mission 1001 takes the policy path on
        // join.
        policyMission.addProperty("type", 70);
        MissionActivity screen = open(policyMission);
        joinButton(screen).performClick();
        assertTrue(await(() -> dialog() != null && dialog().findViewById(R.id.check) != null));
        Dialog policy = dialog();
        // button1 pressed before the check toggle leaves the dialog open; after the toggle, the
        // same button closes it and the join goes through.
        policy.findViewById(R.id.button1).performClick();
        assertTrue(policy.isShowing());
        ((ToggleButton) policy.findViewById(R.id.check)).performClick();
        policy.findViewById(R.id.button1).performClick();
        assertFalse(policy.isShowing());
        assertTrue(await(() -> joined(1001, 3) != null));
    }
}
