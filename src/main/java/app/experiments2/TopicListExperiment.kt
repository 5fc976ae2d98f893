/*
 * Assigns non-debug phone installs to one of four topic lists by bucketing the udid in experiment
 * 638, and registers the chosen group with ExperimentManager. clientTestGroupId exposes the
 * group's test number, or null when the device is ineligible, has no udid or matches no range.
 */
package app.experiments2

import app.experiments.BucketSelector
import app.experiments.ExperimentManager
import flipboard.service.FlipboardManager

object TopicListExperiment {
    private val OVERRIDE_LABELS: LinkedHashMap<String, String> = linkedMapOf(
        "0" to "(No override)",
        "1" to "Topic List 1",
        "2" to "Topic List 2",
        "3" to "Topic List 3",
        "4" to "Topic List 4"
    )

    private enum class TopicListGroup(
        val lowerBound: Int,
        val upperBound: Int,
        val groupId: Int,
        val clientTestGroup: Int
    ) {
        // Four ranges of 25 cover 1–100, and each client test group equals its group id.
        TOPIC_LIST_1(1, 25, 1, 1), TOPIC_LIST_2(26, 50, 2, 2), TOPIC_LIST_3(51, 75, 3, 3), TOPIC_LIST_4(76, 100, 4, 4)
    }

    // Override hook; currently never yields a group.
    private fun resolveOverrideGroup(): TopicListGroup? = null

    private fun resolveServerGroup(): TopicListGroup? {
        val isEligible = !FlipboardManager.debugBuildEnabled &&
            !FlipboardManager.instance.isBoxerApp &&
            !FlipboardManager.instance.isTabletDevice
        if (isEligible) {
            FlipboardManager.instance.udid?.let { udid ->
                for (group in TopicListGroup.values()) {
                    // Registration repeats every time clientTestGroupId is read and a group
                    // matches.
                    if (BucketSelector.isInBucket(638, udid, 100, group.lowerBound, group.upperBound)) {
                        ExperimentManager.addClientExperiment(
                            638.toString(),
                            group.groupId.toString()
                        )
                        return group
                    }
                }
            }
        }
        return null
    }

    /**
     * The override always yields null, so the server group decides.
     */
    val clientTestGroupId: Int?
        get() = (resolveOverrideGroup() ?: resolveServerGroup())?.clientTestGroup

    val overrideLabels: LinkedHashMap<String, String>
        get() = OVERRIDE_LABELS
}
