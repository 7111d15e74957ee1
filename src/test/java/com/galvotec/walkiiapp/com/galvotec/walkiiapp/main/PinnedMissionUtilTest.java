package com.galvotec.walkiiapp.com.galvotec.walkiiapp.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** One mission at a time is pinned to the top of the mission lists. */
@RunWith(RobolectricTestRunner.class)
public class PinnedMissionUtilTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void pinningAnotherMissionReplacesThePinAndUnpinningClearsIt() {
        assertFalse(PinnedMissionUtil.isPinned(context, 7));

        PinnedMissionUtil.setPinnedMissionNo(context, 7);
        assertTrue(PinnedMissionUtil.isPinned(context, 7));
        assertFalse(PinnedMissionUtil.isPinned(context, 8));

        PinnedMissionUtil.setPinnedMissionNo(context, 8);
        assertEquals(8, PinnedMissionUtil.getPinnedMissionNo(context));
        assertFalse(PinnedMissionUtil.isPinned(context, 7));

        PinnedMissionUtil.clearPinnedMissionNo(context);
        assertFalse(PinnedMissionUtil.isPinned(context, 8));
        assertFalse(PinnedMissionUtil.isPinned(context, 0));
    }
}
