/*
 * Turns filtered section emissions into page updates. A Refreshing emission that is not completed
 * shows the spinner. End marks every current item read and zeroes the unread count when there are
 * items, then redraws with markRead set to whether items exist. Any other emission, which given
 * the filter is Failure, redraws without marking anything. End and Failure both stop the spinner.
 */
package flipboard.gui.notifications

import flipboard.service.FlipboardManager
import flipboard.service.Section

import io.reactivex.rxjava3.functions.Consumer

internal class SectionRefreshConsumer(
    private val section: Section,
    private val page: NotificationListPage
) : Consumer<Section.Emission> {
    override fun accept(emission: Section.Emission) {
        if (emission is Section.Emission.Refreshing) {
            if (!emission.isCompleted) {
                page.setRefreshing(true)
            }
        } else if (emission is Section.Emission.End) {
            val sectionItems = section.items
            val hasItems = sectionItems.isNotEmpty()
            if (hasItems) {
                val manager = FlipboardManager.instance
                manager.markItemsAsRead(section, sectionItems)
                manager.user.setUnreadCount(0)
            }
            page.updateItems(section, hasItems)
            page.setRefreshing(false)
        } else {
            page.updateItems(section, false)
            page.setRefreshing(false)
        }
    }
}
