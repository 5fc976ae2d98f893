package flipboard.preference

import android.os.Bundle
import androidx.preference.ListPreference
import androidx.preference.PreferenceFragmentCompat
import app.core.experiments.FirstLaunchTest
import app.core.experiments.NglTest
import onboarding.TermsManager
import flipboard.service.FlipboardManager
import flipboard.util.OnboardingState

/**
 * Debug screen that stores experiment treatment overrides in the shared "flipboard_settings"
 * preferences, and asks for a restart when one changes so the new treatment is read at launch.
 */
class ExperimentOverridesFragment : PreferenceFragmentCompat() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        preferenceManager.r("flipboard_settings")
        val preferenceScreen = preferenceManager.a(O0())

        ListPreference(O0()).apply {
            G0("pref_key_ngl_experiment_override")
            S0("Override NGL Experiment Treatment (486)")
            Q0(ListPreference.SimpleSummaryProvider.getInstance())
            g1("Override NGL Experiment Treatment (486)")
            NglTest.run {
                // Entries (labels) come from the values and entryValues (stored strings) from the
                // keys of the same map, so both arrays stay in step by index.
                n1(overrideOptions.values.toTypedArray())
                o1(overrideOptions.keys.toTypedArray())
            }
            // "0" is the default stored value, so it must match a key in overrideOptions for the
            // summary to show a label.
            y0("0")
            J0 { _, _ ->
                AppRestarter.showCloseAppDialog(v(), "Experiment treatment override changed")
                true
            }
            E0(false)
            preferenceScreen.Z0(this)
        }

        ListPreference(O0()).apply {
            G0("pref_key_first_launch_experiment_override")
            S0("Override First Launch Experiment Treatment (638)")
            Q0(ListPreference.SimpleSummaryProvider.getInstance())
            g1("Override First Launch Experiment Treatment (638)")
            FirstLaunchTest.run {
                n1(overrideOptions.values.toTypedArray())
                o1(overrideOptions.keys.toTypedArray())
            }
            y0("0")
            // Changing this treatment wipes onboarding state, terms acceptance and all user data
            // before the restart, so the next launch runs as a fresh first launch.
            J0 { _, _ ->
                OnboardingState.resetOnboardingState()
                TermsManager.setHasAcceptedTermsOfUse(false)
                FlipboardManager.instance.reset()
                FlipboardManager.instance.clearAllUserData()
                AppRestarter.showCloseAppDialog(v(), "Experiment treatment override changed")
                true
            }
            E0(false)
            preferenceScreen.Z0(this)
        }

        ListPreference(O0()).apply {
            G0("pref_key_undo_scroll_to_top_override")
            S0("Override Undo Scroll to Top Experiment (673)")
            Q0(ListPreference.SimpleSummaryProvider.getInstance())
            g1("Override Undo Scroll to Top Experiment (673)")
            n1(arrayOf("No Override", "Not in experiment", "In experiment (use icon as action)", "In Experiment (use text as action)", "In experiment (use icon as action, and tint)", "In Experiment (use text as action, and tint)"))
            // Entry values skip "2", so the stored string cannot be treated as an index into the
            // labels; each label pairs with the value at the same position.
            o1(arrayOf("0", "1", "3", "4", "5", "6"))
            y0("0")
            E0(false)
            preferenceScreen.Z0(this)
        }

        R3(preferenceScreen)
    }
}
