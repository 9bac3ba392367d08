/*
 * Inflates the device detail maps tab and fills its address and position labels from the device
 * LiveData of the shared DeviceDetailViewModel instance.
 */
package com.eltevia.railway.ui.fragment.tools

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.eltevia.railway.R
import com.eltevia.railway.ui.activity.DeviceDetailViewModel

/**
 * The device detail "maps" tab: the open device's address and position.
 */
class ToolsFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.fragment_tools, container, false)
        val txtAddress = root.findViewById<TextView>(R.id.txt_map_address)
        val txtPosition = root.findViewById<TextView>(R.id.txt_position)
        // Each device value rewrites both labels. The position is latitude, a comma, then
        // longitude, for example 20.9876, 105.9012.
        DeviceDetailViewModel.instance?.device?.observe(viewLifecycleOwner) {
            txtAddress.text = getString(R.string.address) + ": " + it.address
            txtPosition.text = "${it.lat}, ${it.lng}"
        }
        return root
    }
}
