package flipboard.preference

import android.os.Bundle
import androidx.preference.CheckBoxPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import androidx.preference.SwitchPreferenceCompat
import flipboard.activities.GenericFragmentActivity
import flipboard.app.AppState
import flipboard.app.LocaleOverride
import flipboard.app.PrivacyConsent
import flipboard.gui.section.GroupFactory
import flipboard.service.AppPreferences
import flipboard.service.FlapBaseUrlOverride

/**
 * Debug settings screen, split into categories that are added in the order they appear.
 */
class DeveloperSettingsFragment : PreferenceFragmentCompat() {
    companion object {
        fun isServerTracingEnabled(): Boolean {
            // Reads the key written by the "Force enable server tracing" switch below, with the
            // same false default.
            return AppPreferences.settingsPreferences.getBoolean("force_enable_server_tracing", false)
        }
    }

    /** Summary text for the locale override preference. */
    private object LocaleSummaryProvider : () -> String {
        /**
         * A null override shows the system locale instead.
         */
        override fun invoke(): String {
            return LocaleOverride.localeOverride ?: "${LocaleOverride.systemLocale} (following system locale)"
        }
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        preferenceManager.r("flipboard_settings")
        val preferenceScreen = preferenceManager.a(O0())

        addServerSettings(preferenceScreen)
        addLocalizationSettings(preferenceScreen)
        addGeneralSettings(preferenceScreen)
        addFeedSettings(preferenceScreen)
        addConsentSettings(preferenceScreen)
        addGdprSettings(preferenceScreen)

        R3(preferenceScreen)
    }

    private fun addServerSettings(preferenceScreen: PreferenceScreen) {
        PreferenceCategory(O0()).apply {
            S0("Server")
            E0(false)
            preferenceScreen.Z0(this)

            Preference(O0()).apply {
                S0("Flap base URL")
                P0(FlapBaseUrlOverride.currentBaseUrl())
                K0 {
                    FlapBaseUrlOverride.showBaseUrlPicker(v()) {
                        P0(FlapBaseUrlOverride.currentBaseUrl())
                        AppRestarter.showCloseAppDialog(v(), "Flap base URL changed")
                    }
                    true
                }
                E0(false)
                Z0(this)
            }

            SwitchPreferenceCompat(O0()).apply {
                G0("force_enable_server_tracing")
                S0("Force enable server tracing")
                y0(false)
                E0(false)
                Z0(this)
            }

            Preference(O0()).apply {
                S0("Request Logs")
                K0 {
                    y3(GenericFragmentActivity.createIntent(v(), "Request Logs", 3, "settings"))
                    true
                }
                E0(false)
                Z0(this)
            }
        }
    }

    private fun addLocalizationSettings(preferenceScreen: PreferenceScreen) {
        PreferenceCategory(O0()).apply {
            S0("Localization")
            E0(false)
            preferenceScreen.Z0(this)

            Preference(O0()).apply {
                S0("Locale Override")
                P0(LocaleSummaryProvider.invoke())
                K0 {
                    // Captured before the picker opens, so a restart is offered only when the
                    // locale tag actually changed.
                    val currentLocale = LocaleOverride.getCurrentLocaleTag()
                    LocaleOverride.showLocalePicker(v()) {
                        P0(LocaleSummaryProvider.invoke())
                        if (LocaleOverride.getCurrentLocaleTag() != currentLocale) {
                            AppRestarter.showCloseAppDialog(v(), "Locale changed")
                        }
                    }
                    true
                }
                E0(false)
                Z0(this)
            }
        }
    }

