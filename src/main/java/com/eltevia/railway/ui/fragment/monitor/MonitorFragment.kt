/*
 * Shows the devices loaded by MonitorViewModel in a five-column grid, refreshed by swipe, where
 * tapping a device opens DeviceDetailActivity. onCreateView builds the grid and adapter, then the
 * view model and its observers, then requests the device list and sends a "monitor" message
 * through LimRemoteWebSocket. Observers copy the list and later status or action-status changes
 * into the adapter's device list. After each change, that same list is pushed to
 * MainViewModel.instance.
 */
package com.eltevia.railway.ui.fragment.monitor

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.eltevia.core.data.Device
import com.eltevia.core.util.LimRemoteWebSocket
import com.eltevia.railway.R
import com.eltevia.railway.ui.activity.DeviceDetailActivity
import com.eltevia.railway.ui.activity.MainViewModel
import com.eltevia.railway.ui.adapter.DeviceItemAdapter
import org.json.JSONObject

class MonitorFragment : Fragment(){
    private lateinit var monitorViewModel: MonitorViewModel
    private lateinit var recyclerDevice: RecyclerView
    private lateinit var deviceItemAdapter: DeviceItemAdapter
    private lateinit var layoutManager: GridLayoutManager
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root: View = inflater.inflate(R.layout.fragment_monitor, container, false)

        // Must run before initViewModel, because the observers registered there read
        // deviceItemAdapter, and a lateinit read before assignment throws.
        initControl(root)
        initViewModel()

        monitorViewModel.getDeviceByUser()

        // Broadcasts {"handle":"monitor"} once for each created view.
        val jsonObject = JSONObject()
        jsonObject.put("handle", "monitor")
        LimRemoteWebSocket.sendMessageAll(jsonObject)
        return root
    }

    private fun initControl(root: View){
        // Thiết lập GridLayoutManager
        layoutManager = GridLayoutManager(activity, 5)
        // Any entry whose id is 0 fills a whole row as a header. For example, a header followed by
        // seven devices lays out as a header row, then a row of five, then a row of two. The
        // lookup reads deviceItemAdapter, which is assigned below, but it only runs during layout,
        // after the adapter is attached.
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                return if (deviceItemAdapter.devices[position].id == 0) {
                    5  // Header chiếm 5 span
                } else {
                    1  // Các item khác chỉ 1 span
                }
            }
        }

        deviceItemAdapter = DeviceItemAdapter(activity as AppCompatActivity)
        deviceItemAdapter.onDeviceClickListener = object: DeviceItemAdapter.OnDeviceClickListener{
            override fun onDeviceClick(position: Int) {
                // A negative position is dropped before it is used to index devices.
                if (position < 0) return

                // Each field of the tapped device goes in as its own extra rather than as one
                // object.
                val intent = Intent(context, DeviceDetailActivity::class.java)
                intent.putExtra("device_id", deviceItemAdapter.devices[position].id)
                intent.putExtra("device_name", deviceItemAdapter.devices[position].name)
                intent.putExtra("address", deviceItemAdapter.devices[position].address)
                intent.putExtra("route_id", deviceItemAdapter.devices[position].route_id)
                intent.putExtra("route_code", deviceItemAdapter.devices[position].route_code)
                intent.putExtra("route_name", deviceItemAdapter.devices[position].route_name)
                intent.putExtra("device_type_name", deviceItemAdapter.devices[position].device_type_name)
                intent.putExtra("owner_name", deviceItemAdapter.devices[position].owner_name)
                intent.putExtra("owner_phone", deviceItemAdapter.devices[position].owner_phone)
                intent.putExtra("status", deviceItemAdapter.devices[position].status)
                intent.putExtra("action_status", deviceItemAdapter.devices[position].action_status)

                // SINGLE_TOP reuses a DeviceDetailActivity already at the top of the stack instead
                // of stacking another. NO_USER_ACTION stops onUserLeaveHint on the current
                // activity.
                intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NO_USER_ACTION
                startActivity(intent)

                if (activity != null) {
                    activity!!.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation)
                }
            }
        }

        recyclerDevice = root.findViewById(R.id.recycler_device)
        recyclerDevice.layoutManager = layoutManager
        recyclerDevice.adapter = deviceItemAdapter

        swipeRefreshLayout = root.findViewById(R.id.refresh_layout)
        swipeRefreshLayout.setOnRefreshListener(object: SwipeRefreshLayout.OnRefreshListener{
            override fun onRefresh() {
                // The spinner is hidden at once, not when the reload finishes.
                swipeRefreshLayout.isRefreshing = false
                monitorViewModel.getDeviceByUser()
            }
        })
    }

    private fun initViewModel(){
        monitorViewModel = ViewModelProvider(this).get(MonitorViewModel::class.java)
        monitorViewModel.activity = activity as AppCompatActivity
        // The static reference points to the most recently created view model.
        MonitorViewModel.instance = monitorViewModel

        // Tied to viewLifecycleOwner, so these observers are removed when the view is destroyed.
        monitorViewModel.listDevice.observe(viewLifecycleOwner, object: Observer<ArrayList<Device>>{
            override fun onChanged(value: ArrayList<Device>) {
                // The adapter keeps this list reference, so the status observers below mutate
                // these same Device objects in place.
                deviceItemAdapter.devices = value
                deviceItemAdapter.notifyDataSetChanged()
            }
        })

        monitorViewModel.deviceStatusChange.observe(viewLifecycleOwner, object: Observer<MonitorViewModel.DeviceStatusChange>{
            override fun onChanged(value: MonitorViewModel.DeviceStatusChange) {
                // Matches by id, and only the first match is updated. A change for a device that
                // is not in the list is ignored.
                val index = deviceItemAdapter.devices.indexOfFirst{it.id == value.deviceId}
                if (index < 0) return

                deviceItemAdapter.devices[index].status = value.status
                deviceItemAdapter.notifyItemChanged(index)

                // Assigning the same list reference still makes MainViewModel's LiveData notify
                // its observers.
                MainViewModel.instance?._listDevice?.value = deviceItemAdapter.devices
            }
        })

        monitorViewModel.deviceActionStatusChange.observe(viewLifecycleOwner, object: Observer<MonitorViewModel.DeviceActionStatusChange>{
            override fun onChanged(value: MonitorViewModel.DeviceActionStatusChange) {
                val index = deviceItemAdapter.devices.indexOfFirst{it.id == value.deviceId}
                if (index < 0) return

                // Same flow as the status observer, but for action_status.
                deviceItemAdapter.devices[index].action_status = value.actionStatus
                deviceItemAdapter.notifyItemChanged(index)

                MainViewModel.instance?._listDevice?.value = deviceItemAdapter.devices
            }
        })
    }
}
