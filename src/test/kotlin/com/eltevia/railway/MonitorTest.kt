/*
 * Robolectric tests of the main screen's header and status counters, the monitor list grouping
 * devices under route headers, and a device's detail with its sensors and tabs. Live changes are
 * pushed with backend.report and arrive asynchronously through the app's web sockets. For that
 * reason each report is repeated inside a waitUntil loop until the screen shows it. statistics
 * reads the drawer's four counters in the order good, alarm, warning, disconnect.
 */
package com.eltevia.railway

import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.eltevia.core.data.Device
import com.eltevia.core.data.Sensor
import com.eltevia.core.util.LimRemoteWebSocket
import com.eltevia.railway.App.backend
import com.eltevia.railway.App.text
import com.eltevia.railway.ui.activity.DeviceDetailActivity
import com.eltevia.railway.ui.activity.DeviceDetailViewModel
import com.eltevia.railway.ui.activity.MainActivity
import com.eltevia.railway.ui.adapter.DeviceItemAdapter
import com.eltevia.railway.ui.adapter.SensorItemAdapter
import com.eltevia.railway.ui.fragment.monitor.MonitorViewModel
import okhttp3.WebSocket
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The main screen, the monitor with live device status, and a device's detail with live sensors. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp")
class MonitorTest {
    @Before
    fun setUp() = App.reset()

    private fun statistics(main: MainActivity) =
        listOf(R.id.txt_num_good, R.id.txt_num_alarm, R.id.txt_num_warning, R.id.txt_num_disconnect).map {
            main.leftMenu().menu.findItem(R.id.item_statistical).actionView!!.findViewById<TextView>(it).text.toString()
        }

    private fun MainActivity.leftMenu() = findViewById<com.google.android.material.navigation.NavigationView>(R.id.left_menu)

    /**
     * The shadow records the resource a drawable was created from, so icons are compared by
     * resource id and not by pixels.
     */
    private fun statusIcon(recycler: RecyclerView, position: Int): Int {
        val holder = recycler.findViewHolderForAdapterPosition(position) as DeviceItemAdapter.ViewHolder
        return shadowOf(holder.imgDeviceStatus.drawable).createdFromResId
    }

    @Test
    fun mainScreenShowsTheUserAndCountsDeviceStatuses() {
        val main = App.signIn()
        val header = main.leftMenu().getHeaderView(0)
        assertEquals("AN NGUYỄN", header.findViewById<TextView>(R.id.txt_full_name).text.toString())
        assertEquals("an.nguyen@example.com", header.findViewById<TextView>(R.id.txt_email).text.toString())
        assertEquals("0912345678", header.findViewById<TextView>(R.id.txt_phone).text.toString())
        // Four devices are counted: two good, one alarm, none warning and one disconnected.
        assertEquals(listOf("2", "1", "0", "1"), statistics(main))
    }

    @Test
    fun monitorGroupsDevicesByRouteAndFollowsLiveStatus() {
        val main = App.signIn()
        val recycler = main.findViewById<RecyclerView>(R.id.recycler_device)
        val devices = (recycler.adapter as DeviceItemAdapter).devices
        // Id 0 marks a route header row, and each device follows its route's header. That places
        // device 21 at position 4 and device 31 at position 6.
        assertEquals(listOf(0, 11, 12, 0, 21, 0, 31), devices.map(Device::id))
        val header = recycler.findViewHolderForAdapterPosition(0) as DeviceItemAdapter.HeaderViewHolder
        assertEquals("HN-HP: Hà Nội - Hải Phòng", header.lblRouteName.text.toString())
        assertEquals(R.drawable.ic_status_green, statusIcon(recycler, 4))
        assertEquals(R.drawable.ic_status_gray, statusIcon(recycler, 6))

        // A device reports a warning, then its barrier going down.
        App.waitUntil("the live status") {
            // Status 3 on device 21 moves one device from good to warning, so the counters go from
            // 2, 1, 0, 1 to 1, 1, 1, 1 and its icon turns yellow.
            backend.report(21, JSONObject().put("status", "3"))
            statistics(main) == listOf("1", "1", "1", "1")
        }
        assertEquals(R.drawable.ic_status_yellow, statusIcon(recycler, 4))
        App.waitUntil("the live action status") {
            // The devices list captured at the start is checked here, so the update has to land in
            // that same list.
            backend.report(21, JSONObject().put("action_status", "2"))
            devices[4].action_status == "2"
        }
    }

