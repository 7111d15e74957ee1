// Stand-in for the Samsung Health app on the phone, the host program that the Samsung Health Data SDK
// talks to (the SDK and the app are not had here). A run or test sets whether the app is ready (or the
// error a connection meets), what the user answers on its permission screen, and fills its step store.
package com.samsung.android.sdk.healthdata;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

public final class SamsungHealthApp {
    /** No error: the app is installed, up to date, enabled and agreed to. */
    public static final int READY = 0;

    private static int connectionError = READY;
    private static boolean userGrants = true;
    private static final Set<HealthPermissionManager.PermissionKey> granted = new HashSet<>();
    private static final List<long[]> stepCounts = new ArrayList<>();

    private SamsungHealthApp() {
    }

    /** The error code a connection meets (READY for none). */
    public static synchronized void setConnectionError(int errorCode) {
        connectionError = errorCode;
    }

    /** Whether the user allows what the permission screen asks (true until set). */
    public static synchronized void setUserGrants(boolean grants) {
        userGrants = grants;
    }

    /** Steps counted from start to end (UTC milliseconds) on the phone in its current time zone. */
    public static synchronized void insertStepCount(long startTime, long endTime, int count) {
        stepCounts.add(new long[]{startTime, endTime, count, TimeZone.getDefault().getOffset(startTime)});
    }

    /** Back to a ready app with no grants and no data. */
    public static synchronized void reset() {
        connectionError = READY;
        userGrants = true;
        granted.clear();
        stepCounts.clear();
    }

    static synchronized int getConnectionError() {
        return connectionError;
    }

    static synchronized boolean isGranted(HealthPermissionManager.PermissionKey key) {
        return granted.contains(key);
    }

    static synchronized boolean answer(HealthPermissionManager.PermissionKey key) {
        if (userGrants) {
            granted.add(key);
        }
        return granted.contains(key);
    }

    /** Sum of the counts whose local start time (start + time offset) lies in [start, end). */
    static synchronized long sumStepsInLocalRange(long localStart, long localEnd) {
        long sum = 0;
        for (long[] record : stepCounts) {
            long localTime = record[0] + record[3];
            if (localTime >= localStart && localTime < localEnd) {
                sum += record[2];
            }
        }
        return sum;
    }
}
