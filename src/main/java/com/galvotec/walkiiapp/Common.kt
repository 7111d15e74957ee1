/*
 * Gathers small standalone helpers with no shared state. One reduces Health Connect step records
 * to the largest total from any single source package. Others convert between Date and
 * LocalDateTime in the system time zone and snap a time to the start or end of its day. One maps a
 * serial number to a history length, and one opens a URI through the Play Store package.
 */
package com.galvotec.walkiiapp

import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.metadata.Metadata.Companion.RECORDING_METHOD_ACTIVELY_RECORDED
import androidx.health.connect.client.records.metadata.Metadata.Companion.RECORDING_METHOD_AUTOMATICALLY_RECORDED
import androidx.health.connect.client.records.metadata.Metadata.Companion.RECORDING_METHOD_UNKNOWN

import com.galvotec.walkiiapp.com.rinnii.walk.tool.ParaData

import java.time.LocalDateTime
import java.time.Period
import java.time.ZoneId
import java.util.Date

/**
 * Sums the step counts per data source and returns the largest single-source total (0 if none).
 */
fun getMaxSingleSource(records : List<StepsRecord>): Result<Int> {
    // Any exception thrown while filtering or summing is caught and returned as a failed Result.
    return kotlin.runCatching {
        val stepRecordList = records.filter { it.metadata.recordingMethod == RECORDING_METHOD_ACTIVELY_RECORDED || it.metadata.recordingMethod == RECORDING_METHOD_AUTOMATICALLY_RECORDED || it.metadata.recordingMethod == RECORDING_METHOD_UNKNOWN
        }.filter {
            // Records from packages that ParaData.isBugList flags are dropped before summing.
            !ParaData.isBugList(it.metadata.dataOrigin.packageName)
        }

        val dataMap = mutableMapOf<String, Int>()
        stepRecordList.forEach {
            // Counts accumulate per package; for example, 300 and 200 from one app and 400 from
            // another give totals of 500 and 400, so the result is 500.
            dataMap[it.metadata.dataOrigin.packageName] = if (dataMap[it.metadata.dataOrigin.packageName] == null) {
                it.count.toInt()
            } else {
                dataMap[it.metadata.dataOrigin.packageName]!! + it.count.toInt()
            }
        }

        // No matching records gives 0, not null.
        return@runCatching dataMap.entries.map { it.value }.filterNotNull().maxOrNull() ?: 0
    }
}

fun Date.getLocalDateTime(): LocalDateTime {
    return toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime()
}

fun LocalDateTime.getStartTime(): LocalDateTime {
    // Nanoseconds are also cleared, so the result is exactly midnight.
    return withHour(0).withMinute(0).withSecond(0).withNano(0)
}

fun getStartTime(date: Date): Date {
    return Date.from(
            date.getLocalDateTime().getStartTime().atZone(ZoneId.systemDefault()).toInstant()
    )
}

fun getEndTime(localDateTime: LocalDateTime): LocalDateTime {
    // Nanoseconds keep their input value, so the result falls somewhere inside 23:59:59.
    return localDateTime.withHour(23).withMinute(59).withSecond(59)
}

fun getHistoryPeriod(holderSerialNo: Int): Period {
    return when (holderSerialNo) {
        // Serial 76 gives one day, 1581 and 501 give fourteen days, and any other value gives
        // seven.
        76 ->
            Period.ofDays(1)
        1581, 501 ->
            Period.ofDays(14)

        else -> Period.ofDays(7)
    }
}

fun navigateToGooglePlay(context: Context, uriString: String) {
    val intent = Intent(Intent.ACTION_VIEW)
    // Because the intent is restricted to this package, startActivity throws
    // ActivityNotFoundException when that app is absent.
    intent.setPackage("com.android.vending")
    intent.data = Uri.parse(uriString)
    intent.putExtra("overlay", true)
    intent.putExtra("callerId", context.packageName)
    context.startActivity(intent)
}
