/*
 * Decides whether the NGL UI is used by combining a stored user toggle, a device check, an
 * internal-build override and bucketing of the device udid into experiments 447 and 486.
 * isNglEnabled applies these in priority order, while shouldUseNgl and shouldShowNglUi each answer
 * a narrower question with rules of their own. The eligibility flags and the toggle live in
 * settings preferences and are written by the setters here. resolveServerGroup also registers the
 * chosen 486 group with ExperimentManager every time it finds one.
 */
package app.experiments2

import app.experiments.BucketSelector
import app.experiments.ExperimentManager
import app.util.getString
import flipboard.service.AppPreferences
import flipboard.service.FlipboardManager

object NglExperiment {
    /**
     * Keys match group ids, with 0 meaning no override; there is no entry for group 2.
     */
    private val OVERRIDE_LABELS: LinkedHashMap<String, String> = linkedMapOf(
        "0" to "(No override)",
        "1" to "Use original flipping UI (except in special editorial feeds and storyboards)",
        "3" to "Use NGL scrolling UI everywhere"
    )

    private enum class NglGroup(
        val lowerBound: Int,
        val upperBound: Int,
        val groupId: Int,
        val useNglEverywhere: Boolean
    ) {
        // The ranges are 1–20, 21–40 and 41–60; a udid matching none of them gets no group, and
        // only NGL turns the UI on.
        CONTROL_1(1, 20, 1, false),
        CONTROL_2(21, 40, 2, false),
        NGL(41, 60, 3, true)
    }

    fun setNglToggle(enabled: Boolean?) {
        val editor = AppPreferences.settingsPreferences.edit()
        // A null argument removes the key, so getNglToggle reports no preference instead of false.
        if (enabled == null) {
            editor.remove("pref_key_ngl_toggle")
        } else {
            editor.putBoolean("pref_key_ngl_toggle", enabled)
        }
        // commit writes synchronously, unlike the apply used by the eligibility setters.
        editor.commit()
    }

    fun getNglToggle(): Boolean? {
        return if (AppPreferences.settingsPreferences.contains("pref_key_ngl_toggle")) {
            AppPreferences.settingsPreferences.getBoolean("pref_key_ngl_toggle", false)
        } else {
            null
        }
    }

    fun getOverrideLabels(): LinkedHashMap<String, String> = OVERRIDE_LABELS

    /**
     * Group chosen through the override preference; only honoured on internal builds.
     */
    private fun resolveOverrideGroup(): NglGroup? {
        if (FlipboardManager.instance.hasInternalBuild()) {
            val override = AppPreferences.settingsPreferences.getString(
                "pref_key_ngl_experiment_override"
            )
            // A missing override counts as 0, meaning none; a value such as "3" selects NGL.
            val groupId = override?.toInt() ?: 0
            if (groupId != 0) {
                for (group in NglGroup.values()) {
                    if (group.groupId == groupId) {
                        return group
                    }
                }
            }
        }
        return null
    }

    private fun isEligibleForExperiment(): Boolean {
        return AppPreferences.settingsPreferences.getBoolean("pref_key_eligible_for_ngl_experiment", false)
    }

    val isEligibleForExperiment486: Boolean
        get() = AppPreferences.settingsPreferences.getBoolean("pref_key_eligible_for_ngl_experiment_486", false)

    // Ramp users of 447 get NGL; otherwise eligible users are bucketed into experiment 486.
    private fun resolveServerGroup(): NglGroup? {
        // Debug builds, tablets and isBoxerApp devices never get a server group.
        if (!FlipboardManager.debugBuildEnabled &&
            !FlipboardManager.instance.isBoxerApp &&
            !FlipboardManager.instance.isTabletDevice
        ) {
            // Ramp membership is checked before 486 eligibility, so ramp users get NGL without
            // being bucketed or registered.
            if (isInRampGroup()) {
                return NglGroup.NGL
            }
            if (!this.isEligibleForExperiment486) {
                return null
            }

            // With a null udid the loop never runs, and the method falls through to null.
            FlipboardManager.instance.udid?.let { udid ->
                for (group in NglGroup.values()) {
                    if (BucketSelector.isInBucket(486, udid, 100, group.lowerBound, group.upperBound)) {
                        // Registration happens on every call that lands in a group, not only the
                        // first.
                        ExperimentManager.addClientExperiment(
                            486.toString(),
                            group.groupId.toString()
                        )
                        return group
                    }
                }
            }
        }
        return null
    }

