/*
 * Inflates the device detail control tab and binds two labels to the status and action status
 * LiveData of the shared DeviceDetailViewModel instance. Each update rewrites a label as a
 * localized prefix, a colon and the new value.
 */
package com.eltevia.railway.ui.fragment.slideshow

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.eltevia.railway.R
import com.eltevia.railway.ui.activity.DeviceDetailViewModel

/**
 * The device detail "control" tab: the open device's status and action status, kept live through
 * DeviceDetailViewModel.
 */
class SlideshowFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.fragment_slideshow, container, false)
        val txtStatus = root.findViewById<TextView>(R.id.txt_status)
        val txtActionStatus = root.findViewById<TextView>(R.id.txt_action_status)
        // When no view model instance exists, the safe calls register nothing and both labels keep
        // their layout text. viewLifecycleOwner drops each observer when this view is destroyed.
        DeviceDetailViewModel.instance?.status?.observe(viewLifecycleOwner) {
            txtStatus.text = getString(R.string.status) + ": " + it
        }
        DeviceDetailViewModel.instance?.actionStatus?.observe(viewLifecycleOwner) {
            txtActionStatus.text = getString(R.string.action_status) + ": " + it
        }
        return root
    }
}
