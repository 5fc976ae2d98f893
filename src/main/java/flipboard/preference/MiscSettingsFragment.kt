/*
 * Builds a screen of four checkboxes stored in the "flipboard_settings" file, all defaulting to
 * false. The companion readers look up two of those keys through
 * AppPreferences.settingsPreferences. Only the snap-scrolling box has a change listener, which
 * prompts an app close naming the new state.
 */
package flipboard.preference

import android.os.Bundle
import androidx.preference.CheckBoxPreference
import androidx.preference.PreferenceFragmentCompat
import flipboard.service.AppPreferences

/** Broad grab bag of settings. */
class MiscSettingsFragment : PreferenceFragmentCompat() {
    companion object {
        /**
         * Reads the key written by the "Always allow rotation" checkbox, with the same false
         * default.
         */
        fun isAlwaysAllowRotation(): Boolean {
            return AppPreferences.settingsPreferences.getBoolean("pref_key_always_allow_rotation", false)
        }

        /**
         * Reads the key written by the snap-scrolling checkbox below, with the same false default.
         */
        fun isNglSnapScrollingEnabled(): Boolean {
            return AppPreferences.settingsPreferences.getBoolean("pref_key_enable_ngl_snap_scrolling", false)
        }
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        preferenceManager.setSharedPreferencesName("flipboard_settings")
        val preferenceScreen = preferenceManager.createPreferenceScreen(requireActivity())

        CheckBoxPreference(requireActivity()).apply {
            setKey("pref_key_allow_web_view_force_dark_mode")
            setTitle("Allow WebView force dark mode")
            setDefaultValue(false)
            setIconSpaceReserved(false)
            preferenceScreen.addPreference(this)
        }

        CheckBoxPreference(requireActivity()).apply {
            setKey("pref_key_use_chrome_custom_tabs")
            setTitle("Use Chrome Custom Tabs")
            setDefaultValue(false)
            setIconSpaceReserved(false)
            preferenceScreen.addPreference(this)
        }

        CheckBoxPreference(requireActivity()).apply {
            setKey("pref_key_always_allow_rotation")
            setTitle("Always allow rotation")
            setDefaultValue(false)
            setIconSpaceReserved(false)
            preferenceScreen.addPreference(this)
        }

        CheckBoxPreference(requireActivity()).apply {
            setKey("pref_key_enable_ngl_snap_scrolling")
            setTitle("Enable NGL snap-scrolling")
            setDefaultValue(false)
            // A CheckBoxPreference passes a Boolean here, so checking the box gives "NGL
            // snap-scrolling enabled" and unchecking it gives "disabled". Returning true lets the
            // new value be saved.
            setOnPreferenceChangeListener { _, newValue ->
                AppRestarter.showCloseAppDialog(requireContext(), "NGL snap-scrolling ${if (newValue == true) "enabled" else "disabled"}")
                true
            }
            setIconSpaceReserved(false)
            preferenceScreen.addPreference(this)
        }

        setPreferenceScreen(preferenceScreen)
    }
}
