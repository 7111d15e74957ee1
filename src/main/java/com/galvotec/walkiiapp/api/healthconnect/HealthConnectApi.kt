/*
 * Reads step records from Health Connect and turns them into per-day step summaries, with helpers
 * to check availability, request read permission and open the store page. readStepsRecordFlow
 * wraps readStepsRecord, which makes one ranged read through readDataSafe and then slices the
 * result into calendar days, walking backward from endTime. readDataSafe pages through results.
 * When a read throws IllegalArgumentException, it splits the time range in half recursively, so
 * only the failing slice is dropped. The permission helper registers and launches its request in
 * one call, so when it may be called depends on the activity lifecycle.
 */
package com.galvotec.walkiiapp.api.healthconnect

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.PermissionController
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import com.galvotec.walkiiapp.getMaxSingleSource
import com.galvotec.walkiiapp.getStartTime
import com.galvotec.walkiiapp.navigateToGooglePlay
import com.galvotec.walkiiapp.data.StepCalculateHealthConnect
import com.galvotec.walkiiapp.data.StepCalculateProvider
import java.time.Duration
import java.time.LocalDateTime
import java.time.Period
import java.time.ZoneId
import java.util.Date
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * Returns a function rather than a result: the check runs only when the returned lambda is invoked
 * with a Context, and any status other than SDK_AVAILABLE counts as unavailable.
 */
fun isHealthConnectAvailable(): (Context) -> Boolean = { context: Context ->
    HealthConnectClient.getSdkStatus(context) == HealthConnectClient.SDK_AVAILABLE
}

/**
 * 安全讀取健康資料：
 * - 單筆紀錄損壞（IllegalArgumentException）→ 將時段對半切開重讀，時段已在 60 秒內則略過該時段。
 * - 其他例外 → 記錄後回傳已讀部分。
 */
private suspend fun readDataSafe(
    healthConnectClient: HealthConnectClient,
    start: LocalDateTime,
    end: LocalDateTime
): List<StepsRecord> {
    // An empty or inverted range reads nothing, including a zero-length half produced by
    // splitting.
    if (!start.isBefore(end)) return emptyList()

    val buffer = mutableListOf<StepsRecord>()
    return try {
        var pageToken: String? = null

        // Pages of up to 400 records are appended until the response carries a null or empty page
        // token.
        do {
            val request = ReadRecordsRequest(
                recordType = StepsRecord::class,
                timeRangeFilter = TimeRangeFilter.between(start, end),
                pageSize = 400,
                pageToken = pageToken
            )
            val response = healthConnectClient.readRecords(request)
            buffer.addAll(response.records)

            pageToken = response.pageToken
        } while (!pageToken.isNullOrEmpty())

        buffer
    } catch (e: IllegalArgumentException) {
        val duration = Duration.between(start, end)
        // Splitting stops at 60 seconds: a two-hour range (7200 s) reaches 56.25-second slices
        // after seven splits, and a slice that still fails is dropped.
        if (duration.seconds <= 60L) {
            // 已切到最小單位仍是損壞紀錄：抽掉該時段（少量漏報），而非讓整個 flow 炸掉。
            Log.d("DDW", "略過損壞紀錄所在時段 $start ~ $end：${e.message}")
            emptyList()
        } else {
            val mid = start.plus(duration.dividedBy(2L))
            Log.d("DDW", "讀取失敗（${e.message}），切段重讀 $start ~ $mid ~ $end")
            // Each half gets its own paging and error handling, so a failure in one half does not
            // discard the other; records already buffered for the whole range are replaced by the
            // re-reads.
            val merged = readDataSafe(healthConnectClient, start, mid) +
                    readDataSafe(healthConnectClient, mid, end)
            // Records returned by both halves are kept once, keyed by metadata id.
            merged.distinctBy { it.metadata.id }
        }
    } catch (e: CancellationException) {
        // Rethrown before the generic handler so that coroutine cancellation propagates instead of
        // becoming a partial result.
        throw e
    } catch (e: Exception) {
        Log.e("HealthConnect", "讀取失敗: ${e.message}")
        // 其他錯誤：僅記錄後回傳已讀部分，不做重試。
        Log.d(
            "DDW", "readDataSafe 其他錯誤: ${e::class.simpleName} ${e.message} | $start ~ $end | " +
                    "已讀 ${buffer.size} 筆"
        )
        buffer
    }
}

/**
 * Same paging as readDataSafe over a caller-supplied filter, but any exception ends paging and
 * returns whatever was buffered so far.
 */
private suspend fun readData(
    healthConnectClient: HealthConnectClient,
    timeRangeFilter: TimeRangeFilter
): List<StepsRecord> {
    // 收集式翻頁，讀取失敗時回傳已累積的部分
    val buffer = mutableListOf<StepsRecord>()
    try {
        var pageToken: String? = null

        do {
            val request = ReadRecordsRequest(
                recordType = StepsRecord::class,
                timeRangeFilter = timeRangeFilter,
                pageSize = 400,
                pageToken = pageToken
            )
            val response = healthConnectClient.readRecords(request)
            buffer.addAll(response.records)

            pageToken = response.pageToken
        } while (!pageToken.isNullOrEmpty())
    } catch (e: Exception) {
        Log.e("HealthConnect", "讀取失敗: ${e.message}")
        Log.d(
            "DDW",
            "readData 讀取失敗（回傳部分/空資料）: ${e::class.simpleName} ${e.message} | " +
                    "已讀 ${buffer.size} 筆 | 範圍=$timeRangeFilter"
        )
    }
    Log.d("DDW", "readData 完成：共 ${buffer.size} 筆 | 範圍=$timeRangeFilter")
    return buffer
}