    private fun addGeneralSettings(preferenceScreen: PreferenceScreen) {
        PreferenceCategory(O0()).apply {
            S0("General")
            E0(false)
            preferenceScreen.Z0(this)

            ListPreference(O0()).apply {
                G0("pref_app_mode_override")
                S0("Application Mode Override")
                Q0(ListPreference.SimpleSummaryProvider.getInstance())
                g1("Application Mode Override")
                // The same strings serve as labels and stored values, so the stored value is the
                // display text itself.
                val values = arrayOf("(Auto-detect)", "Phone", "Tablet")
                n1(values)
                o1(values)
                y0("(Auto-detect)")
                J0 { _, newValue ->
                    if (newValue != AppPreferences.settingsPreferences.getString("pref_app_mode_override", null)) {
                        AppRestarter.showCloseAppDialog(v(), "Application Mode Changed")
                    }
                    true
                }
                E0(false)
                Z0(this)
            }

            Preference(O0()).apply {
                S0("Test crash")
                P0("Throws an exception, crashing the app")
                // Crashes the process on purpose when tapped.
                K0 { throw RuntimeException("Test crash") }
                E0(false)
                Z0(this)
            }

            SwitchPreferenceCompat(O0()).apply {
                G0("pref_key_should_show_location_dialog")
                S0("Show local topics dialog")
                P0("on cold app launch")
                J0 { _, _ ->
                    AppRestarter.showCloseAppDialog(v(), "Should show local topics dialog changed")
                    true
                }
                E0(false)
                Z0(this)
            }

            Preference(O0()).apply {
                S0("Dialog Viewer")
                B0(DialogTestFragment::class.java.name)
                E0(false)
                Z0(this)
            }
        }
    }

    private fun addFeedSettings(preferenceScreen: PreferenceScreen) {
        PreferenceCategory(O0()).apply {
            S0("Feeds")
            E0(false)
            preferenceScreen.Z0(this)

            Preference(O0()).apply {
                S0("Force section template (temporarily)")
                // Read once when the screen is built; the summary is refreshed only through the
                // picker callback.
                val template = GroupFactory.forcedTemplate
                P0(template?.name ?: "(Not forced)")
                K0 {
                    GroupFactory.showTemplatePicker(v()) {
                        P0(it)
                    }
                    true
                }
                E0(false)
                Z0(this)
            }
        }
    }

    private fun addConsentSettings(preferenceScreen: PreferenceScreen) {
        PreferenceCategory(O0()).apply {
            S0("Consent")
            E0(false)
            preferenceScreen.Z0(this)

            ListPreference(O0()).apply {
                G0("pref_key_override_enable_ccpa_consent")
                S0("Override enable CCPA consent")
                Q0(ListPreference.SimpleSummaryProvider.getInstance())
                g1("Override enable CCPA consent")
                val options = PrivacyConsent.ConsentOverride.values()
                n1(options.map { it.displayName }.toTypedArray())
                // Stored values are enum ordinals, so reordering or inserting ConsentOverride
                // constants changes what already-saved values mean.
                o1(options.map { it.ordinal.toString() }.toTypedArray())
                // The default must use the same ordinal encoding as the entry values.
                y0(PrivacyConsent.ConsentOverride.NO_OVERRIDE.ordinal.toString())
                E0(false)
                Z0(this)
            }

            CheckBoxPreference(O0()).apply {
                G0("pref_key_use_consent_staging_environment")
                S0("Use Staging Environment")
                y0(false)
                E0(false)
                Z0(this)
            }

            Preference(O0()).apply {
                S0("Clear all consent data")
                K0 {
                    PrivacyConsent.clearConsentData(v())
                    AppRestarter.showCloseAppDialog(v(), "Consent data cleared")
                    true
                }
                E0(false)
                Z0(this)
            }
        }
    }

    private fun addGdprSettings(preferenceScreen: PreferenceScreen) {
        PreferenceCategory(O0()).apply {
            S0("GDPR Consent")
            E0(false)
            preferenceScreen.Z0(this)

            ListPreference(O0()).apply {
                G0("pref_key_override_enable_gdpr_consent")
                S0("Override enable GDPR consent")
                Q0(ListPreference.SimpleSummaryProvider.getInstance())
                g1("Override enable GDPR consent")
                val options = AppState.GdprOverride.values()
                n1(options.map { it.displayName }.toTypedArray())
                // Same ordinal encoding as the CCPA list, so GdprOverride constant order is part
                // of the saved format.
                o1(options.map { it.ordinal.toString() }.toTypedArray())
                y0(AppState.GdprOverride.NO_OVERRIDE.ordinal.toString())
                E0(false)
                Z0(this)
            }

            CheckBoxPreference(O0()).apply {
                G0("pref_key_use_gdpr_staging_environment")
                S0("Use Staging Environment")
                y0(false)
                E0(false)
                Z0(this)
            }

            Preference(O0()).apply {
                S0("Clear all GDPR consent data")
                K0 {
                    AppState.clearConsentData(v())
                    AppRestarter.showCloseAppDialog(v(), "Consent data cleared")
                    true
                }
                E0(false)
                Z0(this)
            }
        }
    }
}
