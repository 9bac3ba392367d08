/*
 * Drives the sign-in screen: it binds the layout's views, checks email and password locally, then
 * hands them to LoginViewModel.signIn. The view model reports back through two LiveData streams.
 * The loading stream shows the progress bar and blocks touches, and loginStatus opens MainActivity
 * in a fresh task on success. The fingerprint button opens a system biometric prompt on API 24 and
 * up, and on older versions only shows an info dialog. Click listeners are wired in onCreate
 * before viewModel is assigned, which works because they read it only when clicked, after onCreate
 * returns.
 */
package com.eltevia.railway.ui.activity

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.Patterns
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.core.widget.ContentLoadingProgressBar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.eltevia.core.util.DialogUtil
import com.eltevia.railway.R

import java.util.concurrent.Executor

class LoginActivity : AppCompatActivity() {

    private lateinit var loadingProgress: ContentLoadingProgressBar
    private lateinit var txtEmail: EditText
    private lateinit var txtPassWord: EditText
    private lateinit var btnSignIn: Button
    private lateinit var btnFingerPrint: ImageButton
    private lateinit var txtPrivacyPolicy: TextView
    private lateinit var txtLogInWithPhone: TextView
    private lateinit var viewModel: LoginViewModel

    /**
     * Order matters here: initControl must bind the views before initListener and the biometric
     * setup attach listeners to them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        initControl()
        initListener()
        // initBiometric runs only from API 24 (N); below that the fingerprint button just reports
        // that biometrics cannot be used.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            initBiometric()
        } else {
            btnFingerPrint.setOnClickListener {
                DialogUtil.showInfoDialog(resources.getString(R.string.biometric_cant_authenticate), this, null)
            }
        }
        initViewModel()

    }
    //region init methods
    private fun initControl() {
        loadingProgress = findViewById(R.id.loading_progress)
        txtEmail = findViewById(R.id.txt_email)
        txtPassWord = findViewById(R.id.txt_password)
        btnSignIn = findViewById(R.id.btn_sign_in)
        btnFingerPrint = findViewById(R.id.btn_finger_print)
        txtPrivacyPolicy = findViewById(R.id.txt_privacy_policy)
        txtLogInWithPhone = findViewById(R.id.txt_log_in_with_phone)
        // Opens the phone login screen while this activity stays in the back stack; SINGLE_TOP
        // reuses that screen if it is already on top.
        txtLogInWithPhone.setOnClickListener {
            Intent(this, LoginWithPhoneActivity::class.java).apply {
                flags =  Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NO_USER_ACTION
            }.also {
                startActivity(it)
                // The new screen slides in from the right while this one gets no exit animation.
                overridePendingTransition(R.anim.slide_in_right,   //enter
                    R.anim.no_animation
                )
            }

        }
    }
    /**
     * These are assigned only inside initBiometric, so they stay uninitialized on devices below
     * API 24.
     */
    private lateinit var biometricManager: BiometricManager
    private lateinit var executor: Executor
    private lateinit var biometricPrompt: BiometricPrompt
    private lateinit var promptInfo: BiometricPrompt.PromptInfo
    private fun initBiometric() {
        biometricManager = BiometricManager.from(this)
        btnFingerPrint.setOnClickListener {
            // canAuthenticate is checked on each click, so enrolling a fingerprint later takes
            // effect without restarting the screen; the three handled error codes all show the
            // same dialog, and any other code does nothing.
            when (biometricManager.canAuthenticate()) {
                BiometricManager.BIOMETRIC_SUCCESS -> {
                    biometricPrompt.authenticate(promptInfo)
                }
                BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE -> {
                    DialogUtil.showInfoDialog(resources.getString(R.string.biometric_cant_authenticate), this, null)
                }
                BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE -> {
                    DialogUtil.showInfoDialog(resources.getString(R.string.biometric_cant_authenticate), this, null)
                }
                BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> {
                    DialogUtil.showInfoDialog(resources.getString(R.string.biometric_cant_authenticate), this, null)
                }
            }
        }
        // The prompt's callbacks run on the main thread through this executor; biometricPrompt and
        // promptInfo are assigned after the click listener is set, which works because they are
        // read only when the button is clicked.
        executor = ContextCompat.getMainExecutor(this)
        biometricPrompt = BiometricPrompt(this, executor, object :
            BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                super.onAuthenticationSucceeded(result)
            }
        })
        promptInfo = BiometricPrompt.PromptInfo.Builder()
            .setTitle(resources.getString(R.string.biometric_title))
            .setSubtitle(resources.getString(R.string.biometric_sub_title))
            .setNegativeButtonText(resources.getString(R.string.biometric_negative_button))
            .build()
    }

    private fun initViewModel() {
        viewModel = ViewModelProvider(this).get(LoginViewModel::class.java)
        // signIn builds its callback from activity, so this must be set before any sign-in;
        // ViewModelProvider can return an instance that survived a rotation, and this reassignment
        // points it at the current activity.
        viewModel.activity = this
        // While loading is true, FLAG_NOT_TOUCHABLE makes the window ignore every touch so the
        // form can't be resubmitted; false hides the progress bar and restores touch.
        viewModel.loading.observe(this, Observer {
            if (it) {
                loadingProgress.show()
                this.window.setFlags(
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                )
            } else {
                loadingProgress.hide()
                this.window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
            }
        })

        // loginStatus starts false, so the value delivered on first observe does nothing and only
        // a true from a successful sign-in navigates; NEW_TASK with CLEAR_TASK empties the task,
        // removing this screen from the back stack.
        viewModel.loginStatus.observe(this, Observer {
            if (it) {
                Intent(this, MainActivity::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK
                }.also { startActivity(it) }

            }
        })
    }

    private fun initListener() {
        // A validation failure stops the click here, before the keyboard is hidden or the view
        // model is called.
        btnSignIn.setOnClickListener { view ->
            if (!validate()) {
                return@setOnClickListener

            }
            hideKeyBoard(view)
            viewModel.signIn(txtEmail.text.toString(), txtPassWord.text.toString())
        }

        // Pressing Done on the keyboard reuses the button's click path, validation included;
        // returning true consumes the action so the keyboard does not handle it again.
        txtPassWord.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                btnSignIn.performClick()
                true
            } else {
                false
            }
        }


        txtPrivacyPolicy.setOnClickListener {
            Intent(this,WebViewActivity::class.java).also {
                startActivity(it)
                overridePendingTransition(R.anim.slide_up,R.anim.no_animation)
            }

        }
    }

    //endregion

    //region Private methods
    private fun validate() : Boolean {
        // Checks run in the order empty email, email format, empty password; the first failure
        // focuses that field, shows a toast and returns. For example, an empty email reports
        // email_not_null and never reaches the format check.
        if(TextUtils.isEmpty(txtEmail.text.toString())) {
            txtEmail.requestFocus()
            Toast.makeText(this,R.string.email_not_null, Toast.LENGTH_LONG).show()
            return false
        }
        if(!isEmailValid(txtEmail.text.toString())) {
            txtEmail.requestFocus()
            Toast.makeText(this,R.string.email_format_fail, Toast.LENGTH_LONG).show()
            return false
        }
        if(TextUtils.isEmpty(txtPassWord.text.toString())) {
            txtPassWord.requestFocus()
            Toast.makeText(this,R.string.password_not_null, Toast.LENGTH_LONG).show()
            return false
        }
        return true
    }

    private fun hideKeyBoard(view :View) {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // HIDE_NOT_ALWAYS hides the keyboard unless it was forced open explicitly.
        imm.hideSoftInputFromWindow(view.windowToken,
            InputMethodManager.HIDE_NOT_ALWAYS)
    }

    private fun isEmailValid(email: String): Boolean {
        // matches() requires the whole string to fit the platform email pattern, so leading or
        // trailing spaces make it fail.
        return Patterns.EMAIL_ADDRESS.matcher(email).matches()
    }
    //endregion


}
