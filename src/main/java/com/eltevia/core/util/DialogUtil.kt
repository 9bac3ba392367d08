/*
 * Builds modal AlertDialogs and shows them through a few presets. The private builder takes string
 * resource ids for the title and each button, with -1 meaning that part is left out, plus a
 * message and an optional DialogCallBack. The public methods fix those ids and call show() on the
 * result. Each button click reaches the callback with an AlertDialog button constant, so one
 * callback can tell the buttons apart, and the dialogs ignore back presses and outside taps.
 */
package com.eltevia.core.util

import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.eltevia.railway.R

class DialogUtil {

    companion object {
        /**
         * Marks an absent resource id; getAlertDialog skips the title resource, or a button,
         * whenever the argument equals it.
         */
        private const val FLAG_RESOURCE_NULL = -1
        /**
         * Assembles the dialog without showing it. A button is added only when its id differs from
         * FLAG_RESOURCE_NULL, so passing -1 for all three gives a non-cancelable dialog with no
         * buttons.
         */
        private fun getAlertDialog(
            context: Context,
            strResIdTitle: Int,
            pMessage: String,
            strResIdPositiveButton: Int,
            strResIdNegativeButton: Int,
            strResIdNeutralButton: Int,
            pCallBack: DialogCallBack?
        ): AlertDialog {

            val colorBtn = Color.parseColor("#5f646c")
            val builder = object : AlertDialog.Builder(context) {
                override fun show(): AlertDialog {
                    val alertDialog = super.show()
                    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(colorBtn)
                    alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(colorBtn)
                    alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(colorBtn)
                    return alertDialog
                }
            }

            val inflater = LayoutInflater.from(context)
            // When an inflater is obtained, the dialog_header layout becomes the whole title and
            // strResIdTitle is not read.
            if (inflater != null) {
                val titleView: View = inflater.inflate(R.layout.dialog_header, null)
                builder.setCustomTitle(titleView)
            } else {
                val title: String
                // A title id of -1 falls back to LimContext.app_title, and in either case the
                // whole string, from 0 to its length, is tinted colorTextGray.
                if (strResIdTitle != FLAG_RESOURCE_NULL) {
                    title = context.resources.getString(strResIdTitle)
                } else {
                    title = LimContext.app_title
                }
                val ssb = SpannableString(title)
                ssb.setSpan(
                    ForegroundColorSpan(
                        ContextCompat.getColor(
                            context,
                            R.color.colorTextGray
                        )
                    ), 0, title.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                builder.setTitle(ssb)
            }
            if (!TextUtils.isEmpty(pMessage)) {
                builder.setMessage(pMessage)
            }
            if (strResIdPositiveButton != FLAG_RESOURCE_NULL) {
                // The callback gets the fixed BUTTON_POSITIVE constant rather than which; with a
                // null callback the click only closes the dialog, since AlertDialog buttons
                // dismiss by default.
                builder.setPositiveButton(strResIdPositiveButton) { di, which ->
                    if (pCallBack != null) {
                        pCallBack.onClickDialog(di, AlertDialog.BUTTON_POSITIVE)
                    }
                }
            }
            if (strResIdNeutralButton != FLAG_RESOURCE_NULL) {
                builder.setNeutralButton(strResIdNeutralButton) { di, which ->
                    if (pCallBack != null) {
                        pCallBack.onClickDialog(di, AlertDialog.BUTTON_NEUTRAL)
                    }
                }
            }
            if (strResIdNegativeButton != FLAG_RESOURCE_NULL) {
                builder.setNegativeButton(strResIdNegativeButton) { di, which ->
                    if (pCallBack != null) {
                        pCallBack.onClickDialog(di, AlertDialog.BUTTON_NEGATIVE)
                    }
                }
            }
            val dialog = builder.create()
            // The button views exist once the dialog is shown, so their text color is set in this
            // listener rather than right after create().
            dialog.setOnShowListener(DialogInterface.OnShowListener { dialog_ ->
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(colorBtn)
                dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(colorBtn)
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(colorBtn)
            })
            dialog.setCanceledOnTouchOutside(false)
            // With back presses and outside taps disabled, the user can close the dialog only
            // through a button, which reaches the callback when one is given.
            dialog.setCancelable(false)
            return dialog
        }

        /**
         * Shows a dialog with only OK; the callback may be null when the message only needs
         * acknowledging.
         */
        fun showInfoDialog(message: String, context: Context, callBack: DialogCallBack?) {
            val alertDialog = getAlertDialog(
                context = context,
                strResIdTitle = FLAG_RESOURCE_NULL,
                pMessage = message,
                strResIdPositiveButton = R.string.confirm_OK,
                strResIdNegativeButton = FLAG_RESOURCE_NULL,
                strResIdNeutralButton = FLAG_RESOURCE_NULL,
                pCallBack=callBack
            )
            alertDialog.show()
        }

        /**
         * Shows the logout confirmation text with OK and cancel. OK arrives as BUTTON_POSITIVE and
         * cancel as BUTTON_NEGATIVE.
         */
        fun showDialogLogOut(context: Context, callBack: DialogCallBack) {
            val lMessage = context.getString(R.string.logout_confirm)
            val alertDialog = getAlertDialog(
                context,
                FLAG_RESOURCE_NULL,
                lMessage,
                R.string.confirm_OK,
                R.string.confirm_cancel,
                FLAG_RESOURCE_NULL,
                callBack
            )
            alertDialog.show()
        }

        /**
         * Gives the same OK and cancel pair as the logout dialog, but with a caller-supplied
         * message and an optional callback.
         */
        fun showConfirmDialog(message: String, context: Context, callBack: DialogCallBack?) {
            val alertDialog = getAlertDialog(
                context,
                FLAG_RESOURCE_NULL,
                message,
                R.string.confirm_OK,
                R.string.confirm_cancel,
                FLAG_RESOURCE_NULL,
                callBack
            )
            alertDialog.show()
        }
    }

    /**
     * Receives the clicked dialog and one of AlertDialog.BUTTON_POSITIVE, BUTTON_NEUTRAL or
     * BUTTON_NEGATIVE.
     */
    interface DialogCallBack {
        fun onClickDialog(pAlertDialog: DialogInterface, pDialogType: Int)
    }
}
