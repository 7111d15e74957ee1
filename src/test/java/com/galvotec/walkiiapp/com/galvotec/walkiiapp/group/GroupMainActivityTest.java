/*
 * Checks GroupMainActivity and GroupMissionPage for seed vendor 501, with the seed extended by
 * mission 1011 held by that vendor. groupHome signs an account in and starts the group home with
 * the first vendor entity as "data". The tests wait for each list's adapter and check its row
 * count and row text. They then click a row and read the intent started from the screen. The root
 * case rewrites the saved account with status 999 and builds the missions page a second time,
 * which must then list both missions.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.galvotec.walkiiapp.BackendScreens;
import com.galvotec.walkiiapp.MissionScreens;
import com.galvotec.walkiiapp.R;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.main.MissionActivity;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The group's home and missions page for a member (seed vendor 501, member number A001). */
@RunWith(RobolectricTestRunner.class)
public class GroupMainActivityTest extends BackendScreens {

    /** The seed plus a vendor mission for its staff only (cost 2), which only the root account lists. */
    @Override
    protected Path seed() throws Exception {
        // This appends mission 1011, held by vendor 501 with cost 2, to the seed's mission array.
        // It is why a member's list shows one row but the root list shows two.
        return MissionScreens.seed(seed -> seed.getAsJsonArray("mission").add(JsonParser.parseString(
                "{\"missionNo\":1011,\"missionName\":\"Acme Staff Relay\",\"type\":2,"
                + "\"startDate\":\"2025-01-01 00:00:00\",\"endDate\":\"2099-12-31 15:59:59\",\"holderSerialNo\":501,\"cost\":2,"
                + "\"groupingType\":0,\"search\":false,\"active\":true,\"organizer\":\"Acme Corp\",\"priority\":11,\"rule\":\"\",\"note\":\"\"}")));
    }

    /** The seed group's home (vendor 501), as the given account opens it. */
    private GroupMainActivity groupHome(int account) {
        // The account is signed in before the screen is built, so setup already runs as that
        // account.
        signIn(account);
        Intent intent = new Intent(app, GroupMainActivity.class).putExtra("data", backend.entities("vendor").get(0).toString());
        return Robolectric.buildActivity(GroupMainActivity.class, intent).setup().get();
    }

    @Test
    public void aMemberSeesTheGroupsMissionsAndOpensOne() throws Exception {
        GroupMainActivity screen = groupHome(1);
        ListView missions = screen.findViewById(R.id.listView);
        // the missions and the group's ID arrive on two threads, in either order
        assertTrue(await(() -> missions.getAdapter() != null && missions.getAdapter().getCount() == 1
                && "ID:A001".equals(((TextView) screen.findViewById(R.id.lb_mappingno)).getText().toString())));
        // The vendor JSON saved under "vendor" in loc_data must contain the group's organizer name
        // from the seed.
        assertTrue(app.getSharedPreferences("loc_data", Context.MODE_PRIVATE).getString("vendor", "").contains("Acme Corp"));
        // getView with a null convertView builds row 0 afresh, and shows() then checks it for the
        // joined-count text "Joined: 0".
        assertTrue("its joined count", shows(missions.getAdapter().getView(0, null, missions), "Joined: 0"));

        // performItemClick on the shadow ListView runs the item click handler for row 0. started()
        // then reads the intent that the handler launched.
        shadowOf(missions).performItemClick(0);
        Intent detail = started(screen);
        assertEquals(MissionActivity.class.getName(), detail.getComponent().getClassName());
        // The started intent's "data" must hold the seed mission that the group's list showed.
        assertTrue(detail.getStringExtra("data").contains("Acme Walk Month"));
    }

    /** A user without a member number in the group (Cara) still sees its open missions. */
    @Test
    public void aUserWithoutAMemberNumberSeesTheGroupsMissions() throws Exception {
        // Account 3 has no member number in the group, yet the list still reaches one row.
        GroupMainActivity screen = groupHome(3);
        ListView missions = screen.findViewById(R.id.listView);
        assertTrue(await(() -> missions.getAdapter() != null && missions.getAdapter().getCount() == 1));
    }

    /** The group's missions page: a member lists the open missions with their joined counts; the root account (status 999) lists all of them. */
    @Test
    public void theRootAccountSeesAllTheGroupsMissions() throws Exception {
        // Account 1 first opens the missions page with its status as saved at sign-in.
        signIn(1);
        String vendor = backend.entities("vendor").get(0).toString();
        GroupMissionPage member = Robolectric.buildActivity(GroupMissionPage.class,
                new Intent(app, GroupMissionPage.class).putExtra("data", vendor)).setup().get();
        ListView memberList = member.findViewById(R.id.listView);
        assertTrue(await(() -> memberList.getAdapter() != null && memberList.getAdapter().getCount() == 1));
        assertTrue("its joined count", shows(memberList.getAdapter().getView(0, null, memberList), "Joined: 0"));

        // The saved account JSON gets accountStatus 999. commit() writes the change synchronously,
        // so the page built next already reads the root status.
        JsonObject root = JsonParser.parseString(app.getSharedPreferences("loc_data", Context.MODE_PRIVATE).getString("account", "")).getAsJsonObject();
        root.addProperty("accountStatus", 999);
        app.getSharedPreferences("loc_data", Context.MODE_PRIVATE).edit().putString("account", root.toString()).commit();
        GroupMissionPage all = Robolectric.buildActivity(GroupMissionPage.class,
                new Intent(app, GroupMissionPage.class).putExtra("data", vendor)).setup().get();
        ListView allList = all.findViewById(R.id.listView);
        // Two rows means mission 1011 now appears beside the open mission.
        assertTrue(await(() -> allList.getAdapter() != null && allList.getAdapter().getCount() == 2));
        // Row order is not fixed, so the test clicks row 0 if its view shows "Acme Staff Relay"
        // and row 1 otherwise.
        shadowOf(allList).performItemClick(shows(allList.getAdapter().getView(0, null, allList), "Acme Staff Relay") ? 0 : 1);
        Intent detail = started(all);
        assertEquals(MissionActivity.class.getName(), detail.getComponent().getClassName());
        assertTrue(detail.getStringExtra("data").contains("Acme Staff Relay"));
    }
}
