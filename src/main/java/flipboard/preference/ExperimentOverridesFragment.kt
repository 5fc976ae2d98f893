/*
 * Builds an experiment override screen with three list preferences stored in the
 * "flipboard_settings" file. Each list saves a string treatment value under its own key, with "0"
 * as the default. Two lists take their labels and values from experiment objects' label maps, and
 * one uses fixed arrays. Changing the first list prompts an app close, and changing the second
 * also resets onboarding, terms acceptance and user data first.
 */
package flipboard.preference

import android.os.Bundle
import androidx.preference.ListPreference
import androidx.preference.PreferenceFragmentCompat
import app.experiments2.TopicListExperiment as FirstLaunchTest
import app.experiments2.NglExperiment as NglTest
import onboarding.TermsManager
import flipboard.service.FlipboardManager
import flipboard.util.OnboardingState

class ExperimentOverridesFragment : PreferenceFragmentCompat() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        preferenceManager.setSharedPreferencesName("flipboard_settings")
        val preferenceScreen = preferenceManager.createPreferenceScreen(requireActivity())

        ListPreference(requireActivity()).apply {
            setKey("pref_key_ngl_experiment_override")
            setTitle("Override NGL Experiment Treatment (486)")
            setSummaryProvider(ListPreference.SimpleSummaryProvider.getInstance())
            setDialogTitle("Override NGL Experiment Treatment (486)")
            // Labels come from the map's values and stored strings from its keys, paired by
            // position. Both arrays are built from getOverrideLabels(), one call for each array.
            NglTest.run {
                setEntries(getOverrideLabels().values.toTypedArray())
                setEntryValues(getOverrideLabels().keys.toTypedArray())
            }
            // SimpleSummaryProvider shows the label whose value equals the stored string, so "0"
            // has to be one of the map's keys for the default to show a label.
            setDefaultValue("0")
            setOnPreferenceChangeListener { _, _ ->
                AppRestarter.showCloseAppDialog(requireContext(), "Experiment treatment override changed")
                true
            }
            setIconSpaceReserved(false)
            preferenceScreen.addPreference(this)
        }

        ListPreference(requireActivity()).apply {
            setKey("pref_key_first_launch_experiment_override")
            setTitle("Override First Launch Experiment Treatment (638)")
            setSummaryProvider(ListPreference.SimpleSummaryProvider.getInstance())
            setDialogTitle("Override First Launch Experiment Treatment (638)")
            FirstLaunchTest.run {
                setEntries(overrideLabels.values.toTypedArray())
                setEntryValues(overrideLabels.keys.toTypedArray())
            }
            setDefaultValue("0")
            // The listener runs before the new value is saved. It clears onboarding progress,
            // terms acceptance and FlipboardManager state and user data before prompting the
            // close.
            setOnPreferenceChangeListener { _, _ ->
                OnboardingState.resetOnboardingState()
                TermsManager.hasAcceptedTermsOfUse = false
                FlipboardManager.instance.reset()
                FlipboardManager.instance.clearAllUserData()
                AppRestarter.showCloseAppDialog(requireContext(), "Experiment treatment override changed")
                true
            }
            setIconSpaceReserved(false)
            preferenceScreen.addPreference(this)
        }

        ListPreference(requireActivity()).apply {
            setKey("pref_key_undo_scroll_to_top_override")
            setTitle("Override Undo Scroll to Top Experiment (673)")
            setSummaryProvider(ListPreference.SimpleSummaryProvider.getInstance())
            setDialogTitle("Override Undo Scroll to Top Experiment (673)")
            // The six labels pair by position with the six values below. For example, picking "In
            // experiment (use icon as action)" stores "3".
            setEntries(arrayOf("No Override", "Not in experiment", "In experiment (use icon as action)", "In Experiment (use text as action)", "In experiment (use icon as action, and tint)", "In Experiment (use text as action, and tint)"))
            setEntryValues(arrayOf("0", "1", "3", "4", "5", "6"))
            // No change listener is set, so picking a value only saves it and shows no close
            // prompt.
            setDefaultValue("0")
            setIconSpaceReserved(false)
            preferenceScreen.addPreference(this)
        }

        setPreferenceScreen(preferenceScreen)
    }
}
