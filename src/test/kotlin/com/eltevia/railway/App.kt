package com.eltevia.railway

import android.app.Activity
import android.os.Looper
import android.widget.TextView
import com.eltevia.backend.Backend
import com.eltevia.core.util.LimClient
import com.eltevia.core.util.LimRemoteWebSocket
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Drives the app as a user would: from the launcher activity, against the backend stand-in. */
object App {
    val backend: Backend by lazy {
        Backend().start().also {
            System.setProperty("lim.baseUrl", it.address + "/")
            System.setProperty("lim.domainUrl", it.address)
        }
    }

    /** A new process: static state from an earlier test is gone, the stand-in answers. */
    fun reset() {
        backend.minVersionCode = 400
        LimClient.isLogin = false
        try {
            LimRemoteWebSocket.stopAll()
        } catch (e: UninitializedPropertyAccessException) {
        }
    }

    /** Starts the launcher activity through the manifest and waits out the splash. */
    fun launch(): Activity {
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(intent.component!!.className) as Class<Activity>
        Robolectric.buildActivity(launcher, intent).setup()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100))
        return next()
    }

    /** Opens the activity that the app started last, as the system would. */
    fun next(): Activity {
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
            ?: throw AssertionError("no activity was started")
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /** Runs the main looper until the condition holds, while answers come from the stand-in. */
    fun waitUntil(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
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
