package com.galvotec.walkiiapp.data

import com.galvotec.walkiiapp.com.runii.walkii.bean.Walkinginfodetail
import java.util.Date

/**
 * Common contract for the Health Connect and local recording step sources. A plain StepCalculate
 * (a day total without records) has no details, by hour or by source.
 */
interface StepCalculateProvider {
    val steps: Int
    var date: Date
    fun getWalkingInfoDetailList(): ArrayList<Walkinginfodetail> = ArrayList()
    fun getSyncAppSteps(): Int = 0
    fun getErrSourceSteps(): Int = 0
    fun getUserInputSteps(): Int = 0
    fun getDataByHour(): List<Pair<Date, Int>> = emptyList()
}
