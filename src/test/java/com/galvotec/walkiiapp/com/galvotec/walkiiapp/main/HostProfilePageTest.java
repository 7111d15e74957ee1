/*
 * Drives the Profile tab of a signed-in host screen through three tagged rows in one sequence. The
 * first opens a view intent to the line.me host. The second shows an info dialog that is then
 * closed. The third signs out once confirmed, restarting at MainActivity, finishing the host and
 * leaving no vendor or token in the loc_data preferences.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TabHost;

import com.galvotec.walkiiapp.BackendScreens;
import com.galvotec.walkiiapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The Profile tab's customer-service link, app-info dialog and sign-out. */
@RunWith(RobolectricTestRunner.class)
public class HostProfilePageTest extends BackendScreens {

    @Test
    public void lineLinkInfoDialogAndLogout() throws Exception {
        signIn(1);
        HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
        ((TabHost) host.findViewById(android.R.id.tabhost)).setCurrentTabByTag("setting_view");
        // Idling the main looper lets the tab switch's fragment work run, so the fragment found by
        // its tag has a view to search.
        shadowOf(Looper.getMainLooper()).idle();
        View tab = host.getSupportFragmentManager().findFragmentByTag("setting_view").getView();

        // Rows are found by integer tags rather than ids, all on the same fragment view.
        tab.findViewWithTag(8).performClick();
        Intent line = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, line.getAction());
        assertEquals("line.me", line.getData().getHost());

        tab.findViewWithTag(9).performClick();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing() && info.findViewById(R.id.cont1) != null);
        info.findViewById(R.id.btn).performClick();

        tab.findViewWithTag(20).performClick();
        // Tag 20 alone only shows the dialog; its button2 click confirms the sign-out.
        ShadowDialog.getLatestDialog().findViewById(R.id.button2).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
        assertTrue(host.isFinishing());
        assertNull(app.getSharedPreferences("loc_data", Context.MODE_PRIVATE).getString("vendor", null));
        assertNull(app.getSharedPreferences("loc_data", Context.MODE_PRIVATE).getString("token", null));
    }
}
