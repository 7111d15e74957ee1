/*
 * Reads daily step counts from Health Connect and from the Fitness local recording client, merges
 * them, and passes results to subclasses through callbacks on the main thread. On creation it
 * checks Health Connect, requests its permissions and subscribes local step recording. Every list
 * read goes through getHistoryStepsRecord, which runs on the IO dispatcher, uses local data when
 * the client or its steps permission is missing or a read fails, and updates the diag fields. The
 * segmented readers call it once per chunk, starting each request from the previous request's
 * callback. The diag fields feed a report dialog that users can copy.
 */
package com.galvotec.walkiiapp.app

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.time.TimeRangeFilter
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.fitness.FitnessLocal
import com.google.android.gms.fitness.LocalRecordingClient
import com.google.android.gms.fitness.data.LocalDataType
import com.galvotec.walkiiapp.base.BaseActivity
import com.galvotec.walkiiapp.com.runii.walkii.bean.StepCalculate
import com.galvotec.walkiiapp.data.StepCalculateProvider
import com.galvotec.walkiiapp.getEndTime
import com.galvotec.walkiiapp.getLocalDateTime
import com.galvotec.walkiiapp.api.healthconnect.isHealthConnectAvailable
import com.galvotec.walkiiapp.api.healthconnect.navigateToGooglePlayForHealthConnect
import com.galvotec.walkiiapp.api.healthconnect.readStepsRecordFlow
import com.galvotec.walkiiapp.api.healthconnect.requestHealthConnectPermissions
import com.galvotec.walkiiapp.api.localrecording.readStepsRecordFlow
import java.time.LocalDateTime
import java.time.Period
import java.util.Date
import java.util.concurrent.CancellationException
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first

open class HealthConnectActivity : BaseActivity() {

    /**
     * Lazy resolves this once and caches it, so a null result (Health Connect unavailable or
     * creation threw) stays null for this activity instance; getHistoryStepsRecord then uses local
     * data only and getHcOfficialDailyTotal reports -1.
     */
    private val healthConnectClient: HealthConnectClient? by lazy {
        try {
            if (isHealthConnectAvailable()(this)) HealthConnectClient.getOrCreate(this) else null
        } catch (e: Exception) {
            android.util.Log.e("HC_DEBUG", "HC Client 初始化失敗: ${e.message}")
            null
        }
    }

    /**
     * Returns a new client on each call; the subscription in onCreate and every local read both go
     * through here.
     */
    fun getLocalRecordingClient(): LocalRecordingClient =
        FitnessLocal.getLocalRecordingClient(this)

    // region === 診斷資訊 (getHistoryStepsRecord() 每次查詢時更新) ===
    private var diagSdkStatus = -1
    /**
     * The diag fields are written from the IO coroutine in getHistoryStepsRecord and read on the
     * main thread when the report is built.
     */
    private var diagHcClientNull = true
    private var diagGrantedPermissions = "?"
    /**
     * The four count fields are added to on each successful merged read, not overwritten, so
     * chunked reads sum every chunk. Example: chunks with 2 and 3 non-zero HC days leave
     * diagHcRecordCount at 5. Only resetHcDiagnostics zeroes them.
     */
    var diagHcRecordCount = 0
    var diagLocalRecordCount = 0
    var diagHcTotalSteps = 0
    var diagLocalTotalSteps = 0
    /**
     * Changes only when the catch block in getHistoryStepsRecord stores a message; a later
     * successful read does not clear it.
     */
    private var diagLastError = "(無)"

    /**
     * Restores every diag field, including -1 for the SDK status, which sdkStatusText reports as
     * unknown until the next query.
     */
    protected fun resetHcDiagnostics() {
        diagSdkStatus = -1
        diagHcClientNull = true
        diagGrantedPermissions = "?"
        diagHcRecordCount = 0
        diagLocalRecordCount = 0
        diagHcTotalSteps = 0
        diagLocalTotalSteps = 0
        diagLastError = "(無)"
    }

    /**
     * Any other code, including the -1 placeholder, falls through to the unknown text.
     */
    private fun sdkStatusText(status: Int): String = when (status) {
        HealthConnectClient.SDK_AVAILABLE -> "可用"
        HealthConnectClient.SDK_UNAVAILABLE -> "不支援/未安裝"
        HealthConnectClient.SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED -> "需更新 HC"
        else -> "未知"
    }

