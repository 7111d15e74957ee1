package com.galvotec.walkiiapp.com.galvotec.walkiiapp.goodthings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.CompoundButton;

import com.galvotec.walkiiapp.MissionScreens;
import com.galvotec.walkiiapp.R;
import com.google.gson.JsonObject;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The good things mission (139) against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GoodThingsMissionTest {
    private MissionScreens app;

    @After
    public void stop() {
        if (app != null) app.stop();
    }

    /**
     * Job 56: the dispatcher opens the good things screen; the note screen refuses a note under 5 characters and one
     * without a mood, stores a note with its mood, and the record list shows it.
     */
    @Test
    public void noteWithMoodIsStoredAndListed() throws Exception {
        app = new MissionScreens("2139:139");
        Intent opened = MissionScreens.open(2139);
        assertEquals(MissioninfoActivityGoodThings.class.getName(), opened.getComponent().getClassName());
        Robolectric.buildActivity(MissioninfoActivityGoodThings.class, opened).setup();
        JsonObject progress = app.find("missionInfo", "id.missionNo", 2139, "id.accountSerialNo", 1).get(0);
        Intent toEdit = new Intent().putExtra("data", opened.getStringExtra("data")).putExtra("data2", progress.toString());
        MissioninfoGoodThingEdit edit = Robolectric.buildActivity(MissioninfoGoodThingEdit.class, toEdit).setup().get();

        ((EditText) edit.findViewById(R.id.ednote)).setText("Sun");
        edit.findViewById(R.id.btn).performClick();
        assertEquals(edit.getString(R.string.lb_minimum_words), ShadowToast.getTextOfLatestToast());
        ((EditText) edit.findViewById(R.id.ednote)).setText("Lunch with Mia in the sun");
        edit.findViewById(R.id.btn).performClick();
        assertEquals(edit.getString(R.string.select_mood), ShadowToast.getTextOfLatestToast());
        ((CompoundButton) edit.findViewById(R.id.toggle3)).setChecked(true);
        edit.findViewById(R.id.btn).performClick();
        ((Button) ShadowDialog.getLatestDialog().findViewById(R.id.button2)).performClick();
        assertTrue(MissionScreens.await(edit::isFinishing));

        List<JsonObject> notes = app.find("achievements", "missionNo", 2139, "id.accountSerialNo", 1);
        assertEquals(1, notes.size());
        assertEquals("Lunch with Mia in the sun", notes.get(0).get("note").getAsString());
        assertEquals(2, notes.get(0).get("duration").getAsInt());
        assertEquals(1, app.find("missionInfoDetail", "id.missionNo", 2139, "id.accountSerialNo", 1).size());

        MissioninfoGoodThingRecordList list = Robolectric.buildActivity(MissioninfoGoodThingRecordList.class, toEdit).setup().get();
        ListView records = list.findViewById(R.id.listView);
        assertTrue(MissionScreens.await(() -> records.getChildCount() == 1));
        assertEquals("Lunch with Mia in the sun", ((TextView) records.getChildAt(0).findViewById(R.id.msg)).getText().toString());
    }
}
