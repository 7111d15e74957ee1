/*
 * Persists step-tracking state in private SharedPreferences: the daily total, the
 * cumulative-counter base from the last reading, and that reading's date. It also formats today's
 * date as yyyy-MM-dd in the default time zone. The worker compares these dates as strings to
 * detect a day change.
 */
package com.galvotec.walkiiapp.com.rinnii.walk.tool;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class StepDataUtil {

    private static final String PREF_NAME = "StepTrackerPrefs";
    private static final String KEY_DAILY_STEPS = "current_daily_steps"; // 当日累积步数
    private static final String KEY_BASE_STEPS = "base_cumulative_steps"; // 上次记录时的累积步数基准
    private static final String KEY_LAST_RECORD_DATE = "last_record_date"; // 上次记录的日期
    /**
     * A single shared formatter. Its output format must match the strings already stored under
     * KEY_LAST_RECORD_DATE.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

    private SharedPreferences prefs;

    public StepDataUtil(Context context) {
        prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * 获取累积步数基准 (即上次记录时的累积步数)
     */
    public long getBaseSteps() {
        return prefs.getLong(KEY_BASE_STEPS, 0);
    }

    /**
     * 获取当日累积的步数总和
     */
    public long getDailySteps() {
        return prefs.getLong(KEY_DAILY_STEPS, 0);
    }

    /**
     * 获取上次记录的日期
     */
    public String getLastRecordDate() {
        // The fallback date never equals today, which forces a base reset on first use.
        return prefs.getString(KEY_LAST_RECORD_DATE, "1970-01-01");
    }

    /**
     * 更新基准步数和上次记录的日期
     * @param newBaseSteps 新的基准步数
     * @param newDate 当前日期
     */
    public void updateBaseSteps(long newBaseSteps, String newDate) {
        // Base and date are written in one edit so they change together. apply updates memory at
        // once and writes to disk later.
        prefs.edit()
                .putLong(KEY_BASE_STEPS, newBaseSteps)
                .putString(KEY_LAST_RECORD_DATE, newDate)
                .apply();
    }

    /**
     * 更新当日的总累积步数
     * @param totalDailySteps 新的累积总步数
     */
    public void updateDailySteps(long totalDailySteps) {
        prefs.edit()
                .putLong(KEY_DAILY_STEPS, totalDailySteps)
                .apply();
    }

    /**
     * 获取当前日期字符串
     */
    public static String getCurrentDateString() {
        return DATE_FORMAT.format(new Date());
    }
}
