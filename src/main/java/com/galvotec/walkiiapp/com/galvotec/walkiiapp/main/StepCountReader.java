package com.galvotec.walkiiapp.com.galvotec.walkiiapp.main;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.samsung.android.sdk.healthdata.HealthData;
import com.samsung.android.sdk.healthdata.HealthDataResolver;
import com.samsung.android.sdk.healthdata.HealthDataStore;
import com.samsung.android.sdk.healthdata.HealthResultHolder;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;

/**
 * Reads one day's steps from Samsung Health for SunSumgFitActivity: the day's total and its
 * ten-minute slots, both from the daily step trend (the two read permissions the activity asks for
 * are the step count and this trend). Results go to the StepCountObserver.
 */
public class StepCountReader {

    /**
     * Samsung Health keys a day of the daily trend by 00:00 UTC of that calendar date, so this is
     * today's local date at 00:00 UTC, fixed when the class is loaded.
     */
    public static final long TODAY_START_UTC_TIME = getTodayStartUtcTime();

    private static final String STEP_DAILY_TREND = "com.samsung.shealth.step_daily_trend";
    private static final String DAY_TIME = "day_time";
    private static final String SOURCE_TYPE = "source_type";
    private static final String COUNT = "count";
    private static final String BINNING_DATA = "binning_data";
    /**
     * The trend row that sums every device; the other rows hold one device each.
     */
    private static final int SOURCE_TYPE_ALL = -2;
    private static final int BINNING_MINUTES = 10;

    private final HealthDataResolver mResolver;
    private final StepCountObserver mObserver;

    public interface StepCountObserver {
        void onChanged(int count);

        void onBinningDataChanged(List<StepBinningData> binningData);
    }

    /**
     * The steps of one ten-minute slot; time is its start as "HH:mm".
     */
    public static class StepBinningData {
        public final String time;
        public final int count;

        public StepBinningData(String time, int count) {
            this.time = time;
            this.count = count;
        }
    }

    public StepCountReader(HealthDataStore store, StepCountObserver observer) {
        mResolver = new HealthDataResolver(store, null);
        mObserver = observer;
    }

    /**
     * Reads the day that starts at startTime (a value like TODAY_START_UTC_TIME). A day without a
     * trend row reports 0 steps and no slots.
     */
    public void requestDailyStepCount(long startTime) {
        HealthDataResolver.Filter filter = HealthDataResolver.Filter.and(
                HealthDataResolver.Filter.eq(DAY_TIME, startTime),
                HealthDataResolver.Filter.eq(SOURCE_TYPE, SOURCE_TYPE_ALL));
        HealthDataResolver.ReadRequest request = new HealthDataResolver.ReadRequest.Builder()
                .setDataType(STEP_DAILY_TREND)
                .setProperties(new String[]{COUNT, BINNING_DATA})
                .setFilter(filter)
                .build();
        try {
            mResolver.read(request).setResultListener(
                    new HealthResultHolder.ResultListener<HealthDataResolver.ReadResult>() {
                        @Override
                        public void onResult(HealthDataResolver.ReadResult result) {
                            int count = 0;
                            List<StepBinningData> binning = new ArrayList<>();
                            try {
                                for (HealthData data : result) {
                                    count = data.getInt(COUNT);
                                    binning = toBinningData(data.getBlob(BINNING_DATA));
                                }
                            } finally {
                                result.close();
                            }
                            mObserver.onChanged(count);
                            mObserver.onBinningDataChanged(binning);
                        }
                    });
        } catch (Exception e) {
            Log.e("DW", "Reading the daily step trend failed.", e);
        }
    }

    /**
     * The trend's binning data is gzip-compressed JSON, one entry per ten minutes of the day from
     * 00:00.
     */
    static List<StepBinningData> toBinningData(byte[] blob) {
        List<StepBinningData> list = new ArrayList<>();
        if (blob == null) {
            return list;
        }
        try (InputStreamReader reader = new InputStreamReader(
                new GZIPInputStream(new ByteArrayInputStream(blob)), "UTF-8")) {
            List<Slot> slots = new Gson().fromJson(reader, new TypeToken<List<Slot>>() {}.getType());
            for (int i = 0; slots != null && i < slots.size(); i++) {
                int minutes = i * BINNING_MINUTES;
                list.add(new StepBinningData(
                        String.format(Locale.US, "%02d:%02d", minutes / 60, minutes % 60),
                        slots.get(i) == null ? 0 : slots.get(i).count));
            }
        } catch (Exception e) {
            Log.e("DW", "Binning data cannot be read.", e);
        }
        return list;
    }

    private static class Slot {
        int count;
    }

    private static long getTodayStartUtcTime() {
        Calendar local = Calendar.getInstance();
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.clear();
        utc.set(local.get(Calendar.YEAR), local.get(Calendar.MONTH), local.get(Calendar.DAY_OF_MONTH));
        return utc.getTimeInMillis();
    }
}
