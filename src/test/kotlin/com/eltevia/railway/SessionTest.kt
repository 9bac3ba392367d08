/*
 * Robolectric tests that drive the sign-in screens, the main screen's drawer and the push-token
 * service through the App helper. They check what the user sees (toasts, dialogs, started
 * activities and the loaded URL) against what is stored, which they read back through
 * LimClient.get. Many checks also look at App.backend: its request count, the last code sent to a
 * phone, the stored push token, and a direct service call made with App.call. Steps that depend on
 * a server answer wait with App.waitUntil or App.waitForStart. Input errors are asserted right
 * after the click.
 */
package com.eltevia.railway

import android.view.View
import android.webkit.WebView
import com.eltevia.core.util.LimClient
import com.eltevia.core.util.LimMessaging
import com.eltevia.core.util.LimRemoteWebSocket
import com.eltevia.railway.App.backend
import com.eltevia.railway.App.click
import com.eltevia.railway.App.type
import com.eltevia.railway.ui.activity.LoginActivity
import com.eltevia.railway.ui.activity.LoginWithPhoneActivity
import com.eltevia.railway.ui.activity.MainActivity
import com.eltevia.railway.ui.activity.WebViewActivity
import com.google.android.material.navigation.NavigationView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Sign-in, the stored session, sign-out, push token, privacy policy and fingerprint checks. */
@RunWith(RobolectricTestRunner::class)
class SessionTest {
    /**
     * JUnit runs App.reset before every test in this class, so no test relies on the session,
     * sockets or backend data left by another.
     */
    @Before
    fun setUp() = App.reset()

    @Test
    fun freshInstallOpensLoginAndRefusesBadFieldsWithoutSending() {
        val login = App.launch()
        assertTrue(login is LoginActivity)
        // The request count is taken before the three bad attempts, so the equality check at the
        // end shows that none of them reached the backend.
        val sent = App.backend.requestCount
        val app = login.application
        // Each triple is an email, a password and the toast expected for them: empty email,
        // malformed email, then a valid email with an empty password.
        for ((email, password, message) in listOf(
            Triple("", "secret", R.string.email_not_null),
            Triple("not-an-email", "secret", R.string.email_format_fail),
            Triple("an.nguyen@example.com", "", R.string.password_not_null),
        )) {
            type(login, R.id.txt_email, email)
            type(login, R.id.txt_password, password)
            click(login, R.id.btn_sign_in)
            assertEquals(app.getString(message), App.lastToast())
        }
        assertEquals(sent, App.backend.requestCount)
    }

    @Test
    fun emailSignInStoresSessionAndSplashReturnsToMainWithSockets() {
        App.signIn()
        // A non-empty authorization shows that sign-in stored a session.
        assertNotEquals("", LimClient.get("authorization"))
        assertEquals("An", LimClient.info.firstName)
        // A new process with the stored session goes straight to the main screen and opens sockets.
        App.restart()
        assertTrue(App.launch() is MainActivity)
        assertTrue(LimRemoteWebSocket.isRunning)
        // Sockets connect on their own threads, so the test polls for one instead of checking
        // once.
        App.waitUntil("a socket") { LimRemoteWebSocket.webSockets.isNotEmpty() }
    }

    @Test
    fun wrongPasswordShowsTheServersMessageAndStays() {
        val login = App.launch()
        type(login, R.id.txt_email, "an.nguyen@example.com")
        type(login, R.id.txt_password, "wrong")
        click(login, R.id.btn_sign_in)
        // The refusal text is the backend's own message, so the test waits for the reply.
        App.waitUntil("the refusal") { App.lastToast() == "Email hoặc mật khẩu không đúng" }
        // No activity was started, so the app stays on the login screen, and no authorization was
        // stored.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
        assertEquals("", LimClient.get("authorization"))
    }

