/*
 * Loads the user's devices from the device service and adds a route header entry before each run
 * of devices that share a route. It publishes the result to this view model's LiveData and to
 * MainViewModel's. Creating the view model registers it as LimRemoteWebSocket's status,
 * action-status and announce listener, so socket messages reach the three override methods. Status
 * messages are republished as LiveData events, and those for selectedDeviceId also go to
 * DeviceDetailViewModel.
 */
package com.eltevia.railway.ui.fragment.monitor

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.eltevia.core.data.Device
import com.eltevia.core.data.Route
import com.eltevia.core.util.LimCallBackAdapter
import com.eltevia.core.util.LimClient
import com.eltevia.core.util.LimContext.Companion.DEVICE_SERVICE
import com.eltevia.core.util.LimRemoteWebSocket
import com.eltevia.core.util.OnAnnounceSuccessListener
import com.eltevia.core.util.OnDeviceActionStatusChangeListener
import com.eltevia.core.util.OnDeviceStatusChangeListener
import com.eltevia.railway.ui.activity.DeviceDetailViewModel
import com.eltevia.railway.ui.activity.MainViewModel
import okhttp3.WebSocket
import org.json.JSONObject

class MonitorViewModel : ViewModel(), OnDeviceStatusChangeListener,
    OnDeviceActionStatusChangeListener, OnAnnounceSuccessListener {
    companion object {
        var instance: MonitorViewModel? = null;
    }

    /**
     * This must be set before getDeviceByUser runs, because the callback adapter is built from it.
     * Reading it while unset throws UninitializedPropertyAccessException.
     */
    lateinit var activity: AppCompatActivity;
    /**
     * Each status and action-status message's device_id is compared with this to decide whether
     * DeviceDetailViewModel also receives the message.
     */
    var selectedDeviceId: Int = 0

    var _listDevice = MutableLiveData(ArrayList<Device>())
    var listDevice: LiveData<ArrayList<Device>>

    data class DeviceStatusChange(var deviceId: Int, var status: String)

    private val _deviceStatusChange: MutableLiveData<DeviceStatusChange>
    var deviceStatusChange: LiveData<DeviceStatusChange>

    data class DeviceActionStatusChange(var deviceId: Int, var actionStatus: String)

    private val _deviceActionStatusChange: MutableLiveData<DeviceActionStatusChange>
    var deviceActionStatusChange: LiveData<DeviceActionStatusChange>

    init {
        listDevice = _listDevice
        // These assignments replace any earlier listeners, so the most recently constructed
        // MonitorViewModel receives the socket messages.
        LimRemoteWebSocket.onDeviceStatusChangeListener = this
        LimRemoteWebSocket.onDeviceActionStatusChangeListener = this
        LimRemoteWebSocket.onAnnounceSuccessListener = this

        _deviceStatusChange = MutableLiveData()
        deviceStatusChange = _deviceStatusChange

        _deviceActionStatusChange = MutableLiveData()
        deviceActionStatusChange = _deviceActionStatusChange
    }

    fun getDeviceByUser() {
        // Loading is set directly here and cleared with postValue in both callbacks, so it is
        // switched off on both success and error.
        MainViewModel.instance?.mutableLoading?.value = true
        val request = JSONObject().apply {
            put("method", "get_device_by_user")
        }
        LimClient.sendRequest(
            DEVICE_SERVICE,
            request,
            object : LimCallBackAdapter(activity) {
                override fun onSuccess(jsonResponse: JSONObject) {
                    super.onSuccess(jsonResponse)
                    MainViewModel.instance?.mutableLoading?.postValue(false)
                    val json = jsonResponse.getJSONArray("devices").toString()
                    // Define Type for deserialization
                    val type = object : TypeToken<ArrayList<Device?>?>() {}.type
                    val list: ArrayList<Device> = Gson().fromJson(json, type)

                    // Insert a route header entry before each group of devices sharing a route
                    var route = Route(name = "", code = "")
                    // The loop walks backwards, so each insertion lands at i + 1 or at 0 and never
                    // shifts the lower indices still to be visited. For example, route ids [A, A,
                    // B] give: i=2 takes route B; i=1 sees B != A and inserts a B header at index
                    // 2; i=0 matches A and then inserts an A header at 0. The result is [H(A), A,
                    // A, H(B), B]. An empty list skips the loop.
                    for (i in list.size - 1 downTo 0) {
                        val device = list[i]
                        // The id 0 check stops a header being inserted while route still has an id
                        // of 0, as on the first pass when it has not yet been taken from a device.
                        // Only neighbours are compared, so a route whose devices are not adjacent
                        // gets one header per run.
                        if (route.id != 0 && route.id != device.route_id) {
                            // A header entry is a Device with 0 as its first argument and only the
                            // route fields set.
                            val deviceTemp = Device(
                                0,
                                route_id = route.id,
                                route_name = route.name,
                                route_code = route.code
                            )
                            list.add(i + 1, deviceTemp)
                        }

                        // Reading list[i] after an insertion at i + 1 is safe, because that
                        // insertion leaves index i unchanged.
                        route.id = list[i].route_id
                        route.name = list[i].route_name
                        route.code = list[i].route_code

                        if (i == 0) {
                            val deviceTemp = Device(
                                0,
                                route_id = list[i].route_id,
                                route_name = list[i].route_name,
                                route_code = list[i].route_code
                            )
                            list.add(0, deviceTemp)
                        }
                    }

                    // The same list object is posted to both LiveData holders.
                    _listDevice.postValue(list)
                    MainViewModel.instance?._listDevice?.postValue(list)
                }

                override fun onError(code: String, message: String) {
                    super.onError(code, message)
                    MainViewModel.instance?.mutableLoading?.postValue(false)
                }
            }
        )
    }

    /**
     * postValue can be called off the main thread. If several values arrive before dispatch,
     * observers see only the latest.
     */
    override fun onStatusChange(webSocket: WebSocket, response: JSONObject) {
        _deviceStatusChange.postValue(
            DeviceStatusChange(
                response.getInt("device_id"),
                response.getString("status")
            )
        )
        if (response.getInt("device_id") == selectedDeviceId) {
            DeviceDetailViewModel.instance?.mutableStatus?.postValue(
                response.getString("status")
            )
        }
    }

    override fun onActionStatusChange(webSocket: WebSocket, response: JSONObject) {
        _deviceActionStatusChange.postValue(
            DeviceActionStatusChange(
                response.getInt("device_id"),
                response.getString("action_status")
            )
        )
        if (response.getInt("device_id") == selectedDeviceId) {
            DeviceDetailViewModel.instance?.mutableActionStatus?.postValue(
                response.getString("action_status")
            )
        }
    }

    /**
     * A successful announce is answered with a monitor handle message on the same socket.
     */
    override fun onAnnounceSuccess(webSocket: WebSocket, response: JSONObject) {
        val request = JSONObject().apply {
            put("handle", "monitor")
        }
        LimRemoteWebSocket.sendMessage(webSocket, request)
    }
}
