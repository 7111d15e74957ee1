package com.galvotec.walkiiapp;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's R and the resource apk that aapt2 linked are the ones Robolectric loads. */
@RunWith(RobolectricTestRunner.class)
public class ResourcePipelineTest {
    @Test
    public void appStringComesFromTheLinkedResourceApk() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("Walkii", context.getString(R.string.app_name));
        assertEquals("com.galvotec.walkiiapp", context.getPackageName());
    }
}
