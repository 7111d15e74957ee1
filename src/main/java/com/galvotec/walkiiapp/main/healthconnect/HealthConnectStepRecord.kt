/*
 * Extends StepCalculate with a string id, which alone drives data-class equality.
 */
package com.galvotec.walkiiapp.main.healthconnect

import com.galvotec.walkiiapp.com.runii.walkii.bean.StepCalculate

data class HealthConnectStepRecord(
    val id: String
) : StepCalculate()