    /**
     * Combines a permission check made now with diag values cached by the last query, so the lines
     * can describe different moments; the last line has no trailing newline.
     */
    protected fun buildHcDiagnosticReport(): String {
        // 即時檢查活動辨識權限
        val permActivity = ContextCompat.checkSelfPermission(
            this, Manifest.permission.ACTIVITY_RECOGNITION
        ) == PackageManager.PERMISSION_GRANTED

        val sb = StringBuilder()
        sb.append("【裝置】${Build.MANUFACTURER} ${Build.MODEL}").appendLine()
        sb.append("【系統】Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})").appendLine()
        sb.append("【HC 狀態】$diagSdkStatus - ${sdkStatusText(diagSdkStatus)}").appendLine()
        sb.append("【HC client】${if (diagHcClientNull) "null（無法建立）" else "正常"}").appendLine()
        sb.append("【HC 讀取權限】$diagGrantedPermissions").appendLine()
        sb.append("【活動辨識權限】${if (permActivity) "已授權" else "未授權"}").appendLine()
        sb.append("【HC 有步數天數】$diagHcRecordCount，總步數 $diagHcTotalSteps").appendLine()
        sb.append("【Local 有步數天數】$diagLocalRecordCount，總步數 $diagLocalTotalSteps").appendLine()
        sb.append("【最後錯誤】$diagLastError")
        return sb.toString()
    }

