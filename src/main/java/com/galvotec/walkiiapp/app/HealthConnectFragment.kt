/*
 * Lets fragments ask for today's step record through the hosting HealthConnectActivity; under any
 * other host the block is never called.
 */
package com.galvotec.walkiiapp.app

import androidx.fragment.app.Fragment

import com.galvotec.walkiiapp.data.StepCalculateProvider

open class HealthConnectFragment: Fragment() {
    protected fun getTodayStepsRecord(block: (item: StepCalculateProvider) -> Unit) {
        (activity as? HealthConnectActivity)?.getTodayStepsRecord(block)
    }
}
