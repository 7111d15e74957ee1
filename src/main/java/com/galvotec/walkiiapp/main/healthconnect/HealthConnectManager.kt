/*
 * Connects the app to Health Connect for step counts: it checks whether the provider SDK is
 * usable, sends the user to the store when the provider needs an update, and requests read and
 * write permission for steps. initialHealthConnectClient must run first with the hosting activity.
 * When the SDK is available it launches the permission request and, if the activity implements the
 * nested delegate interface, stores it as the receiver of read results. readRecords queries steps
 * in a time window and hands the records to that delegate rather than returning them. isGranted
 * compares the granted set with PERMISSIONS, and the Future variants wrap isGranted and
 * readRecords in CompletableFutures on the IO dispatcher for callers that cannot suspend.
 */
package com.galvotec.walkiiapp.main.healthconnect

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.PermissionController
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import java.time.Instant
import java.time.ZoneOffset
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.future.future

class HealthConnectManager(val context: Context) {

    companion object {
        private val TAG by lazy { "HealthConnectManager" }
        /**
         * Holds both the read and the write step permissions, and every grant check requires the
         * whole set, so adding or removing one changes what counts as granted.
         */
        val PERMISSIONS by lazy {
            setOf(
                HealthPermission.getReadPermission(StepsRecord::class),
                HealthPermission.getWritePermission(StepsRecord::class)
            )
        }
        val REQUEST_PERMISSION_ACTIVITY_CONTRACT by lazy { PermissionController.createRequestPermissionResultContract() }
    }

    private lateinit var delegate: HealthConnectManagerDelegate

    /**
     * The returned lambda ignores the client passed to it. Only calling the lambda registers the
     * result contract on the activity and launches the request, and the callback only logs whether
     * every permission in PERMISSIONS was granted.
     */
    fun requestPermissions(activity: AppCompatActivity): (HealthConnectClient) -> Unit {
        return {
            activity.registerForActivityResult(REQUEST_PERMISSION_ACTIVITY_CONTRACT) {
                if (it.containsAll(PERMISSIONS)) {
                    Log.i(TAG, "Permissions successfully granted.")
                } else {
                    Log.i(TAG, "Lack of required permissions.")
                }
            }.launch(PERMISSIONS)
        }
    }

    fun initialHealthConnectClient(activity: AppCompatActivity) {
        when (HealthConnectClient.getSdkStatus(context, "com.google.android.apps.healthdata")) {
            // When the SDK unavailable
            HealthConnectClient.SDK_UNAVAILABLE -> {
                // No viable integration with Health Connect.
                Log.i(TAG, "Early return as there is no viable integration.")
            }

            // When the SDK unavailable provider update is required
            HealthConnectClient.SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED -> {
                // Update Health Connect on the Play Store.
                val intent = Intent(Intent.ACTION_VIEW).apply {
                    setPackage("com.android.vending")
                    data = Uri.parse("market://details?id=com.google.android.apps.healthdata&url=healthconnect%3A%2F%2Fonboarding")
                    putExtra("overlay", true)
                    putExtra("callerId", context.packageName)
                }
                context.startActivity(intent)
            }

            // When SDK available, initial Health Connect
            HealthConnectClient.SDK_AVAILABLE -> {
                HealthConnectClient.getOrCreate(context).also {
                    requestPermissions(activity)(it)
                    // The delegate is set only here, so readRecords needs an earlier call with an
                    // activity that implements the delegate interface, or the lateinit access
                    // fails.
                    if (activity is HealthConnectManagerDelegate) {
                        delegate = activity
                    }
                }
            }
        }
    }

    suspend fun readRecords(
        startTime: Instant,
        endTime: Instant
    ) {
        // Check available and permission in {@initialHealthConnectClient}
        val healthConnectClient: HealthConnectClient = HealthConnectClient.getOrCreate(context)
        val readRequest = ReadRecordsRequest(
            recordType = StepsRecord::class,
            timeRangeFilter = TimeRangeFilter.between(startTime = startTime, endTime = endTime)
        )
        val stepsResponse = healthConnectClient.readRecords(readRequest)
        delegate.getStepsRecord(stepsResponse.records)
    }

    private suspend fun insertSteps(healthConnectClient: HealthConnectClient) {
        try {
            // Inserts one record covering the last 300 seconds in UTC, with a count from 0 to 999
            // because Math.random() is always below 1. Failures are logged, not rethrown.
            healthConnectClient.insertRecords(
                listOf(
                    StepsRecord(
                        startTime = Instant.now().minusSeconds(300),
                        startZoneOffset = ZoneOffset.UTC,
                        endTime = Instant.now(),
                        endZoneOffset = ZoneOffset.UTC,
                        count = (Math.random() * 1000).toLong(),
                        metadata = Metadata.unknownRecordingMethod()
                    )
                )
            )
            Log.d("WH", "===insert successfully")
        } catch (e: Exception) {
            Log.w("WH", e)
        }
    }

    suspend fun isGranted(): Boolean {
        val healthConnectClient = HealthConnectClient.getOrCreate(context)
        val granted = healthConnectClient.permissionController.getGrantedPermissions()
        return granted.containsAll(PERMISSIONS)
    }

    fun isGrantedFuture() =
        CoroutineScope(Dispatchers.IO).future {
            isGranted()
        }

    /**
     * The future completes with Unit, and the records reach the caller only through the delegate.
     */
    fun readRecordsFuture(startTime: Instant, endTime: Instant) =
        CoroutineScope(Dispatchers.IO).future {
            readRecords(startTime, endTime)
        }

    interface HealthConnectManagerDelegate {
        fun getStepsRecord(stepsRecord: List<StepsRecord>)
    }

}
