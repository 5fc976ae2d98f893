/*
 * Builds a developer settings screen in code, grouped into six categories: server, localization,
 * general, feeds, consent and GDPR consent. onCreatePreferences points the preference manager at
 * the "flipboard_settings" file, creates an empty screen, lets each add* helper attach one
 * category and its items, and then installs the screen. Keyed switches, checkboxes and lists save
 * their own values. Items without a key act only through click listeners or intents: they open
 * pickers, activities or a fragment, clear consent data, or throw. Several handlers end by calling
 * AppRestarter.showCloseAppDialog with a short reason string.
 */
package flipboard.preference

import android.content.Intent
import android.os.Bundle
import androidx.preference.CheckBoxPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import androidx.preference.SwitchPreferenceCompat
import flipboard.activities.DebugLayoutActivity
import flipboard.activities.GenericFragmentActivity
import flipboard.app.AppState
import flipboard.app.LocaleOverride
import flipboard.app.PrivacyConsent
import flipboard.gui.section.GroupFactory
import flipboard.service.AppPreferences
import flipboard.service.FlapBaseUrlOverride

class DeveloperSettingsFragment : PreferenceFragmentCompat() {
    companion object {
        /**
         * Reads the same key that the server tracing switch in addServerSettings writes, with the
         * same default of false. That switch's value is only seen here if
         * AppPreferences.settingsPreferences is backed by the file this fragment writes to.
         */
        fun isServerTracingEnabled(): Boolean {
            return AppPreferences.settingsPreferences.getBoolean("force_enable_server_tracing", false)
        }
    }

    /** Summary text for the locale override preference. */
    private object LocaleSummaryProvider : () -> String {
        /**
         * Shows the stored override when there is one. When getLocaleOverride returns null and
         * currentLocaleTag is "en-US", the summary is "en-US (following system locale)".
         */
        override fun invoke(): String {
            return LocaleOverride.getLocaleOverride() ?: "${LocaleOverride.currentLocaleTag} (following system locale)"
        }
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // The file name has to be set before any keyed preference is created and attached, so that
        // their values are read from and written to this file.
        preferenceManager.setSharedPreferencesName("flipboard_settings")
        val preferenceScreen = preferenceManager.createPreferenceScreen(requireActivity())

        addServerSettings(preferenceScreen)
        addLocalizationSettings(preferenceScreen)
        addGeneralSettings(preferenceScreen)
        addFeedSettings(preferenceScreen)
        addConsentSettings(preferenceScreen)
        addGdprSettings(preferenceScreen)

        // Installed only after every helper has filled its category, so the screen is complete
        // when it is shown.
        setPreferenceScreen(preferenceScreen)
    }

    private fun addServerSettings(preferenceScreen: PreferenceScreen) {
        PreferenceCategory(requireActivity()).apply {
            setTitle("Server")
            setIconSpaceReserved(false)
            // The category joins the screen before it gets any children, because each child is
            // attached to the hierarchy through its parent group.
            preferenceScreen.addPreference(this)

            Preference(requireActivity()).apply {
                setTitle("Flap base URL")
                // The summary is read once when the screen is built. The picker callback below
                // refreshes it after a change.
                setSummary(FlapBaseUrlOverride.currentBaseUrl())
                setOnPreferenceClickListener {
                    // Inside this callback, setSummary refers to the Preference receiver. The
                    // addPreference call further down resolves to the enclosing category, because
                    // a Preference has no addPreference method.
                    FlapBaseUrlOverride.showBaseUrlPicker(requireContext()) {
                        setSummary(FlapBaseUrlOverride.currentBaseUrl())
                        AppRestarter.showCloseAppDialog(requireContext(), "Flap base URL changed")
                    }
                    // Returning true marks the click as handled.
                    true
                }
                setIconSpaceReserved(false)
                addPreference(this)
            }

            SwitchPreferenceCompat(requireActivity()).apply {
                // No change listener is set, so toggling this switch only saves the boolean.
                // isServerTracingEnabled reads it on each call.
                setKey("force_enable_server_tracing")
                setTitle("Force enable server tracing")
                setDefaultValue(false)
                setIconSpaceReserved(false)
                addPreference(this)
            }

            Preference(requireActivity()).apply {
                setTitle("Request Logs")
                setOnPreferenceClickListener {
                    // The numeric argument is passed to GenericFragmentActivity.createIntent as it
                    // stands.
                    startActivity(GenericFragmentActivity.createIntent(requireContext(), "Request Logs", 3, "settings"))
                    true
                }
                setIconSpaceReserved(false)
                addPreference(this)
            }
        }
    }

