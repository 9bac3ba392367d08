/*
 * Robolectric tests for the screens opened from the main screen's left drawer, each run on a fresh
 * backend from App.reset and a signed-in MainActivity. A drawer item is fired through the
 * NavigationView's menu and the looper is idled. The started activity is then opened with App.next
 * or App.waitForStart. Codes the backend sent to a phone are read back with backend.lastCode, so
 * the tests can type exactly the right value or one that is surely wrong.
 */
package com.eltevia.railway

import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.eltevia.core.data.UserOs
import com.eltevia.core.util.LimClient
import com.eltevia.railway.App.backend
import com.eltevia.railway.App.click
import com.eltevia.railway.App.text
import com.eltevia.railway.App.type
import com.eltevia.railway.ui.activity.AuthPhoneActivity
import com.eltevia.railway.ui.activity.MainActivity
import com.eltevia.railway.ui.activity.OTPGenerateActivity
import com.eltevia.railway.ui.activity.PassWordChangeActivity
import com.eltevia.railway.ui.adapter.UserOsItemAdapter
import com.google.android.material.navigation.NavigationView
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBiometricPrompt

/** The drawer's screens: signed-in phones, the one-time code and the password change. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp")
class DrawerTest {
    @Before
    fun setUp() = App.reset()

    /**
     * performIdentifierAction runs the same handler as tapping the drawer item. Idling the main
     * looper lets that handler's queued work, such as starting an activity, finish before the
     * caller checks.
     */
    private fun open(main: MainActivity, item: Int) {
        main.findViewById<NavigationView>(R.id.left_menu).menu.performIdentifierAction(item, 0)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The phone screen sits behind a biometric prompt. The shadow reports success for the current
     * session, and only after that does the app start AuthPhoneActivity, which is awaited here.
     */
    private fun openAuthPhone(main: MainActivity): AuthPhoneActivity {
        open(main, R.id.nav_auth_phone)
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        return App.waitForStart(AuthPhoneActivity::class.java)
    }

    @Test
    fun signedInPhonesAfterFingerprintAndPhoneCodeThenLogOutOne() {
        val main = App.signIn()
        var screen = openAuthPhone(main)
        App.waitUntil("the phone form") { screen.findViewById<View>(R.id.layout_phone).visibility == View.VISIBLE }
        type(screen, R.id.txt_auth_phone, "09x")
        click(screen, R.id.btn_auth_phone_send_verify)
        assertEquals(screen.getString(R.string.auth_phone_not_valid), App.lastToast())
        type(screen, R.id.txt_auth_phone, "0912345678")
        click(screen, R.id.btn_auth_phone_send_verify)
        App.waitUntil("the code form") { screen.findViewById<View>(R.id.layout_verify).visibility == View.VISIBLE }
        click(screen, R.id.btn_do_auth_phone)
        assertEquals(screen.getString(R.string.verify_code_not_valid), App.lastToast())
        // This code always differs from the one just sent: if the sent code is 123456 it types
        // 654321, otherwise 123456. The refusal can then be checked whatever code the backend
        // chose.
        type(screen, R.id.txt_verify_code, if (backend.lastCode("0912345678") == "123456") "654321" else "123456")
        click(screen, R.id.btn_do_auth_phone)
        App.waitUntil("the refusal") { App.lastToast() == "Mã xác thực không đúng" }
        // A refused code leaves the verify form up, so the right code can be typed on the same
        // screen.
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.layout_verify).visibility)
        type(screen, R.id.txt_verify_code, backend.lastCode("0912345678"))
        click(screen, R.id.btn_do_auth_phone)

        val recycler = screen.findViewById<RecyclerView>(R.id.recycler_user_os)
        val devices = { (recycler.adapter as UserOsItemAdapter).listUserOs }
        // Waiting for the holder at position 2 makes sure all three rows are bound before their os
        // types and verified labels are read in order.
        App.waitUntil("the signed-in devices") { recycler.findViewHolderForAdapterPosition(2) != null }
        assertEquals(listOf("IOS", "WINDOWS", "ANDROID"), devices().map(UserOs::os_type))
        val states = (0..2).map { (recycler.findViewHolderForAdapterPosition(it) as UserOsItemAdapter.ViewHolder).txtOsAuthStatus.text.toString() }
        assertEquals(listOf(R.string.is_auth_true, R.string.is_auth_false, R.string.is_auth_true).map(screen::getString), states)

        (recycler.findViewHolderForAdapterPosition(1) as UserOsItemAdapter.ViewHolder).btnLogOut.performClick()
        // Logging out the WINDOWS row first asks for confirmation. Only after the positive button
        // is the list reloaded without that row.
        App.confirm()
        App.waitUntil("the laptop to go") { devices().map(UserOs::os_type) == listOf("IOS", "ANDROID") }

        // Verified now, this phone goes straight to the list.
        screen.finish()
        // Once this phone is verified, reopening the screen skips both forms and shows the online
        // list directly.
        screen = openAuthPhone(main)
        App.waitUntil("the list") { screen.findViewById<View>(R.id.layout_user_os_online).visibility == View.VISIBLE }
    }

    @Test
    fun oneTimeCodeOfTheCurrentWindowIsRenewedAndAnErrorClosesTheScreen() {
        val main = App.signIn()
        open(main, R.id.nav_opt)
        val otp = App.next() as OTPGenerateActivity
        // The code shown must match backend.otp for the current 30-second window or for the window
        // before. The earlier window is accepted in case the window turned between the fetch and
        // this check.
        App.waitUntil("the code") { text(otp, R.id.txt_otp_code).length == 6 }
        val now = System.currentTimeMillis()
        assertTrue(text(otp, R.id.txt_otp_code) in listOf(backend.otp(1, now), backend.otp(1, now - 30_000)))
        assertTrue(text(otp, R.id.txt_time_remain).endsWith(otp.getString(R.string.second)))

        // At the countdown's end a new code is asked for; a session error then closes the screen.
        LimClient.put("authorization", "ended")
        // With the stored authorization replaced, advancing the clock 30 seconds ends the
        // countdown. The renewal request then comes back as a session error, and the screen
        // finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        App.waitUntil("the screen to close") { otp.isFinishing }
    }

    @Test
    fun passwordChangeRefusesBadFieldsThenEndsTheSession() {
        val main = App.signIn()
        open(main, R.id.nav_change_pass_word)
        val screen = App.next() as PassWordChangeActivity
        type(screen, R.id.txt_auth_phone, "0912345678")
        click(screen, R.id.btn_auth_phone_send_verify)
        App.waitUntil("the code form") { screen.findViewById<View>(R.id.layout_verify).visibility == View.VISIBLE }
        // Each row fills the code, the new password and the confirmation, then expects the toast
        // of the first failing check. The checks run in order: empty code, empty new password,
        // empty confirmation, then mismatched passwords.
        for ((fields, message) in listOf(
            listOf("", "NewPass@1", "NewPass@1") to R.string.verify_code_not_valid,
            listOf("1", "", "NewPass@1") to R.string.new_password_not_null,
            listOf("1", "NewPass@1", "") to R.string.retype_new_password_not_null,
            listOf("1", "NewPass@1", "NewPass@2") to R.string.new_password_equal,
        )) {
            listOf(R.id.txt_verify_code, R.id.txt_new_pass_word, R.id.txt_new_pass_word_confirm).zip(fields).forEach { (id, value) -> type(screen, id, value) }
            click(screen, R.id.btn_do_change_pass_word)
            assertEquals(screen.getString(message), App.lastToast())
        }
        // The last loop left NewPass@1 as the new password. Setting the real code and a matching
        // confirmation lets the change through, and afterwards the stored authorization is empty.
        type(screen, R.id.txt_verify_code, backend.lastCode("0912345678"))
        type(screen, R.id.txt_new_pass_word_confirm, "NewPass@1")
        click(screen, R.id.btn_do_change_pass_word)
        App.waitUntil("the screen to close") { screen.isFinishing }
        assertEquals("", LimClient.get("authorization"))

        // Logins sent as another client show the backend applied the change: the new password
        // succeeds and the old one gets LIM-ERR-001.
        val login = { password: String ->
            App.call("PermissionService", JSONObject().put("method", "login").put("user_name", "an.nguyen@example.com").put("pass_word", password))
        }
        assertEquals("on_success", login("NewPass@1").getString("handle"))
        assertEquals("LIM-ERR-001", login("Railway@123").getString("code"))
    }
}
