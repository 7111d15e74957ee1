/*
 * Scores how machine-like a set of walking records looks and flags them. detectPerRecordRisk
 * groups records by source, sorts each group of at least five by ending time, and passes the
 * timestamps and step counts to computeShakerRisk. That method combines coefficients of variation,
 * the longest pause-free span, the share of short gaps and the late-night step share into a 0–100
 * index, a level and a reason string. One result object is shared by every record of its group.
 * detectHourlyCheat applies a separate test to 24 hourly totals. The statistics helpers are static
 * and keep no state.
 */
package com.galvotec.walkiiapp.com.rinnii.walk.tool;

import com.galvotec.walkiiapp.com.runii.walkii.bean.Walkinginfodetail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 作弊偵測引擎（多指標加權評分）
 *
 * 等級定義：
 *   CHEAT_NONE    = 0  正常（無顯著異常）
 *   CHEAT_SUSPECT = 1  可疑（風險指數達門檻，且有均勻性指標與至少 2 項異常同時成立）
 *   CHEAT_HIGH    = 2  高度疑似作弊（強力聯合佐證）
 *
 * 風險指數 riskIndex（0~100，整數）
 *   做法：各指標先經 clamp01() 映射到 0~1，再按權重加總。
 *
 * 檢測指標（皆為 per-source 獨立分析）：
 *   步數 CoV（↓越穩越異常）
 *   步速 CoV（steps/sec，↓越穩越異常）
 *   時間間隔 CoV（↓越規律越異常）
 *   最長連續無停頓時間（↑越長越異常）
 *   深夜 00:00~05:00 步數佔比（↑越高越異常）
 */
public class CheatDetector {

    /** 等級常數 */
    public static final int CHEAT_NONE    = 0;
    /**
     * Levels rise with severity, so callers such as detectHourlyCheat can test for any flag with
     * level > 0.
     */
    public static final int CHEAT_SUSPECT = 1;
    public static final int CHEAT_HIGH    = 2;

    // 風險指數門檻
    public static final int RISK_SUSPECT_THRESHOLD = 40;
    /**
     * SUSPECT needs riskIndex ≥ 40 together with a uniformity flag and at least two flags. HIGH
     * through the index needs ≥ 65 together with uniform steps and a pause-free span of two hours
     * or more.
     */
    public static final int RISK_HIGH_THRESHOLD    = 65;

    /** 每筆紀錄的風險結果（等級 + 風險指數 + 原因文字）*/
    public static class RiskResult {
        /**
         * The fields are public and mutable, and detectPerRecordRisk stores the same instance
         * under every index of a source, so changing one entry changes them all.
         */
        public int level;        // 0~2
        public int riskIndex;    // 0~100
        public String reason;    // 觸發的原因，以頓號分隔（可為空字串）
        public RiskResult(int level, int riskIndex, String reason) {
            this.level = level;
            this.riskIndex = riskIndex;
            this.reason = reason;
        }
    }

    /** 需要至少幾筆同 source 的記錄才做分析 */
    private static final int MIN_SHAKER_ROWS = 5;

    /** 相鄰記錄間隔超過此值（5 分鐘）視為停頓 */
    private static final long NO_PAUSE_GAP_MS = 5 * 60 * 1000L;

    /**
     * 計算每筆紀錄的風險等級。
     * 記錄依 source 分組，每組筆數足夠時才分析，結果套用到該組所有記錄。
     *
     * @return Map key=entries 索引, value=RiskResult（僅含等級大於 0 的記錄）
     */
    public static Map<Integer, RiskResult> detectPerRecordRisk(ArrayList<Walkinginfodetail> entries) {
        // Keyed by the original position in entries. Only SUSPECT or HIGH records are put, so a
        // missing key means either no finding or a group with too few rows.
        Map<Integer, RiskResult> result = new HashMap<Integer, RiskResult>();
        if (entries == null || entries.isEmpty()) return result;

        // === 依 source 分組 ===
        Map<String, List<Integer>> bySource = new LinkedHashMap<String, List<Integer>>();
        // The LinkedHashMap keeps groups in the order each source first appears, and each group
        // lists its indices in input order.
        for (int i = 0; i < entries.size(); i++) {
            // Records with a null source are pooled with any records whose source is literally
            // "unknown".
            String src = entries.get(i).source != null ? entries.get(i).source : "unknown";
            if (!bySource.containsKey(src)) {
                bySource.put(src, new ArrayList<Integer>());
            }
            bySource.get(src).add(i);
        }

        // Each source is scored on its own; records from different sources never affect each
        // other's result.
        for (Map.Entry<String, List<Integer>> e : bySource.entrySet()) {
            List<Integer> indices = e.getValue();
            // 筆數太少不分析
            if (indices.size() < MIN_SHAKER_ROWS) continue;

            // 取出同 source 記錄的時間與步數
            long[] ts = new long[indices.size()];
            int[]  st = new int[indices.size()];
            for (int k = 0; k < indices.size(); k++) {
                Walkinginfodetail en = entries.get(indices.get(k));
                // A missing ending time becomes 0, so that record sorts first and leaves a very
                // large first interval.
                ts[k] = (en.endingTime != null) ? en.endingTime.getTime() : 0;
                st[k] = en.steps;
            }
            // 確保時間排序
            sortByTimestamp(ts, st, indices);

            // 計算該 source 的等級與原因
            RiskResult rr = computeShakerRisk(ts, st);

            // 把結果套用到原列表索引
            if (rr.level == CHEAT_HIGH || rr.level == CHEAT_SUSPECT) {
                // sortByTimestamp reordered indices together with the arrays, but the list still
                // holds the same original indices, so every record of the group is marked.
                for (int idx : indices) {
                    result.put(idx, rr);
                }
            }
        }

        return result;
    }

