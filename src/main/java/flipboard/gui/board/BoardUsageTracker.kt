/*
 * A singleton that builds and submits one magazine tap_create usage event. It fills in the section
 * and target ids, the navigation source and the user's section count.
 */
package flipboard.gui.board

import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent

/**
 * Logs the usage event for tapping create on a magazine
 */
object BoardUsageTracker {

    fun submitTapCreate(sectionId: String?, targetId: String?, navFrom: String?) {
        val usageEvent = UsageEvent.create(UsageEvent.EventAction.tap_create, UsageEvent.EventCategory.magazine)
        usageEvent.set(UsageEvent.CommonEventData.section_id, sectionId)
        usageEvent.set(UsageEvent.CommonEventData.target_id, targetId)
        // number_items is the count of sections the current user has when the event is built, read
        // from the shared FlipboardManager instance.
        usageEvent.set(UsageEvent.CommonEventData.number_items, FlipboardManager.instance.user.sections.size)
        usageEvent.set(UsageEvent.CommonEventData.nav_from, navFrom)
        usageEvent.submit()
    }
}
