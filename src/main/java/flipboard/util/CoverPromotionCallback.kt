/*
 * Reports how promoting an item to a section's cover turned out. Each outcome is logged and then
 * sent as a change_cover edit usage event for the section, along with the given method data and
 * navFrom.
 */
package flipboard.util

import flipboard.gui.board.BoardMagazineActions
import flipboard.service.AccountStore.DataCallback
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.EventDataType

internal class CoverPromotionCallback(
    private val section: Section,
    private val methodData: UsageEvent.MethodEventData,
    private val navFrom: String
) : DataCallback<Map<String, Any>> {
    override fun onSuccess(result: Map<String, Any>) {
        SocialActions.logger.d { "item has been successfully promoted to cover: $result" }
        // The final argument records the outcome. It is 1 here, and onFailure sends the same event
        // with 0.
        BoardMagazineActions.submitEditUsageEvent(
            section,
            EventDataType.change_cover,
            methodData,
            navFrom,
            1
        )
    }

    override fun onFailure(message: String?) {
        SocialActions.logger.d { "promoting to cover has failed: $message" }
        BoardMagazineActions.submitEditUsageEvent(
            section,
            EventDataType.change_cover,
            methodData,
            navFrom,
            0
        )
    }
}
