package com.galvotec.walkiiapp.data

import com.galvotec.walkiiapp.com.runii.walkii.bean.Walkinginfodetail
import java.util.Date

/**
 * Common contract for the Health Connect and local recording step sources.
 */
interface StepCalculateProvider {
    fun getSteps(): Int
    fun getDate(): Date
    fun getWalkingInfoDetailList(): ArrayList<Walkinginfodetail>
    fun getSyncAppSteps(): Int
    fun getErrSourceSteps(): Int
    fun getUserInputSteps(): Int
    fun getDataByHour(): List<Pair<Date, Int>>
}
