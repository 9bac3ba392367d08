/*
 * Shows one issue's details and the list of actions taken on it, loaded by issue id from the
 * launching intent. onCreate binds the views first and then creates the view model, so the
 * observers never touch an unbound view. It then starts the first load. The view model reports a
 * loading flag, the action list and the issue through LiveData, and the observers here redraw the
 * overlay, the list and the header. Pull-to-refresh and the first load both go through the same
 * loadIssueAction call.
 */
package com.eltevia.railway.ui.activity

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.eltevia.core.data.Issue
import com.eltevia.core.data.IssueAction
import com.eltevia.railway.R
import com.eltevia.railway.ui.adapter.IssueActionItemAdapter
import com.eltevia.railway.ui.view.CircleTextView

class IssueActionActivity : AppCompatActivity() {
    private lateinit var btnBack: ImageView
    private lateinit var lblRouteName: TextView
    private lateinit var lblIssueContent: TextView
    private lateinit var lblDepartment: TextView
    private lateinit var lblCreateDate: TextView
    private lateinit var lblIssueStatus: CircleTextView
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var layoutLoading: FrameLayout
    private lateinit var recycleIssueAction: RecyclerView
    private lateinit var issueActionItemAdapter: IssueActionItemAdapter
    private lateinit var viewModel: IssueActionViewModel
    private var issueId: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_issue_action)

        // If the "issue_id" extra is missing, the id stays 0 and 0 is still sent in the request.
        issueId = intent.getIntExtra("issue_id", 0)
        initControl()
        // initViewModel must run before the load because it sets viewModel.activity, which
        // loadIssueAction passes to its callback adapter.
        initViewModel()
        viewModel.loadIssueAction(issueId)
    }

    private fun initControl() {
        btnBack = findViewById(R.id.btn_back)
        btnBack.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                finish()
            }
        })

        lblRouteName = findViewById(R.id.lbl_route_name)
        lblIssueContent = findViewById(R.id.lbl_issue_content)
        lblDepartment = findViewById(R.id.lbl_department)
        lblCreateDate = findViewById(R.id.lbl_create_date)
        lblIssueStatus = findViewById(R.id.lbl_issue_status)

        swipeRefreshLayout = findViewById(R.id.refresh_layout)
        swipeRefreshLayout.setOnRefreshListener(object :
            SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                // The swipe spinner is hidden at once, so during a refresh only the loading
                // overlay from the loading observer shows progress.
                swipeRefreshLayout.isRefreshing = false
                viewModel.loadIssueAction(issueId)
            }
        })

        layoutLoading = findViewById(R.id.layout_loading)

        val layoutManager: RecyclerView.LayoutManager = LinearLayoutManager(this)
        issueActionItemAdapter = IssueActionItemAdapter(this)
        // The click callback is empty, so tapping an action row does nothing.
        issueActionItemAdapter.onIssueActionListener = object :
            IssueActionItemAdapter.OnIssueActionClick {
            override fun onIssueActionClick(index: Int) {

            }
        }
        recycleIssueAction = findViewById<RecyclerView>(R.id.recycle_issue_action).apply {
            // use a linear layout manager
            this.layoutManager = layoutManager

            // specify the adapter
            adapter = issueActionItemAdapter
        }
    }

    private fun initViewModel() {
        viewModel = ViewModelProvider(this).get(IssueActionViewModel::class.java)
        viewModel.activity = this

        // While loading is true, the overlay shows and FLAG_NOT_TOUCHABLE makes the window ignore
        // all touches, including the back button. Only a later false value clears the flag.
        viewModel.loading.observe(this, Observer<Boolean> { loading ->
            if (loading) {
                layoutLoading.visibility = View.VISIBLE
                window.setFlags(
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                )
            } else {
                layoutLoading.visibility = View.GONE
                window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
            }
        })

        viewModel.actions.observe(this, Observer<ArrayList<IssueAction>> { actions ->
            issueActionItemAdapter.actions = actions
            // Each new list replaces the adapter's data and redraws every row.
            issueActionItemAdapter.notifyDataSetChanged()
        })

        viewModel.issue.observe(this, Observer<Issue> { issue ->
            lblRouteName.text =
                issue.route_name + " " + issue.device_name
            lblIssueContent.text = issue.code + ": " + issue.content
            lblDepartment.text = "Phòng ban: " + issue.department_name
            lblCreateDate.text = issue.create_date

            // The status code is a string from the server: "0" gives O, "1" gives C with a gray
            // fill, "2" gives P and "3" gives F. Any other value, null included, gives U with the
            // same fill as "0".
            var issueStatusText = "U"
            when (issue.issue_status) {
                "0" -> {
                    issueStatusText = "O"
                    lblIssueStatus.setSolid("#EA6759")
                }
                "1" -> {
                    issueStatusText = "C"
                    lblIssueStatus.setSolid(Color.GRAY)
                }
                "2" -> {
                    issueStatusText = "P"
                    lblIssueStatus.setSolid("#00A28A")
                }
                "3" -> {
                    issueStatusText = "F"
                    lblIssueStatus.setSolid("#f0ad4e")
                }
                else -> {
                    issueStatusText = "U"
                    lblIssueStatus.setSolid("#EA6759")
                }
            }
            lblIssueStatus.text = issueStatusText
        })
    }

    /**
     * Every finish, including the one from the back button, plays the slide-out animation in place
     * of the default transition.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.no_animation, R.anim.slide_out_left)
    }
}
