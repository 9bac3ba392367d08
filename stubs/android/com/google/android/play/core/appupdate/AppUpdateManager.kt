// Stand-in for Play's in-app update manager (see AppUpdateManagerFactory). No store can install
// an update here, so a started flow is only counted.
package com.google.android.play.core.appupdate

import android.app.Activity
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.android.play.core.install.model.UpdateAvailability

class AppUpdateManager internal constructor() {
    val appUpdateInfo: Task<AppUpdateInfo>
        get() = Tasks.forResult(AppUpdateInfo(availability, allowedTypes))

    fun startUpdateFlowForResult(info: AppUpdateInfo, type: Int, activity: Activity, requestCode: Int): Boolean {
        if (!info.isUpdateTypeAllowed(type)) return false
        startedFlows++
        return true
    }

    companion object {
        /** The store's answer; tests alone change it. */
        var availability = UpdateAvailability.UPDATE_NOT_AVAILABLE
        var allowedTypes = emptySet<Int>()
        var startedFlows = 0
    }
}
