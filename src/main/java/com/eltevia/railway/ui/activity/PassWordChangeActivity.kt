/*
 * Runs a two-step password reset: the user enters a phone number to request a verification code,
 * then enters that code and a new password twice. PassWordChangeActivity checks each input
 * locally, blocks touches, and hands the request to PassWordChangeViewModel. It then reacts only
 * to the view model's loading and stage LiveData. Loading shows or hides the overlay and
 * re-enables touch. Stage switches between the phone and verify layouts and closes the screen once
 * the change succeeds.
 */
package com.eltevia.railway.ui.activity

import android.content.Context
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

class PassWordChangeActivity : AppCompatActivity() {

    /**
     * Assigned in initViewModel; both click handlers call it, so they must not run before onCreate
     * finishes.
     */
    private lateinit var viewModel: PassWordChangeViewModel
    /**
     * Overlay shown while a request is in flight, toggled only by the loading observer.
     */
    private lateinit var layoutLoading: FrameLayout
    private lateinit var layoutPhone: LinearLayout
    private lateinit var layoutVerify: LinearLayout

    private lateinit var txtPhone: TextView
    private lateinit var btnSendVerify: Button
    private lateinit var txtVerifyCode: TextView
    private lateinit var txtNewPassWord: TextView
    private lateinit var txtNewPassWordConfirm: TextView
    private lateinit var btnDoChangePassWord: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pass_word_change)

        // initControl must run first, because the observers set up in initViewModel write to the
        // layouts that initControl assigns.
        initControl()
        initViewModel()
    }

    private fun initControl() {
        val btnBack = findViewById<ImageView>(R.id.btn_back)
        btnBack.setOnClickListener {
            finish()
        }

        val imgAuthPhoneBg = findViewById<ImageView>(R.id.img_auth_phone_bg)
        Glide.with(this)
            .load(R.drawable.bg_5)
            .into(imgAuthPhoneBg)

        val imgVerifyPhoneBg = findViewById<ImageView>(R.id.img_verify_phone_bg)
        Glide.with(this)
            .load(R.drawable.bg_3)
            .into(imgVerifyPhoneBg)

        layoutPhone = findViewById(R.id.layout_phone)
        layoutVerify = findViewById(R.id.layout_verify)
        layoutLoading = findViewById(R.id.layout_loading)

        txtPhone = findViewById(R.id.txt_auth_phone)
        // Pressing Done on the keyboard reuses the send button's click path, so the same
        // validation applies. btnSendVerify is assigned further down, but this lambda only runs
        // after initControl has finished.
        txtPhone.setOnEditorActionListener { _, actionId, _ ->
            when (actionId) {
                EditorInfo.IME_ACTION_DONE -> {
                    btnSendVerify.performClick()
                    true
                }
                else -> false
            }
        }

        btnSendVerify = findViewById(R.id.btn_auth_phone_send_verify)
        btnSendVerify.setOnClickListener {
            // Patterns.PHONE must match the whole text: "0912 345 678" passes, while "12ab" or an
            // empty field fails and keeps focus on the phone field.
            if (!isPhoneValid(txtPhone.text.toString())) {
                Toast.makeText(this, R.string.auth_phone_not_valid, Toast.LENGTH_LONG).show()
                txtPhone.requestFocus()
                return@setOnClickListener
            }
            hideKeyBoard(it)
            // Touches are blocked at once, before the request starts, so a second tap cannot send
            // a duplicate request. The loading observer clears the flag when loading turns false.
            window.setFlags(
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
            )
            viewModel.getVerifyCode(txtPhone.text.toString())
        }

        txtVerifyCode = findViewById(R.id.txt_verify_code)
        txtNewPassWord = findViewById(R.id.txt_new_pass_word)
        txtNewPassWordConfirm = findViewById(R.id.txt_new_pass_word_confirm)
        // Done on the confirm field submits through the change button, the same as tapping it.
        txtNewPassWordConfirm.setOnEditorActionListener { _, actionId, _ ->
            when (actionId) {
                EditorInfo.IME_ACTION_DONE -> {
                    btnDoChangePassWord.performClick()
                    true
                }
                else -> false
            }
        }

        btnDoChangePassWord = findViewById(R.id.btn_do_change_pass_word)
        btnDoChangePassWord.setOnClickListener {
            // The checks run in order and only the first failure is reported: verification code,
            // new password, confirmation, then equality.
            if (TextUtils.isEmpty(txtVerifyCode.text)) {
                Toast.makeText(this@PassWordChangeActivity, R.string.verify_code_not_valid, Toast.LENGTH_LONG).show()
                txtVerifyCode.requestFocus()
                return@setOnClickListener
            }
            if (TextUtils.isEmpty(txtNewPassWord.text)) {
                txtNewPassWord.requestFocus()
                Toast.makeText(this@PassWordChangeActivity, R.string.new_password_not_null, Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }
            if (TextUtils.isEmpty(txtNewPassWordConfirm.text)) {
                txtNewPassWordConfirm.requestFocus()
                Toast.makeText(this@PassWordChangeActivity, R.string.retype_new_password_not_null, Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }
            // The texts are compared exactly, so "abc" and "abd" fail here and focus returns to
            // the first password field, not the confirmation.
            if (txtNewPassWord.text.toString() != txtNewPassWordConfirm.text.toString()) {
                txtNewPassWord.requestFocus()
                Toast.makeText(this@PassWordChangeActivity, R.string.new_password_equal, Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }
            hideKeyBoard(it)
            window.setFlags(
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
            )
            // The argument order follows doChangePassword's signature (new password, phone, code),
            // not the order the fields appear on screen.
            viewModel.doChangePassword(txtNewPassWord.text.toString(),
                                       txtPhone.text.toString(),
                                       txtVerifyCode.text.toString())
        }
    }

    private fun initViewModel() {
        viewModel = ViewModelProvider(this).get(PassWordChangeViewModel::class.java)
        // The view model builds its network callbacks from this activity, so it must be set before
        // either request method is called.
        viewModel.activity = this
        // loading starts as false, so the first delivery hides the overlay and clears any touch
        // block. Each later true or false from a request shows or hides it again.
        viewModel.loading.observe(this) {
            if (it) {
                layoutLoading.visibility = View.VISIBLE
                window.setFlags(
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                )
            } else {
                layoutLoading.visibility = View.GONE
                window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
            }
        }

        // 1: phone entry, 2: verify code and new password entry, 3: password changed
        viewModel.stage.observe(this) {
            // stage has no initial value, so this observer does not run until the first request
            // reports back. Until then, both layouts keep the visibility given in the layout file.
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
                    // Goes through the overridden finish below, so the slide-down animation plays.
                    finish()
                }
            }
        }
    }

    private fun isPhoneValid(phone: String): Boolean {
        // Uses Android's built-in phone pattern; it checks only the format, not whether the number
        // exists.
        return Patterns.PHONE.matcher(phone).matches()
    }

    private fun hideKeyBoard(view: View) {
        val inputManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // HIDE_NOT_ALWAYS leaves the keyboard open if it was shown with SHOW_FORCED.
        inputManager.hideSoftInputFromWindow(view.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
    }

    override fun finish() {
        super.finish()
        // Runs after every finish, whether from the back button or from stage 3, so every exit
        // uses the same animation.
        overridePendingTransition(R.anim.no_animation, R.anim.slide_down)
    }
}
