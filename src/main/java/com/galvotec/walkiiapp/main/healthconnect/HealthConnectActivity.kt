/*
 * Lists the past day of Health Connect step records. onCreate sets up the layout, back button and
 * adapter, then passes this activity to HealthConnectManager. Each onResume asks the manager for
 * the last day's records when permission is granted. Records return through getStepsRecord, which
 * maps them to HealthConnectStepRecord, toggles an empty-list label and submits them to
 * HealthConnectAdapter.
 */
package com.galvotec.walkiiapp.main.healthconnect

import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.health.connect.client.records.StepsRecord
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.galvotec.walkiiapp.R
import java.time.Instant
import java.util.Date
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.launch

class HealthConnectActivity : AppCompatActivity(), HealthConnectManager.HealthConnectManagerDelegate {

    private val healthConnectManager = HealthConnectManager(this)
    private val adapter = HealthConnectAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_health_connect)

        setActionBar()
        setList()
        healthConnectManager.initialHealthConnectClient(this)
    }

    override fun onResume() {
        super.onResume()

        // Runs on every resume, so returning to the screen reloads the data; nothing is read if
        // isGranted returns false.
        lifecycleScope.launch {
            if(healthConnectManager.isGranted()) {
                val now = Instant.now()
                // One day becomes 86400 seconds, giving a window from now minus 86400 s up to now.
                healthConnectManager.readRecords(now.minusSeconds(1.toDuration(DurationUnit.DAYS).toLong(DurationUnit.SECONDS)), now)
            }
        }
    }

    /**
     * Implementation of getting step record.
     */
    override fun getStepsRecord(stepsRecord: List<StepsRecord>) {
        stepsRecord.forEach { record ->
            Log.i(TAG, "Record: $record")
        }

        val transferredRecords = transformTo(stepsRecord)
        setNoRecordVisibility(transferredRecords)
        adapter.submitList(transferredRecords)
    }

    /**
     * The view lookup sits inside the lambda, so it runs at each call, after setContentView, not
     * when the field is initialised.
     */
    private val setNoRecordVisibility : (List<HealthConnectStepRecord>) -> Unit = { record ->
        val noRecord = findViewById<TextView>(android.R.id.text1)
        noRecord.visibility = if (record.isEmpty()) {
            TextView.VISIBLE
        } else {
            TextView.GONE
        }
    }

    /**
     * Keeps the metadata id as the row key, startTime as the date and the Long count as an Int;
     * the end time is dropped.
     */
    private fun transformTo(stepsRecords : List<StepsRecord>) : List<HealthConnectStepRecord> {
        return stepsRecords.map { record ->
            HealthConnectStepRecord(record.metadata.id).apply {
                date = Date.from(record.startTime)
                device_step = record.count.toInt()
            }
        }
    }

    private fun setActionBar() {
        supportActionBar?.hide()
        findViewById<Button>(R.id.btn_health_connect_back).setOnClickListener {
            finish()
        }
    }

    private fun setList() {
        findViewById<RecyclerView>(android.R.id.list).adapter = adapter
    }

    companion object {
        private val TAG : String by lazy { HealthConnectActivity::class.java.simpleName }
    }
}
