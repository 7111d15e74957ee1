/*
 * Turns a list of Health Connect step records into the shapes the step provider contract asks for:
 * one detail entry per record, start-time and count pairs, and step sums filtered by origin
 * package, manual entry or bug-list membership. Each method reads the same immutable record list
 * independently, so calls can come in any order and an empty list yields empty lists and zero
 * sums. The reported day total comes from the inherited device_step, not from these records.
 */
package com.galvotec.walkiiapp.data

import android.util.Log
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.metadata.Metadata.Companion.RECORDING_METHOD_MANUAL_ENTRY
import com.galvotec.walkiiapp.com.rinnii.walk.tool.ParaData
import com.galvotec.walkiiapp.com.runii.walkii.bean.StepCalculate
import com.galvotec.walkiiapp.com.runii.walkii.bean.Walkinginfodetail
import com.galvotec.walkiiapp.com.runii.walkii.bean.Walkinginfodetailid
import java.util.Date

data class StepCalculateHealthConnect (private val stepsRecordList: List<StepsRecord>):
    StepCalculate(), StepCalculateProvider {
    /**
     * Returns the inherited device_step value, which nothing in this class computes from
     * stepsRecordList.
     */
    override val steps: Int
        get() = device_step


    override fun getWalkingInfoDetailList(): ArrayList<Walkinginfodetail> {
        // Details keep the order of stepsRecordList, with one entry per record and no merging of
        // overlapping records.
        val walkingInfoDetailList = ArrayList<Walkinginfodetail>()
        stepsRecordList.forEach { stepsRecord ->
            val walkingInfoDetail = Walkinginfodetail()
            // Every detail gets 0 as the first id component and the record start instant,
            // converted to Date, as the second.
            walkingInfoDetail.id = Walkinginfodetailid(0,Date.from(stepsRecord.startTime))
            walkingInfoDetail.steps=stepsRecord.count.toInt()
            walkingInfoDetail.endingTime = Date.from(stepsRecord.endTime)
            // The bug-list check wins over the recording method. A manual record from a bug-listed
            // package keeps its package name, while a manual record from any other package becomes
            // "user input".
            walkingInfoDetail.source = if(ParaData.isBugList(stepsRecord.metadata.dataOrigin.packageName))
            {stepsRecord.metadata.dataOrigin.packageName }else {
                // Any recording method other than manual entry keeps the origin package name.
                if (stepsRecord.metadata.recordingMethod == RECORDING_METHOD_MANUAL_ENTRY)  "user input"
                else stepsRecord.metadata.dataOrigin.packageName
            }
            walkingInfoDetailList.add(walkingInfoDetail)
        }
        return walkingInfoDetailList
    }
    /**
     * 印出每一筆 StepsRecord 的來源 APP package、recordingMethod、時間與步數。
     * 包含 recordingMethod 說明（0=UNKNOWN, 1=ACTIVE, 2=AUTO, 3=MANUAL）。
     */
    fun debugDumpSources(tag: String = "DDW") {
        // Recording methods missing from this map are logged as their plain number through the ?:
        // fallback.
        val methodName = mapOf(
            0 to "UNKNOWN",
            1 to "ACTIVE",
            2 to "AUTO",
            3 to "MANUAL"
        )
        Log.d(tag, "===== HC 原始紀錄 共 ${stepsRecordList.size} 筆，採用步數 device_step=$device_step =====")

        // 依來源 package 分組統計
        val byPackage = stepsRecordList.groupBy { it.metadata.dataOrigin.packageName }
        // Each source package logs one summary line with its record count, its step total and how
        // many records it has for each recording method.
        byPackage.forEach { (pkg, records) ->
            val summary = records.groupingBy {
                methodName[it.metadata.recordingMethod] ?: it.metadata.recordingMethod.toString()
            }.eachCount()
            val totalSteps = records.sumOf { it.count }
            Log.d(tag, "來源=$pkg | 筆數=${records.size} | 步數合計=$totalSteps | recordingMethod=$summary")
        }

        // 逐筆輸出
        stepsRecordList.sortedBy { it.startTime }.forEach { record ->
            val method = methodName[record.metadata.recordingMethod]
                ?: record.metadata.recordingMethod.toString()
            Log.d(
                tag,
                "  ${record.metadata.dataOrigin.packageName} | " +
                        "${record.startTime} ~ ${record.endTime} | " +
                        "${record.count} 步 | $method"
            )
        }
    }
    /**
     * 取得每小時的步數數據。
     */
    override fun getDataByHour(): List<Pair<Date, Int>> {
        // Gives one pair per record, its start time and count, with no grouping into hour buckets
        // here, so several records inside one hour stay separate.
        return stepsRecordList.map { record ->
            Pair(Date.from(record.startTime), record.count.toInt())
        }
    }
    /**
     * Only records from this one package are counted. With no match the sum is 0, and it is summed
     * as Long before narrowing to Int.
     */
    override fun getSyncAppSteps(): Int {
        return stepsRecordList
            .filter { it.metadata.dataOrigin.packageName == "nl.appyhapps.healthsync" }
            .sumOf { it.count }
            .toInt()
    }

    /**
     * Filters on recording method alone, whatever the package. A manual record from a bug-listed
     * package is therefore counted here and in getErrSourceSteps, even though its detail source is
     * the package name.
     */
    override fun getUserInputSteps(): Int {
        return stepsRecordList
            .filter { it.metadata.recordingMethod == RECORDING_METHOD_MANUAL_ENTRY }
            .sumOf { it.count }
            .toInt()
    }

    /**
     * Sums every record whose origin package ParaData.isBugList accepts, regardless of recording
     * method.
     */
    override fun getErrSourceSteps(): Int{
        return stepsRecordList
            .filter { ParaData.isBugList(it.metadata.dataOrigin.packageName)}
            .sumOf { it.count }
            .toInt()
    }
}