    @Test
    fun deviceDetailShowsSensorsByGroupAndFollowsLiveReadings() {
        val main = App.signIn()
        val recycler = main.findViewById<RecyclerView>(R.id.recycler_device)
        // A socket that closes, and leaves the list, while connect_device goes out to all of them.
        LimRemoteWebSocket.webSockets.add(0, object : WebSocket by LimRemoteWebSocket.webSockets[0] {
            override fun send(text: String) = LimRemoteWebSocket.webSockets.remove(this)
        })
        (recycler.findViewHolderForAdapterPosition(1) as DeviceItemAdapter.ViewHolder).lblDeviceName.performClick()
        val detail = App.next() as DeviceDetailActivity
        val sensorList = detail.findViewById<RecyclerView>(R.id.recycler_sensor)
        val sensors = { (sensorList.adapter as SensorItemAdapter).sensors }
        // There are eight rows, and group headers have id 0 and an empty value. Sensor 104 reads
        // 48.2 °C, and its value is drawn in colorRed.
        App.waitUntil("the sensors") { sensors().size == 8 }
        assertEquals("Hà Nội - Hải Phòng: Km 12+300", text(detail, R.id.txt_device_name))
        assertEquals(listOf(101, 102, 0, 103, 0, 104, 0, 105), sensors().map(Sensor::id))
        assertEquals(listOf("ON", "OFF", "", "12.5 V", "", "48.2 °C", "", "RUN"), sensors().map(Sensor::displayValue))
        val temperature = sensorList.findViewHolderForAdapterPosition(5) as SensorItemAdapter.ViewHolder
        assertEquals(ContextCompat.getColor(detail, R.color.colorRed), temperature.txtSensorValue.currentTextColor)

        // Readings on on_send_data reach groups 2, 3 and 5 only; on_on_change reaches group 1.
        val reading = JSONObject().put("handle", "on_send_data").put("body", JSONObject().put("VOLT", 11.04).put("TEMP", 30).put("PWR", 0))
        App.waitUntil("the live reading") {
            // VOLT 11.04 shows as 11 V, and TEMP 30 shows as 30 °C with status 1. The first row
            // keeps ON, because on_send_data does not reach its group.
            backend.report(11, reading)
            sensors()[3].displayValue == "11 V"
        }
        assertEquals(listOf("ON", "30 °C", "1"), listOf(sensors()[0].displayValue, sensors()[5].displayValue, sensors()[5].displayStatus))
        // on_on_change with PWR 0 turns the first row from ON to OFF.
        backend.report(11, JSONObject().put("handle", "on_on_change").put("body", JSONObject().put("PWR", 0)))
        App.waitUntil("the state change") { sensors()[0].displayValue == "OFF" }

        // The control and maps tabs; a barrier at rest hides group 1, a disconnected device all values.
        detail.findViewById<ViewPager>(R.id.device_detail_view_paper).currentItem = 2
        // Page 2 is the maps tab. Its views may not exist until the page is made, hence the safe
        // call.
        App.waitUntil("the position") { detail.findViewById<TextView>(R.id.txt_position)?.text.toString() == "20.9876, 105.9012" }
        assertEquals("Địa chỉ: Xã Lạc Đạo, Văn Lâm, Hưng Yên", text(detail, R.id.txt_map_address))
        App.waitUntil("the barrier at rest") {
            // action_status 0 shows group 1's values as --, while other groups keep theirs, such
            // as the 11 V row.
            backend.report(11, JSONObject().put("action_status", "0"))
            sensors()[0].displayValue == "--"
        }
        assertEquals("11 V", sensors()[3].displayValue)
        App.waitUntil("the disconnect") {
            // Status 0 blanks every sensor value except the header rows with id 0, and the control
            // tab shows the raw status.
            backend.report(11, JSONObject().put("status", "0"))
            sensors().all { it.id == 0 || it.displayValue == "--" }
        }
        assertEquals("Trạng thái: 0", text(detail, R.id.txt_status))

        // Back finishes the detail screen. That clears the shared DeviceDetailViewModel instance
        // and resets the monitor's selected device to 0.
        detail.findViewById<ImageView>(R.id.btn_back).performClick()
        assertEquals(null, DeviceDetailViewModel.instance)
        assertEquals(0, MonitorViewModel.instance!!.selectedDeviceId)
    }
}
