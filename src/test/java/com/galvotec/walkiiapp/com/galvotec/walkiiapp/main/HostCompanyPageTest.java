/*
 * Checks the Enterprise tab from start to finish. Account 1 is signed in and the seed's first
 * vendor is saved under "vendor" in the "loc_data" preferences. The test then opens HostActivity,
 * switches its TabHost to "company_view" and inspects the view of the HostCompanyPage fragment.
 * Before the backend starts, the seed is changed so that mission 1007 carries vendor=true, and it
 * is the one row the tab is expected to list. Each click is followed by getNextStartedActivity,
 * which removes that Intent from the shadow's queue, so the steps must stay in this order for each
 * button to be matched with its own Intent.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.galvotec.walkiiapp.BackendScreens;
import com.galvotec.walkiiapp.MissionScreens;
import com.galvotec.walkiiapp.R;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.group.GroupWebPage;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.profile.SearchActivity;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The Enterprise tab of a member of seed vendor 501 (member number A001). */
@RunWith(RobolectricTestRunner.class)
public class HostCompanyPageTest extends BackendScreens {

    /** The seed, with the vendor's mission 1007 flagged for the vendor's page. */
    @Override
    protected Path seed() throws Exception {
        // Walks every mission in the seed and adds vendor=true only where missionNo is 1007. Any
        // other mission keeps its seed form.
        return MissionScreens.seed(seed -> {
            for (JsonElement m : seed.getAsJsonArray("mission")) {
                if (m.getAsJsonObject().get("missionNo").getAsInt() == 1007) m.getAsJsonObject().addProperty("vendor", true);
            }
        });
    }

    @Test
    public void theVendorsCardMissionsAndSearchCall() throws Exception {
        signIn(1);
        app.getSharedPreferences("loc_data", Context.MODE_PRIVATE).edit()
                .putString("vendor", backend.entities("vendor").get(0).toString()).commit();
        // setup() runs create, start and resume, so the TabHost and its tabs exist before the tab
        // switch.
        HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
        ((TabHost) host.findViewById(android.R.id.tabhost)).setCurrentTabByTag("company_view");
        // The tab switch posts the fragment transaction. Idling the main looper runs it, so
        // findFragmentByTag finds the attached page and getView is not null.
        shadowOf(Looper.getMainLooper()).idle();
        HostCompanyPage page = (HostCompanyPage) host.getSupportFragmentManager().findFragmentByTag("company_view");
        View tab = page.getView();

        assertEquals("Acme Corp", ((TextView) tab.findViewById(R.id.name)).getText().toString());
        assertEquals("1", ((TextView) tab.findViewById(R.id.menbers)).getText().toString());
        LinearLayout missions = tab.findViewById(R.id.mission_container);
        // the missions and the group's ID arrive on two threads, in either order
        assertTrue(await(() -> missions.getChildCount() == 1
                && "ID:A001".equals(((TextView) tab.findViewById(R.id.lb_mappingno)).getText().toString())));
        assertTrue(shows(missions, "Acme Walk Month"));
        // The single row is the 1007 mission. Clicking it starts MissionActivity with that
        // mission's JSON in the "data" extra.
        missions.getChildAt(0).performClick();
        Intent detail = shadowOf(host).getNextStartedActivity();
        assertEquals(MissionActivity.class.getName(), detail.getComponent().getClassName());
        assertTrue(detail.getStringExtra("data").contains("\"missionNo\":1007"));

        // the group's web page offers no Delete
        tab.findViewById(R.id.btnwebview).performClick();
        Intent about = shadowOf(host).getNextStartedActivity();
        // Building GroupWebPage from the captured Intent gives it the extras HostCompanyPage
        // chose, so the state of its Delete button reflects what the tab asked for.
        GroupWebPage web = Robolectric.buildActivity(GroupWebPage.class, about).setup().get();
        assertEquals(View.GONE, web.findViewById(R.id.btn_func).getVisibility());

        tab.findViewById(R.id.btn_share).performClick();
        // The share button starts a chooser. The ACTION_SEND Intent itself is wrapped inside the
        // chooser's EXTRA_INTENT.
        Intent share = shadowOf(host).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("https://"));

        // WebAppInterface is an inner class, so it is created through the page instance. Passing
        // "tosearch" to showToast is expected to start SearchActivity.
        page.new WebAppInterface().showToast("tosearch");
        assertEquals(SearchActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
    }
}
