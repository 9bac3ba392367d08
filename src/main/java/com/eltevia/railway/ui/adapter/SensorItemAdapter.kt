/*
 * Lists sensors in a RecyclerView, with header rows and value rows mixed in one list. A Sensor
 * whose id is 0 becomes a header from item_sensor_header, which binding leaves as inflated. Any
 * other id gets a row with the sensor's name and displayValue, coloured by displayStatus.
 */
package com.eltevia.railway.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.eltevia.core.data.Sensor
import com.eltevia.railway.R

class SensorItemAdapter (_context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var sensors : ArrayList<Sensor> = arrayListOf()

    private var context : Context? = null

    init {
        this.context = _context
    }

    /**
     * Because this class is named ViewHolder, it shadows RecyclerView.ViewHolder inside the
     * adapter, so the is ViewHolder check below means this value-row type.
     */
    class ViewHolder : RecyclerView.ViewHolder {

        var txtSensorName: TextView
        var txtSensorValue: TextView

        constructor(itemView: View) : super(itemView) {
            txtSensorName = itemView.findViewById(R.id.txt_sensor_code)
            txtSensorValue = itemView.findViewById(R.id.txt_sensor_value)
        }
    }

    class HeaderViewHolder : RecyclerView.ViewHolder {
        constructor(itemView: View) : super(itemView) {

        }
    }

    /**
     * viewType comes from getItemViewType: 0 inflates a header, and any other value inflates a
     * sensor row.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        if (viewType == 0) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_sensor_header, parent, false)
            return HeaderViewHolder(view)
        }

        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_sensor, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return sensors.size
    }

    // a sensor with id 0 is shown as a header row
    override fun getItemViewType(position: Int): Int {
        if (sensors[position].id == 0)
            return 0

        return 1
    }

    /**
     * Returns the sensor id, which is 0 for every header row.
     */
    override fun getItemId(position: Int): Long {
        return sensors[position].id.toLong()
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        val sensor = sensors[position]

        // Header holders fail this check and get no binding.
        if (viewHolder is ViewHolder) {
            viewHolder.txtSensorName.text = sensor.name
            viewHolder.txtSensorValue.text = sensor.displayValue

            // Colour comes from displayStatus: "0" colorGray1, "1" colorGreen, "2" colorRed,
            // anything else colorGray4. Setting it on every bind keeps recycled rows from showing
            // an old colour.
            when (sensor.displayStatus) {
                "0" -> viewHolder.txtSensorValue.setTextColor(ContextCompat.getColor(context!!, R.color.colorGray1))
                "1" -> viewHolder.txtSensorValue.setTextColor(ContextCompat.getColor(context!!, R.color.colorGreen))
                "2" -> viewHolder.txtSensorValue.setTextColor(ContextCompat.getColor(context!!, R.color.colorRed))
                else -> viewHolder.txtSensorValue.setTextColor(ContextCompat.getColor(context!!, R.color.colorGray4))
            }
        }
    }

}
