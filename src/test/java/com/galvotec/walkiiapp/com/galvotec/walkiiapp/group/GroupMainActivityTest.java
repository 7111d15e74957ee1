package com.galvotec.walkiiapp.com.galvotec.walkiiapp.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.galvotec.walkiiapp.BackendScreens;
import com.galvotec.walkiiapp.R;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.main.MissionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 26: the group's home for a member (seed vendor 501, member number A001): its missions open their detail. */
@RunWith(RobolectricTestRunner.class)
public class GroupMainActivityTest extends BackendScreens {

    @Test
    public void aMemberSeesTheGroupsMissionsAndOpensOne() throws Exception {
        signIn(1);
        Intent intent = new Intent(app, GroupMainActivity.class).putExtra("data", backend.entities("vendor").get(0).toString());
        GroupMainActivity screen = Robolectric.buildActivity(GroupMainActivity.class, intent).setup().get();
        ListView missions = screen.findViewById(R.id.listView);
        assertTrue(await(() -> missions.getAdapter() != null && missions.getAdapter().getCount() == 1));
        assertEquals("ID:A001", ((TextView) screen.findViewById(R.id.lb_mappingno)).getText().toString());
        assertTrue(app.getSharedPreferences("loc_data", Context.MODE_PRIVATE).getString("vendor", "").contains("Acme Corp"));

        shadowOf(missions).performItemClick(0);
        Intent detail = started(screen);
        assertEquals(MissionActivity.class.getName(), detail.getComponent().getClassName());
        assertTrue(detail.getStringExtra("data").contains("Acme Walk Month"));
    }
}