    val shouldUseNgl: Boolean
        get() {
            // Internal builds always get true here, without consulting the override preference.
            if (FlipboardManager.instance.hasInternalBuild()) {
                return true
            }
            val isEligible = !FlipboardManager.instance.isBoxerApp && !FlipboardManager.instance.isTabletDevice
            if (isEligible) {
                if (isInRampGroup()) {
                    return true
                }
                // Uses the same 486 bucketing as resolveServerGroup, but without the eligibility
                // flag, the debug-build check or experiment registration.
                FlipboardManager.instance.udid?.let { udid ->
                    for (group in NglGroup.values()) {
                        if (BucketSelector.isInBucket(486, udid, 100, group.lowerBound, group.upperBound)) {
                            return group.useNglEverywhere
                        }
                    }
                }
            }
            return false
        }

    val isNglEnabled: Boolean
        get() {
            // An explicit toggle, whether true or false, beats every other rule.
            getNglToggle()?.let { return it }
            if (FlipboardManager.instance.isSamsungFoldDevice) {
                return true
            }
            // The override applies only on internal builds; otherwise server bucketing decides,
            // and no group means disabled.
            val group = resolveOverrideGroup() ?: resolveServerGroup()
            return group?.useNglEverywhere ?: false
        }

    /**
     * Eligible users in buckets 1-10 of experiment 447.
     */
    private fun isInRampGroup(): Boolean {
        val isEligibleForExperiment447 = !FlipboardManager.instance.isBoxerApp &&
            !FlipboardManager.instance.isTabletDevice && isEligibleForExperiment()
        val isInRampBucket = BucketSelector.isInBucket(447, FlipboardManager.instance.udid, 100, 1, 10)
        return isEligibleForExperiment447 && isInRampBucket
    }

    /**
     * Eligible users in buckets 1-10 or 81-100 of experiment 447.
     */
    private fun isInLegacyRollout(): Boolean {
        val isEligibleForExperiment447 = !FlipboardManager.instance.isBoxerApp &&
            !FlipboardManager.instance.isTabletDevice && isEligibleForExperiment()
        val isInLowBucket = BucketSelector.isInBucket(447, FlipboardManager.instance.udid, 100, 1, 10)
        val isInHighBucket = BucketSelector.isInBucket(447, FlipboardManager.instance.udid, 100, 81, 100)
        // True for every user isInRampGroup accepts, plus the 81–100 range.
        return isEligibleForExperiment447 && (isInLowBucket || isInHighBucket)
    }

    fun setEligibleForExperiment486(eligibleForExperiment486: Boolean) {
        val prefs = AppPreferences.settingsPreferences
        val editor = prefs.edit()
        editor.putBoolean("pref_key_eligible_for_ngl_experiment_486", eligibleForExperiment486)
        // apply writes to disk asynchronously, but the in-memory value is visible to
        // isEligibleForExperiment486 right away.
        editor.apply()
    }

    /**
     * Whether the NGL UI should be shown; never on debug builds.
     */
    fun shouldShowNglUi(): Boolean {
        // Any server group counts, including both control groups, so control users also pass this
        // check.
        return (isInLegacyRollout() || resolveServerGroup() != null)
            && !FlipboardManager.debugBuildEnabled
    }

    /** Marks the user eligible (or not) for the NGL experiment, read by isEligibleForExperiment. */
    fun setEligibleForExperiment(eligibleForExperiment: Boolean) {
        AppPreferences.settingsPreferences.edit()
            .putBoolean("pref_key_eligible_for_ngl_experiment", eligibleForExperiment)
            .apply()
    }
}
