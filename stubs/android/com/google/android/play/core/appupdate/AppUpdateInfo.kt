// Stand-in for Play's in-app update info (see AppUpdateManagerFactory).
package com.google.android.play.core.appupdate

class AppUpdateInfo(private val availability: Int, private val allowedTypes: Set<Int>) {
    fun updateAvailability(): Int = availability

    fun isUpdateTypeAllowed(type: Int): Boolean = type in allowedTypes
}
