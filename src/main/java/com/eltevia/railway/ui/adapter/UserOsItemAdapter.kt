/*
 * Renders each UserOs entry in listUserOs as one row of item_user_os, showing device name, build,
 * model, a sign-in status and an icon chosen from os_type. The owner fills listUserOs and sets
 * onLogOutOsListener; a tap on a row's log-out button is reported back as the row position, and
 * the owner decides what to do with it.
 */
package com.eltevia.railway.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.eltevia.core.data.UserOs
import com.eltevia.railway.R

class UserOsItemAdapter(private var context: Context): RecyclerView.Adapter<UserOsItemAdapter.ViewHolder>() {

    /**
     * Backing list read by getItemCount, getItemViewType, getItemId and onBindViewHolder; it is
     * replaced or edited from outside, so the owner must notify the adapter after changing it.
     */
    var listUserOs = ArrayList<UserOs>()
    /**
     * Optional; when null, log-out taps are ignored.
     */
    var onLogOutOsListener: OnLogOutOsListener? = null

    interface OnLogOutOsListener {
        fun onLogOutOs(position: Int)
    }

    class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        var txtDeviceName: TextView = itemView.findViewById(R.id.txtDeviceName)
        var txtDeviceBuild: TextView = itemView.findViewById(R.id.txtDeviceBuild)
        var txtDeviceModel: TextView = itemView.findViewById(R.id.txtDeviceModel)
        var txtOsAuthStatus: TextView = itemView.findViewById(R.id.txtUserOsAuthStatus)
        var imgOsType: ImageView = itemView.findViewById(R.id.img_os_type)
        var btnLogOut: ImageView = itemView.findViewById(R.id.btnLogOut)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =  LayoutInflater.from(parent.context).inflate(R.layout.item_user_os, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return listUserOs.size
    }

    /**
     * Maps os_type case-insensitively to 1 (ANDROID), 2 (WINDOWS), 3 (IOS) or 0 for anything else,
     * e.g. "ios" gives 3; onCreateViewHolder inflates the same layout for every value.
     */
    override fun getItemViewType(position: Int): Int {
        return when (listUserOs[position].os_type.toUpperCase()) {
            "ANDROID" -> {
                1
            }
            "WINDOWS" -> {
                2
            }
            "IOS" -> {
                3
            }
            else -> {
                0
            }
        }
    }

    override fun getItemId(position: Int): Long {
        return listUserOs[position].id.toLong()
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val item = listUserOs[position]
        viewHolder.txtDeviceName.text = item.device_manufacturer + " " + item.device_name
        viewHolder.txtDeviceBuild.text = item.device_build
        viewHolder.txtDeviceModel.text = item.device_model
        // Color is set in both branches because recycled rows keep the previous item's text color.
        if (item.is_auth) {
            viewHolder.txtOsAuthStatus.text = context.resources.getString(R.string.is_auth_true)
            viewHolder.txtOsAuthStatus.setTextColor(ContextCompat.getColor(context, R.color.colorGreen))
        } else {
            viewHolder.txtOsAuthStatus.text = context.resources.getString(R.string.is_auth_false)
            viewHolder.txtOsAuthStatus.setTextColor(ContextCompat.getColor(context, R.color.colorGray1))
        }
        // Same case-insensitive matching as getItemViewType, so each view type gets its own icon
        // and unknown types get the fallback icon.
        when (item.os_type.toUpperCase()) {
            "ANDROID" -> Glide.with(context).load(R.drawable.ic_android).into(viewHolder.imgOsType)
            "WINDOWS" -> Glide.with(context).load(R.drawable.ic_laptop).into(viewHolder.imgOsType)
            "IOS" -> Glide.with(context).load(R.drawable.ic_iphone).into(viewHolder.imgOsType)
            else -> Glide.with(context).load(R.drawable.ic_unkown_device).into(viewHolder.imgOsType)
        }
        viewHolder.btnLogOut.setOnClickListener {
            // The position passed is the one this row was bound with; the listener maps it back to
            // listUserOs.
            onLogOutOsListener?.onLogOutOs(position)
        }
    }
}