private suspend fun readStepsRecord(
    healthConnectClient: HealthConnectClient,
    endTime: LocalDateTime,
    period: Period
): List<StepCalculateProvider> {
    // Period.isNegative is true when any of its units is negative.
    if (period.isNegative) {
        return emptyList()
    }
    val records = mutableListOf<StepCalculateProvider>()

    var targetDate = endTime
    var remainingPeriod = period
    // 讀取範圍的起點：endTime 往前 period 的那天 00:00。
    val periodStart = endTime.minus(period).withHour(0).withMinute(0).withSecond(0).withNano(0)
    Log.d("DDW", "readStepsRecord 查詢 periodStart=$periodStart | endTime=$endTime | period=$period")
    // 用安全版讀取，遇到損壞紀錄時會切段重讀。
    val allRecords = readDataSafe(healthConnectClient, periodStart, endTime)

    val ignorePackage = setOf("com.mc.simplehealth")// 包含的屬於要被忽略

    // One entry is built per day, from endTime back to the period's start: with endTime on day D
    // and a two-day period it handles D (two left), D-1 (one) and D-2 (zero), then stops with
    // three entries.
    while (true) {
        if (remainingPeriod.isNegative) break

        val date = targetDate.getStartTime()
        val startTime = date.withHour(0).withMinute(0).withSecond(0).withNano(0)
        val endTimeOfDay = targetDate

        // A record is assigned to a day by its start time only, inclusive at both bounds, and
        // origins listed in ignorePackage are excluded.
        val recordsInRange = allRecords.filter {
            it.startTime >= startTime.atZone(ZoneId.systemDefault()).toInstant() &&
                    it.startTime <= endTimeOfDay.atZone(ZoneId.systemDefault()).toInstant() &&
                    !ignorePackage.contains(it.metadata.dataOrigin.packageName)
        }
        val record = StepCalculateHealthConnect(stepsRecordList = recordsInRange).apply {
            this.date = Date.from(date.atZone(ZoneId.systemDefault()).toInstant())
            // getMaxSingleSource yields a Result; a failure counts as 0 steps, and the error is
            // fetched again below only for logging.
            this.device_step = getMaxSingleSource(recordsInRange).getOrDefault(0).toInt()
        }
        val maxSingleSourceError = getMaxSingleSource(recordsInRange).exceptionOrNull()
        val maxSingleSourceErrorText = maxSingleSourceError?.let {
            " | getMaxSingleSource 例外=${it::class.simpleName} ${it.message}"
        } ?: ""
        // HC 每日資料明細(資料不見/對不上時逐天回查用)
        Log.d("DDW", "HC 日=${startTime.toLocalDate()} | 筆數=${recordsInRange.size} | device_step=${record.device_step}$maxSingleSourceErrorText | 各來源=${recordsInRange.groupBy { it.metadata.dataOrigin.packageName }.mapValues { g -> g.value.sumOf { it.count } }}")
        // Inserting at index 0 while walking backward leaves the list ordered oldest day first.
        records.add(0, record)

        if (remainingPeriod.isZero) {
            break
        }

        // 讀取完當天的資料後，下一次要讀取前一天；所以做這個動作。
        targetDate =
            targetDate.minusDays(1).withHour(23).withMinute(59).withSecond(59)
                .withNano(999999999) // 减一天
        remainingPeriod = remainingPeriod.minusDays(1)
    }

    return records
}

/**
 * A cold flow: each collection runs the whole read again and emits a single list.
 */
fun HealthConnectClient.readStepsRecordFlow(
    endTime: LocalDateTime,
    period: Period
): Flow<List<StepCalculateProvider>> {
    return flow {
        emit(readStepsRecord(this@readStepsRecordFlow, endTime, period))
    }
}

fun requestHealthConnectPermissions(activity: AppCompatActivity) {
    val permissions = setOf(
        HealthPermission.getReadPermission(StepsRecord::class)
    )

    val requestPermissionActivityContract =
        PermissionController.createRequestPermissionResultContract()

    // AndroidX requires registerForActivityResult before the activity reaches STARTED, so calling
    // this function later throws IllegalStateException; the launcher is launched right away below.
    val requestPermissions = activity.registerForActivityResult(
        requestPermissionActivityContract
    ) { granted ->
        if (granted.containsAll(permissions)) {
            // Permissions successfully granted
            Log.i(({ })::class.simpleName,
                "Granted permissions."
            )
        } else {
            // Lack of required permissions
            AlertDialog.Builder(activity)
                .setMessage("This app requires Health Connect permissions to function properly.")
                .setPositiveButton("Manage Access") { _, _ ->
                    activity.startActivity(Intent(HealthConnectClient.ACTION_HEALTH_CONNECT_SETTINGS))
                }.show()
        }
    }

    requestPermissions.launch(permissions)
}

fun navigateToGooglePlayForHealthConnect(context: Context) {
    val healthConnectPackageName = "com.google.android.apps.healthdata"
    // The market URI names the Health Connect package and carries an encoded url parameter;
    // opening it is left to navigateToGooglePlay.
    val medPlaceMarketApp =
        "market://details?id=$healthConnectPackageName&url=healthconnect%3A%2F%2Fonboarding"
    navigateToGooglePlay(context, medPlaceMarketApp)
}
