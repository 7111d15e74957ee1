// Stand-in for the Samsung Health app on the phone, the host program that the Samsung Health Data SDK
// talks to (the SDK and the app are not had here). A run or test sets whether the app is ready (or the
// error a connection meets) and fills its step store; the user allows what its permission screen asks.
package com.samsung.android.sdk.healthdata;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.zip.GZIPOutputStream;

public final class SamsungHealthApp {
    /** No error: the app is installed, up to date, enabled and agreed to. */
    public static final int READY = 0;

    private static int connectionError = READY;
    private static final Set<HealthPermissionManager.PermissionKey> granted = new HashSet<>();
    private static final List<long[]> stepCounts = new ArrayList<>();

    private SamsungHealthApp() {
    }

    /** The error code a connection meets (READY for none). */
    public static synchronized void setConnectionError(int errorCode) {
        connectionError = errorCode;
    }

    /** Steps counted from start to end (UTC milliseconds) on the phone in its current time zone. */
    public static synchronized void insertStepCount(long startTime, long endTime, int count) {
        stepCounts.add(new long[]{startTime, endTime, count, TimeZone.getDefault().getOffset(startTime)});
    }

    /** Back to a ready app with no grants and no data. */
    public static synchronized void reset() {
        connectionError = READY;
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
        granted.add(key);
        return true;
    }

    /**
     * The rows the app keeps for a data type. The daily step trend has, for each local calendar day
     * with steps, a row of all devices (source_type -2) keyed by that date at 00:00 UTC, with the
     * day's count and its ten-minute slots as gzip-compressed JSON.
     */
    static synchronized List<Map<String, Object>> rows(String dataType) {
        List<Map<String, Object>> rows = new ArrayList<>();
        if (!"com.samsung.shealth.step_daily_trend".equals(dataType)) {
            return rows;
        }
        TreeMap<Long, int[]> days = new TreeMap<>();
        for (long[] record : stepCounts) {
            long localTime = record[0] + record[3];
            long day = Math.floorDiv(localTime, DAY) * DAY;
            int[] slots = days.computeIfAbsent(day, d -> new int[SLOTS]);
            slots[(int) ((localTime - day) / SLOT)] += (int) record[2];
        }
        for (Map.Entry<Long, int[]> day : days.entrySet()) {
            StringBuilder json = new StringBuilder("[");
            int total = 0;
            for (int i = 0; i < SLOTS; i++) {
                total += day.getValue()[i];
                json.append(i == 0 ? "" : ",").append("{\"count\":").append(day.getValue()[i]).append('}');
            }
            Map<String, Object> row = new HashMap<>();
            row.put("day_time", day.getKey());
            row.put("source_type", -2);
            row.put("count", total);
            row.put("binning_data", gzip(json.append(']').toString()));
            rows.add(row);
        }
        return rows;
    }

    private static final long SLOT = 10 * 60 * 1000L;
    private static final long DAY = 24 * 60 * 60 * 1000L;
    private static final int SLOTS = (int) (DAY / SLOT);

    private static byte[] gzip(String text) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }
}
