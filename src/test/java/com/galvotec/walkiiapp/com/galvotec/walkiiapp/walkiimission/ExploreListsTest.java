/*
 * Robolectric tests of the four Explore lists, built from the backend seed through the helpers
 * inherited from BackendScreens (signIn, await, shows, started, startedScreen, backend, app). Each
 * test signs in, builds the list screen, polls until the adapter holds exactly the expected number
 * of rows and checks a title. Where a row is clicked, the test checks the screen that is started
 * next: its class and extras, or its effect on the backend.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.walkiimission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.galvotec.walkiiapp.BackendScreens;
import com.galvotec.walkiiapp.MissionScreens;
import com.galvotec.walkiiapp.R;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.webAndMultiMission.WebViewOnlyActivity;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.group.GroupMainActivity;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.main.MissionActivity;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The Explore tab's lists (new missions, past missions, news, my groups) from the seed. */
@RunWith(RobolectricTestRunner.class)
public class ExploreListsTest extends BackendScreens {

    /**
     * Every list screen here keeps its rows in the view with id listView.
     */
    private static ListView listOf(android.app.Activity screen) {
        return screen.findViewById(R.id.listView);
    }

    /**
     * False while the adapter is still null, so await keeps polling until loading ends and the
     * count matches exactly.
     */
    private static boolean listed(android.app.Activity screen, int rows) {
        return listOf(screen).getAdapter() != null && listOf(screen).getAdapter().getCount() == rows;
    }

    /** Brand missions (not Walkii's holder 11) that have not ended by the server's time, each with its joined count; a row opens the mission's detail. */
    @Test
    public void newMissionsListTheRunningOnesAndOpenTheirDetail() throws Exception {
        signIn(3);
        Intent intent = new Intent(app, NewMissionListActivity.class).putExtra("mission_index", 1);
        NewMissionListActivity screen = Robolectric.buildActivity(NewMissionListActivity.class, intent).setup().get();
        // The format matches the seed's endDate strings, so a plain string compareTo orders the
        // two the same way as the times themselves.
        String now = java.time.LocalDateTime.now().format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        // Counts missions whose holder is not 11 and whose end is after the device clock; this is
        // the number of rows the list must show.
        int running = (int) backend.entities("mission").stream()
                .filter(m -> m.get("holderSerialNo").getAsInt() != 11 && m.get("endDate").getAsString().compareTo(now) > 0)
                .count();
        // At least two rows are needed, because the click below uses position 1.
        assertTrue(running > 1);
        assertTrue(await(() -> listed(screen, running)));
        assertTrue(shows(listOf(screen), "Daily 8000 Steps"));
        // Each row's name is mapped to the first mission with that name, and its count line must
        // read the joins label, " : ", and the number of missionInfo rows for that missionNo.
        for (int i = 0; i < running; i++) {
            android.view.View row = listOf(screen).getAdapter().getView(i, null, listOf(screen));
            String name = ((TextView) row.findViewById(R.id.text)).getText().toString();
            int missionNo = backend.entities("mission").stream().filter(m -> m.get("missionName").getAsString().equals(name))
                    .findFirst().get().get("missionNo").getAsInt();
            String joined = app.getString(R.string.label_joins) + " : " + MissionScreens.find(backend, "missionInfo", "id.missionNo", missionNo).size();
            assertEquals(joined, ((TextView) row.findViewById(R.id.count)).getText().toString());
        }
        // Row 1 must be the mission whose data holds "Team Step Challenge", so this relies on the
        // list's order.
        shadowOf(listOf(screen)).performItemClick(1);
        Intent next = started(screen);
        assertEquals(MissionActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getStringExtra("data").contains("Team Step Challenge"));
        // The date extra must be a full date and time in the yyyy-MM-dd HH:mm:ss shape.
        assertTrue(next.getStringExtra("date").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
    }

    @Test
    public void pastMissionsListOnlyTheEndedOnes() throws Exception {
        signIn(3);
        Intent intent = new Intent(app, HistoryListActivity.class).putExtra("vendorno", 0);
        HistoryListActivity screen = Robolectric.buildActivity(HistoryListActivity.class, intent).setup().get();
        // Only one seeded mission has ended, so exactly one row is expected.
        assertTrue(await(() -> listed(screen, 1)));
        assertTrue(shows(listOf(screen), "Spring Walk 2025"));
    }

    /** An article opens in the web page screen and its view is counted by the backend. */
    @Test
    public void openingAnArticleCountsItsView() throws Exception {
        signIn(3);
        NewsListActivity screen = Robolectric.setupActivity(NewsListActivity.class);
        // The seed has two news rows; clicking the first opens the web page screen.
        assertTrue(await(() -> listed(screen, 2)));
        shadowOf(listOf(screen)).performItemClick(0);
        assertTrue(startedScreen(screen, WebViewOnlyActivity.class));
        assertTrue(await(() -> {
            // Only news serialNo 1 is checked, and it must reach a viewCount of 13; when no such
            // row exists the lambda returns false and polling goes on.
            for (JsonObject n : backend.entities("news")) if (n.get("serialNo").getAsInt() == 1) return n.get("viewCount").getAsInt() == 13;
            return false;
        }));
    }

    @Test
    public void myGroupsOpenTheGroupHome() throws Exception {
        signIn(1);
        MyGroupListActivity screen = Robolectric.setupActivity(MyGroupListActivity.class);
        assertTrue(await(() -> listed(screen, 1)));
        assertTrue(shows(listOf(screen), "Acme Corp"));
        shadowOf(listOf(screen)).performItemClick(0);
        Intent next = started(screen);
        assertEquals(GroupMainActivity.class.getName(), next.getComponent().getClassName());
        // The data extra passes the group as JSON, which includes vendorNo 501.
        assertTrue(next.getStringExtra("data").contains("\"vendorNo\":501"));
    }
}
