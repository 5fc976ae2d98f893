/*
 * Two board kinds, each pairing a fixed index with its metric key and the usage action logged on
 * tap.
 */
package flipboard.gui.board

import flipboard.toolbox.usage.UsageEvent

enum class BoardType(
        val index: Int,
        val metricType: String,
        val usageType: UsageEvent.EventAction) {
    MAGAZINES(0, "magazineCount", UsageEvent.EventAction.tap_magazines),
    STORYBOARDS(1, "packageCount", UsageEvent.EventAction.tap_storyboards)
}
