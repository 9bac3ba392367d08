/*
 * The application class installs MultiDex, opens the private preferences that LimClient reads and
 * writes, then starts SSL setup.
 */
package com.eltevia.core.util

import android.content.SharedPreferences
import androidx.multidex.MultiDex
import androidx.multidex.MultiDexApplication
import com.eltevia.core.util.LimContext.Companion.PREFERENCE_NAME

class LimMultiDex : MultiDexApplication() {
    companion object {
        lateinit var preferences: SharedPreferences
    }
    override fun onCreate() {
        MultiDex.install(this)
        super.onCreate()
        // This must be assigned before configSSL runs, because the client built there reads
        // preferences on every request.
        preferences = getSharedPreferences(PREFERENCE_NAME, MODE_PRIVATE)

        LimClient.configSSL(applicationContext)
    }
}
