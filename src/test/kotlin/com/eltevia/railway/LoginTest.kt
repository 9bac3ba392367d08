package com.eltevia.railway

import com.eltevia.railway.App.click
import com.eltevia.railway.App.type
import com.eltevia.railway.ui.activity.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @Before
    fun setUp() = App.reset()

    @Test
    fun freshInstallOpensLoginAndRefusesBadFieldsWithoutSending() {
        val login = App.launch()
        assertTrue(login is LoginActivity)
        val sent = App.backend.requestCount
        val app = login.application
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
}
