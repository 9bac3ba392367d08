/*
 * Shows one device's detail screen, first filling its fields from the launching intent's extras
 * and then overwriting them once the view model's device lookup returns. onCreate binds the views,
 * builds a DeviceDetailViewModel, publishes it through the companion instance, starts the lookup
 * and sends a connect_device message for this device over the socket. finish reverses this by
 * sending device_id 0, clearing the shared instance and resetting the monitor's selected device.
 * The loading LiveData drives the progress overlay and touch blocking, and the device LiveData
 * drives the text fields.
 */
package com.eltevia.railway.ui.activity

import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.eltevia.core.data.Route
import com.eltevia.core.util.LimRemoteWebSocket
import com.eltevia.railway.R
import com.eltevia.railway.ui.adapter.DeviceDetailAdapter
import com.eltevia.railway.ui.fragment.monitor.MonitorViewModel
import org.json.JSONObject

class DeviceDetailActivity : AppCompatActivity() {
    private lateinit var viewModel: DeviceDetailViewModel

    private lateinit var btnBack: ImageView

    private lateinit var txtDeviceName: TextView
    private lateinit var txtRoute: TextView
    private lateinit var txtDeviceType: TextView
    private lateinit var txtAddress: TextView
    private lateinit var txtOnlineSupport: TextView
    private lateinit var txtContact: TextView

    /**
     * Built from intent extras in initControl; the device observer reads its name, so initControl
     * must run before any device value can arrive.
     */
    private lateinit var route: Route

    private lateinit var progressBarHolder: FrameLayout

    /**
     * These initial values hold until the first device emission replaces them with the server's
     * lat and lng.
     */
    private var lat: Double = 21.0362294333
    private var lng: Double = 105.846132433

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_detail)
        // Views must be bound before initViewModel registers observers that write into them.
        initControl()
        // A missing extra yields device id 0, the same value finish sends to end the connection.
        val deviceId = intent.getIntExtra("device_id", 0)
        val status = intent.getStringExtra("status")
        val actionStatus = intent.getStringExtra("action_status")
        initViewModel(deviceId, status, actionStatus)
        // viewModel is lateinit, so this call must come after initViewModel.
        viewModel.getDeviceInfoById()

        val data = JSONObject()
        data.put("handle", "connect_device")
        data.put("device_id", deviceId)
        // Announces the opened device on every socket connection; finish sends the same handle
        // with device_id 0.
        LimRemoteWebSocket.sendMessageAll(data)
    }

    override fun finish() {
        val data = JSONObject()
        data.put("handle", "connect_device")
        data.put("device_id", 0)
        LimRemoteWebSocket.sendMessageAll(data)

        // Cleared before super.finish, so code reading DeviceDetailViewModel.instance or
        // MonitorViewModel.selectedDeviceId sees no open device once this screen closes.
        DeviceDetailViewModel.instance = null
        MonitorViewModel.instance?.selectedDeviceId = 0
        super.finish()
        // Called after super.finish so that the exit uses the slide-out animation.
        overridePendingTransition(R.anim.no_animation, R.anim.slide_out_left)
    }

    private fun initControl(){
        btnBack = findViewById(R.id.btn_back)
        btnBack.setOnClickListener { finish() }
        txtDeviceName = findViewById(R.id.txt_device_name)
        txtRoute = findViewById(R.id.txt_route)
        txtDeviceType = findViewById(R.id.txt_device_type)
        txtAddress = findViewById(R.id.txt_address)
        txtOnlineSupport = findViewById(R.id.txt_online_support)
        txtContact = findViewById(R.id.txt_contact)
        progressBarHolder = findViewById(R.id.progressBarHolder)

        val tabLayout : TabLayout = findViewById(R.id.device_detail_tab_layout)
        // The page count is taken from the tabs declared in the layout before setup; passing false
        // to setupWithViewPager means the tabs are not rebuilt when the adapter's data set changes
        // later.
        val adapter = DeviceDetailAdapter(supportFragmentManager, tabLayout.tabCount, this)
        val viewPager: ViewPager = findViewById(R.id.device_detail_view_paper)
        viewPager.adapter = adapter
        tabLayout.setupWithViewPager(viewPager, false)

        val deviceName = intent.getStringExtra("device_name")
        val routeCode = intent.getStringExtra("route_code")
        val routeName = intent.getStringExtra("route_name")
        val deviceType = intent.getStringExtra("device_type_name")
        val address = intent.getStringExtra("address")
        val onlineSupport = intent.getStringExtra("owner_name")
        val contact = intent.getStringExtra("owner_phone")
        // A missing route id defaults to 0.
        val routeId = intent.getIntExtra("route_id", 0)
        route = Route(routeId, routeCode, routeName)

        // A missing extra appears as the literal text null in this template, for example "null:
        // Pump 3".
        txtDeviceName.text = "$routeName: $deviceName"
        txtRoute.text = routeCode
        txtAddress.text = address
        txtOnlineSupport.text = onlineSupport
        txtContact.text = contact
        txtDeviceType.text = deviceType
    }

    private fun initViewModel(deviceId : Int, status: String?, actionStatus: String?) {
        viewModel = DeviceDetailViewModel(deviceId, status, actionStatus, this)
        // Published statically so that other code can reach this screen's view model; finish sets
        // it back to null.
        DeviceDetailViewModel.instance = viewModel
        viewModel.loading.observe(this) {
            // Block touch input while loading is in progress
            if (it) {
                progressBarHolder.visibility = View.VISIBLE
                window.setFlags(
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                )
            } else {
                progressBarHolder.visibility = View.GONE
                window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
            }
        }
        // Replaces the intent-supplied text with server data; the type field switches from the
        // intent's device_type_name to the device's device_type_code.
        viewModel.device.observe(this) {
            txtDeviceName.text = "${route.name}: ${it.name}"
            txtOnlineSupport.text = it.owner_name
            txtContact.text = it.owner_phone
            txtDeviceType.text = it.device_type_code

            lat = it.lat
            lng = it.lng
        }
    }
}
