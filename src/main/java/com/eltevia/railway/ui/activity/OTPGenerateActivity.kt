/*
 * Shows a one-time code from OTPGenerateViewModel with a 30-second countdown bar. Each code that
 * arrives restarts the countdown, and when the countdown ends it requests the next code, so a new
 * code is fetched every 30 seconds while the screen lives. Pull-to-refresh also requests a code
 * early. A false value on isAuth closes the screen. Views are bound first, and initViewModel
 * assigns viewModel.activity before the first onGenerateOTP call, which that request needs.
 */
package com.eltevia.railway.ui.activity

import android.os.Bundle
import android.os.CountDownTimer
import android.view.MenuItem
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.eltevia.railway.R

class OTPGenerateActivity : AppCompatActivity() {
    private lateinit var viewModel: OTPGenerateViewModel

    private lateinit var txtOTPCode: TextView
    private lateinit var progressBar: ProgressBar
    private lateinit var txtTimeRemain: TextView
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout

    private var countDownTimer: CountDownTimer? = null
    private var totalTimeCountInMilliseconds: Long = 0

    override
    fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_otp_generate)

        // show back button
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        initControl()
        initViewModel()
        viewModel.onGenerateOTP()
    }

    // init control
    private fun initControl() {
        txtOTPCode = findViewById(R.id.txt_otp_code)
        progressBar = findViewById(R.id.progressbar_timer_view)
        txtTimeRemain = findViewById(R.id.txt_time_remain)
        swipeRefreshLayout = findViewById(R.id.refresh_layout)
        swipeRefreshLayout.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                viewModel.onGenerateOTP()
            }
        })
    }

    // init view model
    private fun initViewModel() {
        viewModel = ViewModelProvider(this).get(OTPGenerateViewModel::class.java)
        viewModel.activity = this

        viewModel.isAuth.observe(this, object : Observer<Boolean> {
            override fun onChanged(auth: Boolean) {
                if (!auth) {
                    // close activity
                    finish()
                }
            }
        })

        viewModel.otpCode.observe(this, object : Observer<String> {
            override fun onChanged(otp: String) {
                swipeRefreshLayout.isRefreshing = false
                txtOTPCode.text = otp
                // Cancelling the old countdown keeps only one running; two would each request a
                // code when they finish.
                if (countDownTimer != null) {
                    countDownTimer?.cancel()
                }
                startTimer()
            }
        })
    }

    /**
     * Method to start count down timer
     */
    private fun startTimer() {
        // Progress counts down from full: with 12,345 ms left, the label shows 12 and the bar
        // stands at 12345 of 30000.
        totalTimeCountInMilliseconds = (30 * 1000).toLong()
        progressBar.max = (30 * 1000)

        // A 1 ms interval asks for ticks as often as the timer's handler can deliver them, giving
        // a smooth bar.
        countDownTimer = object : CountDownTimer(totalTimeCountInMilliseconds, 1) {
            override fun onTick(leftTimeInMilliseconds: Long) {
                val seconds = leftTimeInMilliseconds / 1000
                progressBar.progress = leftTimeInMilliseconds.toInt()
                txtTimeRemain.text = String.format("%d", seconds) + " " + resources.getString(R.string.second)
            }

            override fun onFinish() {
                // The returned code reaches the otpCode observer, which starts the next countdown.
                viewModel.onGenerateOTP()
            }
        }.start()
    }

    // The countdown would go on asking for codes for a screen that is gone.
    override fun onDestroy() {
        countDownTimer?.cancel()
        super.onDestroy()
    }

    /**
     * Every close path, including the up arrow and a failed request, gets the slide-out animation.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.no_animation, R.anim.slide_out_left)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }
}
