package flipboard.util

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import app.resources.RawResIds
import app.AppResources.StringRes
import app.util.boolean
import flipboard.activities.LaunchActivity
import flipboard.service.AppPreferences
import flipboard.service.ConfigLoader
import flipboard.service.FlipboardManager

/**
 * Helper component for managing shortcuts to Flipboard from the Briefing.
 */
object LauncherShortcutHelper {

    /**
     * Both values are persisted in settings preferences, so they survive restarts.
     */
    private var hasInstalledShortcut: Boolean by AppPreferences.settingsPreferences.boolean(defaultValue = false)
    private var userWantsFlipboardIcon by AppPreferences.settingsPreferences.boolean(defaultValue = true)

    /**
     * Create custom shortcut to Flipboard (in the android sense, not the user-content sense).
     */
    private fun installShortcut(context: Context) {
        // this is no point sending the shortcut if the app is already installed
        if (isFlipboardInstalled(context)) {
            return
        }

        // This is set after the broadcast is sent; a launcher that ignores the broadcast still
        // blocks any retry.
        if (hasInstalledShortcut) {
            // only try creating a shortcut once per install
            return
        }

        // check if we should install this
        if (!ConfigLoader.getConfig().installFlipboardShortcutFromBriefing) {
            return
        }

        val launchIntent = Intent(context, LaunchActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            putExtra("from_custom_shortcut", true)
        }

        val shortcutIntent = Intent("com.android.launcher.action.INSTALL_SHORTCUT").apply {
            putExtra(Intent.EXTRA_SHORTCUT_INTENT, launchIntent)
            // The shortcut name and icon both come from the app's own resources.
            putExtra(Intent.EXTRA_SHORTCUT_NAME, context.resources.getString(StringRes.app_name))
            putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(context, RawResIds.rawId))
        }

        context.sendBroadcast(shortcutIntent)
        hasInstalledShortcut = true
    }

    /**
     * Set the `LaunchActivityAliasForBriefing` at the correct enabled state.
     */
    @JvmStatic
    fun updateLauncherIcon() {
        try {
            // Only the white-label app changes the alias, and only when the user wants the icon.
            var isWhitelabel = FlipboardManager.instance.isBoxerApp
            if (isWhitelabel && userWantsFlipboardIcon) {
                val context = FlipboardManager.instance.appContext
                // Nothing is installed on first launch; the alias stays at its default state then
                // too.
                if (!FlipboardManager.instance.isFirstLaunch) {
                    installShortcut(context)
                }
                val enabledState: Int = if (!isFlipboardInstalled(context) && !FlipboardManager.instance.isFirstLaunch && ConfigLoader.getConfig().enableFlipboardIconInAppDrawerFromBriefing) {
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                } else {
                    PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
                }
                val newState = ComponentName(context.packageName, "flipboard.activities.LaunchActivityAliasForBriefing")
                // DONT_KILL_APP keeps the running process alive while the component is toggled.
                context.packageManager.setComponentEnabledSetting(newState,
                        enabledState, PackageManager.DONT_KILL_APP)
            }

        } catch (e: Exception) {
            CrashReporter.reportException(e)
        }
    }

    /**
     * Returns true if the Flipboard app package can be found installed on the device,
     * and also when the check itself fails.
     */
    fun isFlipboardInstalled(context: Context): Boolean {
        try {
            val packages: List<ApplicationInfo>
            val pm = context.packageManager
            packages = pm.getInstalledApplications(PackageManager.GET_META_DATA)
            for (packageInfo in packages) {
                // A disabled package counts as not installed.
                if (packageInfo.enabled && packageInfo.packageName == "flipboard.app") {
                    return true
                }
            }
            return false
        } catch (e: Exception) {
            notable(e) { "Could not check flipboardAppIsInstalled()" }
        }
        // When the check fails, the app is assumed installed, which suppresses the shortcut and
        // the alias.
        return true
    }
}
