/*
 * Adds one note achievement for account 1 under mission 2139 and checks that opening that mission
 * resolves to the good things activity. It then starts the record list with two extras: the opened
 * mission's data and the account's missionInfo row. Last, it waits for the list to hold one row
 * and compares that row's message text with the seeded note.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.goodthings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.galvotec.walkiiapp.MissionScreens;
import com.galvotec.walkiiapp.R;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The good things mission (139) against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GoodThingsMissionTest {
    private MissionScreens app;

    @After
    public void stop() {
        // The field is null when the constructor threw, so nothing is stopped in that case.
        if (app != null) app.stop();
    }

    /** The dispatcher opens the good things screen, and its record list shows the account's notes. */
    @Test
    public void notesAreListed() throws Exception {
        app = new MissionScreens(seed -> seed.getAsJsonArray("achievements").add(MissionScreens.GSON.fromJson(
                "{\"id\":{\"accountSerialNo\":1,\"times\":\"2026-01-08 04:00:00\"},\"achievementNo\":9,\"missionNo\":2139,"
                        + "\"type\":4,\"title\":\"\",\"note\":\"Lunch with Mia in the sun\",\"duration\":2}", JsonObject.class)), "2139:139");
        Intent opened = MissionScreens.open(2139);
        assertEquals(MissioninfoActivityGoodThings.class.getName(), opened.getComponent().getClassName());
        Robolectric.buildActivity(MissioninfoActivityGoodThings.class, opened).setup();
        // This takes the first missionInfo row for mission 2139 and account 1. get(0) fails the
        // test when no row matches.
        JsonObject progress = app.find("missionInfo", "id.missionNo", 2139, "id.accountSerialNo", 1).get(0);
        // "data" carries the same mission JSON the dispatcher put in the opened intent, and
        // "data2" carries the progress row serialised back to a string.
        Intent toList = new Intent().putExtra("data", opened.getStringExtra("data")).putExtra("data2", progress.toString());

        MissioninfoGoodThingRecordList list = Robolectric.buildActivity(MissioninfoGoodThingRecordList.class, toList).setup().get();
        ListView records = list.findViewById(R.id.listView);
        // The child count is polled because the list may fill after setup. Once it is 1, the first
        // child's msg text must equal the seeded note exactly.
        assertTrue(MissionScreens.await(() -> records.getChildCount() == 1));
        assertEquals("Lunch with Mia in the sun", ((TextView) records.getChildAt(0).findViewById(R.id.msg)).getText().toString());
    }
}
