package flipboard.util

import android.app.Activity
import android.content.Context
import com.adjust.sdk.Adjust
import com.google.android.material.dialog.MaterialAlertDialogBuilder

object ActivityHelper {
    /**
     * Shows a setting's extra explanation in a dialog.
     */
    fun showExtraText(activity: Activity, text: String?) {
        MaterialAlertDialogBuilder(activity).setMessage(text).setPositiveButton(android.R.string.ok, null).show()
    }

    /**
     * Hands a new push token to Adjust, which sends silent pushes to tell uninstalls and
     * reinstalls apart.
     */
    @JvmStatic
    fun onNewToken(context: Context, token: String) {
        Adjust.setPushToken(token, context)
    }

    /**
     * True for Adjust's silent pushes (they carry "adjust_purpose"): they are meant for no one to
     * see.
     */
    @JvmStatic
    fun handleMessage(context: Context, data: Map<String, String>): Boolean {
        return data.containsKey("adjust_purpose")
    }

    /**
     * Lets the user write to the app's makers from [activity]: an email draft in the user's mail
     * app, about a bug when [reportBug], otherwise general feedback, naming the app's version, the
     * device and where it was opened from ([navFrom]). Without a mail app it shows a message.
     */
    @JvmStatic
    fun openFeedback(activity: Activity, reportBug: Boolean, navFrom: String?) {
        val version = try {
            activity.packageManager.getPackageInfo(activity.packageName, 0).versionName
        } catch (e: android.content.pm.PackageManager.NameNotFoundException) {
            null
        }
        val appName = activity.applicationInfo.loadLabel(activity.packageManager)
        val subject = "$appName ${if (reportBug) "bug report" else "feedback"}"
        val details = "App version: ${version ?: "unknown"}\nDevice: ${android.os.Build.MANUFACTURER} ${android.os.Build.MODEL}, " +
            "Android ${android.os.Build.VERSION.RELEASE}\nOpened from: ${navFrom ?: "unknown"}\n\n"
        val intent = android.content.Intent(android.content.Intent.ACTION_SENDTO, android.net.Uri.parse("mailto:"))
            .putExtra(android.content.Intent.EXTRA_SUBJECT, subject)
            .putExtra(android.content.Intent.EXTRA_TEXT, details)
        if (intent.resolveActivity(activity.packageManager) != null) {
            activity.startActivity(intent)
        } else {
            MaterialAlertDialogBuilder(activity).setMessage(flipboard.app.R.string.no_email_app_message)
                .setPositiveButton(android.R.string.ok, null).show()
        }
    }
}