    private fun addLocalizationSettings(preferenceScreen: PreferenceScreen) {
        PreferenceCategory(requireActivity()).apply {
            setTitle("Localization")
            setIconSpaceReserved(false)
            preferenceScreen.addPreference(this)

            Preference(requireActivity()).apply {
                setTitle("Locale Override")
                // LocaleSummaryProvider is invoked directly, so the summary is a fixed string
                // until the picker callback sets it again.
                setSummary(LocaleSummaryProvider.invoke())
                setOnPreferenceClickListener {
                    // The tag is captured before the picker opens so the callback can tell whether
                    // the locale really changed. If the same locale is picked again, no close
                    // dialog appears.
                    val currentLocale = LocaleOverride.currentLocaleTag
                    LocaleOverride.showLocalePicker(requireContext()) {
                        setSummary(LocaleSummaryProvider.invoke())
                        if (LocaleOverride.currentLocaleTag != currentLocale) {
                            AppRestarter.showCloseAppDialog(requireContext(), "Locale changed")
                        }
                    }
                    true
                }
                setIconSpaceReserved(false)
                addPreference(this)
            }
        }
    }

    private fun addGeneralSettings(preferenceScreen: PreferenceScreen) {
        PreferenceCategory(requireActivity()).apply {
            setTitle("General")
            setIconSpaceReserved(false)
            preferenceScreen.addPreference(this)

            ListPreference(requireActivity()).apply {
                setKey("pref_app_mode_override")
                setTitle("Application Mode Override")
                setSummaryProvider(ListPreference.SimpleSummaryProvider.getInstance())
                setDialogTitle("Application Mode Override")
                // The same strings are used as both labels and stored values, so picking "Tablet"
                // stores "Tablet" under pref_app_mode_override.
                val values = arrayOf("(Auto-detect)", "Phone", "Tablet")
                setEntries(values)
                setEntryValues(values)
                setDefaultValue("(Auto-detect)")
                // The change listener runs before the new value is saved, so the stored string is
                // still the old value when it is compared. If nothing is stored yet, getString
                // returns null, which never equals the new value, so the dialog is shown.
                setOnPreferenceChangeListener { _, newValue ->
                    if (newValue != AppPreferences.settingsPreferences.getString("pref_app_mode_override", null)) {
                        AppRestarter.showCloseAppDialog(requireContext(), "Application Mode Changed")
                    }
                    // Returning true lets the new value be saved even though the dialog is shown.
                    true
                }
                setIconSpaceReserved(false)
                addPreference(this)
            }

            Preference(requireActivity()).apply {
                setTitle("Test crash")
                setSummary("Throws an exception, crashing the app")
                // The exception is thrown on the click's thread from inside the listener, so
                // nothing catches it and the app terminates.
                setOnPreferenceClickListener { throw RuntimeException("Test crash") }
                setIconSpaceReserved(false)
                addPreference(this)
            }

            SwitchPreferenceCompat(requireActivity()).apply {
                setKey("pref_key_should_show_location_dialog")
                setTitle("Show local topics dialog")
                setSummary("on cold app launch")
                // Any change, in either direction, prompts the close dialog, and returning true
                // still saves the new state.
                setOnPreferenceChangeListener { _, _ ->
                    AppRestarter.showCloseAppDialog(requireContext(), "Should show local topics dialog changed")
                    true
                }
                setIconSpaceReserved(false)
                addPreference(this)
            }

            Preference(requireActivity()).apply {
                setTitle("Dialog Viewer")
                // There is no click listener. The preference library opens DialogTestFragment
                // through its fragment navigation when this item is clicked.
                setFragment(DialogTestFragment::class.java.name)
                setIconSpaceReserved(false)
                addPreference(this)
            }
        }
    }

