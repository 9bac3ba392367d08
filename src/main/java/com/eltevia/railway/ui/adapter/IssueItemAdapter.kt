/*
 * Lists issues in a RecyclerView, one row per Issue in issues. Each row shows a letter badge for
 * issue_status, the creation date and time, the route and device names, the content and the last
 * action. Unread issues are drawn bold and black, read ones regular and grey. A row tap reports
 * its position through onOpenIssueListener, which stays null until set, and any change to issues
 * needs the caller to notify the adapter.
 */
package com.eltevia.railway.ui.adapter

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.eltevia.core.data.Issue
import com.eltevia.railway.R
import com.eltevia.railway.ui.view.CircleTextView

class IssueItemAdapter(_context: Context) : RecyclerView.Adapter<IssueItemAdapter.IssueItemViewHolder>() {

    private var context : Context? = null

    var issues : ArrayList<Issue> = arrayListOf()
    var onOpenIssueListener: OnOpenIssueListener? = null

    interface OnOpenIssueListener {
        fun onOpenIssue(position: Int)
    }

    init {
        this.context = _context
    }

    class IssueItemViewHolder : RecyclerView.ViewHolder {
        var txtIssueStatus : CircleTextView
        var txtCreateDate : TextView
        var txtCreateTime : TextView
        var txtRouteName : TextView
        var txtIssueName : TextView
        var txtLastAction : TextView
        var txtLastActionDate : TextView
        constructor(itemView: View) : super(itemView) {
            txtIssueStatus = itemView.findViewById(R.id.txtIssueStatus)
            txtCreateDate = itemView.findViewById(R.id.txtCreateDate)
            txtCreateTime = itemView.findViewById(R.id.txtCreateTime)
            txtRouteName = itemView.findViewById(R.id.txtRouteName)
            txtIssueName = itemView.findViewById(R.id.txtIssueName)
            txtLastAction = itemView.findViewById(R.id.txtLastAction)
            txtLastActionDate = itemView.findViewById(R.id.txtLastActionDate)

        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): IssueItemViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_issue, parent, false)
        return IssueItemViewHolder(view)
    }

    override fun getItemCount(): Int {
        return issues.size
    }

    override fun onBindViewHolder(viewHolder: IssueItemViewHolder, position: Int) {

        // Returns on RecyclerView.NO_POSITION (-1) before issues[position] would throw.
        if (position < 0)
            return

        val issue = issues[position]

        // Each branch sets both colour and letter, because a recycled badge otherwise keeps its
        // last look. Codes outside "0" to "3" fall to U.
        when(issue.issue_status) {
            "0" -> {
                viewHolder.txtIssueStatus.setSolid("#EA6759")
                viewHolder.txtIssueStatus.text = "O"
            }
            "1" -> {
                viewHolder.txtIssueStatus.setSolid(Color.GRAY)
                viewHolder.txtIssueStatus.text = "C"
            }
            "2" -> {
                viewHolder.txtIssueStatus.setSolid("#00A28A")
                viewHolder.txtIssueStatus.text = "P"
            }
            "3" -> {
                viewHolder.txtIssueStatus.setSolid("#f0ad4e")
                viewHolder.txtIssueStatus.text = "F"
            }
            else -> {
                viewHolder.txtIssueStatus.setSolid("#EA6759")
                viewHolder.txtIssueStatus.text = "U"
            }
        }

        // create_date holds "date time"
        val create = issue.create_date.split(" ")
        // create_date needs at least one space. With none, split gives one part and create[1]
        // throws. With more, as in "a b c", only "a" and "b" are shown.
        viewHolder.txtCreateDate.text = create[0]
        viewHolder.txtCreateTime.text = create[1]
        viewHolder.txtRouteName.text = issue.route_name + " " + issue.device_name
        viewHolder.txtIssueName.text = issue.content

        // Both typeface and colour are set in each branch, so a recycled row from a read issue
        // cannot stay grey when it shows an unread one, and the reverse.
        if (issue.is_read) {
            viewHolder.txtRouteName.setTypeface(Typeface.DEFAULT)
            viewHolder.txtIssueName.setTypeface(Typeface.DEFAULT)

            viewHolder.txtRouteName.setTextColor(Color.parseColor("#88898c"))
            viewHolder.txtIssueName.setTextColor(Color.parseColor("#88898c"))
        }
        else {
            viewHolder.txtRouteName.setTypeface(Typeface.DEFAULT_BOLD)
            viewHolder.txtIssueName.setTypeface(Typeface.DEFAULT_BOLD)

            viewHolder.txtRouteName.setTextColor(Color.BLACK)
            viewHolder.txtIssueName.setTextColor(Color.BLACK)
        }

        // last_action_type is shown as its raw value, with no mapping to a string resource.
        viewHolder.txtLastAction.text = issue.last_action_type
        viewHolder.txtLastActionDate.text = issue.last_action_date

        // The tap sends the position captured at this bind, while the listener itself is read at
        // tap time.
        viewHolder.itemView.setOnClickListener {
            if (onOpenIssueListener != null)
                onOpenIssueListener?.onOpenIssue(position)
        }
    }
}
