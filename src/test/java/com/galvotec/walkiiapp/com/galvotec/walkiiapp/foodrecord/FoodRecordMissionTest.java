package com.galvotec.walkiiapp.com.galvotec.walkiiapp.foodrecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TabHost;

import androidx.recyclerview.widget.RecyclerView;

import com.galvotec.walkiiapp.MissionScreens;
import com.galvotec.walkiiapp.R;
import com.google.gson.JsonObject;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The food record mission (40) against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FoodRecordMissionTest {
    private MissionScreens app;

    @After
    public void stop() {
        if (app != null) app.stop();
    }

    /** Mission 2040's checklist: vegetables, fruit, whole grains. */
    private static void checklist(JsonObject seed) {
        String[] items = {"Vegetables", "Fruit", "Whole grains"};
        for (int i = 0; i < items.length; i++) {
            seed.getAsJsonArray("missionDetail").add(MissionScreens.GSON.fromJson("{\"id\":{\"missionNo\":2040,\"category\":\"" + (i + 1)
                    + "\"},\"desc1\":\"" + items[i] + "\",\"desc2\":\"" + items[i] + "\",\"param\":0}", JsonObject.class));
        }
    }

    /**
     * Job 55: a meal needs a photo; with one and the first and third items ticked it is stored as mask 5 with the
     * photo's link, recorded as progress, and shown in the mission's record tab.
     */
    @Test
    public void mealWithPhotoAndChecklistIsStoredAndShown() throws Exception {
        app = new MissionScreens(FoodRecordMissionTest::checklist, "2040:40");
        Intent opened = MissionScreens.open(2040);
        assertEquals(MissioninfoActivityFoodRecord.class.getName(), opened.getComponent().getClassName());
        JsonObject progress = app.find("missionInfo", "id.missionNo", 2040, "id.accountSerialNo", 1).get(0);
        Intent toEdit = new Intent().putExtra("data", opened.getStringExtra("data")).putExtra("data2", progress.toString());
        MissioninfoActivityFoodRecordEdit edit = Robolectric.buildActivity(MissioninfoActivityFoodRecordEdit.class, toEdit).setup().get();
        ViewGroup items = edit.findViewById(R.id.itemlist);
        assertTrue(MissionScreens.await(() -> items.getChildCount() == 3));

        edit.findViewById(R.id.btn).performClick();
        assertEquals(edit.getString(R.string.show_data_lack), ShadowToast.getTextOfLatestToast());
        edit.findViewById(R.id.pic4).performClick();
        MissionScreens.pickAndCropPhoto(edit);
        assertTrue(MissionScreens.await(() -> edit.findViewById(R.id.progressBar1).getVisibility() == android.view.View.GONE));
        items.getChildAt(0).performClick();
        items.getChildAt(2).performClick();
        edit.findViewById(R.id.btn).performClick();
        ((Button) ShadowDialog.getLatestDialog().findViewById(R.id.button2)).performClick();
        assertTrue(MissionScreens.await(edit::isFinishing));

        List<JsonObject> meals = app.find("achievements", "missionNo", 2040, "id.accountSerialNo", 1);
        assertEquals(1, meals.size());
        assertEquals(5, meals.get(0).get("distance").getAsInt());
        assertTrue(meals.get(0).get("imageUrl").getAsString().startsWith(app.backend.url()));
        assertEquals(1, app.find("missionInfoDetail", "id.missionNo", 2040, "id.accountSerialNo", 1).size());

        MissioninfoActivityFoodRecord food = Robolectric.buildActivity(MissioninfoActivityFoodRecord.class, opened).setup().get();
        TabHost tabs = food.findViewById(android.R.id.tabhost);
        tabs.setOnTabChangedListener(null); // Robolectric's TabHost would call the screen's re-selecting listener without end
        tabs.setCurrentTabByTag("tab2");
        assertTrue(MissionScreens.await(() -> food.findViewById(R.id.recyclerView) != null
                && ((RecyclerView) food.findViewById(R.id.recyclerView)).getChildCount() == 1));
    }
}
