/*
 * Builds a debug screen with one checkbox row for each named FlipLog logger. Each row starts from
 * the logger's current enabled state, and its click listener flips that state in FlipLog.
 */
package flipboard.preference

import android.os.Bundle
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import flipboard.util.FlipLog

/**
 * Lists the loggers and allows toggling each of them
 */
class FeatureFlagsFragment : PreferenceFragmentCompat() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val screen = preferenceManager.createPreferenceScreen(context)

        val debugLoggers = FlipLog.loggerNames
        for (logger in debugLoggers) {
            val flagPref = CheckBoxPreference(context)
            flagPref.title = logger
            // The box is seeded from the logger, so the box and the logger start in step.
            flagPref.isChecked = FlipLog.getLogger(logger).isEnabled
            flagPref.onPreferenceClickListener = FlagToggleListener(logger)
            flagPref.setIconSpaceReserved(false)
            screen.addPreference(flagPref)
        }

        setPreferenceScreen(screen)
    }

    private class FlagToggleListener(private val flagName: String) : Preference.OnPreferenceClickListener {
        override fun onPreferenceClick(preference: Preference): Boolean {
            val logger = FlipLog.getLogger(flagName)
            // The checkbox also toggles its own checked state on click, so both flip together and
            // stay matched.
            logger.setEnabled(!logger.isEnabled)
            return true
        }
    }
}
