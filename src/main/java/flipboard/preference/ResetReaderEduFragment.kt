/*
 * Builds a one-row debug screen. Clicking the row removes the reader view visited flag from the
 * app's settings preferences.
 */
package flipboard.preference

import android.os.Bundle
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import flipboard.service.AppPreferences

class ResetReaderEduFragment : PreferenceFragmentCompat() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val screen = preferenceManager.createPreferenceScreen(context)

        val resetEduPref = Preference(context)
        resetEduPref.title = "Reset Reader View Edu state"
        resetEduPref.onPreferenceClickListener = ResetReaderEduListener
        resetEduPref.setIconSpaceReserved(false)
        screen.addPreference(resetEduPref)

        setPreferenceScreen(screen)
    }

    /**
     * A stateless singleton listener used by the screen's one row.
     */
    private object ResetReaderEduListener : Preference.OnPreferenceClickListener {
        override fun onPreferenceClick(preference: Preference): Boolean {
            val editor = AppPreferences.settingsPreferences.edit()
            // Removing the key, rather than writing false, makes later reads fall back to the
            // default their caller supplies. apply() saves in the background without blocking the
            // click.
            editor.remove("reader_view_visited")
            editor.apply()
            return true
        }
    }
}
