/*
 * Builds a seed in which bundle mission 1010 of type 110 names sub-missions 1003 and 1004 through
 * its missionDetail rows, and account 1 has joined all three. The test opens
 * MissioninfoActivityAllinOne with the bundle and waits for its web page to load with msid=1010.
 * It follows the button to MyMissionListForMultiActivity, then opens the second listed
 * sub-mission. The overridden seed() is what BackendScreens loads into the backend for every test
 * here.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;

import com.galvotec.walkiiapp.BackendScreens;
import com.galvotec.walkiiapp.MissionScreens;
import com.galvotec.walkiiapp.R;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.webAndMultiMission.MyMissionListForMultiActivity;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Mission;
import com.google.gson.JsonParser;

import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A multi-mission bundle (type 110) lists its sub-missions, each opened through the mission dispatcher. */
@RunWith(RobolectricTestRunner.class)
public class MissioninfoActivityAllinOneTest extends BackendScreens {

    /**
     * The same text is both added to the seed and passed as the screen's "data" extra, so the
     * screen and the backend hold the same mission; its note is empty on purpose.
     */
    private static final String BUNDLE = "{\"missionNo\":1010,\"missionName\":\"Healthy Week\",\"type\":110,"
            + "\"startDate\":\"2025-01-01 00:00:00\",\"endDate\":\"2099-12-31 15:59:59\",\"holderSerialNo\":0,\"cost\":0,"
            + "\"groupingType\":0,\"search\":true,\"active\":true,\"organizer\":\"Walkii\",\"rule\":\"\",\"note\":\"\"}";

    /** The seed plus the bundle 1010 of the run 1003 and the photo mission 1004, all joined by account 1. */
    @Override
    protected Path seed() throws Exception {
        // MissionScreens.seed hands the callback the seed JSON to edit before it is written.
        return MissionScreens.seed(seed -> {
            seed.getAsJsonArray("mission").add(JsonParser.parseString(BUNDLE));
            for (int sub : new int[] {1003, 1004}) {
                // Each detail row carries the sub-mission number both as its category and as its
                // param.
                seed.getAsJsonArray("missionDetail").add(JsonParser.parseString(
                        "{\"id\":{\"missionNo\":1010,\"category\":\"" + sub + "\"},\"desc1\":\"\",\"desc2\":\"\",\"param\":\"" + sub + "\"}"));
            }
            for (int joined : new int[] {1010, 1003, 1004}) {
                // Account 1 gets a status 1 row for the bundle and for each sub-mission, so the
                // list has both to show.
                seed.getAsJsonArray("missionInfo").add(JsonParser.parseString("{\"id\":{\"missionNo\":" + joined
                        + ",\"accountSerialNo\":1},\"status\":1,\"distance\":0,\"duration\":0,\"calories\":0,\"groupNo\":0,\"stage\":0,\"score\":0}"));
            }
        });
    }

    @Test
    public void theBundleListsItsSubMissionsAndOpensThem() throws Exception {
        signIn(1);
        Intent intent = new Intent(app, MissioninfoActivityAllinOne.class).putExtra("data", BUNDLE);
        MissioninfoActivityAllinOne bundle = Robolectric.buildActivity(MissioninfoActivityAllinOne.class, intent).setup().get();
        // its page loads, although the bundle's note (the page address) is empty
        WebView page = bundle.findViewById(R.id.webview);
        // String.valueOf turns a not-yet-loaded null URL into "null", so the wait keeps polling
        // instead of throwing.
        assertTrue(await(() -> String.valueOf(shadowOf(page).getLastLoadedUrl()).contains("msid=1010")));
        bundle.findViewById(R.id.btn).performClick();
        Intent listIntent = started(bundle);
        assertEquals(MyMissionListForMultiActivity.class.getName(), listIntent.getComponent().getClassName());

        MyMissionListForMultiActivity list = Robolectric.buildActivity(MyMissionListForMultiActivity.class, listIntent).setup().get();
        ListView rows = list.findViewById(R.id.listView);
        // The rows are filled in the background; a count of exactly 2 means both sub-missions
        // arrived and nothing else.
        assertTrue(await(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 2));
        // the higher priority first: the photo mission (4), then the run (3)
        assertTrue(shows(rows.getAdapter().getView(0, null, rows), "Healthy Plate Photos"));
        // Row 1 is the run 1003; the screen it starts must be the class that
        // Mission.getMissionActivity returns for 29, with 1003's JSON in "data".
        shadowOf(rows).performItemClick(1);
        Intent run = started(list);
        assertEquals(Mission.getMissionActivity(29).getName(), run.getComponent().getClassName());
        assertTrue(run.getStringExtra("data").contains("\"missionNo\":1003"));
    }
}