    private fun addFeedSettings(preferenceScreen: PreferenceScreen) {
        PreferenceCategory(requireActivity()).apply {
            setTitle("Feeds")
            setIconSpaceReserved(false)
            preferenceScreen.addPreference(this)

            Preference(requireActivity()).apply {
                setTitle("Force section template (temporarily)")
                // The summary shows the forced template's name, or "(Not forced)" when
                // forcedTemplate is null, and is fixed at build time. After that, the picker
                // callback replaces it with the string it passes back.
                val template = GroupFactory.forcedTemplate
                setSummary(template?.name ?: "(Not forced)")
                setOnPreferenceClickListener {
                    GroupFactory.showTemplatePicker(requireContext()) {
                        setSummary(it)
                    }
                    true
                }
                setIconSpaceReserved(false)
                addPreference(this)
            }

            Preference(requireActivity()).apply {
                setTitle("Layout templates")
                // Because an intent is attached, a click starts DebugLayoutActivity with no
                // listener needed.
                setIntent(Intent(requireActivity(), DebugLayoutActivity::class.java))
                setIconSpaceReserved(false)
                addPreference(this)
            }
        }
    }

    private fun addConsentSettings(preferenceScreen: PreferenceScreen) {
        PreferenceCategory(requireActivity()).apply {
            setTitle("Consent")
            setIconSpaceReserved(false)
            preferenceScreen.addPreference(this)

            ListPreference(requireActivity()).apply {
                setKey("pref_key_override_enable_ccpa_consent")
                setTitle("Override enable CCPA consent")
                setSummaryProvider(ListPreference.SimpleSummaryProvider.getInstance())
                setDialogTitle("Override enable CCPA consent")
                val options = PrivacyConsent.ConsentOverride.values()
                setEntries(options.map { it.displayName }.toTypedArray())
                // The stored value is the enum constant's ordinal as a string, while the label is
                // its displayName. Reordering the ConsentOverride constants would change what an
                // already stored value means.
                setEntryValues(options.map { it.ordinal.toString() }.toTypedArray())
                // The default is the ordinal of NO_OVERRIDE, so SimpleSummaryProvider shows that
                // constant's displayName until something else is picked.
                setDefaultValue(PrivacyConsent.ConsentOverride.NO_OVERRIDE.ordinal.toString())
                setIconSpaceReserved(false)
                addPreference(this)
            }

            CheckBoxPreference(requireActivity()).apply {
                setKey("pref_key_use_consent_staging_environment")
                setTitle("Use Staging Environment")
                setDefaultValue(false)
                setIconSpaceReserved(false)
                addPreference(this)
            }

            Preference(requireActivity()).apply {
                setTitle("Clear all consent data")
                setOnPreferenceClickListener {
                    // The data is cleared at once on click and the close dialog follows. There is
                    // no confirmation step before the data is cleared.
                    PrivacyConsent.clearConsentData(requireContext())
                    AppRestarter.showCloseAppDialog(requireContext(), "Consent data cleared")
                    true
                }
                setIconSpaceReserved(false)
                addPreference(this)
            }
        }
    }

    private fun addGdprSettings(preferenceScreen: PreferenceScreen) {
        PreferenceCategory(requireActivity()).apply {
            setTitle("GDPR Consent")
            setIconSpaceReserved(false)
            preferenceScreen.addPreference(this)

            ListPreference(requireActivity()).apply {
                setKey("pref_key_override_enable_gdpr_consent")
                setTitle("Override enable GDPR consent")
                setSummaryProvider(ListPreference.SimpleSummaryProvider.getInstance())
                setDialogTitle("Override enable GDPR consent")
                val options = AppState.GdprOverride.values()
                setEntries(options.map { it.displayName }.toTypedArray())
                // Same ordinal-as-string scheme as the CCPA list, here over AppState.GdprOverride,
                // so the stored values depend on that enum's declaration order.
                setEntryValues(options.map { it.ordinal.toString() }.toTypedArray())
                setDefaultValue(AppState.GdprOverride.NO_OVERRIDE.ordinal.toString())
                setIconSpaceReserved(false)
                addPreference(this)
            }

            CheckBoxPreference(requireActivity()).apply {
                setKey("pref_key_use_gdpr_staging_environment")
                setTitle("Use Staging Environment")
                setDefaultValue(false)
                setIconSpaceReserved(false)
                addPreference(this)
            }

            Preference(requireActivity()).apply {
                setTitle("Clear all GDPR consent data")
                setOnPreferenceClickListener {
                    PrivacyConsent.clearConsentData(requireContext())
                    AppRestarter.showCloseAppDialog(requireContext(), "Consent data cleared")
                    true
                }
                setIconSpaceReserved(false)
                addPreference(this)
            }
        }
    }
}
