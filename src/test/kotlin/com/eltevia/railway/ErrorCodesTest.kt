/*
 * Robolectric tests of how the app reacts to backend errors and broken answers. The cases are a
 * version code below the minimum, an ended session, a device logged out from elsewhere, an
 * unreachable host, and bodies that are not usable answers. Each test starts from App.reset.
 * tearDown restores the AppUpdateManager fields a test may set, so the next test sees no store
 * update.
 */
package com.eltevia.railway

import android.content.Intent
import com.eltevia.core.util.LimClient
import com.eltevia.core.util.LimContext
import com.eltevia.railway.App.backend
import com.eltevia.railway.App.click
import com.eltevia.railway.App.type
import com.eltevia.railway.ui.activity.LoginActivity
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** LimCallBackAdapter's handling of the backend's error codes and of broken answers. */
@RunWith(RobolectricTestRunner::class)
class ErrorCodesTest {
    @Before
    fun setUp() = App.reset()

    @After
    fun tearDown() {
        AppUpdateManager.availability = UpdateAvailability.UPDATE_NOT_AVAILABLE
        AppUpdateManager.allowedTypes = emptySet()
    }

    /**
     * Launches the login screen and submits valid credentials. The caller then waits for whatever
     * the backend's reply triggers.
     */
    private fun signInAttempt(): LoginActivity {
        val login = App.launch() as LoginActivity
        type(login, R.id.txt_email, "an.nguyen@example.com")
        type(login, R.id.txt_password, "Railway@123")
        click(login, R.id.btn_sign_in)
        return login
    }

    @Test
    fun oldVersionWithoutStoreUpdateShowsMessageWhoseOkOpensTheStore() {
        // A minimum version one above the app's makes the login answer report an outdated version.
        // With no store update available, the app shows a dialog, and its OK opens the store link
        // as an ACTION_VIEW intent.
        backend.minVersionCode = LimContext.VERSION_CODE + 1
        signInAttempt()
        App.waitUntil("the update message") { App.latestDialog()?.isShowing == true }
        assertEquals("Phiên bản ứng dụng đã cũ, vui lòng cập nhật", App.dialogMessage())
        App.confirm()
        val store = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals(LimContext.playStoreLink, store.dataString)
    }

    @Test
    fun oldVersionWithStoreUpdateStartsTheImmediateUpdate() {
        // When an immediate store update is offered, the app starts that flow instead of the
        // dialog. startedFlows is read beforehand so exactly one new flow is counted.
        AppUpdateManager.availability = UpdateAvailability.UPDATE_AVAILABLE
        AppUpdateManager.allowedTypes = setOf(AppUpdateType.IMMEDIATE)
        val started = AppUpdateManager.startedFlows
        backend.minVersionCode = LimContext.VERSION_CODE + 1
        signInAttempt()
        App.waitUntil("the update flow") { AppUpdateManager.startedFlows == started + 1 }
        assertEquals(null, App.latestDialog())
    }

    @Test
    fun endedSessionClearsItAndOpensLogin() {
        val main = App.signIn()
        // A replaced authorization makes the issue tab's request come back as an ended session.
        // The app then clears the session key and the login flag and opens LoginActivity.
        LimClient.put("authorization", "ended")
        App.tab(main, R.id.navigation_issue)
        App.waitForStart(LoginActivity::class.java)
        assertEquals("Phiên đăng nhập đã hết hạn, vui lòng đăng nhập lại", App.lastToast())
        assertEquals("", LimClient.get("session_key"))
        assertTrue(!LimClient.isLogin)
    }

    @Test
    fun deviceLoggedOutFromAnotherDeviceIsSentToLogin() {
        val main = App.signIn()
        // The user's verified iPad signs in and logs this phone out.
        val ipad = App.call("PermissionService", JSONObject().put("method", "login")
            .put("user_name", "an.nguyen@example.com").put("pass_word", "Railway@123"), osId = "ipad-an")
        // A second client with its own Os-Id signs in, lists the user's signed-in devices and logs
        // out the ANDROID entry, which is this app.
        val list = App.call("PermissionService", JSONObject().put("method", "on_load_auth_phone"), ipad.getString("authorization"), "ipad-an")
            .getJSONArray("list_user_os")
        val phone = (0 until list.length()).map { list.getJSONObject(it) }.first { it.getString("os_type") == "ANDROID" }
        App.call("PermissionService", JSONObject().put("method", "do_log_out_os").put("user_os_id", phone.getInt("id")),
            ipad.getString("authorization"), "ipad-an")

        App.tab(main, R.id.navigation_issue)
        App.waitForStart(LoginActivity::class.java)
        assertEquals("Thiết bị đã bị đăng xuất từ thiết bị khác", App.lastToast())
        assertEquals("", LimClient.get("authorization"))
    }

    @Test
    fun unreachableServerAndBrokenAnswersAreReported() {
        // Hosts under the .invalid domain never resolve, so this attempt fails to connect and
        // shows SYS_APP_ERR_001.
        System.setProperty("lim.baseUrl", "http://no-such-host.invalid/")
        val login = signInAttempt()
        App.waitUntil("the offline message") { App.lastToast() == LimContext.SYS_APP_ERR_001 }

        // The queued answers are served in order. First comes an HTML body that fails JSON
        // parsing, whose toast includes the body. Then comes valid JSON whose handle the app
        // reports as SYS_APP_ERR_002. The finally block shuts the server down even if a wait times
        // out.
        val broken = MockWebServer()
        broken.enqueue(MockResponse().setBody("<html>not json</html>"))
        broken.enqueue(MockResponse().setBody("{\"handle\":\"on_later\"}"))
        broken.start()
        System.setProperty("lim.baseUrl", broken.url("/").toString())
        try {
            click(login, R.id.btn_sign_in)
            App.waitUntil("the JSON error") { App.lastToast()?.contains("<html>") == true }
            click(login, R.id.btn_sign_in)
            App.waitUntil("the undefined answer") { App.lastToast() == LimContext.SYS_APP_ERR_002 }
        } finally {
            broken.shutdown()
        }
    }
}
