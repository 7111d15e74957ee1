/*
 * Adds one meal achievement for account 1 under mission 2040 to the seed. It then checks that
 * opening mission 2040 resolves to the food record activity. Finally it moves that activity to its
 * second tab and waits until the recycler view lays out exactly one row.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.foodrecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TabHost;

import androidx.recyclerview.widget.RecyclerView;

import com.galvotec.walkiiapp.MissionScreens;
import com.galvotec.walkiiapp.R;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The food record mission (40) against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FoodRecordMissionTest {
    private MissionScreens app;

    @After
    public void stop() {
        // The field is still null when the constructor threw, and then there is nothing to stop.
        if (app != null) app.stop();
    }

    /** The dispatcher opens the food record screen, and its record tab shows the account's meals. */
    @Test
    public void mealsAreShownInTheRecordTab() throws Exception {
        // The lambda edits the seed JSON before the app starts. It appends to "achievements" one
        // record whose missionNo 2040 is the number opened below, so this single record is the one
        // row the test later expects.
        app = new MissionScreens(seed -> seed.getAsJsonArray("achievements").add(MissionScreens.GSON.fromJson(
                "{\"id\":{\"accountSerialNo\":1,\"times\":\"2026-01-08 04:00:00\"},\"achievementNo\":9,\"missionNo\":2040,"
                        + "\"type\":4,\"title\":\"\",\"note\":\"\",\"distance\":5,\"imageUrl\":\"\"}", JsonObject.class)), "2040:40");
        Intent opened = MissionScreens.open(2040);
        assertEquals(MissioninfoActivityFoodRecord.class.getName(), opened.getComponent().getClassName());

        MissioninfoActivityFoodRecord food = Robolectric.buildActivity(MissioninfoActivityFoodRecord.class, opened).setup().get();
        TabHost tabs = food.findViewById(android.R.id.tabhost);
        tabs.setOnTabChangedListener(null); // Robolectric's TabHost would call the screen's re-selecting listener without end
        // The tab is selected by its tag only after the listener is cleared. The wait then polls
        // rather than asserting at once, since the rows may not be laid out yet when setup
        // returns. It also checks the view for null before the cast.
        tabs.setCurrentTabByTag("tab2");
        assertTrue(MissionScreens.await(() -> food.findViewById(R.id.recyclerView) != null
                && ((RecyclerView) food.findViewById(R.id.recyclerView)).getChildCount() == 1));
    }
}
