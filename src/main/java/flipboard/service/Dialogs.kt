package flipboard.service

import android.app.Activity
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import flipboard.app.R

/** Dialogs that several screens show the same way. */
object Dialogs {
    /**
     * An error with [title] and [message] and one OK button; with [finishActivity] the activity
     * closes once the dialog is gone. Nothing shows over an activity that is finishing.
     */
    @JvmStatic
    fun showErrorDialog(activity: Activity, title: String?, message: String?, finishActivity: Boolean) {
        if (activity.isFinishing) {
            return
        }
        MaterialAlertDialogBuilder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .setOnDismissListener {
                    if (finishActivity) {
                        activity.finish()
                    }
                }
                .show()
    }
}
