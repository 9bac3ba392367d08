/*
 * Shows the splash layout, stores the device's Android ID in LimClient as os_id and initializes
 * LimClient, then starts both remote socket clients only when LimClient reports a logged-in
 * session. After a fixed two-second delay it opens MainActivity or LoginActivity and finishes
 * itself. A phone-state permission result either runs the same initDevice path again on grant or,
 * on denial, shows an info dialog whose positive button closes the activity.
 */
package com.eltevia.railway.ui.activity

import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import androidx.appcompat.app.AppCompatActivity
import com.eltevia.core.util.DialogUtil
import com.eltevia.core.util.LimClient
import com.eltevia.core.util.LimContext.Companion.REQUEST_PERMISSION_PHONE_STATE
import com.eltevia.core.util.LimMediaRemoteSocket
import com.eltevia.core.util.LimRemoteWebSocket
import com.eltevia.railway.R

class SplashActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        initDevice()
    }

    private fun initDevice() {
        LimClient.put("os_id", Settings.Secure.getString(applicationContext.contentResolver, Settings.Secure.ANDROID_ID))
        LimClient.init()
        if (LimClient.isLogin) {
            LimRemoteWebSocket.init()
            LimMediaRemoteSocket.init()
        }
        // isLogin is read again when the delay fires, so the screen chosen follows the login state
        // at that moment, not the state seen before the sockets were started.
        Handler().postDelayed({
            if (LimClient.isLogin) {
                startActivity(Intent(this, MainActivity::class.java))
                this.finish()
            } else {
                startActivity(Intent(this, LoginActivity::class.java))
                this.finish()
            }
        }, 2000)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            REQUEST_PERMISSION_PHONE_STATE -> {
                // An empty grantResults array, which Android delivers when the request is
                // interrupted, takes the denial branch just like an explicit refusal.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    initDevice()
                } else {
                    DialogUtil.showInfoDialog(resources.getString(R.string.not_use_app), this, object :
                        DialogUtil.DialogCallBack {
                        override fun onClickDialog(pAlertDialog: DialogInterface, pDialogType: Int) {
                            if (pDialogType == DialogInterface.BUTTON_POSITIVE) {
                                this@SplashActivity.finish()
                            }
                        }
                    })
                }
            }
        }
    }
}
