// Stand-in for Play's in-app update, an app-store service that can't be had here. It answers that
// no update is available; only a test's own call may set another answer.
package com.google.android.play.core.appupdate

import android.content.Context

object AppUpdateManagerFactory {
    @JvmStatic
    fun create(context: Context): AppUpdateManager = AppUpdateManager()
}
