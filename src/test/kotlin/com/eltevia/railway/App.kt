package com.eltevia.railway

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import com.eltevia.backend.Backend
import com.eltevia.core.util.LimClient
import com.eltevia.core.util.LimContext
import com.eltevia.core.util.LimRemoteWebSocket
import com.eltevia.railway.ui.activity.MainActivity
import java.time.Duration
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Drives the app as a user would: from the launcher activity, against the backend stand-in. */
object App {
    /** The backend stand-in, new with its data for each test. */
    lateinit var backend: Backend

    /** A fresh backend, and a new process: static state from an earlier test is gone. */
    fun reset() {
        if (::backend.isInitialized) backend.stop()
        backend = Backend().start()
        System.setProperty("lim.baseUrl", backend.address + "/")
        System.setProperty("lim.domainUrl", backend.address)
        restart()
    }

    /** The app's process ends and starts again; what it stored stays. */
    fun restart() {
        LimClient.isLogin = false
        ShadowBiometricPrompt.reset()
        try {
            LimRemoteWebSocket.stopAll()
        } catch (e: UninitializedPropertyAccessException) {
        }
    }

    /** Starts the launcher activity through the manifest and waits out the splash. */
    fun launch(): Activity {
        val app = RuntimeEnvironment.getApplication()
        open(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100))
        return next()
    }

    /** Signs in through the login screen and waits for the main screen's devices. */
    fun signIn(email: String = "an.nguyen@example.com", password: String = "Railway@123"): MainActivity {
        val login = launch()
        type(login, R.id.txt_email, email)
        type(login, R.id.txt_password, password)
        click(login, R.id.btn_sign_in)
        val main = waitForStart(MainActivity::class.java)
        waitUntil("the main screen to load") { main.findViewById<android.view.View>(R.id.progressBarHolder).visibility != android.view.View.VISIBLE }
        return main
    }

    /** A request from another client of the same backend, with its own Os-Id. */
    fun call(service: String, body: JSONObject, authorization: String = "", osId: String = "other"): JSONObject {
        body.put("version_code", LimContext.VERSION_CODE).put("os_type", "IOS")
        val request = Request.Builder().url(backend.address + "/" + service)
            .header("Authorization", authorization).header("Os-Id", osId)
            .post(body.toString().toRequestBody("application/json".toMediaType())).build()
        return OkHttpClient().newCall(request).execute().use { JSONObject(it.body!!.string()) }
    }

    /** Picks a tab of the main screen's bottom navigation. */
    fun tab(main: MainActivity, id: Int) {
        main.findViewById<com.google.android.material.bottomnavigation.BottomNavigationView>(R.id.bottom_nav_view).selectedItemId = id
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun dialogMessage(): String = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString()

    fun latestDialog(): Dialog? = ShadowDialog.getLatestDialog()

    /** Presses the positive button of the dialog that shows. */
    fun confirm() {
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(Dialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Opens the activity that the app started last, as the system would. */
    fun next(): Activity {
        return open(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
            ?: throw AssertionError("no activity was started"))
    }

    private fun open(intent: Intent): Activity {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /** Runs the main looper until the condition holds, while answers come from the stand-in. */
    fun waitUntil(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            // The fake clock moves on a frame at a time, so views lay out and draw.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (condition()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    /** Waits until the app starts an activity of the given type and opens it. */
    fun <T : Activity> waitForStart(type: Class<T>): T {
        waitUntil("${type.simpleName} to start") {
            shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity()?.component?.className == type.name
        }
        return type.cast(next())
    }

    /** Robolectric's biometric shadows stand in for the fingerprint reader. */
    fun fingerprintReader(present: Boolean) {
        val manager = RuntimeEnvironment.getApplication().getSystemService(android.hardware.biometrics.BiometricManager::class.java)
        Shadow.extract<ShadowBiometricManager>(manager).setCanAuthenticate(present)
    }

    fun lastToast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    fun text(activity: Activity, id: Int): String = activity.findViewById<TextView>(id).text.toString()

    fun type(activity: Activity, id: Int, text: String) {
        activity.findViewById<TextView>(id).text = text
    }

    fun click(activity: Activity, id: Int) {
        activity.findViewById<android.view.View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
