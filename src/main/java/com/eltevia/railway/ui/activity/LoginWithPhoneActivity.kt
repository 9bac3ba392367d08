/*
 * Runs a two-step phone login: the user enters a phone number to request a verification code, then
 * enters that code to sign in. Clicks check the input, hide the keyboard, block touches and pass
 * the work to LoginWithPhoneViewModel. The screen then changes only through that view model's
 * loading and stage LiveData. At stage 3 it opens MainActivity in a new task.
 */
package com.eltevia.railway.ui.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Patterns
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
import androidx.lifecycle.ViewModelProvider

import com.bumptech.glide.Glide
import com.eltevia.railway.R

class LoginWithPhoneActivity : AppCompatActivity() {

    private lateinit var viewModel: LoginWithPhoneViewModel

    /**
     * Stage decides which one of these two is shown; layoutLoading is shown while loading is true.
     */
    private lateinit var layoutPhone: LinearLayout
    private lateinit var layoutVerify: LinearLayout
    private lateinit var layoutLoading: FrameLayout

    private lateinit var txtPhone: TextView
    private lateinit var btnSendVerify: Button
    private lateinit var txtVerifyCode: TextView
    private lateinit var btnDoLogin: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login_with_phone)

        // initControl runs first because the observers set up in initViewModel use the views it
        // looks up.
        initControl()
        initViewModel()
    }

    private fun initControl() {
        findViewById<ImageView>(R.id.btn_back).setOnClickListener {
            finish()
        }
        Glide.with(this).load(R.drawable.bg_2).into(findViewById<ImageView>(R.id.img_auth_phone_bg))
        Glide.with(this).load(R.drawable.bg_3).into(findViewById<ImageView>(R.id.img_verify_phone_bg))

        layoutPhone = findViewById(R.id.layout_phone)
        layoutVerify = findViewById(R.id.layout_verify)
        layoutLoading = findViewById(R.id.layout_loading)

        txtPhone = findViewById(R.id.txt_auth_phone)
        // The lambda reads btnSendVerify, which is assigned a few lines below; this works because
        // the lambda runs only on a later IME action.
        txtPhone.setOnEditorActionListener { _, i, _ ->
            var consumed = false
            // Only the Done action is consumed and turned into a click, so the check lives in the
            // click listener alone; other actions return false and keep their default behaviour.
            if (i == EditorInfo.IME_ACTION_DONE) {
                btnSendVerify.performClick()
                consumed = true
            }
            consumed
        }
        btnSendVerify = findViewById(R.id.btn_auth_phone_send_verify)
        btnSendVerify.setOnClickListener {
            // Patterns.PHONE must match the whole text: "0912 345 678" passes, while an empty
            // field or "12" fails, because the pattern needs at least three characters that start
            // and end with a digit.
            if (!isPhoneValid(txtPhone.text.toString())) {
                Toast.makeText(this, R.string.auth_phone_not_valid, Toast.LENGTH_LONG).show()
                txtPhone.requestFocus()
                return@setOnClickListener
            }
            hideKeyBoard(it)
            // Touches are blocked at once so a second tap can't send another request; the loading
            // observer clears the flag when loading turns false.
            window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
            viewModel.getVerifyCode(txtPhone.text.toString())
        }
        txtVerifyCode = findViewById(R.id.txt_verify_code)
        txtVerifyCode.setOnEditorActionListener { _, i, _ ->
            var consumed = false
            if (i == EditorInfo.IME_ACTION_DONE) {
                btnDoLogin.performClick()
                consumed = true
            }
            consumed
        }
        btnDoLogin = findViewById(R.id.btn_do_login)
        btnDoLogin.setOnClickListener {
            if (TextUtils.isEmpty(txtVerifyCode.text)) {
                Toast.makeText(this, R.string.verify_code_not_valid, Toast.LENGTH_LONG).show()
                txtVerifyCode.requestFocus()
                return@setOnClickListener
            }
            hideKeyBoard(it)
            window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
            viewModel.doLogin(txtPhone.text.toString(), txtVerifyCode.text.toString())
        }
    }

    private fun initViewModel() {
        // The provider returns the same view model after a configuration change, so activity is
        // set again on each onCreate to point at the current instance.
        viewModel = ViewModelProvider(this)[LoginWithPhoneViewModel::class.java]
        viewModel.activity = this

        // loading starts as false, so on its first delivery this observer clears the touch flag.
        viewModel.loading.observe(this) {
            if (it) {
                layoutLoading.visibility = View.VISIBLE
                window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
            } else {
                layoutLoading.visibility = View.GONE
                window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
            }
        }
        // stage has no initial value, so this observer stays silent until a request finishes: 1
        // returns to phone entry, 2 shows code entry and 3 means the login succeeded.
        viewModel.stage.observe(this) {
            when (it) {
                1 -> {
                    layoutPhone.visibility = View.VISIBLE
                    layoutVerify.visibility = View.GONE
                }
                2 -> {
                    layoutPhone.visibility = View.GONE
                    layoutVerify.visibility = View.VISIBLE
                }
                3 -> {
                    val i = Intent(this, MainActivity::class.java)
                    // NEW_TASK with CLEAR_TASK replaces the whole task with MainActivity, so back
                    // does not return to this screen.
                    i.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    startActivity(i)
                }
            }
        }
    }

    private fun isPhoneValid(phone: String): Boolean {
        return Patterns.PHONE.matcher(phone).matches()
    }

    private fun hideKeyBoard(view: View) {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
    }

    /**
     * Adds the slide-out exit animation each time this activity finishes, including when the back
     * button's listener calls it.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.no_animation, R.anim.slide_out_left)
    }
}
