/*
 * Stores the day/night choice as a ThemeMode ordinal in the settings preferences and applies it
 * through AppCompatDelegate. showModeDialog lists the modes the OS version supports. A choice that
 * differs from the saved mode goes to saveMode, which writes the ordinal and then calls
 * applyNightMode to read it back and set the default night mode.
 */
package flipboard.util

import android.content.Context
import android.content.DialogInterface
import android.os.Build
import androidx.annotation.RequiresApi
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatDelegate
import app.AppResources.StringRes as FlipStringRes
import flipboard.service.AppPreferences

object ThemeManager {

    enum class ThemeMode(@StringRes val displayNameResId: Int, val mode: Int) {
        @RequiresApi(Build.VERSION_CODES.Q)
        SYSTEM(FlipStringRes.themes_entry_system, AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM),
        LIGHT(FlipStringRes.themes_entry_light, AppCompatDelegate.MODE_NIGHT_NO),
        DARK(FlipStringRes.themes_entry_dark, AppCompatDelegate.MODE_NIGHT_YES)
    }

    /**
     * Show a dialog to let the user modify the [ThemeMode] preference.
     *
     * @param context to use
     * @param onChanged a function to be called after the value is changed
     */
    fun showModeDialog(context: Context, onChanged: ((String) -> Unit)?) {
        val modes = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ThemeMode.values()
        } else {
            arrayOf(ThemeMode.LIGHT, ThemeMode.DARK)
        }
        val displayNames = modes.map { (context.getString(it.displayNameResId)) }

        com.google.android.material.dialog.MaterialAlertDialogBuilder(context)
            .setTitle(FlipStringRes.themes)
            .setSingleChoiceItems(displayNames.toTypedArray(), modes.indexOf(getSavedMode()), object :DialogInterface.OnClickListener {
                override fun onClick(di: DialogInterface, which: Int) {
                    modes[which].apply {
                        if (getSavedMode() != this) {
                            saveMode(this)
                            onChanged?.invoke(context.getString(getSavedMode().displayNameResId))
                        }
                    }
                    di.dismiss()
                }
            })
            .show()
    }

    fun saveMode(value: ThemeMode) {
        AppPreferences.settingsPreferences.edit().apply {
            // Storing the ordinal ties saved values to enum order (SYSTEM 0, LIGHT 1, DARK 2), so
            // reordering the entries changes what stored values mean.
            putInt("pref_key_day_night_mode", value.ordinal)
            apply()
        }
        applyNightMode()
    }

    /**
     * @return the [ThemeMode] preference value
     */
    fun getSavedMode(): ThemeMode {
        // Use different defaults depending on whether this is >= Android Q.
        val defaultValue = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ThemeMode.SYSTEM
        } else {
            ThemeMode.LIGHT
        }

        // With no saved value, Q and later default to SYSTEM (ordinal 0) and older versions
        // default to LIGHT (ordinal 1).
        return ThemeMode.values()[AppPreferences.settingsPreferences.getInt("pref_key_day_night_mode", defaultValue.ordinal)]
    }

    /**
     * Apply the night mode preference value
     */
    fun applyNightMode() {
        AppCompatDelegate.setDefaultNightMode(getSavedMode().mode)
    }

}
