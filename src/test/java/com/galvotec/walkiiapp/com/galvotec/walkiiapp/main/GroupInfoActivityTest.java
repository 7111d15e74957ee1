package com.galvotec.walkiiapp.com.galvotec.walkiiapp.main;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TabHost;

import com.galvotec.walkiiapp.BackendScreens;
import com.galvotec.walkiiapp.R;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 26, the older group screen: its status, about and medal tabs, and joining the group from it. */
@RunWith(RobolectricTestRunner.class)
public class GroupInfoActivityTest extends BackendScreens {

    @Test
    public void joiningFromTheOldGroupScreenCountsTheMember() throws Exception {
        signIn(3);
        Intent intent = new Intent(app, GroupInfoActivity.class).putExtra("data", backend.entities("vendor").get(0).toString());
        GroupInfoActivity screen = Robolectric.buildActivity(GroupInfoActivity.class, intent).setup().get();
        TabHost tabs = screen.findViewById(android.R.id.tabhost);
        assertTrue(screen.getSupportFragmentManager().findFragmentByTag("tab1") instanceof GroupWeb2Page);
        // Robolectric's TabHost calls the screen's tab listener again from its own setCurrentTabByTag (Android does not), so
        // the tabs are switched here without it.
        tabs.setOnTabChangedListener(null);
        tabs.setCurrentTabByTag("tab3");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.getSupportFragmentManager().findFragmentByTag("tab3") instanceof GroupAboutGroupPage);
        tabs.setCurrentTabByTag("tab4");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.getSupportFragmentManager().findFragmentByTag("tab4") instanceof GroupMedalPage);

        View join = screen.findViewById(R.id.btn);
        assertTrue(await(join::hasOnClickListeners));
        join.performClick();
        assertTrue(await(() -> join.getVisibility() == View.INVISIBLE));
        boolean member = false;
        for (JsonObject s : backend.entities("vendorship")) member |= s.getAsJsonObject("id").get("accountSerialNo").getAsInt() == 3;
        assertTrue(member);
        assertTrue(await(() -> backend.entities("vendor").get(0).get("member").getAsInt() == 2));
    }
}
