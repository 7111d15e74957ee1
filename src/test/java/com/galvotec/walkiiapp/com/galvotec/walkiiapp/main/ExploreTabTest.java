/*
 * Robolectric tests of the host's Explore tab, built on BackendScreens for signIn, backend and
 * await. Each test signs in account 3, builds HostActivity and switches it to the "mission_view"
 * tab through explore, which returns the tab's HostMissionPage. The first test checks the list's
 * rows against the seed and clicks two of them. The second calls the page's JavaScript bridge
 * directly and checks which screens and extras it starts.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TabHost;

import com.galvotec.walkiiapp.BackendScreens;
import com.galvotec.walkiiapp.R;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.walkiimission.NewMissionListActivity;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.walkiimission.NewsListActivity;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.webAndMultiMission.WebViewOnlyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The Explore tab of the main host: public missions and the entries below them, and its web page's bridge calls. */
@RunWith(RobolectricTestRunner.class)
public class ExploreTabTest extends BackendScreens {

    /**
     * Switches the tab host to the Explore tab and returns its fragment.
     */
    private HostMissionPage explore(HostActivity host) {
        TabHost tabs = host.findViewById(android.R.id.tabhost);
        tabs.setCurrentTabByTag("mission_view");
        // Runs the work the tab switch posted to the main looper, so the fragment is attached when
        // looked up by tag.
        shadowOf(Looper.getMainLooper()).idle();
        return (HostMissionPage) host.getSupportFragmentManager().findFragmentByTag("mission_view");
    }

    /** The public missions come first, then the entries to new missions, news, my groups and past missions. */
    @Test
    public void publicMissionsAndEntriesOpenTheirScreens() throws Exception {
        signIn(3);
        HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
        HostMissionPage page = explore(host);
        ListView list = page.getView().findViewById(R.id.lv);
        // The seed's public missions, then the three entries below them.
        int publicMissions = (int) backend.entities("mission").stream().filter(m -> m.get("search").getAsBoolean()).count();
        assertTrue(await(() -> list.getAdapter() != null && list.getAdapter().getCount() == publicMissions + 3));
        // The host's counters for "mission" and "news" must reach 8 and 2 once the page has
        // loaded.
        assertTrue(await(() -> host.outputData_int("mission") == 8 && host.outputData_int("news") == 2));

        // Row 1 is a public mission whose data names "Team Step Challenge".
        shadowOf(list).performItemClick(1);
        Intent mission = shadowOf(host).getNextStartedActivity();
        assertEquals(MissionActivity.class.getName(), mission.getComponent().getClassName());
        assertTrue(mission.getStringExtra("data").contains("Team Step Challenge"));
        // With 0-based rows, position publicMissions is the first row after the missions, which
        // opens the news list.
        shadowOf(list).performItemClick(publicMissions);
        assertEquals(NewsListActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
        // After the news list is opened, the host's "loc_news" value matches the 2 news seen
        // above.
        assertEquals(2, host.outputData_int("loc_news"));
    }

    /** The page's bridge: "tomission" and "tobrand" open the new-missions list on its two halves, a {"URL"} message opens that page. */
    @Test
    public void bridgeCallsOpenTheirScreens() throws Exception {
        signIn(3);
        HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
        // WebAppInterface is an inner class of the page, so it is created through the page
        // instance.
        HostMissionPage.WebAppInterface bridge = explore(host).new WebAppInterface();

        bridge.showToast("tomission");
        Intent own = shadowOf(host).getNextStartedActivity();
        assertEquals(NewMissionListActivity.class.getName(), own.getComponent().getClassName());
        assertEquals(0, own.getIntExtra("mission_index", -1));
        bridge.showToast("tobrand");
        assertEquals(1, shadowOf(host).getNextStartedActivity().getIntExtra("mission_index", -1));
        // A JSON message with a "URL" key opens that address in WebViewOnlyActivity as its "url"
        // extra.
        bridge.showToast("{\"URL\":\"https://www.app.example/brand/501.html\"}");
        Intent web = shadowOf(host).getNextStartedActivity();
        assertEquals(WebViewOnlyActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://www.app.example/brand/501.html", web.getStringExtra("url"));
    }
}
