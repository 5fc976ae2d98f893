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

    private const val ABOUT_TAPS_FOR_DETAILS = 5
    private const val ABOUT_TAP_WINDOW_MS = 3000L
    private var aboutTapCount = 0
    private var firstAboutTapAt = 0L

    /**
     * Counts taps on the about screen's header: five within three seconds show the build's
     * details (version, build number, device and user ids).
     */
    @JvmStatic
    fun handleAboutClick(activity: Activity) {
        val now = android.os.SystemClock.uptimeMillis()
        if (aboutTapCount == 0 || now - firstAboutTapAt > ABOUT_TAP_WINDOW_MS) {
            aboutTapCount = 0
            firstAboutTapAt = now
        }
        aboutTapCount++
        if (aboutTapCount < ABOUT_TAPS_FOR_DETAILS) {
            return
        }
        aboutTapCount = 0
        val flip = flipboard.service.FlipboardManager.instance
        val details = listOf(
            "Version: ${flip.versionName} (${flip.buildNumber})",
            "UDID: ${flip.udid.orEmpty()}",
            "TUUID: ${flip.tuuid}",
            "User: ${flip.user.uid}"
        ).joinToString("\n")
        MaterialAlertDialogBuilder(activity).setMessage(details).setPositiveButton(android.R.string.ok, null).show()
    }

    /**
     * Opens the help page over [activity]; [subscriptionPage] tells whether it is asked from the
     * subscription page rather than the account help page.
     */
    @JvmStatic
    fun openSubscriptionHelp(activity: Activity?, subscriptionPage: Boolean, navFrom: String) {
        activity ?: return
        val url = flipboard.service.ConfigLoader.getConfig().accountHelpURLString
        NavigationUtil.openInAppBrowser(activity, activity.getString(flipboard.app.R.string.help), url, if (subscriptionPage) "$navFrom:subscription" else navFrom)
    }

    /**
     * Shows the open source licences over [activity]'s content, in its fragment container when it
     * has one; back returns to the screen.
     */
    @JvmStatic
    fun showLicenseInfo(activity: androidx.fragment.app.FragmentActivity) {
        val containerId = activity.findViewById<android.view.View>(flipboard.app.R.id.fragment_container)?.id ?: android.R.id.content
        activity.supportFragmentManager.beginTransaction()
            .replace(containerId, flipboard.activities.LicensesFragment.create())
            .addToBackStack(null)
            .commit()
    }

    /**
     * Opens the screen where the user edits their account (name, username, email, password); with
     * [newTask] it starts in a task of its own, as a context outside an activity needs.
     */
    @JvmStatic
    fun openAccountSettings(context: Context, newTask: Boolean, navFrom: String) {
        val intent = android.content.Intent(context, flipboard.activities.UpdateAccountActivity::class.java)
            .putExtra("flipboard_nav_from", navFrom)
        if (newTask) {
            intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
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