    /** 計算單一 source 的風險等級、風險指數與原因（ts 已依時間排序） */
    private static RiskResult computeShakerRisk(long[] ts, int[] st) {
        // n counts the intervals between neighbours; callers guarantee at least MIN_SHAKER_ROWS
        // rows, so n ≥ 4.
        int n = ts.length - 1;

        // 相鄰記錄的時間間隔（秒）
        double[] intervals = new double[n];
        for (int i = 0; i < n; i++) {
            intervals[i] = Math.abs(ts[i + 1] - ts[i]) / 1000.0;
        }

        // 步速（steps/sec），略過間隔近乎 0 的記錄
        List<Double> speedList = new ArrayList<Double>();
        for (int i = 0; i < n; i++) {
            double sec = intervals[i];
            // Speed pairs each interval with the steps of the later record; for example, 300 steps
            // after 60 s gives 5 steps/sec. If every interval is ≤ 1 ms the array stays empty,
            // calcCoV returns Double.MAX_VALUE and speedUniform stays false.
            if (sec > 0.001) {
                speedList.add(st[i + 1] / sec);
            }
        }
        double[] speeds = new double[speedList.size()];
        for (int i = 0; i < speeds.length; i++) {
            speeds[i] = speedList.get(i);
        }

        // Double.MAX_VALUE from calcCoV, on empty data or a zero mean, makes the uniform flags
        // false and drives the matching weighted terms to 0.
        double freqCov = calcCoV(intervals);
        double stepCov = calcCoVInt(st);
        double speedCov = calcCoV(speeds);
        double noPauseMin = longestContinuousMinutes(ts, NO_PAUSE_GAP_MS);

        // 無停頓間隔佔比
        int continuousGaps = 0;
        for (int i = 0; i < ts.length - 1; i++) {
            // A gap of exactly five minutes still counts as continuous, the same rule
            // longestContinuousMinutes uses.
            if (Math.abs(ts[i + 1] - ts[i]) <= NO_PAUSE_GAP_MS) {
                continuousGaps++;
            }
        }
        double continuousRatio = n > 0 ? (double) continuousGaps / n : 0.0;

        // 深夜（00:00~04:59）步數統計
        Calendar cal = Calendar.getInstance();
        long totalSteps = 0;
        long lateSteps = 0;
        int lateRows = 0;
        for (int i = 0; i < ts.length; i++) {
            totalSteps += st[i];
            // Calendar.getInstance uses the device's default time zone, so which rows fall into
            // hours 0–4 depends on that zone.
            cal.setTimeInMillis(ts[i]);
            int hour = cal.get(Calendar.HOUR_OF_DAY);
            if (hour >= 0 && hour < 5) {
                lateRows++;
                lateSteps += st[i];
            }
        }
        double lateRatio = totalSteps > 0 ? (double) lateSteps / totalSteps : 0.0;

        // 各項異常旗標
        boolean stepUniform  = stepCov < 0.08;
        boolean speedUniform = speedCov < 0.12;
        boolean freqRegular  = freqCov < 0.1;
        boolean longNoPause  = noPauseMin >= 120.0;
        boolean allNoPause   = continuousRatio > 0.95 && noPauseMin >= 60.0;
        // All three conditions must hold: more than 30% of steps in hours 0–4, at least 2000 such
        // steps and at least 10 such rows.
        boolean lateNight    = lateRatio > 0.3 && lateSteps >= 2000 && lateRows >= 10;

        // 風險指數：加權加總
        int riskIndex = (int) Math.round(
                clamp01((0.15 - stepCov) / 0.15) * 30.0
                + clamp01((0.18 - speedCov) / 0.18) * 25.0
                + clamp01(noPauseMin / 120.0) * 20.0
                + clamp01((0.15 - freqCov) / 0.15) * 15.0
                + clamp01((continuousRatio - 0.7) / 0.3) * 10.0);
        // The five weights above total 100; for example, stepCov 0.03 gives (0.15−0.03)/0.15 =
        // 0.8, which is 24 of its 30 points. The late-night bonus adds up to 20 more, hence the
        // cap below.
        if (lateNight) {
            riskIndex += (int) Math.round(clamp01(lateRatio) * 20.0);
        }
        if (riskIndex > 100) riskIndex = 100;

        // freqRegular is not counted here; it only adds reason text.
        int flagCount = 0;
        if (stepUniform) flagCount++;
        if (speedUniform) flagCount++;
        if (longNoPause) flagCount++;
        if (allNoPause) flagCount++;
        if (lateNight) flagCount++;

        // 步數、步速皆均勻且長時間不停頓：疑似搖搖機
        boolean shaker = stepUniform && speedUniform && noPauseMin >= 120.0;
        if (shaker) {
            // A shaker pattern lifts the index to at least 90 whatever the weighted sum gave.
            riskIndex = Math.max(riskIndex, 90);
        }
        boolean anyUniform = stepUniform || speedUniform;

        // HIGH is kept if the pattern is a shaker, or if riskIndex ≥ 65 with uniform steps and a
        // long pause-free span, or if there is late-night activity with any uniformity.
        int level = CHEAT_HIGH;
        if (!shaker
                && (riskIndex < RISK_HIGH_THRESHOLD || !stepUniform || !longNoPause)
                && (!lateNight || !anyUniform)) {
            // Example: stepCov 0.05, speedCov 0.2, freqCov 0.05, ratio 1.0 and 90 pause-free
            // minutes give 20+0+15+10+10 = 55. The flags are stepUniform and allNoPause, so the
            // record is SUSPECT, not HIGH, because longNoPause is false.
            level = (riskIndex >= RISK_SUSPECT_THRESHOLD && anyUniform && flagCount >= 2)
                    ? CHEAT_SUSPECT : CHEAT_NONE;
        }

        // 原因文字
        List<String> reasons = new ArrayList<String>();
        // Labels are appended in a fixed order: steps, speed, interval, duration, no pause, late
        // night, shaker.
        if (stepUniform) {
            reasons.add("\u6b65\u6578\u56fa\u5b9a");
        }
        if (speedUniform) {
            reasons.add("\u7bc0\u594f\u4e00\u81f4");
        }
        if (freqRegular) {
            reasons.add("\u983b\u7387\u898f\u5f8b");
        }
        if (noPauseMin >= 120.0) {
            // At 120 minutes or more the duration is shown in rounded hours (150 min → 2.5 → 3);
            // from 60 to 119 minutes it is shown in minutes.
            reasons.add("\u6301\u7e8c" + (int) Math.round(noPauseMin / 60.0) + "\u5c0f\u6642");
        } else if (noPauseMin >= 60.0) {
            reasons.add("\u6301\u7e8c" + (int) Math.round(noPauseMin) + "\u5206");
        }
        if (allNoPause) {
            reasons.add("\u5168\u7a0b\u7121\u505c\u9813");
        }
        if (lateNight) {
            // The share is shown as a rounded percentage, for example 0.425 → 43.
            reasons.add("\u6df1\u591c\u5927\u91cf(" + (int) Math.round(lateRatio * 100.0) + "%)");
        }
        if (shaker) {
            reasons.add("\u7591\u4f3c\u6416\u6416\u6a5f");
        }
        // With no flags the reason is an empty string, never null.
        String reason = reasons.isEmpty() ? "" : join(reasons, "\u3001");
        return new RiskResult(level, riskIndex, reason);
    }

