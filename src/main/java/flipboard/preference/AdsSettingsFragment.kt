/*
 * Builds a debug screen of ad settings that are kept in the "flipboard_settings" shared
 * preferences. onCreatePreferences first adds a master "Enable ads" switch and installs the
 * screen, then adds the General, Flint, GAM and Amazon categories, each made dependent on that
 * switch's key so it is disabled while the switch is off. List and checkbox entries persist their
 * own values. The Flint and ad unit entries instead open dialogs from FlintOverrides or
 * AdUnitOverrides, and their click listeners refresh the summary from the matching value object
 * inside the dialog's callback. Changing the Flint base URL, the GAM debug menu or Amazon test
 * mode also offers to close the app through AppRestarter.
 */
package flipboard.preference

import android.os.Bundle
import androidx.preference.CheckBoxPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import androidx.preference.SwitchPreferenceCompat
import flipboard.service.AdUnitOverrides
import flipboard.service.ConfigLoader
import flipboard.service.FlintOverrides

class AdsSettingsFragment : PreferenceFragmentCompat() {
    /**
     * Order matters here: the switch is added to the screen before any category, because each
     * category names the switch's key as its dependency and that key must already be in the
     * hierarchy when the dependency is registered.
     */
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // Set before any preference is created, so every keyed preference below reads and writes
        // this named file rather than the default preferences file.
        preferenceManager.sharedPreferencesName = "flipboard_settings"
        val screen = preferenceManager.createPreferenceScreen(context)

        // Defaults to on, so on a fresh install the dependent categories start enabled.
        SwitchPreferenceCompat(context).apply {
            key = "pref_key_enable_ads"
            title = "Enable ads"
            summary = "(currently only applies to Flipping UI)"
            setDefaultValue(true)
            isIconSpaceReserved = false

            screen.addPreference(this)
        }

