/*
 * Runs a screen that confirms a phone number with a sent code and lists the user's signed-in
 * devices, each of which can be logged out. onCreate wires the views, then binds
 * AuthPhoneViewModel and asks it to load. The send, verify and logout actions each block touches
 * on the window and then call a view-model method. The view model replies by posting a state
 * number to loading, and the observer shows one panel and lifts the touch block. The device list
 * arrives separately through listUserOs and replaces the adapter's data.
 */
package com.eltevia.railway.ui.activity

import android.content.DialogInterface
import android.os.Bundle
import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.bumptech.glide.Glide
import com.eltevia.core.data.UserOs
import com.eltevia.core.util.DialogUtil
import com.eltevia.railway.R
import com.eltevia.railway.ui.adapter.UserOsItemAdapter

class AuthPhoneActivity : AppCompatActivity() {

    private lateinit var txtPhone: TextView
    private lateinit var btnSendVerify: Button
    private lateinit var txtVerifyCode: TextView
    private lateinit var btnDoAuthPhone: Button
    private lateinit var layoutLoading: FrameLayout
    private lateinit var layoutPhone: LinearLayout
    private lateinit var layoutVerify: LinearLayout
    private lateinit var layoutUserOsOnline: LinearLayout
    private lateinit var recyclerUserOs: RecyclerView
    /**
     * Internal rather than private, so other code in the same module can read them; assigned in
     * initViewModel and initControl.
     */
    internal lateinit var viewModel: AuthPhoneViewModel
    internal lateinit var userOsItemAdapter: UserOsItemAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_auth_phone)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // initControl must run before initViewModel, because the observers registered there write
        // to the layout fields and adapter that initControl assigns.
        initControl()
        initViewModel()
        viewModel.onLoadAuthPhone()
    }

    private fun initControl() {
        val imgAuthPhone = findViewById<ImageView>(R.id.img_auth_phone_bg)
        Glide.with(this).load(R.drawable.bg_1).into(imgAuthPhone)

        val imgVerifyPhone = findViewById<ImageView>(R.id.img_verify_phone_bg)
        Glide.with(this).load(R.drawable.bg_3).into(imgVerifyPhone)

        layoutLoading = findViewById(R.id.layout_loading)
        layoutPhone = findViewById(R.id.layout_phone)
        layoutVerify = findViewById(R.id.layout_verify)
        layoutUserOsOnline = findViewById(R.id.layout_user_os_online)

        txtPhone = findViewById(R.id.txt_auth_phone)
        // The listener refers to btnSendVerify before it is assigned below. This works because the
        // callback only runs on a later keyboard action, after initControl has finished. Routing
        // Done through performClick applies the same validation as a tap.
        txtPhone.setOnEditorActionListener { _, id, _ ->
            if (id == EditorInfo.IME_ACTION_DONE) {
                btnSendVerify.performClick()
                return@setOnEditorActionListener true
            }
            false
        }
        btnSendVerify = findViewById(R.id.btn_auth_phone_send_verify)
        btnSendVerify.setOnClickListener {
            // On an invalid number the phone form stays as it is and focus returns to the field.
            // No request is sent and touches stay enabled.
            if (!isPhoneValid(txtPhone.text.toString())) {
                Toast.makeText(this, R.string.auth_phone_not_valid, Toast.LENGTH_LONG).show()
                txtPhone.requestFocus()
                return@setOnClickListener
            }
            hideKeyBoard(it)
            // While this flag is set, further taps cannot resend the request. Only the loading
            // observer clears it, so the window stays frozen until the view model posts a new
            // state.
            window.setFlags(
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
            )
            viewModel.getAuthPhoneVerifyCode(txtPhone.text.toString())
        }

        txtVerifyCode = findViewById(R.id.txt_verify_code)
        txtVerifyCode.setOnEditorActionListener { _, id, _ ->
            if (id == EditorInfo.IME_ACTION_DONE) {
                btnDoAuthPhone.performClick()
                return@setOnEditorActionListener true
            }
            false
        }
        btnDoAuthPhone = findViewById(R.id.btn_do_auth_phone)
        btnDoAuthPhone.setOnClickListener {
            // Only emptiness is checked here, so any non-empty text, even spaces, is passed on to
            // doAuthPhone.
            if (TextUtils.isEmpty(txtVerifyCode.text)) {
                Toast.makeText(this, R.string.verify_code_not_valid, Toast.LENGTH_LONG).show()
                txtVerifyCode.requestFocus()
                return@setOnClickListener
            }
            hideKeyBoard(it)
            window.setFlags(
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
            )
            viewModel.doAuthPhone(txtVerifyCode.text.toString())
        }
        val layoutManager = LinearLayoutManager(this)
        userOsItemAdapter = UserOsItemAdapter(this)
        userOsItemAdapter.onLogOutOsListener = object : UserOsItemAdapter.OnLogOutOsListener {
            override fun onLogOutOs(position: Int) {
                // A negative position is ignored before it can index listUserOs or reach
                // getItemId.
                if (position < 0) {
                    return
                }
                // The prompt is the resource string, a space, then the device_name of the row at
                // position, read when the row is tapped.
                DialogUtil.showConfirmDialog(
                    resources.getString(R.string.logout_user_os_confirm) + " " + userOsItemAdapter.listUserOs[position].device_name,
                    this@AuthPhoneActivity,
                    object : DialogUtil.DialogCallBack {
                        override fun onClickDialog(pAlertDialog: DialogInterface, pDialogType: Int) {
                            if (pDialogType == DialogInterface.BUTTON_POSITIVE) {
                                // Touches are blocked only after the user confirms; the negative
                                // choice just dismisses the dialog.
                                window.setFlags(
                                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                                )
                                // The value sent is whatever the adapter's getItemId returns for
                                // that row, not the position itself.
                                viewModel.doLogOutOs(userOsItemAdapter.getItemId(position))
                                pAlertDialog.dismiss()
                            } else {
                                pAlertDialog.dismiss()
                            }
                        }
                    })
            }
        }
        recyclerUserOs = findViewById(R.id.recycler_user_os)
        recyclerUserOs.layoutManager = layoutManager
        recyclerUserOs.adapter = userOsItemAdapter
        val swipeRefreshLayout = findViewById<SwipeRefreshLayout>(R.id.refresh_layout)
        swipeRefreshLayout.setOnRefreshListener {
            // The swipe spinner is stopped at once rather than after the reload. Unlike the
            // buttons, a refresh does not block touches.
            swipeRefreshLayout.isRefreshing = false
            viewModel.onLoadAuthPhone()
        }
    }

    private fun isPhoneValid(phone: String): Boolean {
        // Uses the platform's general phone pattern with matches(), so the whole text must fit it;
        // extra characters around a number make it fail.
        return android.util.Patterns.PHONE.matcher(phone).matches()
    }

    private fun hideKeyBoard(view: View) {
        val imm: InputMethodManager = getSystemService(
            AppCompatActivity.INPUT_METHOD_SERVICE
        ) as InputMethodManager
        // Hides the soft keyboard tied to the window of the given view, here the button that was
        // tapped.
        imm.hideSoftInputFromWindow(
            view.windowToken,
            InputMethodManager.SHOW_FORCED
        )
    }

    private fun initViewModel() {
        viewModel = ViewModelProvider(this).get(AuthPhoneViewModel::class.java)
        viewModel.activity = this
        val loading = viewModel.loading
        // 2 shows the phone form, 3 the verify form, 4 the device list; anything else shows loading
        loading.observe(
            this,
            object : Observer<Int?> {
                override fun onChanged(integer: Int?) {
                    // Each of the five branches sets all four panels and clears
                    // FLAG_NOT_TOUCHABLE. So any posted value, even null or an unknown number such
                    // as 7, re-enables touch after a request.
                    if (integer != null && integer == 1) {
                        layoutLoading.visibility = View.VISIBLE
                        layoutPhone.visibility = View.GONE
                        layoutVerify.visibility = View.GONE
                        layoutUserOsOnline.visibility = View.GONE
                        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                    } else if (integer != null && integer == 2) {
                        layoutLoading.visibility = View.GONE
                        layoutPhone.visibility = View.VISIBLE
                        layoutVerify.visibility = View.GONE
                        layoutUserOsOnline.visibility = View.GONE
                        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                    } else if (integer != null && integer == 3) {
                        layoutLoading.visibility = View.GONE
                        layoutPhone.visibility = View.GONE
                        layoutVerify.visibility = View.VISIBLE
                        layoutUserOsOnline.visibility = View.GONE
                        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                    } else if (integer != null && integer == 4) {
                        layoutLoading.visibility = View.GONE
                        layoutPhone.visibility = View.GONE
                        layoutVerify.visibility = View.GONE
                        layoutUserOsOnline.visibility = View.VISIBLE
                        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                    } else {
                        layoutLoading.visibility = View.VISIBLE
                        layoutPhone.visibility = View.GONE
                        layoutVerify.visibility = View.GONE
                        layoutUserOsOnline.visibility = View.GONE
                        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                    }
                }
            })
        viewModel.listUserOs.observe(this, object : Observer<ArrayList<UserOs>> {
            override fun onChanged(list: ArrayList<UserOs>) {
                // The posted list replaces the adapter's listUserOs, and every row is redrawn.
                // Positions later passed to onLogOutOs index this latest list.
                userOsItemAdapter.listUserOs = list
                userOsItemAdapter.notifyDataSetChanged()
            }
        })
    }

    override fun finish() {
        super.finish()
        // Applies the exit transition right after super.finish; both the back path and the Up
        // button close the screen through this override.
        overridePendingTransition(R.anim.no_animation, R.anim.slide_out_left)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The Up arrow enabled in onCreate closes this screen through finish, so it gets the
            // same exit animation.
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
