/*
 * Adapts a locally recorded LocalDataSet to the step provider contract, turning each data point
 * into a detail entry or a start-time and step pair. It keeps no state of its own: each method
 * reads localDataSet.dataPoints again. The sync, manual and bug-list sums are fixed at zero, since
 * these points carry no origin package or recording method. The day total comes from the inherited
 * device_step.
 */
package com.galvotec.walkiiapp.data

import com.google.android.gms.fitness.data.LocalDataPoint
import com.google.android.gms.fitness.data.LocalDataSet
import com.google.android.gms.fitness.data.LocalField
import com.galvotec.walkiiapp.com.runii.walkii.bean.StepCalculate
import com.galvotec.walkiiapp.com.runii.walkii.bean.Walkinginfodetail
import com.galvotec.walkiiapp.com.runii.walkii.bean.Walkinginfodetailid
import java.util.Date
import java.util.concurrent.TimeUnit

data class StepCalculateLocalRecording (private val localDataSet: LocalDataSet):
    StepCalculate(), StepCalculateProvider {

    /**
     * Gives the inherited device_step rather than a sum over the data points.
     */
    override val steps: Int
        get() = device_step



    override fun getWalkingInfoDetailList(): ArrayList<Walkinginfodetail> {
        val dataPoints: MutableList<LocalDataPoint> = localDataSet.dataPoints
        val walkingInfoDetailList = ArrayList<Walkinginfodetail>()
        dataPoints.forEach { datapoint ->
            val walkingInfoDetail = Walkinginfodetail()
            // Start and end times are read in milliseconds so they can go straight into the
            // Date(Long) constructor.
            walkingInfoDetail.id = Walkinginfodetailid(0,Date(datapoint.getStartTime(TimeUnit.MILLISECONDS)))
            walkingInfoDetail.steps= datapoint.getValue(LocalField.FIELD_STEPS).asInt()
            walkingInfoDetail.endingTime = Date(datapoint.getEndTime(TimeUnit.MILLISECONDS))
            // Every local point is tagged with the same fixed source, unlike the Health Connect
            // version, which uses the origin package.
            walkingInfoDetail.source = "local_device"
            walkingInfoDetailList.add(walkingInfoDetail)
        }
        return walkingInfoDetailList
    }

    /**
     * 取得每小時的步數數據
     * 如果 dataPoints 為空, 會回傳空清單
     */
    override fun getDataByHour(): List<Pair<Date, Int>> {
        val dataPoints: MutableList<LocalDataPoint> = localDataSet.dataPoints

        // One pair per data point, in data set order, with no hourly aggregation.
        return dataPoints.map { datapoint ->
            Pair(Date(datapoint.getStartTime(TimeUnit.MILLISECONDS)), datapoint.getValue(LocalField.FIELD_STEPS).asInt())
        }
    }

    /**
     * This constant 0, and the two that follow, match the interface defaults.
     */
    override fun getSyncAppSteps(): Int {
        return 0
    }

    override fun getUserInputSteps(): Int {
        return 0
    }

    override fun getErrSourceSteps(): Int{
        return 0

    }


}