        // The screen is attached before the categories are added, so each category joins a screen
        // that already holds the switch it depends on.
        preferenceScreen = screen
        addGeneralPreferences(screen)
        addFlintPreferences(screen)
        addGamPreferences(screen)
        addAmazonPreferences(screen)
    }

    private fun addGeneralPreferences(screen: PreferenceScreen) {
        PreferenceCategory(context).apply {
            title = "General"
            isIconSpaceReserved = false
            screen.addPreference(this)
            // Set after the category has been added to the screen, so the lookup of
            // "pref_key_enable_ads" finds the switch that is already on it.
            dependency = "pref_key_enable_ads"

            CheckBoxPreference(context).apply {
                key = "pref_key_enable_ad_fetch_toast"
                title = "Enable ad fetch toast"
                setDefaultValue(false)
                isIconSpaceReserved = false

                addPreference(this)
            }

            ListPreference(context).apply {
                key = "pref_key_ad_prep_override_flipping"
                title = "Ad Prep Override (Flipping)"
                summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()
                dialogTitle = "Ad Prep Override (Flipping)"
                // Labels pair with entryValues by index. The first label shows the config's
                // current adPrep value, read once when the screen is built, next to the
                // no-override choice.
                entries = arrayOf(
                    "(No override, default: ${ConfigLoader.getConfig().adPrep})",
                    "0",
                    "1",
                    "2",
                    "3",
                    "4",
                    "5",
                    "6",
                    "7",
                    "8",
                    "9"
                )
                // The string "-1" means no override. Picking the label "3" stores the string "3",
                // and the summary provider then shows the chosen label.
                entryValues = arrayOf("-1", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9")
                setDefaultValue("-1")
                isIconSpaceReserved = false

                addPreference(this)
            }

            ListPreference(context).apply {
                key = "pref_key_ad_prep_override_ngl"
                title = "Ad Prep Override (NGL)"
                summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()
                dialogTitle = "Ad Prep Override (NGL)"
                entries = arrayOf(
                    "(No override, default: ${ConfigLoader.getConfig().adPrepNGL})",
                    "0",
                    "1",
                    "2",
                    "3",
                    "4",
                    "5",
                    "6",
                    "7",
                    "8",
                    "9"
                )
                // Same scheme as the Flipping list: "-1" for no override, "0" to "9" for explicit
                // values, all stored as strings.
                entryValues = arrayOf("-1", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9")
                setDefaultValue("-1")
                isIconSpaceReserved = false

                addPreference(this)
            }

            ListPreference(context).apply {
                key = "pref_key_ad_insertion_range_override_flipping"
                title = "Ad Insertion Range Override (Flipping)"
                summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()
                dialogTitle = "Ad Insertion Range Override (Flipping)"
                // The default shown is clamped to at least 1, so a config value of 0 or below is
                // displayed as "default: 1", matching the lowest offered choice.
                entries = arrayOf(
                    "(No override, default: ${ConfigLoader.getConfig().adInsertionRange.coerceAtLeast(1)})",
                    "1",
                    "2",
                    "3",
                    "4",
                    "5"
                )
                // Only 1 to 5 can be chosen as overrides, plus "-1" for none, which is also the
                // default.
                entryValues = arrayOf(
                    (-1).toString(),
                    "1", "2", "3", "4", "5"
                )
                setDefaultValue((-1).toString())
                isIconSpaceReserved = false

                addPreference(this)
            }

            ListPreference(context).apply {
                key = "pref_key_ad_insertion_range_override_ngl"
                title = "Ad Insertion Range Override (NGL)"
                summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()
                dialogTitle = "Ad Insertion Range Override (NGL)"
                entries = arrayOf(
                    "(No override, default: ${ConfigLoader.getConfig().adInsertionRangeNGL.coerceAtLeast(1)})",
                    "1",
                    "2",
                    "3",
                    "4",
                    "5"
                )
                // Mirrors the Flipping range list: the stored value is "-1" for no override,
                // otherwise one of "1" to "5".
                entryValues = arrayOf(
                    (-1).toString(),
                    "1", "2", "3", "4", "5"
                )
                setDefaultValue((-1).toString())
                isIconSpaceReserved = false

                addPreference(this)
            }
        }
    }

    private fun addFlintPreferences(screen: PreferenceScreen) {
        PreferenceCategory(context).apply {
            title = "Flint"
            isIconSpaceReserved = false
            screen.addPreference(this)
            dependency = "pref_key_enable_ads"

            Preference(context).apply {
                title = "Flint base URL"
                // The summary is a snapshot taken when the screen is built.
                // FlintBaseUrlClickListener rewrites it after the dialog's callback runs.
                summary = FlintOverrides.baseUrl
                isIconSpaceReserved = false

                onPreferenceClickListener = FlintBaseUrlClickListener(this)
                addPreference(this)
            }

            Preference(context).apply {
                title = "Ad override"
                // Calling the value object runs its invoke, giving the current override or "(No
                // override)".
                summary = FlintAdOverrideValue()
                isIconSpaceReserved = false

                onPreferenceClickListener = FlintAdOverrideClickListener(this)
                addPreference(this)
            }

            Preference(context).apply {
                title = "Order override"
                summary = FlintOrderOverrideValue()
                isIconSpaceReserved = false

                onPreferenceClickListener = FlintOrderOverrideClickListener(this)
                addPreference(this)
            }

            ListPreference(context).apply {
                key = "pref_key_persistent_video_ad_frequency_cap_override"
                title = "Persistent Video Ad Frequency Cap Override"
                summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()
                dialogTitle = "Persistent Video Ad Frequency Cap Override"
                entries = arrayOf(
                    "(No override, default: ${ConfigLoader.getConfig().showPersistentVideoTimeoutSeconds}s)",
                    "Disable frequency cap",
                    "30 seconds",
                    "1 minute (60s)",
                    "5 minutes (300s)",
                    "1 hour (3600s)"
                )
                // Values are seconds and pair with the labels above by index: "0" disables the
                // cap, "3600" is one hour and "-1" leaves the config default in place.
                entryValues = arrayOf("-1", "0", "30", "60", "300", "3600")
                setDefaultValue("-1")
                isIconSpaceReserved = false

                addPreference(this)
            }
        }
    }

    private fun addGamPreferences(screen: PreferenceScreen) {
        PreferenceCategory(context).apply {
            title = "GAM"
            isIconSpaceReserved = false
            screen.addPreference(this)
            dependency = "pref_key_enable_ads"

            CheckBoxPreference(context).apply {
                key = "pref_key_enable_dfp_direct_request"
                title = "Enable GAM direct request"
                setDefaultValue(false)
                isIconSpaceReserved = false

                addPreference(this)
            }

            CheckBoxPreference(context).apply {
                key = "pref_key_enable_dfp_debug_menu_in_toolbar"
                title = "Enable GAM debug menu in Toolbar overflow"
                // Persisted by the preference itself, so its checked state is saved under this
                // key; the change listener only prompts an app restart.
                isPersistent = true
                setDefaultValue(false)
                isIconSpaceReserved = false

                // The listener only offers a restart. Because it returns true, the new checked
                // state is still saved.
                onPreferenceChangeListener = GamDebugMenuChangeListener(this)
                addPreference(this)
            }

            Preference(context).apply {
                title = "GAM Ad Unit ID Override"
                summary = GamAdUnitIdValue()
                isIconSpaceReserved = false

                onPreferenceClickListener = GamAdUnitIdClickListener(this)
                addPreference(this)
            }

            Preference(context).apply {
                title = "Pre-roll Ad Unit ID Override"
                summary = PreRollAdUnitIdValue()
                isIconSpaceReserved = false

                onPreferenceClickListener = PreRollAdUnitIdClickListener(this)
                addPreference(this)
            }

            Preference(context).apply {
                title = "FLCPM Override"
                summary = FlcpmValue()
                isIconSpaceReserved = false

                onPreferenceClickListener = FlcpmClickListener(this)
                addPreference(this)
            }
        }
    }

    private fun addAmazonPreferences(screen: PreferenceScreen) {
        PreferenceCategory(context).apply {
            title = "Amazon"
            isIconSpaceReserved = false
            screen.addPreference(this)
            dependency = "pref_key_enable_ads"

            CheckBoxPreference(context).apply {
                key = "pref_key_enable_amazon_aps_test_mode"
                title = "Enable Amazon ads test mode"
                setDefaultValue(false)
                isIconSpaceReserved = false

                onPreferenceChangeListener = AmazonTestModeChangeListener(this)
                addPreference(this)
            }
        }
    }

    /**
     * Handles clicks on the Flint base URL entry. It keeps the preference it was built with so the
     * dialog callback can update that row's summary and offer a restart.
     */
    private class FlintBaseUrlClickListener(private val preference: Preference) :
        Preference.OnPreferenceClickListener {
        override fun onPreferenceClick(preference: Preference): Boolean {
            // Uses the preference captured at construction for context and summary; the listener
            // is only attached to that same preference.
            FlintOverrides.showBaseUrlDialog(this.preference.context) {
                this.preference.summary = FlintOverrides.baseUrl
                AppRestarter.showCloseAppDialog(this.preference.context, "Flint base URL changed")
            }

            // Returning true marks the click as handled.
            return true
        }
    }

    /**
     * A callable object that yields the Flint ad override, or "(No override)" when it is null. It
     * is used both for the initial summary and for the refresh after the dialog.
     */
    private object FlintAdOverrideValue : () -> String {
        override fun invoke(): String {
            return FlintOverrides.adOverride ?: "(No override)"
        }
    }

    /**
     * Opens the ad override dialog and, in its callback, re-reads the override into the summary.
     */
    private class FlintAdOverrideClickListener(private val preference: Preference) :
        Preference.OnPreferenceClickListener {
        override fun onPreferenceClick(preference: Preference): Boolean {
            FlintOverrides.showAdOverrideDialog(this.preference.context) {
                this.preference.summary = FlintAdOverrideValue()
            }

            return true
        }
    }

    /**
     * Same pattern as FlintAdOverrideValue, but for the order override.
     */
    private object FlintOrderOverrideValue : () -> String {
        override fun invoke(): String {
            return FlintOverrides.orderOverride ?: "(No override)"
        }
    }

    private class FlintOrderOverrideClickListener(private val preference: Preference) :
        Preference.OnPreferenceClickListener {
        override fun onPreferenceClick(preference: Preference): Boolean {
            FlintOverrides.showOrderOverrideDialog(this.preference.context) {
                this.preference.summary = FlintOrderOverrideValue()
            }

            return true
        }
    }

    /**
     * Reacts to toggling the GAM debug menu checkbox by offering to close the app, since the
     * change is meant to take effect after a restart.
     */
    private class GamDebugMenuChangeListener(private val preference: CheckBoxPreference) :
        Preference.OnPreferenceChangeListener {
        override fun onPreferenceChange(preference: Preference, newValue: Any?): Boolean {
            // newValue arrives as Any?, so comparing it with true yields "enabled" only when it is
            // the Boolean true. Any other value reads as "disabled".
            AppRestarter.showCloseAppDialog(this.preference.context, "GAM debug menu " + if (newValue == true) "enabled" else "disabled")

            // Returning true accepts the change so the preference persists it.
            return true
        }
    }

    /**
     * Yields the GAM ad unit ID override from AdUnitOverrides, or "(No override)" when none is
     * set.
     */
    private object GamAdUnitIdValue : () -> String {
        override fun invoke(): String {
            return AdUnitOverrides.getGamUnitIdOverride() ?: "(No override)"
        }
    }

    private class GamAdUnitIdClickListener(private val preference: Preference) :
        Preference.OnPreferenceClickListener {
        override fun onPreferenceClick(preference: Preference): Boolean {
            AdUnitOverrides.showUnitIdOverrideDialog(this.preference.context) {
                this.preference.summary = GamAdUnitIdValue()
            }

            return true
        }
    }

    /**
     * Yields the pre-roll ad unit ID override, or "(No override)" when none is set.
     */
    private object PreRollAdUnitIdValue : () -> String {
        override fun invoke(): String {
            return AdUnitOverrides.getPrerollAdUnitIdOverride() ?: "(No override)"
        }
    }

    private class PreRollAdUnitIdClickListener(private val preference: Preference) :
        Preference.OnPreferenceClickListener {
        override fun onPreferenceClick(preference: Preference): Boolean {
            AdUnitOverrides.showPrerollOverrideDialog(this.preference.context) {
                this.preference.summary = PreRollAdUnitIdValue()
            }

            return true
        }
    }

    /**
     * Yields the FLCPM override, or "(No override)" when none is set.
     */
    private object FlcpmValue : () -> String {
        override fun invoke(): String {
            return AdUnitOverrides.getFlcpmOverride() ?: "(No override)"
        }
    }

    /**
     * Opens the FLCPM override dialog and refreshes the summary from FlcpmValue in its callback.
     */
    private class FlcpmClickListener(private val preference: Preference) :
        Preference.OnPreferenceClickListener {
        override fun onPreferenceClick(preference: Preference): Boolean {
            AdUnitOverrides.showFlcpmOverrideDialog(this.preference.context) {
                this.preference.summary = FlcpmValue()
            }

            return true
        }
    }

    /**
     * Like GamDebugMenuChangeListener, it offers a restart, then returns true so the test mode
     * flag is saved.
     */
    private class AmazonTestModeChangeListener(private val preference: CheckBoxPreference) :
        Preference.OnPreferenceChangeListener {
        override fun onPreferenceChange(preference: Preference, newValue: Any?): Boolean {
            AppRestarter.showCloseAppDialog(this.preference.context, "Test mode " + if (newValue == true) "enabled" else "disabled")

            return true
        }
    }
}
