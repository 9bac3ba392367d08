/*
 * Renders one list that mixes route headers and device rows: a Device whose id is 0 becomes a
 * header showing its route, and every other entry becomes a row. Each row shows the device name, a
 * status image picked by getResourceStatus, and a background picked from the route code or the
 * customer id. For the two action states the status image is an animation loaded through Glide.
 * Clicks on the name or the status image report the bound position to onDeviceClickListener.
 */
package com.eltevia.railway.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.eltevia.core.data.Device
import com.eltevia.railway.R

class DeviceItemAdapter(_context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val context = _context
    var devices: ArrayList<Device> = ArrayList()
    var onDeviceClickListener: OnDeviceClickListener? = null

    /**
     * Route codes that get the water-level background; this check runs before any customer id
     * check.
     */
    private val ems = listOf("EMS")
    /**
     * Customer ids that get the railway background.
     */
    private val railWay = listOf(4, 5, 7)
    /**
     * Customer ids that get the highway background, which is also the fallback for unlisted ids.
     */
    private val highWay = listOf(6)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // View type 0 comes from getItemViewType for entries whose id is 0.
        if(viewType == 0){
            return HeaderViewHolder(LayoutInflater.from(parent.context)
                .inflate(R.layout.item_device_header, parent, false))
        }
        return ViewHolder(LayoutInflater.from(parent.context)
            .inflate(R.layout.item_device, parent, false))
    }

    override fun getItemCount(): Int = devices.size

    /**
     * Headers are ordinary Device objects in the same list, told apart only by id 0, so every
     * header also reports item id 0.
     */
    override fun getItemViewType(position: Int): Int = if(devices[position].id == 0) 0 else 1

    override fun getItemId(position: Int): Long {
        return devices[position].id.toLong()
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {

        val device = devices[position]

        if(viewHolder is HeaderViewHolder){
            // Joins code and name, e.g. route code A1 and route name North give "A1: North".
            viewHolder.lblRouteName.text = device.route_code + ": " + device.route_name
        }
        else if(viewHolder is ViewHolder){
            viewHolder.lblDeviceName.text = device.name
            val status = getResourceStatus(device.status, device.action_status)
            // The two GIF drawables only act as markers returned by getResourceStatus; the
            // animated images actually shown are loaded by Glide after the current drawable is
            // cleared.
            if(status == R.drawable.ic_gif_odd){
                viewHolder.imgDeviceStatus.setImageDrawable(null)
                Glide.with(context)
                    .load(R.drawable.odd110x50)
                    .fitCenter()
                    .into(viewHolder.imgDeviceStatus)
            }
            else if(status == R.drawable.ic_gif_old){
                viewHolder.imgDeviceStatus.setImageDrawable(null)
                Glide.with(context)
                    .load(R.drawable.old110x50)
                    .fitCenter()
                    .into(viewHolder.imgDeviceStatus)
            }
            else{
                viewHolder.imgDeviceStatus.setImageResource(status)
            }

            // Order decides the background: a device on route EMS with customer_id 4 gets the
            // water-level image, customer 4 on any other route gets the railway image, and
            // customer 6 or any unlisted id gets the highway image.
            if(ems.contains(device.route_code)) {
                viewHolder.imgDeviceBackground.setImageResource(R.drawable.bg_water_level)
            }else if(railWay.contains(device.customer_id)) {
                viewHolder.imgDeviceBackground.setImageResource(R.drawable.bg_rail_way)
            }else if(highWay.contains(device.customer_id)) {
                viewHolder.imgDeviceBackground.setImageResource(R.drawable.bg_high_way)
            }else{
                viewHolder.imgDeviceBackground.setImageResource(R.drawable.bg_high_way)
            }

            // Both click targets report the position captured at bind time, which indexes devices
            // as the list stood then.
            viewHolder.lblDeviceName.setOnClickListener {
                if(onDeviceClickListener!= null)
                    onDeviceClickListener!!.onDeviceClick(position)
            }
            viewHolder.imgDeviceStatus.setOnClickListener {
                if(onDeviceClickListener!= null)
                    onDeviceClickListener!!.onDeviceClick(position)
            }
        }
    }

    /**
     * Returns gray whenever status is "0". Otherwise action "1" or "2" takes priority over the
     * status, then status "1", "2" and "3" give green, red and yellow, and anything else stays
     * gray. For example status "2" with action "1" gives the odd GIF marker, and status "2" with a
     * null action gives red.
     */
    private fun getResourceStatus(pStatus: String, pActionStatus: String?) : Int{
        var resStatus = R.drawable.ic_status_gray
        if (pStatus != "0") {
            if (pActionStatus == "1") {
                resStatus =R.drawable.ic_gif_odd
            }else if (pActionStatus == "2") {
                resStatus =R.drawable.ic_gif_old
            } else if (pStatus == "1") {
                resStatus =R.drawable.ic_status_green
            } else if (pStatus == "2") {
                resStatus =R.drawable.ic_status_red
            } else if (pStatus == "3") {
                resStatus =R.drawable.ic_status_yellow
            }
        }
        return resStatus
    }

    /**
     * Holds the route label for header entries.
     */
    class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var lblRouteName: TextView = itemView.findViewById(R.id.lbl_route_name)
    }

    /**
     * Holds the name, background and status views for a device row.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var lblDeviceName: TextView = itemView.findViewById(R.id.lblDeviceName)
        var imgDeviceBackground: ImageView = itemView.findViewById(R.id.imgDeviceBackground)
        var imgDeviceStatus: ImageView = itemView.findViewById(R.id.imgDeviceStatus)
    }

    /**
     * Implemented by the host to open the device at the given index in devices.
     */
    interface OnDeviceClickListener {
        fun onDeviceClick(position: Int)
    }

}
