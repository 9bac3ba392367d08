/*
 * Binds a list of Contact entries to item_contacts rows, loading each photo URL built by
 * LimClient.convertToUrl through Glide and falling back to a default user icon when loading fails.
 * Callers assign listContact directly and must notify the adapter themselves. Taps are passed as
 * the row position to the optional onOpenChatListener.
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
import com.eltevia.core.data.Contact
import com.eltevia.core.util.LimClient
import com.eltevia.railway.R

class ContactsItemAdapter(_context: Context) : RecyclerView.Adapter<ContactsItemAdapter.ViewHolder>() {

    private val context = _context
    var listContact: ArrayList<Contact> = ArrayList()
    var onOpenChatListener: OnOpenChatListener? = null


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context)
            .inflate(R.layout.item_contacts, parent, false))
    }

    override fun getItemCount(): Int = listContact.size

    /**
     * Returns the contact's id widened to Long; RecyclerView only relies on it when stable ids are
     * enabled on the adapter.
     */
    override fun getItemId(position: Int): Long {
        return listContact[position].id.toLong()
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val contact = listContact[position]
        Glide.with(context)
            .load(LimClient.convertToUrl(contact.userPhoto))
            .error(R.drawable.ic_user_default)
            .into(viewHolder.imgUserPhoto)
        viewHolder.lbFullName.text = contact.firstName + " " + contact.lastName
        viewHolder.lbPhone.text = contact.phone
        viewHolder.lbSpecialize.text = contact.specialize
        // The position handed to the listener is the one captured when this row was bound, so it
        // indexes listContact as it stood at bind time.
        viewHolder.itemView.setOnClickListener {
            if (onOpenChatListener != null)
                onOpenChatListener!!.onOpenChat(position)
        }
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var imgUserPhoto: ImageView = itemView.findViewById(R.id.imgUserPhoto)
        var lbFullName: TextView = itemView.findViewById(R.id.lbFullName)
        var lbPhone: TextView = itemView.findViewById(R.id.lbPhone)
        var lbSpecialize: TextView = itemView.findViewById(R.id.lbSpecialize)
    }

    /**
     * Implemented by the host to open a chat for the contact at the given index in listContact.
     */
    interface OnOpenChatListener {
        fun onOpenChat(position: Int)
    }
}