    /**
     * 取得所有結果中最大的 riskIndex（map 為 null 時回傳 0）
     */
    public static int getMaxRiskIndex(Map<Integer, RiskResult> perRecord) {
        // Returns 0 for a null map and also for an empty one, where nothing was flagged.
        if (perRecord == null) return 0;
        int mx = 0;
        for (RiskResult r : perRecord.values()) {
            if (r != null && r.riskIndex > mx) mx = r.riskIndex;
        }
        return mx;
    }

    /**
     * 只回傳等級的版本：key=entries 索引, value=等級
     */
    public static Map<Integer, Integer> detectPerRecordCheat(ArrayList<Walkinginfodetail> entries) {
        // Projects detectPerRecordRisk to levels only, with the same keys.
        Map<Integer, RiskResult> rr = detectPerRecordRisk(entries);
        Map<Integer, Integer> res = new HashMap<Integer, Integer>();
        for (Map.Entry<Integer, RiskResult> e : rr.entrySet()) {
            res.put(e.getKey(), e.getValue().level);
        }
        return res;
    }

    /**
     * 依 24 小時步數判定每小時的異常等級。
     * 只分析步數大於 0 的小時，少於 4 個時不判定。
     */
    public static int[] detectHourlyCheat(List<Integer> hourlySteps) {
        // Array slots default to 0 (NONE); a null list or one with fewer than 24 values returns
        // all zeros, and values past index 23 are ignored.
        int[] res = new int[24];
        if (hourlySteps == null || hourlySteps.size() < 24) return res;

        // 取出有步數的小時
        List<Integer> nonZeroIdx = new ArrayList<Integer>();
        List<Integer> nonZeroVal = new ArrayList<Integer>();
        for (int h = 0; h < 24; h++) {
            int v = hourlySteps.get(h);
            if (v > 0) {
                nonZeroIdx.add(h);
                nonZeroVal.add(v);
            }
        }
        // Hours with zero steps are left out of every statistic below.
        if (nonZeroVal.size() < 4) return res; // 資料點過少無意義

        // === 均勻度、連續相同值、漲跌方向變化 ===
        double[] arr = new double[nonZeroVal.size()];
        for (int k = 0; k < arr.length; k++) arr[k] = (double) nonZeroVal.get(k);
        double cov = calcCoV(arr);
        int maxConsec = maxConsecutiveSameRun(nonZeroVal);
        // With 10 non-zero hours the limit is (20−1)/3 × 0.4 ≈ 2.53, so two or fewer up/down runs
        // count as few.
        boolean fewDirRuns = countDirectionRuns(nonZeroVal) < (nonZeroVal.size() * 2.0 - 1.0) / 3.0 * 0.4;

        int level = CHEAT_NONE;
        // HIGH needs a very low spread with a repeat run of three, or few direction changes with
        // CoV < 0.20; any single weaker sign gives SUSPECT.
        if ((cov < 0.15 && maxConsec >= 3) || (fewDirRuns && cov < 0.20)) level = CHEAT_HIGH;
        else if (cov < 0.20 || maxConsec >= 3 || fewDirRuns) level = CHEAT_SUSPECT;

        // 標記所有有步數的小時
        if (level > 0) {
            for (int idx : nonZeroIdx) {
                res[idx] = level;
            }
        }

        // 連續 3 個以上相同步數的小時標為高
        markConsecutiveSameAsHigh(nonZeroIdx, nonZeroVal, res);
        return res;
    }

