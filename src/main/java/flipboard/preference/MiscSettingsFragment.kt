package flipboard.preference

import android.os.Bundle
import androidx.preference.CheckBoxPreference
import androidx.preference.PreferenceFragmentCompat
import flipboard.service.AppPreferences

/** Broad grab bag of settings. */
class MiscSettingsFragment : PreferenceFragmentCompat() {
    companion object {
        /**
         * Reads the key written by the "Always allow rotation" checkbox below; the default is
         * false, matching its default.
         */
        fun isAlwaysAllowRotation(): Boolean {
            return AppPreferences.settingsPreferences.getBoolean("pref_key_always_allow_rotation", false)
        }

        fun isNglSnapScrollingEnabled(): Boolean {
            // The default is false, matching the checkbox default, and the feature only changes
            // after a restart.
            return AppPreferences.settingsPreferences.getBoolean("pref_key_enable_ngl_snap_scrolling", false)
        }
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        preferenceManager.r("flipboard_settings")
        val preferenceScreen = preferenceManager.a(O0())

        CheckBoxPreference(O0()).apply {
            G0("pref_key_allow_web_view_force_dark_mode")
            S0("Allow WebView force dark mode")
            y0(false)
            E0(false)
            preferenceScreen.Z0(this)
        }

        CheckBoxPreference(O0()).apply {
            G0("pref_key_use_chrome_custom_tabs")
            S0("Use Chrome Custom Tabs")
            y0(false)
            E0(false)
            preferenceScreen.Z0(this)
        }

        CheckBoxPreference(O0()).apply {
            G0("pref_key_always_allow_rotation")
            S0("Always allow rotation")
            y0(false)
            E0(false)
            preferenceScreen.Z0(this)
        }

        CheckBoxPreference(O0()).apply {
            G0("pref_key_enable_ngl_snap_scrolling")
            S0("Enable NGL snap-scrolling")
            y0(false)
            J0 { _, newValue ->
                AppRestarter.showCloseAppDialog(v(), "NGL snap-scrolling ${if (newValue == true) "enabled" else "disabled"}")
                true
            }
            E0(false)
            preferenceScreen.Z0(this)
        }

        R3(preferenceScreen)
    }
}
