/*
 * Shows a device's sensors in a six-column grid and keeps their displayed value and status current
 * from four DeviceDetailViewModel streams. status and actionStatus are cached in fields; each new
 * value re-runs updateSensorValue over every sensor. A new sensor list is formatted and then
 * handed to the adapter, and sensorData messages write raw readings into matching sensors by
 * group. Every handler ends with notifyDataSetChanged, and updateSensorValue turns value, alarm
 * limits and type into displayValue and displayStatus.
 */
package com.eltevia.railway.ui.fragment

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.eltevia.core.data.Sensor
import com.eltevia.railway.R
import com.eltevia.railway.ui.activity.DeviceDetailViewModel
import com.eltevia.railway.ui.adapter.SensorItemAdapter
import java.text.DecimalFormat
import org.json.JSONObject

class SensorFragment: Fragment() {
    private lateinit var sensorItemAdapter: SensorItemAdapter
    /**
     * Latest values from the view model; they stay null until the first emission, so earlier
     * readings are stored but not formatted.
     */
    private var status: String? = null
    private var actionStatus: String? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_sensor, container, false)
        val context = activity as AppCompatActivity

        sensorItemAdapter = SensorItemAdapter(context)

        // Ordinary sensors take one of six columns, so six fit per row.
        val spanCount = 6
        var mLayoutManager = GridLayoutManager(activity, spanCount)
        // Items with id 0 are headers and take the full row
        mLayoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                if (sensorItemAdapter.sensors[position].id == 0) {
                    return spanCount
                }
                return 1
            }
        }

        view.findViewById<RecyclerView>(R.id.recycler_sensor).apply {
            layoutManager = mLayoutManager
            adapter = sensorItemAdapter
        }
        initViewModel()
        return view
    }

    private fun initViewModel() {
        // A status change affects every sensor, so all of them are re-evaluated, not only those
        // with new readings.
        DeviceDetailViewModel.instance?.status?.observe(viewLifecycleOwner, androidx.lifecycle.Observer { status ->
            this.status = status
            for (sensor in sensorItemAdapter.sensors) {
                updateSensorValue(this.status, this.actionStatus, sensor)
            }
            sensorItemAdapter.notifyDataSetChanged()
        })
        DeviceDetailViewModel.instance?.actionStatus?.observe(viewLifecycleOwner, androidx.lifecycle.Observer { status ->
            this.actionStatus = status
            for (sensor in sensorItemAdapter.sensors) {
                updateSensorValue(this.status, this.actionStatus, sensor)
            }
            sensorItemAdapter.notifyDataSetChanged()
        })
        // Formatting runs before the list is handed to the adapter, so the first bind already
        // shows values based on the cached status.
        DeviceDetailViewModel.instance?.sensors?.observe(viewLifecycleOwner, androidx.lifecycle.Observer { sensors ->
            for (sensor in sensors) {
                updateSensorValue(this.status, this.actionStatus, sensor)
            }
            sensorItemAdapter.sensors = sensors
            sensorItemAdapter.notifyDataSetChanged()
        })

        // Group ids (mTypeGroupId) that each message handle updates; group 4 is refreshed only by
        // on_get_test, and group 1 only by on_on_change.
        val listOnChangeSensor = listOf(1, 2, 3, 5)
        val listGetTestSensor = listOf(4)
        val listOnDataSensor = listOf(2, 3, 5)
        DeviceDetailViewModel.instance?.sensorData?.observe(viewLifecycleOwner, androidx.lifecycle.Observer { messageData ->
            var obj = JSONObject(messageData)
            var jObjData = obj.getJSONObject("body")
            when (obj.getString("handle")) {
                "on_on_change" -> {
                    for (sensor in sensorItemAdapter.sensors) {
                        if (listOnChangeSensor.contains(sensor.mTypeGroupId)) {
                            try {
                                sensor.value = jObjData.getDouble(sensor.code)
                                updateSensorValue(this.status, this.actionStatus, sensor)
                            }
                            catch (ex: java.lang.Exception) {
                                // A missing or non-numeric reading shows "--" but keeps the
                                // previous value and displayStatus.
                                sensor.displayValue = "--"
                                Log.d("UpdateSensorDataFalse", ex.toString())
                            }
                        }
                    }
                }
                "on_get_test" -> {
                    for (sensor in sensorItemAdapter.sensors) {
                        if (listGetTestSensor.contains(sensor.mTypeGroupId)) {
                            try {
                                sensor.value = jObjData.getDouble(sensor.code)
                                updateSensorValue(this.status, this.actionStatus, sensor)
                            }
                            catch (ex: java.lang.Exception) {
                                sensor.displayValue = "--"
                                Log.d("UpdateSensorDataFalse", ex.toString())
                            }
                        }
                    }
                }
                "on_send_data" -> {
                    for (sensor in sensorItemAdapter.sensors) {
                        if (listOnDataSensor.contains(sensor.mTypeGroupId)) {
                            try {
                                sensor.value = jObjData.getDouble(sensor.code)
                                updateSensorValue(this.status, this.actionStatus, sensor)
                            }
                            catch (ex: java.lang.Exception) {
                                sensor.displayValue = "--"
                                Log.d("UpdateSensorDataFalse", ex.toString())
                            }
                        }
                    }
                }
            }
            // One redraw per message, after every matching sensor has been updated.
            sensorItemAdapter.notifyDataSetChanged()
        })
    }

    private fun updateSensorValue(status: String?, actionStatus: String?, sensor: Sensor) {
        // Without a status nothing is shown, and rows with id 0 carry no reading.
        if (status == null) return
        if (sensor.id == 0) return

        // Status "0" blanks every sensor and sets status "0", whatever its value.
        if (status == "0") {
            sensor.displayValue = "--"
            sensor.displayStatus = "0"
            return
        }
        // Group 1 sensors are also blanked when actionStatus is "0"; other groups ignore
        // actionStatus.
        if (sensor.mTypeGroupId == 1 && actionStatus == "0") {
            sensor.displayValue = "--"
            sensor.displayStatus = "0"
            return
        }

        // Both limits are exclusive: with minAlarm 10 and maxAlarm 30, value 25 gives "1", while
        // 10 or 30 gives "2".
        if (sensor.value > sensor.minAlarm && sensor.value < sensor.maxAlarm) {
            sensor.displayStatus = "1"
        } else {
            sensor.displayStatus = "2"
        }

        if (sensor.type == "1" || sensor.type == "3" || sensor.type == "4") {
            // Types 1, 3 and 4 hold state codes: 1.0 shows ON, 0.0 OFF, 2.0 RUN, and any other
            // value as its raw Double text such as "5.0".
            when (sensor.value) {
                1.0 -> sensor.displayValue = "ON"
                0.0 -> sensor.displayValue = "OFF"
                2.0 -> sensor.displayValue = "RUN"
                else -> sensor.displayValue = sensor.value.toString()
            }
        } else {
            val df = DecimalFormat("##0.###")
            // At most one decimal is kept, so 12.34 shows "12.3" and 7.0 shows "7".
            df.maximumFractionDigits = 1
            // Only mTypeType "2" appends the unit, e.g. "12.3 V" when symbol is "V".
            if (sensor.mTypeType == "2") {
                sensor.displayValue = df.format(sensor.value) + " " + sensor.symbol
            } else {
                sensor.displayValue = df.format(sensor.value)
            }
        }
    }
}
