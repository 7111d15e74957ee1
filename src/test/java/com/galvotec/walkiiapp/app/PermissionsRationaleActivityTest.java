package com.galvotec.walkiiapp.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.webkit.WebView;

import com.galvotec.walkiiapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The page Health Connect shows when the user asks why the app wants step data. */
@RunWith(RobolectricTestRunner.class)
public class PermissionsRationaleActivityTest {
    /** Health Connect's rationale intent reaches this screen, which shows the privacy page and closes with its back button. */
    @Test
    public void rationaleIntentShowsThePrivacyPage() {
        Intent intent = new Intent("androidx.health.ACTION_SHOW_PERMISSIONS_RATIONALE")
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo found = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        assertEquals(PermissionsRationaleActivity.class.getName(), found.activityInfo.name);

        PermissionsRationaleActivity page = Robolectric.buildActivity(PermissionsRationaleActivity.class, intent).setup().get();
        WebView web = page.findViewById(R.id.wv_permissions_rationale);
        assertEquals("https://www.stepapp.example/privacy2", shadowOf(web).getLastLoadedUrl());
        page.findViewById(R.id.btn_permissions_rationale_back).performClick();
        assertTrue(page.isFinishing());
    }
}
