/*
 * Shows the actions taken on an issue as a RecyclerView list, one row per IssueAction in actions.
 * Binding picks each row's avatar, letter badge, name and text from the action's type and, for
 * type "1", from its newIssueStatus. The adapter never notifies itself, so whoever changes actions
 * must notify it. A row tap reports its position through onIssueActionListener, which stays null
 * until it is set.
 */
package com.eltevia.railway.ui.adapter

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.eltevia.core.data.IssueAction
import com.eltevia.core.util.LimClient
import com.eltevia.railway.R
import com.eltevia.railway.ui.view.CircleTextView

class IssueActionItemAdapter(_context: Context) : RecyclerView.Adapter<IssueActionItemAdapter.IssueItemViewHolder>() {

    /**
     * Set once in init from the constructor argument, so the !! uses in onBindViewHolder hold for
     * the adapter's whole life.
     */
    private var context : Context? = null

    var actions : ArrayList<IssueAction> = arrayListOf()
    var onIssueActionListener: OnIssueActionClick? = null
    interface OnIssueActionClick {
        fun onIssueActionClick(position: Int)
    }

    init {
        this.context = _context
    }

    class IssueItemViewHolder : RecyclerView.ViewHolder {
        var lblContent : TextView
        var imgAvatar : ImageView
        var lblIssueStatus : CircleTextView
        var lblFullName : TextView
        var lblCreateDate : TextView
        constructor(itemView: View) : super(itemView) {
            lblContent = itemView.findViewById(R.id.lbl_content)
            imgAvatar = itemView.findViewById(R.id.img_avatar)
            lblIssueStatus = itemView.findViewById(R.id.lbl_issue_status)
            lblFullName = itemView.findViewById(R.id.lbl_full_name)
            lblCreateDate = itemView.findViewById(R.id.lbl_create_date)

        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): IssueItemViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_issue_action, parent, false)
        return IssueItemViewHolder(view)
    }

    override fun getItemCount(): Int {
        return actions.size
    }

    override fun onBindViewHolder(viewHolder: IssueActionItemAdapter.IssueItemViewHolder, position: Int) {
        // Guards against RecyclerView.NO_POSITION (-1), returning before actions[position] would
        // throw.
        if (position < 0)
            return

        val action = actions[position]
        viewHolder.lblCreateDate.text = action.createDate

        // Type "0" shows a fixed settings icon and an O badge with no name. Type "1" shows the
        // user's photo, a badge chosen by newIssueStatus and the name. Type "2" shows the photo,
        // the name and the comment with no badge. Any other type sets only the date.
        when (action.type) {
            "0" -> {
                // Cancels any avatar load still pending for this recycled view, so a late photo
                // from an earlier row cannot replace the settings icon set next.
                Glide.with(context!!).clear(viewHolder.imgAvatar)
                viewHolder.imgAvatar.setImageResource(R.drawable.ic_settings_black)
                viewHolder.lblIssueStatus.setSolid("#EA6759")
                viewHolder.lblIssueStatus.text = "O"
                viewHolder.lblIssueStatus.visibility = View.VISIBLE
                viewHolder.lblFullName.visibility = View.GONE
                viewHolder.lblContent.text = context!!.resources.getString(R.string.issue_open)
            }

            "1" -> {
                // The photo value goes through LimClient.convertToUrl before loading. On a failed
                // load Glide shows ic_user_default, and the result is cropped to a circle either
                // way.
                Glide.with(context!!)
                    .load(LimClient.convertToUrl(action.userPhoto))
                    .error(R.drawable.ic_user_default)
                    .apply(RequestOptions.circleCropTransform())
                    .into(viewHolder.imgAvatar)

                // Set visible here because type "2" rows hide the badge and this view may be a
                // recycled one.
                viewHolder.lblIssueStatus.visibility = View.VISIBLE
                // These letters and colours match the badge in IssueItemAdapter ("3" F, "2" P, "1"
                // C, any other U), so change both together.
                if (action.newIssueStatus.equals("3")) {
                    viewHolder.lblIssueStatus.setSolid("#f0ad4e")
                    viewHolder.lblIssueStatus.text = "F"
                    viewHolder.lblContent.text = context!!.resources.getString(R.string.issue_forward)
                }
                else if (action.newIssueStatus.equals("2")) {
                    viewHolder.lblIssueStatus.setSolid("#00A28A")
                    viewHolder.lblIssueStatus.text = "P"
                    viewHolder.lblContent.text = context!!.resources.getString(R.string.issue_accept)
                }
                else if (action.newIssueStatus.equals("1")) {
                    viewHolder.lblIssueStatus.setSolid(Color.GRAY)
                    viewHolder.lblIssueStatus.text = "C"
                    viewHolder.lblContent.text = context!!.resources.getString(R.string.issue_complete)
                }
                else {
                    // A newIssueStatus outside "1" to "3", such as "0", shows the U badge with the
                    // action's own comment instead of a fixed string.
                    viewHolder.lblIssueStatus.setSolid("#EA6759")
                    viewHolder.lblIssueStatus.text = "U"
                    viewHolder.lblContent.text = action.comment
                }

                viewHolder.lblFullName.visibility = View.VISIBLE
                viewHolder.lblFullName.text = action.fullName
            }

            "2" -> {
                Glide.with(context!!)
                    .load(LimClient.convertToUrl(action.userPhoto))
                    .error(R.drawable.ic_user_default)
                    .apply(RequestOptions.circleCropTransform())
                    .into(viewHolder.imgAvatar)

                // Hidden so that a badge left by a type "0" or "1" row does not stay on a recycled
                // view.
                viewHolder.lblIssueStatus.visibility = View.GONE
                viewHolder.lblFullName.visibility = View.VISIBLE
                viewHolder.lblFullName.text = action.fullName
                viewHolder.lblContent.text = action.comment
            }
        }

        viewHolder.itemView.setOnClickListener {
            if (onIssueActionListener != null)
                onIssueActionListener?.onIssueActionClick(position)
        }
    }
}
