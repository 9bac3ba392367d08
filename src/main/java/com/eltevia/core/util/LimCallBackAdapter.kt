/*
 * Base class for request callbacks that share the same error handling for one activity. onSuccess
 * does nothing unless overridden, while onError maps error codes to a reaction: a toast, an in-app
 * update check, or ending the session and returning to LoginActivity. Toasts and the login
 * redirect are posted to the main looper, so they run on the UI thread whichever thread calls
 * onError.
 */
package com.eltevia.core.util

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import com.eltevia.railway.ui.activity.LoginActivity
import org.json.JSONException
import org.json.JSONObject

open class LimCallBackAdapter(_activity: AppCompatActivity) {
    private var activity: AppCompatActivity = _activity

    /**
     * Declared to throw JSONException so that overrides can read the response without catching
     * parse errors themselves.
     */
    @Throws(JSONException::class)
    open fun onSuccess(jsonResponse: JSONObject) {}

    /**
     * Passed to startUpdateFlowForResult; the result of the update flow comes back to the activity
     * under this code.
     */
    private val requestCode: Int = 1210
    open fun onError(code: String, message: String) {
        val mainHandler = Handler(Looper.getMainLooper())
        // LIM-ERR-001 shows the message as a toast. LIM-ERR-002 hands it to the update check,
        // which shows it only when no immediate update can start.
        if ("LIM-ERR-001" == code || "LIM-ERR-002" == code) {
            if ("LIM-ERR-001" == code) {
                mainHandler.post(Runnable {
                    Toast.makeText(
                        activity,
                        message,
                        Toast.LENGTH_LONG
                    )
                        .show()

                })
            } else {
                checkAppUpdate(message)
            }
        } else if ("LIM-ERR-003" == code || "LIM-ERR-004" == code) {
            // For LIM-ERR-003 and LIM-ERR-004 the stored session is removed before LoginActivity
            // starts, so the login screen opens with no user. FLAG_ACTIVITY_CLEAR_TOP closes any
            // activities above an existing LoginActivity in the task.
            mainHandler.post(Runnable {
                LimClient.removeSessionUser()
                Toast.makeText(
                    activity,
                    message,
                    Toast.LENGTH_LONG
                )
                    .show()
                val i = Intent(activity, LoginActivity::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                }
                activity.startActivity(i)
            })
        } else {
            // Any other code, including an empty one, just shows the message.
            mainHandler.post(Runnable {
                Toast.makeText(
                    activity,
                    message,
                    Toast.LENGTH_LONG
                )
                    .show()
            })
        }
    }

    private fun checkAppUpdate(message: String) {
        val appUpdateManager = AppUpdateManagerFactory.create(activity)
        // Only a success listener is attached, so when the update-info lookup fails neither an
        // update flow nor a dialog appears.
        val appUpdateInfoTask = appUpdateManager.appUpdateInfo
        // Starts an immediate update when one is available or already in progress,
        // otherwise asks the user to open the store page.
        appUpdateInfoTask.addOnSuccessListener { appUpdateInfo ->
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)
            ) {
                appUpdateManager.startUpdateFlowForResult(
                    appUpdateInfo,
                    AppUpdateType.IMMEDIATE,
                    activity,
                    requestCode,
                )

            }
            else if (appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS &&
                appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)
            ) {
                appUpdateManager.startUpdateFlowForResult(
                    appUpdateInfo,
                    AppUpdateType.IMMEDIATE,
                    activity,
                    requestCode,
                )
            } else {
                // Only the positive button reacts, opening LimContext.playStoreLink with
                // ACTION_VIEW; the dialog stays open until OK is pressed.
                DialogUtil.showInfoDialog(message, activity, object : DialogUtil.DialogCallBack {
                    override fun onClickDialog(pAlertDialog: DialogInterface, pDialogType: Int) {
                        when (pDialogType) {
                            AlertDialog.BUTTON_POSITIVE -> {
                                val intent = Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse(LimContext.playStoreLink)
                                )
                                activity.startActivity(intent)
                            }
                        }
                    }
                })
            }
        }
    }

}