    protected fun showHcDiagnosticDialog() {
        // Skips the dialog when the activity is finishing or destroyed, because a dialog cannot be
        // shown on that window.
        if (isFinishing || isDestroyed) return
        val report = buildHcDiagnosticReport()
        AlertDialog.Builder(this)
            .setTitle("無法取得步數資料")
            .setMessage("請截圖此畫面提供給客服協助診斷：\n\n$report")
            .setPositiveButton("複製") { _, _ ->
                val cm=getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                // Copies the same report string the dialog shows, not a rebuilt one, so the
                // clipboard matches the screen.
                cm.setPrimaryClip(ClipData.newPlainText("HC診斷", report))
                Toast.makeText(this, "已複製，可貼給客服", Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton("關閉", null)
            .show()
    }

    // endregion

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs on every creation, including recreation after a configuration change, so the
        // install prompt or the permission request path runs again each time.
        checkHealthConnectAvailability()
        // Success and failure of the subscription are only logged; reads do not wait for it.
        subscribeLocalRecording()
    }

    private fun checkHealthConnectAvailability() {

        val available = isHealthConnectAvailable()(this)
        // When unavailable, only the Play prompt is shown and no permissions are requested; later
        // reads find a null client and use local data.
        if (!available) {
            AlertDialog.Builder(this)
                .setMessage("You have to install Health Connect!")
                .setPositiveButton("Google Play") { _, _ ->
                    navigateToGooglePlayForHealthConnect(this)
                }.show()
            return
        }
        requestHealthConnectPermissions(this)
    }

    private fun subscribeLocalRecording() {
        getLocalRecordingClient().subscribe(LocalDataType.TYPE_STEP_COUNT_DELTA)
            .addOnSuccessListener { Log.i(object {}::class.simpleName, "Successfully subscribed!") }
            .addOnFailureListener { Log.w(object {}::class.simpleName, "There was a problem subscribing.", it) }
    }

    /**
     * With a client holding the steps read permission, reads Health Connect and local data for the
     * same endTime and period, merges them by date and calls block on Main. Without client or
     * permission it goes straight to local data, passing onError along. On an exception it shows a
     * toast, stores the message in diagLastError, then calls onError if given, otherwise falls
     * back to local data.
     */
    private fun getHistoryStepsRecord(endTime: LocalDateTime = LocalDateTime.now(),
                                      period: Period,
                                      onError: (() -> Unit)? = null,
                                      block: (List<StepCalculateProvider>) -> Unit
    ) {
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val client = healthConnectClient
                // The SDK status is queried on each call even though the client is cached, so the
                // report can show available next to a null client.
                diagSdkStatus = HealthConnectClient.getSdkStatus(this@HealthConnectActivity)
                diagHcClientNull = (client == null)
                val granted = if (client != null) {
                    // A failure listing permissions counts as no permissions, which sends the read
                    // down the local-only path instead of into the catch block.
                    try { client.permissionController.getGrantedPermissions() } catch (e: Exception) { emptySet() }
                } else emptySet()
                diagGrantedPermissions = granted.joinToString().ifEmpty { "(無)" }
                // Only the steps read permission is required; other grants in the set do not
                // matter.
                val hasStepsPermission = client != null && granted.containsAll(
                    setOf(HealthPermission.getReadPermission(StepsRecord::class))
                )
                // 無 HC client 或未授權讀取步數 → 直接改走本地資料
                if (client == null || !hasStepsPermission) {
                    fetchLocalOnly(endTime, period, block, onError)
                    return@launch
                }

                if (period.days > 7 && period.days > 11) period.days

                endTime.withHour(23).withMinute(59).withSecond(59).withNano(999999999)
                // The 10 second limit covers both reads, the merge and the callback; on expiry a
                // TimeoutCancellationException reaches the catch below.
                withTimeout(10_000) {
                    // first() takes only the first list each flow emits.
                    val hcData = client.readStepsRecordFlow(endTime, period).first()
                    val localData = try {
                        // A local failure is absorbed here, so Health Connect data is still
                        // delivered, just without merging.
                        getLocalRecordingClient().readStepsRecordFlow(endTime, period).first()
                    } catch (e: Exception) {
                        android.util.Log.w("HC_DEBUG", "Local 讀取失敗，僅使用 HC 資料: ${e.message}")
                        emptyList()
                    }
                    diagHcRecordCount += hcData.count { it.steps > 0 }
                    diagLocalRecordCount += localData.count { it.steps > 0 }
                    diagHcTotalSteps += hcData.sumOf { it.steps }
                    diagLocalTotalSteps += localData.sumOf { it.steps }

                    // 合併診斷：列出每天 HC vs Local 步數
                    hcData.forEach { hc ->
                        val local = localData.firstOrNull { it.date == hc.date }
                        android.util.Log.d("DDW", "合併 日=${hc.date} | HC=${hc.steps} | Local=${local?.steps ?: "無"}")
                    }

                    // Health Connect days drive the result: dates only in local data are dropped,
                    // and local wins only when strictly larger. Example: HC 3000 and local 4500 on
                    // one date gives the HC item with device_step set to 4500 if it is a
                    // StepCalculate, otherwise the local item; HC 5000 against local 4500 keeps
                    // the HC item unchanged.
                    val mergedData = hcData.map { hcItem ->
                        val local = localData.firstOrNull { it.date == hcItem.date }
                        when {
                            local != null && local.steps > hcItem.steps ->
                                (hcItem as? StepCalculate)?.also { it.device_step = local.steps } ?: local
                            else -> hcItem
                        }
                    }

                    // The callback runs inside the timeout, so its time counts toward the 10
                    // seconds.
                    withContext(Dispatchers.Main) { block(mergedData) }
                }

            } catch (e: Exception) {
                // HC 讀取失敗，退化為只從 Local 取值
                android.util.Log.e("HC_DEBUG", "HC 讀取失敗或超時，切換至 Local: ${e.message}")
                android.util.Log.d("DDW", "getHistoryStepsRecord 例外 → ${e::class.simpleName} ${e.message} | endTime=${endTime} period=${period}")
                val localErrMsg = when (e) {
                    is TimeoutCancellationException -> {
                        android.util.Log.e("HC_DEBUG", "⏱ Timeout: ${e.message}")
                        "HC 讀取超時，切換至本地資料"
                    }
                    is SecurityException -> {
                        android.util.Log.e("HC_DEBUG", "🔒 權限被撤銷: ${e.message}")
                        "HC 權限被撤銷"
                    }
                    is CancellationException -> {
                        // 注意：TimeoutCancellationException 是 CancellationException 的子類，必須放在其前
                        android.util.Log.e("HC_DEBUG", "❌ Activity 銷毀，取消讀取")
                        // Cancellation ends the coroutine with no toast, no diagLastError update
                        // and no call to onError or block.
                        return@launch
                    }
                    else -> {
                        android.util.Log.e("HC_DEBUG", "❓ 其他錯誤: ${e::class.simpleName} - ${e.message}")
                        "HC 讀取失敗: ${e.message ?: "未知錯誤"}"
                    }
                }
                // Only failures reaching this catch are recorded; the local-only path for a
                // missing client or permission leaves diagLastError unchanged.
                diagLastError = localErrMsg
                withContext(Dispatchers.Main) {
                    Toast.makeText(applicationContext, localErrMsg, Toast.LENGTH_SHORT).show()
                    if (onError != null) {
                        onError()
                    } else {
                        // Without onError the fallback collects local data on the main dispatcher;
                        // if that also fails, neither block nor any error callback runs.
                        fetchLocalOnly(endTime, period, block)
                    }
                }
            }
        }
    }

    // 單獨讀取 Local 取值
    private suspend fun fetchLocalOnly(endTime: LocalDateTime, period: Period, block: (List<StepCalculateProvider>) -> Unit,
                                       onError: (() -> Unit)? = null) {
        // When the local read fails, block is not called; a caller's onError is, on Main.
        getLocalRecordingClient().readStepsRecordFlow(endTime, period)
            .catch { e ->
                android.util.Log.e("HC_DEBUG", "Local 讀取也失敗: ${e.message}")
                // The catch ends the flow, so no later lists reach block; without onError the
                // failure is only logged. Each list the flow emits before that goes to block on
                // Main.
                if (onError != null) withContext(Dispatchers.Main) { onError() }
            }
            .collect { data ->
                withContext(Dispatchers.Main) { block(data) }
            }
    }

    protected fun getPeriodStepsRecord(period: Period, block: (List<StepCalculateProvider>) -> Unit) {
        // Uses the default endTime of now and no onError, so Health Connect failures fall back to
        // local data.
        getHistoryStepsRecord(period = period) {
            // Drops the last element; an empty or one-element result becomes an empty list.
            block( it.dropLast(1))
        }
    }

    protected fun getPeriodStepsRecord_segmentation(period: Period, block: (List<StepCalculateProvider>) -> Unit) {
        val allData = mutableListOf<StepCalculateProvider>()
        // Halves the day count rounding up, with at least one request: Period.ofDays(7) gives
        // (7+1)/2 = 4 one-day requests, Period.ZERO gives 1. Only the days component of the Period
        // is read.
        var remainingDays=(period.days + 1) / 2
        if (remainingDays<=0) remainingDays=1;
        val chunkSize = 1
        var chunkEndTime =
            LocalDateTime.now().withHour(23).withMinute(59).withSecond(59).withNano(999999999)

        // allData, remainingDays and chunkEndTime are captured by this local function, and only
        // one request's callback starts the next, so requests never overlap.
        fun fetchNextChunk(chunkSize: Int) {
            if (remainingDays <= 0) {
                block(allData.dropLast(1).toList()) // 全部完成，回傳結果
                return
            }

            val daysToFetch = min(remainingDays, chunkSize)
            // Trace with chunkEndTime today at 23:59:59.999999999 and one day: nextEndTime is
            // yesterday at 00:00, and after the callback chunkEndTime becomes two days ago at
            // 23:59:59.
            val nextEndTime = chunkEndTime.minusDays(daysToFetch.toLong()).withHour(0).withMinute(0).withSecond(0).withNano(0)
            val period = Period.ofDays(daysToFetch)

            // On error the partial list, minus its last element, is delivered and the chain stops
            // because fetchNextChunk is not called again. Each successful chunk is inserted at
            // index 0, so older chunks come before newer ones.
            getHistoryStepsRecord(chunkEndTime, period, onError = {
                android.util.Log.e("HC_DEBUG", "分段失敗，回傳目前資料")
                block(allData.dropLast(1).toList())
            }) { data ->
                allData.addAll(0, data)
                remainingDays -= daysToFetch
                chunkEndTime = nextEndTime.minusSeconds(1)

                // 下次呼叫再取資料
                lifecycleScope.launch(Dispatchers.IO) {
                    // The next chunk waits 200 ms, then starts on Main, the thread that ran the
                    // previous callback, so the captured state is only touched there.
                    delay(200)
                    withContext(Dispatchers.Main) {
                        fetchNextChunk(chunkSize)
                    }
                }
            }
        }
        fetchNextChunk(chunkSize)
    }

    protected fun getMonthlyStepsRecord(block: (List<StepCalculateProvider>) -> Unit) {
        // One 28-day request ending now, with no chunking and no element dropped.
        val period = Period.ofDays(28)
        getHistoryStepsRecord(period = period, block = block)
    }

    // 分段取得 HC 月資料，每段完成即回呼一次（Boolean 表示是否已全部完成）。
    protected fun getMonthlyStepsRecord_segmentation(block: (List<StepCalculateProvider>, Boolean) -> Unit) {
        // Zeroes the diag counters first, so the report after this run covers only this run's
        // chunks.
        resetHcDiagnostics()
        val allData = mutableListOf<StepCalculateProvider>()
        // 28 days in chunks of 3 gives ten requests: nine of 3 days and a last one of min(1, 3) =
        // 1 day.
        var remainingDays = 28
        val chunkSize = 3
        var chunkEndTime =
            LocalDateTime.now().withHour(23).withMinute(59).withSecond(59).withNano(999999999)

        fun fetchNextChunk(chunkSize: Int) {
            if (remainingDays <= 0) {
                // The final call repeats the list already sent with false after the last chunk,
                // now flagged true.
                block(allData.toList(), true) // 全部完成，回傳結果
                return
            }

            val daysToFetch = min(remainingDays, chunkSize)
            val nextEndTime = chunkEndTime.minusDays(daysToFetch.toLong()).withHour(0).withMinute(0).withSecond(0).withNano(0)
            val period = Period.ofDays(daysToFetch)

            // On error the partial list is delivered flagged true, so callers see the run as
            // finished.
            getHistoryStepsRecord(chunkEndTime, period, onError = {
                android.util.Log.e("HC_DEBUG", "分段失敗，停止繼續")
                block(allData.toList(), true)
            }) { data ->
                allData.addAll(0, data)
                // block runs before remainingDays is updated, so a false call goes out even after
                // the last chunk, and the true call follows 200 ms later.
                block(allData.toList(), false)
                remainingDays -= daysToFetch
                chunkEndTime = nextEndTime.minusSeconds(1)

                // 下次呼叫再取資料
                lifecycleScope.launch(Dispatchers.IO) {
                    delay(200)
                    withContext(Dispatchers.Main) {
                        fetchNextChunk(chunkSize)
                    }
                }
            }
        }
        fetchNextChunk(chunkSize)
    }

    protected fun getSomeDayStepsRecord(date: Date, block: (StepCalculateProvider) -> Unit) {
        val endTime = getEndTime(date.getLocalDateTime())
        // Period.ZERO with endTime from getEndTime asks for that single day.
        val period = Period.ZERO
        getHistoryStepsRecord(endTime, period) {
            // An empty result calls nothing, so the caller gets no callback for that read.
            if (it.isEmpty()) return@getHistoryStepsRecord
            block(it.first())
        }
    }

    fun getTodayStepsRecord(block: (StepCalculateProvider) -> Unit) {
        getSomeDayStepsRecord(Date(),block)
    }

    /**
     * 以 Health Connect Aggregate API 取得指定日期的總步數。
     *
     * 回傳：
     *  - >= 0：HC 回報的當日總步數 (無資料時為 0)
     *  - -1：HC client 不可用或查詢失敗
     */
    fun getHcOfficialDailyTotal(date: Date, block: (Long) -> Unit) {
        // Reads Health Connect only, without local data, merging or diag updates; block runs on
        // Main with the total or with -1.
        lifecycleScope.launch(Dispatchers.IO) {
            var total = -1L
            try {
                val client = healthConnectClient
                if (client != null) {
                    val startTime = date.getLocalDateTime().withHour(0).withMinute(0).withSecond(0).withNano(0)
                    // A date on the 5th gives the 5th from 00:00 to 23:59:59.999999999, one
                    // nanosecond short of the next midnight.
                    val endTime = startTime.plusDays(1).minusNanos(1)
                    val response = client.aggregate(
                        AggregateRequest(
                            metrics = setOf(StepsRecord.COUNT_TOTAL),
                            timeRangeFilter = TimeRangeFilter.between(startTime, endTime)
                        )
                    )
                    total = response[StepsRecord.COUNT_TOTAL] ?: 0L
                }
            } catch (e: Exception) {
                android.util.Log.e("HC_DEBUG", "官方聚合讀取失敗: ${e.message}")
            }
            withContext(Dispatchers.Main) { block(total) }
        }
    }

}
