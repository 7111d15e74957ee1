package com.galvotec.walkiiapp.com.galvotec.walkiiapp.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Vendor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * What MainActivity saves from the code mapping and the other screens save here comes back to the
 * readers, including those that read the "loc_data" keys directly.
 */
@RunWith(RobolectricTestRunner.class)
public class ParamaterHandlerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences locData = context.getSharedPreferences("loc_data", Context.MODE_PRIVATE);

    @Test
    public void stepLimitsFromTheCodeMappingComeBackWithDefaultsUntilSent() {
        assertEquals(40000, ParamaterHandler.getMaxsteps(context));
        assertEquals(40000, ParamaterHandler.getCheckMax(context));

        ParamaterHandler.saveMaxStep("60000", context);
        ParamaterHandler.saveCheckMaxStep("25000", context);
        assertEquals(60000, ParamaterHandler.getMaxsteps(context));
        assertEquals(25000, ParamaterHandler.getCheckMax(context));
        // the step screens parse this key themselves
        assertEquals("60000", locData.getString("maxstep", null));

        ParamaterHandler.saveMaxStep("none", context);
        assertEquals(40000, ParamaterHandler.getMaxsteps(context));
    }

    @Test
    public void switchesAndTheVendorComeBackAsTheScreensLeaveThem() {
        assertFalse(ParamaterHandler.getGoogleStatus(context));
        ParamaterHandler.googlefitswitch("1", context);
        assertTrue(ParamaterHandler.getGoogleStatus(context));
        ParamaterHandler.googlefitswitch("0", context);
        assertFalse(ParamaterHandler.getGoogleStatus(context));

        ParamaterHandler.saveGarminCheck(true, context);
        assertEquals(1, locData.getInt("garmin", 0));
        ParamaterHandler.saveGarminCheck(false, context);
        assertEquals(0, locData.getInt("garmin", 0));

        assertNull(ParamaterHandler.getVendorInfo(context));
        // joining a group stores the vendor under "vendor" directly
        Vendor joined = new Vendor(12);
        joined.setName("Acme");
        locData.edit().putString("vendor", new Gson().toJson(joined)).commit();
        assertEquals("Acme", ParamaterHandler.getVendorInfo(context).getName());
        joined.setName("Acme Walkers");
        ParamaterHandler.saveVendorInfo(new Gson().toJson(joined), context);
        assertEquals(12, ParamaterHandler.getVendorInfo(context).getVendorNo());
        assertEquals("Acme Walkers", ParamaterHandler.getVendorInfo(context).getName());
        // leaving the group clears it
        locData.edit().putString("vendor", null).commit();
        assertNull(ParamaterHandler.getVendorInfo(context));
    }
}