    @Test
    fun phoneSignInAsksForACodeAndRefusesBadInput() {
        click(App.launch(), R.id.txt_log_in_with_phone)
        val phone = App.next() as LoginWithPhoneActivity
        type(phone, R.id.txt_auth_phone, "abc")
        click(phone, R.id.btn_auth_phone_send_verify)
        assertEquals(phone.getString(R.string.auth_phone_not_valid), App.lastToast())

        type(phone, R.id.txt_auth_phone, "0912345678")
        click(phone, R.id.btn_auth_phone_send_verify)
        val verify = phone.findViewById<View>(R.id.layout_verify)
        App.waitUntil("the code step") { verify.visibility == View.VISIBLE }
        click(phone, R.id.btn_do_login)
        assertEquals(phone.getString(R.string.verify_code_not_valid), App.lastToast())

        // This types a code that is certain to be wrong: "000000", or "111111" if the backend
        // happened to send 000000.
        type(phone, R.id.txt_verify_code, "000000".takeIf { it != backend.lastCode("0912345678") } ?: "111111")
        click(phone, R.id.btn_do_login)
        App.waitUntil("the refusal") { App.lastToast() == "Mã xác thực không đúng" }
        // After a wrong code the verify step is still shown, so the user can try again.
        assertEquals(View.VISIBLE, verify.visibility)

        // lastCode returns the last six characters of the newest SMS sent to this phone, which is
        // the real code.
        type(phone, R.id.txt_verify_code, backend.lastCode("0912345678"))
        click(phone, R.id.btn_do_login)
        App.waitForStart(MainActivity::class.java)
        assertNotEquals("", LimClient.get("session_key"))
    }

    @Test
    fun signOutAfterConfirmEndsTheSession() {
        val main = App.signIn()
        // The token is kept so it can be used again after sign-out.
        val authorization = LimClient.get("authorization")
        main.findViewById<NavigationView>(R.id.left_menu).menu.performIdentifierAction(R.id.nav_sign_out, 0)
        App.confirm()
        App.waitForStart(LoginActivity::class.java)
        assertEquals("", LimClient.get("authorization"))
        // Using the old token after sign-out returns LIM-ERR-003, which shows that the server
        // dropped the session as well as the local value.
        val answer = App.call("PermissionService", JSONObject().put("method", "logout"), authorization)
        assertEquals("LIM-ERR-003", answer.getString("code"))
    }

    @Test
    fun newPushTokenIsStoredAndSentByTheMainScreen() {
        // The token arrives before any sign-in. It must be stored locally first and then sent once
        // the main screen runs.
        Robolectric.setupService(LimMessaging::class.java).onNewToken("token-from-push")
        assertEquals("token-from-push", LimClient.get("fire_base_id"))
        App.signIn()
        val osId = LimClient.get("os_id")
        App.waitUntil("the token to reach the backend") { backend.fireBaseToken(osId) == "token-from-push" }
    }

    @Test
    fun privacyLinkOpensThePolicyPage() {
        click(App.launch(), R.id.txt_privacy_policy)
        val page = App.next() as WebViewActivity
        val webView = page.findViewById<WebView>(R.id.web_view)
        // The policy page is loaded from the backend's own address.
        assertEquals(backend.address + "/privacy-policy", shadowOf(webView).lastLoadedUrl)
        click(page, R.id.btn_back)
        assertTrue(page.isFinishing)
    }

    @Test
    fun fingerprintButtonAndDrawerItemTellWhenNoFingerprintCanBeUsed() {
        // The fingerprint reader is switched off before launch. Both the login button and the
        // drawer item must then show the same refusal dialog.
        App.fingerprintReader(false)
        val login = App.launch()
        click(login, R.id.btn_finger_print)
        assertEquals(login.getString(R.string.biometric_cant_authenticate), App.dialogMessage())
        val main = App.signIn()
        main.findViewById<NavigationView>(R.id.left_menu).menu.performIdentifierAction(R.id.nav_auth_phone, 0)
        assertEquals(main.getString(R.string.biometric_cant_authenticate), App.dialogMessage())
        // peekNextStartedActivity does not remove the activity from the queue. Null here means
        // neither tap started a screen.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity())
    }
}
