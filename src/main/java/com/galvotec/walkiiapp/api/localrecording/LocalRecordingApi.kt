/*
 * Reads step counts kept by the Fitness local recording client and turns each day's summed step
 * deltas into a StepCalculateLocalRecording. readStepsRecordFlow is the public entry point; it
 * wraps the recursive suspend reader in a flow that emits one list when collected. The reader
 * walks backwards from endTime one day per call until the period is used up. dumpDataSet logs a
 * data set's points field by field.
 */
package com.galvotec.walkiiapp.api.localrecording

import android.util.Log
import com.google.android.gms.fitness.LocalRecordingClient
import com.google.android.gms.fitness.data.LocalDataSet
import com.google.android.gms.fitness.data.LocalDataType
import com.google.android.gms.fitness.data.LocalField
import com.google.android.gms.fitness.request.LocalDataReadRequest
import com.galvotec.walkiiapp.data.StepCalculateLocalRecording
import com.galvotec.walkiiapp.data.StepCalculateProvider
import com.galvotec.walkiiapp.getStartTime
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.tasks.await
import java.time.LocalDateTime
import java.time.Period
import java.time.ZoneId
import java.util.Date
import java.util.concurrent.TimeUnit

// Reads one day per call and recurses into the previous days until the period is used up.
private suspend fun readStepsRecord(
    localRecordingClient: LocalRecordingClient,
    endTime: LocalDateTime,
    period: Period): List<StepCalculateProvider> {
    // A period with a negative unit, such as P-1D, ends the walk with no entries, while P0D still
    // reads the single day that ends at endTime.
    if(period.isNegative)
        return emptyList()

    val start = endTime.getStartTime()
    val request = LocalDataReadRequest.Builder()
        .read(LocalDataType.TYPE_STEP_COUNT_DELTA)
        .setTimeRange(start.atZone(ZoneId.systemDefault()).toEpochSecond(),endTime.atZone(ZoneId.systemDefault()).toEpochSecond(), TimeUnit.SECONDS)
        .build()
    // Suspends until the Play services task completes; a failed task throws out of the whole
    // recursion, so no partial list comes back.
    val response = localRecordingClient.readData(request).await()
    val dataSet = response.getDataSet(LocalDataType.TYPE_STEP_COUNT_DELTA)
    return StepCalculateLocalRecording(dataSet).let {
        it.date = Date.from(start.atZone(ZoneId.systemDefault()).toInstant())
        it.device_step = dataSet.getDataSetSum()
        if(period.isZero) {
            listOf(it)
        } else {
            // For P2D this reads three days: the P0D call returns one item and each outer call
            // appends its own item after it, so the list runs oldest first and the day of endTime
            // comes last.
            readStepsRecord(
                localRecordingClient = localRecordingClient,
                endTime = endTime.minusDays(1).withHour(23).withMinute(59).withSecond(59),
                period = period.minusDays(1)
            ) + listOf(it)
        }
    }
}

private fun LocalDataSet.getDataSetSum(): Int {
    var datasetSum =0
    this.dataPoints.forEach{
        // An empty data set sums to 0; each point's step field is added as an Int.
        datasetSum += it.getValue(LocalField.FIELD_STEPS).asInt()
    }
    return datasetSum
}

fun LocalRecordingClient.readStepsRecordFlow(
    endTime: LocalDateTime,
    period: Period): Flow<List<StepCalculateProvider>> = flow {
    // Nothing is read until the flow is collected, and each collection reads every day again.
    emit(readStepsRecord( localRecordingClient = this@readStepsRecordFlow,
        endTime = endTime,
        period = period))
}


private fun dumpDataSet(dataSet: LocalDataSet) {
    with({}::class.simpleName) {
        Log.i(this, "Data returned for Data type: ${dataSet.dataType.name}")
        for (dp in dataSet.dataPoints) {
            Log.i(this,"Data point:")
            Log.i(this,"\tType: ${dp.dataType.name}")
            Log.i(this,"\tStart: ${dp.getStartTime(TimeUnit.HOURS)}")
            Log.i(this,"\tEnd: ${dp.getEndTime(TimeUnit.HOURS)}")
            for (field in dp.dataType.fields) {
                Log.i(this,"\tLocalField: ${field.name} LocalValue: ${dp.getValue(field)}")
            }
        }
    }

}