    /** 依時間戳排序，步數與索引同步移動（插入排序） */
    private static void sortByTimestamp(long[] ts, int[] st, List<Integer> indices) {
        // Insertion sort with a strict comparison, so equal timestamps keep their input order.
        int n = ts.length;
        for (int i = 1; i < n; i++) {
            long tK = ts[i];
            int  sK = st[i];
            int  iK = indices.get(i);
            int j = i - 1;
            while (j >= 0 && ts[j] > tK) {
                ts[j + 1] = ts[j];
                st[j + 1] = st[j];
                indices.set(j + 1, indices.get(j));
                j--;
            }
            ts[j + 1] = tK;
            st[j + 1] = sK;
            indices.set(j + 1, iK);
        }
    }

    /**
     * 最長連續無停頓時間。
     * 相鄰時間差大於 gapMs 視為停頓。
     * 回傳值單位為分鐘。
     */
    private static double longestContinuousMinutes(long[] ts, long gapMs) {
        if (ts.length < 2) return 0;
        long maxSpan = 0;
        long currentStart = ts[0];
        for (int i = 0; i < ts.length - 1; i++) {
            long diff = Math.abs(ts[i+1] - ts[i]);
            if (diff > gapMs) {
                // A span runs from the first point of a stretch to the last point before the gap;
                // times 0, 3, 6 and 20 minutes with a 5-minute gap give 6 minutes.
                long span = ts[i] - currentStart;
                if (span > maxSpan) maxSpan = span;
                currentStart = ts[i+1];
            }
        }
        long span = ts[ts.length-1] - currentStart;
        if (span > maxSpan) maxSpan = span;
        return maxSpan / 60000.0;
    }

