/*
 * Restarts the app by scheduling LaunchActivity to launch through AlarmManager and then killing
 * the current process. It also offers a confirmation dialog whose positive button calls
 * restartApp, so both entry points end in the same schedule-and-kill sequence.
 */
package flipboard.preference

import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Process
import androidx.core.content.getSystemService
import app.AppResources.StringRes
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import flipboard.activities.LaunchActivity

object AppRestarter {
    /**
     * Shuts down the current process and restarts the app from the Launcher Activity.
     */
    fun restartApp(context: Context) {
        val intent = Intent(context, LaunchActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        }
        val pendingIntent = PendingIntent.getActivity(
            context,
            0,
            intent,
            PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // The alarm fires 100 ms from now, so it must be set before killProcess below. If no
        // AlarmManager is returned, the process still dies and nothing relaunches the app.
        context.getSystemService<AlarmManager>()?.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pendingIntent)
        (context as? Activity)?.moveTaskToBack(true)
        Process.killProcess(Process.myPid())
    }

    /**
     * Shows a modal dialog to close the app for the given reason.
     */
    fun showCloseAppDialog(context: Context, title: String) {
        MaterialAlertDialogBuilder(context)
            .setTitle(title)
            .setMessage(StringRes.close_app_dialog_message)
            .setPositiveButton("Close App") { _, _ -> restartApp(context) }
            .setNegativeButton(StringRes.close_app_dialog_negative, null)
            .show()
    }
}
