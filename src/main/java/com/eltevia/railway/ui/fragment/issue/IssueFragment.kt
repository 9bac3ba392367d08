/*
 * Shows the user's issues in a list with pull-to-refresh, an empty-state panel and a full-screen
 * loading overlay. onCreateView builds the views and adapter, then binds the view model, then asks
 * it to load. The view model's issues LiveData refills the adapter and toggles the empty panel.
 * Its loading LiveData shows the overlay and blocks touches on the whole window. Tapping a row
 * opens IssueActionActivity for that issue's id.
 */
package com.eltevia.railway.ui.fragment.issue

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.bumptech.glide.Glide
import com.eltevia.core.data.Issue
import com.eltevia.railway.R
import com.eltevia.railway.ui.activity.IssueActionActivity
import com.eltevia.railway.ui.adapter.IssueItemAdapter

class IssueFragment : Fragment() {

    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var issueViewModel: IssueViewModel
    private lateinit var issueItemAdapter: IssueItemAdapter
    private lateinit var recycleIssue: RecyclerView
    private lateinit var layoutLoading:FrameLayout
    private lateinit var imgEmptyIssue:ImageView
    private lateinit var pnlEmptyIssue: RelativeLayout
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        val root = inflater.inflate(R.layout.fragment_issue, container, false)
        // initControl must come first, because the observers registered in initViewModel write to
        // the adapter and panels it creates. initViewModel must run before loadIssue, which needs
        // the view model's activity to be set.
        initControl(root)
        initViewModel()
        issueViewModel.loadIssue()
        return root
    }
    //init components
    private fun initControl(root:View){
        swipeRefreshLayout = root.findViewById(R.id.refresh_layout)
        swipeRefreshLayout.setOnRefreshListener(object :SwipeRefreshLayout.OnRefreshListener{
            override fun onRefresh() {
                // The swipe spinner is hidden at once; progress is shown by the loading overlay,
                // which loadIssue turns on.
                swipeRefreshLayout.isRefreshing = false
                issueViewModel.loadIssue()
            }

        })
        val linearLayoutManager = LinearLayoutManager(root.context)
        issueItemAdapter = IssueItemAdapter(root.context)
        issueItemAdapter.onOpenIssueListener = object : IssueItemAdapter.OnOpenIssueListener{
            override fun onOpenIssue(position: Int) {
                val intent = Intent(context,IssueActionActivity::class.java)
                // The position indexes the adapter's current list, which is the list the issues
                // observer last assigned.
                intent.putExtra("issue_id",issueItemAdapter.issues[position].id)
                // SINGLE_TOP reuses the activity if it is already on top instead of stacking a
                // second copy. NO_USER_ACTION keeps this launch from counting as the user leaving
                // the current activity.
                intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NO_USER_ACTION
                startActivity(intent)
                // The new screen slides in from the right while the current one stays still.
                activity?.overridePendingTransition(R.anim.slide_in_right,R.anim.no_animation)
            }

        }

        recycleIssue = root.findViewById(R.id.recycle_issue)
        recycleIssue.layoutManager = linearLayoutManager
        recycleIssue.adapter = issueItemAdapter

        layoutLoading = root.findViewById(R.id.layout_loading)
        imgEmptyIssue = root.findViewById(R.id.img_empty_issue)
        // The empty-state picture is loaded with Glide; it is only seen when pnlEmptyIssue is
        // visible.
        Glide.with(root.context).load(R.drawable.bg_4).into(imgEmptyIssue)
        pnlEmptyIssue = root.findViewById(R.id.pnl_empty_issue)
    }
    //init issue view model
    private fun initViewModel() {
        issueViewModel = ViewModelProvider(this).get(IssueViewModel::class.java)
        // The host must be an AppCompatActivity, or this cast throws.
        issueViewModel.activity = activity as AppCompatActivity
        //observe values from issue view model
        issueViewModel.issues.observe(viewLifecycleOwner, object: Observer<ArrayList<Issue>> {
            override fun onChanged(t: ArrayList<Issue>?) {
                // The list is asserted non-null. With 0 issues the empty panel becomes VISIBLE;
                // with 3 issues it is GONE. In both cases the adapter gets the new list and fully
                // rebinds.
                if(t!!.size>0){
                    pnlEmptyIssue.visibility = View.GONE
                }else{
                    pnlEmptyIssue.visibility = View.VISIBLE

                }
                issueItemAdapter.issues = t
                issueItemAdapter.notifyDataSetChanged()
            }
        })
        issueViewModel.loading.observe(viewLifecycleOwner, object: Observer<Boolean> {
            override fun onChanged(t: Boolean?) {
                // While loading, FLAG_NOT_TOUCHABLE makes the window ignore every touch, so no
                // refresh or row tap can start another action. The flag is cleared when loading
                // turns false.
                if(t!!){
                    layoutLoading.visibility = View.VISIBLE
                    activity?.window?.setFlags(
                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                    );
                }else{
                    layoutLoading.visibility = View.GONE
                    activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                }
            }
        })

    }

}