    // ====== Helper ======

    private static String join(List<String> list, String sep) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            if (i > 0) sb.append(sep);
            sb.append(list.get(i));
        }
        return sb.toString();
    }

    /**
     * Uses the population standard deviation (divides by n) over the mean. It returns
     * Double.MAX_VALUE for empty input or a zero mean.
     */
    public static double calcCoV(double[] data) {
        if (data.length == 0) return Double.MAX_VALUE;
        double sum = 0;
        for (double v : data) sum += v;
        double mean = sum / data.length;
        if (mean == 0) return Double.MAX_VALUE;
        double variance = 0;
        for (double v : data) variance += (v - mean) * (v - mean);
        double stdDev = Math.sqrt(variance / data.length);
        return stdDev / mean;
    }

    public static double calcCoVInt(int[] data) {
        double[] d = new double[data.length];
        for (int i = 0; i < data.length; i++) d[i] = data[i];
        return calcCoV(d);
    }

    public static double calcMean(int[] data) {
        if (data.length == 0) return 0;
        double sum = 0;
        for (int v : data) sum += v;
        return sum / data.length;
    }

    /**
     * Sorts a clone, so the caller's array keeps its order.
     */
    public static double calcMedian(double[] data) {
        if (data.length == 0) return 0;
        double[] sorted = data.clone();
        Arrays.sort(sorted);
        int mid = sorted.length / 2;
        if (sorted.length % 2 == 0) {
            return (sorted[mid - 1] + sorted[mid]) / 2.0;
        } else {
            return sorted[mid];
        }
    }

    /**
     * Takes quartiles by index, without interpolation; 8 values use sorted positions 2 and 6.
     * Fewer than 4 values give 0.
     */
    public static double calcIQR(int[] data) {
        if (data.length < 4) return 0;
        double[] d = new double[data.length];
        for (int i = 0; i < data.length; i++) d[i] = data[i];
        Arrays.sort(d);
        int q1 = d.length / 4;
        int q3 = (d.length * 3) / 4;
        return d[q3] - d[q1];
    }

    /** 時間窗口內最多的記錄筆數（windowMs 單位為毫秒） */
    public static int countBurstInWindow(long[] timestamps, long windowMs) {
        // For each start it counts following timestamps until the first one outside the window;
        // with [0, 1000, 2000, 9000] and a 2000 ms window the result is 3.
        int maxCount = 0;
        for (int i = 0; i < timestamps.length; i++) {
            int count = 1;
            for (int j = i + 1; j < timestamps.length; j++) {
                if (Math.abs(timestamps[j] - timestamps[i]) <= windowMs) {
                    count++;
                } else {
                    break;
                }
            }
            if (count > maxCount) maxCount = count;
        }
        return maxCount;
    }

    private static int maxConsecutiveSameRun(List<Integer> values) {
        // Starts at 1, so an empty or single-element list returns 1.
        int maxRun = 1;
        int currentRun = 1;
        for (int i = 1; i < values.size(); i++) {
            // equals compares the Integer values, not the object references.
            if (values.get(i).equals(values.get(i - 1))) {
                currentRun++;
            } else {
                currentRun = 1;
            }
            if (currentRun > maxRun) maxRun = currentRun;
        }
        return maxRun;
    }

    /**
     * Counts direction changes and skips equal neighbours; for example, 1,2,3,2,2,4 gives up,
     * down, up = 3.
     */
    private static int countDirectionRuns(List<Integer> values) {
        if (values.size() < 2) return 0;
        int runs = 0;
        Boolean prevDir = null;
        for (int i = 1; i < values.size(); i++) {
            int diff = values.get(i) - values.get(i - 1);
            if (diff == 0) continue;
            boolean dir = diff > 0;
            if (prevDir == null || prevDir != dir) {
                runs++;
                prevDir = dir;
            }
        }
        return runs;
    }

    private static void markConsecutiveSameAsHigh(List<Integer> hours, List<Integer> values, int[] result) {
        int start = 0;
        while (start < values.size()) {
            int end = start;
            while (end + 1 < values.size() && values.get(end + 1).equals(values.get(start))) {
                end++;
            }
            // Only runs of three or more equal values are raised; their list positions are mapped
            // back to hour slots through hours.
            if (end - start + 1 >= 3) {
                for (int i = start; i <= end; i++) {
                    result[hours.get(i)] = CHEAT_HIGH;
                }
            }
            start = end + 1;
        }
    }

    private static double clamp01(double x) {
        if (x < 0) return 0;
        if (x > 1) return 1;
        return x;
    }
}
