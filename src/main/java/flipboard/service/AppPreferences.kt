package flipboard.service

import android.content.Context
import android.content.SharedPreferences

/**
 * The app's shared preference files: the settings ("flipboard_settings", the file the settings screens write) and a
 * file kept out of backups.
 */
object AppPreferences {
    val settingsPreferences: SharedPreferences
        get() = FlipboardManager.instance.appContext.getSharedPreferences("flipboard_settings", Context.MODE_PRIVATE)

    val noBackupPreferences: SharedPreferences
        get() = FlipboardManager.instance.appContext.getSharedPreferences("no_backup", Context.MODE_PRIVATE)
}

/** The app's settings preferences. */
fun getSharedPrefs(): SharedPreferences = AppPreferences.settingsPreferences
