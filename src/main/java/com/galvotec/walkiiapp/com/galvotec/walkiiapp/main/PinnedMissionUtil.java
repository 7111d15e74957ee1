package com.galvotec.walkiiapp.com.galvotec.walkiiapp.main;

import android.content.Context;

/**
 * The one mission the user pinned to the top of the mission lists (home cards and my missions),
 * kept by number in the "loc_data" preferences. Pinning another mission replaces the pin.
 */
public class PinnedMissionUtil {

    /**
     * Mission numbers are positive, so this matches no mission.
     */
    private static final int NONE = -1;

    private static final String PREFS = "loc_data";
    private static final String KEY_PINNED = "pinned_mission_no";

    public static void setPinnedMissionNo(Context context, int missionNo) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt(KEY_PINNED, missionNo).commit();
    }

    public static void clearPinnedMissionNo(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(KEY_PINNED).commit();
    }

    /**
     * -1 when no mission is pinned.
     */
    public static int getPinnedMissionNo(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(KEY_PINNED, NONE);
    }

    public static boolean isPinned(Context context, int missionNo) {
        return getPinnedMissionNo(context) == missionNo;
    }

}
