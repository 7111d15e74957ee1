/*
 * Renders HealthConnectStepRecord rows for the history list. ListAdapter diffs each submitted list
 * through ITEM_CALLBACK, matching rows by id and rebinding only the rows that changed. Each new
 * row inflates list_history, and bind fills its date, step, kcal and distance text.
 */
package com.galvotec.walkiiapp.main.healthconnect

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.galvotec.walkiiapp.R
import com.galvotec.walkiiapp.com.rinnii.walk.tool.GMTTransfer

class HealthConnectAdapter() :
    ListAdapter<HealthConnectStepRecord, RecyclerView.ViewHolder>(ITEM_CALLBACK) {

    /**
     * Inflates without attaching to the parent, because RecyclerView attaches the row itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.list_history, parent, false)
        return ViewHolder(view)
    }

    /**
     * The cast holds because onCreateViewHolder only ever creates this ViewHolder.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as ViewHolder).bind(getItem(position))
    }

    inner class ViewHolder(
        itemView: View
    ) : RecyclerView.ViewHolder(itemView) {

        /**
         * Views are looked up on each bind instead of being kept in the holder. Kcal and distance
         * come from the record's own methods, and the date comes from GMTTransfer.
         */
        fun bind(stepRecord: HealthConnectStepRecord) {
            val date = itemView.findViewById<TextView>(R.id.date)
            val step = itemView.findViewById<TextView>(R.id.step)
            val kcal = itemView.findViewById<TextView>(R.id.kcal)
            val dist = itemView.findViewById<TextView>(R.id.dist)

            date.text = GMTTransfer().showDatewithyyyymmdd(stepRecord.date)
            step.text = stepRecord.device_step.toString()
            kcal.text = stepRecord.getdeviceKcal().toString()
            dist.text = stepRecord.getdeviceDist().toString()
        }
    }

    companion object {
        val ITEM_CALLBACK : DiffUtil.ItemCallback<HealthConnectStepRecord> = object : DiffUtil.ItemCallback<HealthConnectStepRecord>() {
            override fun areItemsTheSame(
                oldItem: HealthConnectStepRecord,
                newItem: HealthConnectStepRecord
            ): Boolean {
                // Rows with the same id count as one item, so DiffUtil moves or updates them
                // instead of removing and inserting them.
                return oldItem.id == newItem.id
            }

            override fun areContentsTheSame(
                oldItem: HealthConnectStepRecord,
                newItem: HealthConnectStepRecord
            ): Boolean {
                // Uses HealthConnectStepRecord equality plus the displayed date and step count. A
                // changed step count for the same id rebinds only that row.
                return oldItem == newItem && oldItem.date == newItem.date &&
                        oldItem.device_step == newItem.device_step
            }

        }
    }

}
