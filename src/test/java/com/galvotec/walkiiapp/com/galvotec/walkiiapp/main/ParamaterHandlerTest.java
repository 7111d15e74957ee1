package com.galvotec.walkiiapp.com.galvotec.walkiiapp.main;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The step limits MainActivity saves from the code mapping fall back to their default until a number is sent. */
@RunWith(RobolectricTestRunner.class)
public class ParamaterHandlerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void stepLimitsHaveTheirDefaultUntilANumberIsSent() {
        assertEquals(40000, ParamaterHandler.getMaxsteps(context));
        assertEquals(40000, ParamaterHandler.getCheckMax(context));

        ParamaterHandler.saveMaxStep("none", context);
        assertEquals(40000, ParamaterHandler.getMaxsteps(context));
    }
}
