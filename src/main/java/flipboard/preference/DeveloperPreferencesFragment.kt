/*
 * Builds a developer-options preference screen in code, backed by the "flipboard_settings" shared
 * preferences, with a Flint category and a GAM category. Each override entry shows the current
 * value from FlintOverrides or AdUnitOverrides as its summary and opens a dialog on click. The
 * dialog's callback re-reads that value, so the summary refreshes after a change. The two GAM
 * checkboxes are stored under fixed keys, and toggling the debug-menu checkbox asks the user to
 * close and relaunch the app.
 */
package flipboard.preference

import android.annotation.SuppressLint
import android.os.Bundle
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import androidx.preference.plusAssign
import flipboard.service.AdUnitOverrides
import flipboard.service.FlintOverrides

/**
 * Preference fragment containing various developer options.
 */
class DeveloperPreferencesFragment : PreferenceFragmentCompat() {
    /**
     * Each summary source is a lambda rather than a stored string, so every call re-reads the
     * current override. It falls back to "(No override)" when the value is null.
     */
    private val AdOverrideValue: () -> String = {
        FlintOverrides.adOverride ?: "(No override)"
    }

    private val OrderOverrideValue: () -> String = {
        FlintOverrides.orderOverride ?: "(No override)"
    }

    private val GamAdUnitOverrideValue: () -> String = {
        AdUnitOverrides.getGamUnitIdOverride() ?: "(No override)"
    }

    private val PreRollAdUnitOverrideValue: () -> String = {
        AdUnitOverrides.getPrerollAdUnitIdOverride() ?: "(No override)"
    }

    /**
     * Shows the Flint options for overriding the ad and the order.
     */
    @SuppressLint("RestrictedApi")
    private fun addFlintCategory(screen: PreferenceScreen) {
        val category = PreferenceCategory(requireActivity()).apply {
            title = "Flint"
            isIconSpaceReserved = false
        }
        screen += category

        val adOverride = Preference(requireActivity()).apply {
            title = "Ad override"
            summary = AdOverrideValue()
            setOnPreferenceClickListener {
                // The callback runs after the dialog has handled the override and recomputes this
                // preference's summary. Returning true marks the click as handled.
                FlintOverrides.showAdOverrideDialog(context) { summary = AdOverrideValue() }
                true
            }
            isIconSpaceReserved = false
        }
        category += adOverride

        val orderOverride = Preference(requireActivity()).apply {
            title = "Order override"
            summary = OrderOverrideValue()
            setOnPreferenceClickListener {
                FlintOverrides.showOrderOverrideDialog(context) { summary = OrderOverrideValue() }
                true
            }
            isIconSpaceReserved = false
        }
        category += orderOverride
    }

    /**
     * Shows various options related to GAM.
     */
    @SuppressLint("RestrictedApi")
    private fun addGamCategory(screen: PreferenceScreen) {
        val category = PreferenceCategory(requireActivity()).apply {
            title = "GAM"
            isIconSpaceReserved = false
        }
        screen += category

        val directRequest = CheckBoxPreference(requireActivity()).apply {
            // The key stores the checked state in the shared preferences named in
            // onCreatePreferences. The box reads false until the user toggles it.
            key = "pref_key_enable_dfp_direct_request"
            title = "Enable GAM direct request"
            setDefaultValue(false)
            isIconSpaceReserved = false
        }
        category += directRequest

        val debugMenu = CheckBoxPreference(requireActivity()).apply {
            key = "pref_key_enable_dfp_debug_menu_in_toolbar"
            title = "Enable GAM debug menu in Toolbar overflow"
            isSingleLineTitle = false
            setDefaultValue(false)
            // newValue is the checkbox's new Boolean. For example, checking the box gives the
            // dialog the title "GAM debug menu enabled". Returning true accepts the change so it
            // is stored, and the dialog then offers to close and relaunch the app.
            setOnPreferenceChangeListener { _, newValue ->
                AppRestarter.showCloseAppDialog(
                    context = context,
                    title = "GAM debug menu " + if (newValue == true) "enabled" else "disabled"
                )
                true
            }
            isIconSpaceReserved = false
        }
        category += debugMenu

        val gamAdUnitOverride = Preference(requireActivity()).apply {
            title = "GAM Ad Unit ID Override"
            summary = GamAdUnitOverrideValue()
            setOnPreferenceClickListener {
                AdUnitOverrides.showUnitIdOverrideDialog(context) { summary = GamAdUnitOverrideValue() }
                true
            }
            isIconSpaceReserved = false
        }
        category += gamAdUnitOverride

        val preRollAdOverride = Preference(requireActivity()).apply {
            title = "Pre-roll Ad Unit ID Override"
            summary = PreRollAdUnitOverrideValue()
            setOnPreferenceClickListener {
                AdUnitOverrides.showPrerollOverrideDialog(context) { summary = PreRollAdUnitOverrideValue() }
                true
            }
            isIconSpaceReserved = false
        }
        category += preRollAdOverride
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // This must be set before the screen is created so the checkbox keys read and write the
        // "flipboard_settings" file instead of the default shared preferences.
        preferenceManager.sharedPreferencesName = "flipboard_settings"
        val screen = preferenceManager.createPreferenceScreen(requireActivity())
        addFlintCategory(screen)
        addGamCategory(screen)
        // Both categories are filled in before the screen is assigned, so it appears complete.
        preferenceScreen = screen
    }
}
