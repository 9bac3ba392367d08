/*
 * Holds the state for one device's detail screen and fetches that state from the device service.
 * Construction seeds the status fields from the caller, marks the device as selected in
 * MonitorViewModel and makes this object the socket's sensor-data listener. getDeviceInfoById then
 * loads the device and its sensor list and posts both to LiveData for observers. Raw socket sensor
 * messages are forwarded unchanged through sensorData.
 */
package com.eltevia.railway.ui.activity

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.eltevia.core.data.Device
import com.eltevia.core.data.Sensor
import com.eltevia.core.util.LimCallBackAdapter
import com.eltevia.core.util.LimClient
import com.eltevia.core.util.LimContext.Companion.DEVICE_SERVICE
import com.eltevia.core.util.LimRemoteWebSocket
import com.eltevia.core.util.OnSensorDataListener
import com.eltevia.railway.ui.fragment.monitor.MonitorViewModel
import okhttp3.WebSocket
import org.json.JSONException
import org.json.JSONObject

class DeviceDetailViewModel(_deviceId : Int, _deviceStatus: String?, _deviceActionStatus: String?, _activity: AppCompatActivity) : ViewModel(), OnSensorDataListener {

    companion object {
        /**
         * Set by DeviceDetailActivity when it is created and cleared in its finish.
         */
        var instance : DeviceDetailViewModel? = null
    }

    private var deviceId : Int = 0
    /**
     * Passed to LimCallBackAdapter for each request.
     */
    private var activity : AppCompatActivity

    private var _loading = MutableLiveData(false)
    var loading: LiveData<Boolean> = _loading

    var mutableStatus = MutableLiveData<String>()
    var status : LiveData<String> = mutableStatus

    var mutableActionStatus = MutableLiveData<String>()
    var actionStatus : LiveData<String> = mutableActionStatus

    private var _device = MutableLiveData<Device>()
    var device : LiveData<Device> = _device

    /**
     * Starts as an empty list so observers get a non-null value before the first response.
     */
    private var _sensors = MutableLiveData<ArrayList<Sensor>> (arrayListOf())
    var sensors : LiveData<ArrayList<Sensor>> = _sensors

    private var _sensorData = MutableLiveData<String>()
    var sensorData : LiveData<String> = _sensorData

    init {
        deviceId = _deviceId
        activity = _activity

        mutableStatus.value = _deviceStatus
        mutableActionStatus.value = _deviceActionStatus

        MonitorViewModel.instance?.selectedDeviceId = deviceId
        // This assignment replaces any earlier listener, so only the most recent instance receives
        // socket sensor data.
        LimRemoteWebSocket.onSensorDataListener = this
    }

    @Throws(JSONException::class)
    fun getDeviceInfoById(){
        // Set with value, so this must be called on the main thread; the callbacks below use
        // postValue instead.
        _loading.value = true

        val params = JSONObject()
        params.put("method", "get_device_infor_by_id")
        params.put("device_id", deviceId)

        LimClient.sendRequest(DEVICE_SERVICE, params, object: LimCallBackAdapter(activity){
            override fun onSuccess(jsonResponse: JSONObject) {
                super.onSuccess(jsonResponse)

                // Loading is cleared before parsing, so the overlay hides even though sensors and
                // device are posted afterwards.
                _loading.postValue(false)

                val listType = object : TypeToken<java.util.ArrayList<Sensor>>() {}.type
                var listData: ArrayList<Sensor> = Gson().fromJson<ArrayList<Sensor>>(
                        jsonResponse.getJSONArray("sensors").toString(),
                        listType
                )

                // Insert an empty sensor as a separator wherever the type group changes
                var lastGroupId : Int? = null
                if(listData.isNotEmpty()){
                    // Walking from the end compares each item with its right neighbour's group;
                    // for example, groups [1,1,2] become [1,1,separator,2].
                    for (i in listData.size - 1 downTo 0) {
                        val item = listData[i]
                        if(lastGroupId != null && lastGroupId != item.mTypeGroupId){
                            // Inserting at i + 1 shifts only elements already visited, so the
                            // remaining downward indices stay valid; Sensor(0) serves as the blank
                            // separator.
                            listData.add(i + 1, Sensor(0))
                        }
                        lastGroupId = item.mTypeGroupId
                    }
                }

                _sensors.postValue(listData)

                val deviceData: Device = Gson().fromJson(
                    jsonResponse.getJSONObject("infor").toString(),
                    Device::class.java
                )

                _device.postValue(deviceData)

                // Server values replace the status strings passed in at construction.
                mutableStatus.postValue(deviceData.status)
                mutableActionStatus.postValue(deviceData.action_status)


            }

            override fun onError(code: String, message: String) {
                super.onError(code, message)

                // Only the overlay is cleared on failure; sensors, device and status keep their
                // previous values.
                _loading.postValue(false)
            }
        })
    }

    override fun onSensorData(webSocket: WebSocket, data: String) {

        // postValue allows delivery from the socket's thread; if several messages arrive before
        // the main thread runs, observers receive only the latest one.
        _sensorData.postValue(data)
    }
}
