/*
 * Shows the contact list held by a ContactsViewModel, with pull-to-refresh, an empty-state panel
 * and a full-screen loading overlay. onCreateView inflates the layout, binds the views in
 * initControl, registers observers in initViewModel and then starts the first load. The list
 * observer swaps the adapter's data and toggles the empty panel. The loading observer shows the
 * overlay and blocks touches on the whole window until a false value arrives.
 */
package com.eltevia.railway.ui.fragment.contacts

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
import com.eltevia.core.data.Contact
import com.eltevia.railway.R
import com.eltevia.railway.ui.adapter.ContactsItemAdapter
import java.util.ArrayList

class ContactsFragment : Fragment(){
    private lateinit var viewModel: ContactsViewModel
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var contactsItemAdapter: ContactsItemAdapter
    private lateinit var recycleContacts: RecyclerView
    private lateinit var layoutLoading: FrameLayout
    private lateinit var pnlEmptyContact: RelativeLayout
    private lateinit var imgEmptyContact: ImageView
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_contacts, container, false)
        // Views must be bound before initViewModel, because the observers write to these lateinit
        // views as soon as LiveData delivers a value.
        initControl(view)
        initViewModel()
        // This runs on every view creation, so coming back to the fragment fetches the list again
        // even when the ViewModel still holds one.
        viewModel.loadContacts()
        return view
    }

    private fun initControl(view: View){
        swipeRefreshLayout = view.findViewById(R.id.refresh_layout)
        swipeRefreshLayout.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener{
            override fun onRefresh() {
                // The spinner is hidden at once, and progress during a refresh is shown by the
                // loading overlay that loadContacts switches on.
                swipeRefreshLayout.isRefreshing = false
                viewModel.loadContacts()
            }
        })
        val layoutManager = LinearLayoutManager(view.context)
        contactsItemAdapter = ContactsItemAdapter(view.context)
        recycleContacts = view.findViewById(R.id.recycle_contacts)
        recycleContacts.layoutManager = layoutManager
        recycleContacts.adapter = contactsItemAdapter

        layoutLoading = view.findViewById(R.id.layout_loading)

        imgEmptyContact = view.findViewById(R.id.img_empty_contact)
        Glide.with(view.context).load(R.drawable.bg_3).into(imgEmptyContact)
        pnlEmptyContact = view.findViewById(R.id.pnl_empty_contact)
    }

    private fun initViewModel(){
        viewModel = ViewModelProvider(this).get(ContactsViewModel::class.java)
        // loadContacts builds its callback adapter from this activity, so it has to be assigned
        // before the first load below.
        viewModel.activity = activity as AppCompatActivity
        // observe
        viewModel.listContact.observe(viewLifecycleOwner, object : Observer<ArrayList<Contact>> {
            override fun onChanged(arr: ArrayList<Contact>) {
                // For example, a list of 3 hides the panel and an empty list shows it, but the
                // adapter receives the list in both cases.
                if(arr.size > 0){
                    pnlEmptyContact.visibility = View.GONE
                }else{
                    pnlEmptyContact.visibility = View.VISIBLE
                }
                contactsItemAdapter.listContact = arr
                contactsItemAdapter.notifyDataSetChanged();
            }

        })
        viewModel.loading.observe(viewLifecycleOwner, object: Observer<Boolean>{
            override fun onChanged(b: Boolean?) {
                // The non-null assertion relies on the ViewModel starting loading at false and
                // only ever setting true or false.
                if(b!!){
                    layoutLoading.visibility = View.VISIBLE
                    // FLAG_NOT_TOUCHABLE makes the window ignore all touches, so taps and refresh
                    // gestures are blocked while a request is running.
                    activity?.window?.setFlags(
                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                }else{
                    layoutLoading.visibility = View.GONE
                    // Clearing the same flag restores touch input once loading is reported
                    // finished.
                    activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                }
            }
        })
    }
}
