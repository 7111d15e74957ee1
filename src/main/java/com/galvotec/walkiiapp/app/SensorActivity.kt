/*
 * Serves as a base activity that counts steps from the device's step detector sensor and exposes
 * the total to subclasses through sensorStep. On creation it asks for the activity recognition
 * permission if it is not yet granted, and it only logs the answer. Subclasses call sensorStart to
 * register this activity as the listener and sensorPause to stop it. onPause also unregisters, so
 * listening has to be started again after each resume. Each detector event adds its value to a
 * running total that is never reset while the instance lives.
 */
package com.galvotec.walkiiapp.app

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Bundle
import android.util.Log
import androidx.activity.result.contract.ActivityResultContracts

import com.galvotec.walkiiapp.base.BaseActivity

abstract class SensorActivity : BaseActivity(), SensorEventListener {
    companion object {
        private val TAG by lazy { this::class.simpleName }
    }

    private var _sensorStep = 0
    protected val sensorStep: Int
        get() = _sensorStep

    private fun getSensorManager(): SensorManager =
        getSystemService(Context.SENSOR_SERVICE) as SensorManager

    private fun getSensor() = getSensorManager().getDefaultSensor(Sensor.TYPE_STEP_DETECTOR)

    /**
     * This is set up in a field initializer because activity result launchers must be registered
     * before the activity reaches the started state.
     */
    private val resultLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
        Log.i(TAG, "Is the permission granted? $isGranted")
    }

    private fun requestPermissionIfNeeded() {
        if (checkSelfPermission(
                Manifest.permission.ACTIVITY_RECOGNITION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            Log.i(TAG, "The permission is granted.")
        } else {
            resultLauncher.launch(Manifest.permission.ACTIVITY_RECOGNITION)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestPermissionIfNeeded()
    }

    override fun onPause() {
        super.onPause()
        getSensorManager().unregisterListener(this)
    }

    override fun onSensorChanged(event: SensorEvent?) {
        Log.i(TAG, "sensor event: ${event?.values?.first()}")
        event?.apply {
            // A step detector event reports 1.0 for each detected step, so each event adds one.
            _sensorStep += this.values.first().toInt()
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
        Log.i(TAG, "sensor: ${sensor}, $accuracy")
    }

    /**
     * Returns false when registration fails, for instance when getDefaultSensor finds no step
     * detector and passes null.
     */
    protected fun sensorStart(): Boolean
        = getSensorManager().registerListener(this, getSensor(), SensorManager.SENSOR_DELAY_UI)

    protected fun sensorPause() {
        getSensorManager().unregisterListener(this)
    }

}
