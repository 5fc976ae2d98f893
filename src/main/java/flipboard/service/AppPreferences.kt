package flipboard.service

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager

/**
 * The app's shared preference files: the settings (default preferences) and a file kept out of backups.
 */
object AppPreferences {
    val settingsPreferences: SharedPreferences
        get() = PreferenceManager.getDefaultSharedPreferences(FlipboardManager.instance.appContext)

    val noBackupPreferences: SharedPreferences
        get() = FlipboardManager.instance.appContext.getSharedPreferences("no_backup", Context.MODE_PRIVATE)
}

/** The app's settings preferences. */
fun getSharedPrefs(): SharedPreferences = AppPreferences.settingsPreferences
