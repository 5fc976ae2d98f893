/*
 * Handles the result of sharing a feed item. On success, it submits a share usage event, marked as
 * a section or an item, with navFrom attached. Then, if the config gives a past-tense alert title,
 * it shows that title and marks the item shared on the main thread. On failure, it logs a warning
 * and shows an error toast whose text comes from the config.
 */
package flipboard.util

import app.usage.UsageLogger
import flipboard.activities.FlipboardActivity
import flipboard.gui.ShareTextFormatter
import flipboard.gui.Toaster
import flipboard.model.ConfigService
import flipboard.model.FeedItem
import flipboard.service.AccountStore.DataCallback
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent.CommonEventData
import flipboard.toolbox.usage.UsageEvent.EventAction
import flipboard.toolbox.usage.UsageEvent.EventCategory

class ShareResultCallback(
    private val item: FeedItem,
    private val section: Section,
    private val navFrom: String,
    private val configService: ConfigService,
    private val activity: FlipboardActivity
) : DataCallback<Map<String, Any>> {
    override fun onSuccess(result: Map<String, Any>) {
        SocialActions.logger.i("successfully shared ${item.id}")
        with(
            UsageLogger.buildItemEvent(
                if (item.isSection()) EventCategory.section else EventCategory.item,
                EventAction.share,
                section,
                item,
                null
            )
        ) {
            // For a section item, the method field holds the shared section's remoteid, which is
            // null if the item has no section.
            if (item.isSection()) {
                set(CommonEventData.method, item.section?.remoteid)
            }
            set(CommonEventData.nav_from, navFrom)
            submit(true)
        }
        // With no alert title, nothing is shown and setShared() is never called, so the item stays
        // unmarked.
        configService.pastTenseShareAlertTitle()?.let { alertTitle ->
            FlipboardManager.instance.runFunctionOnMainThread {
                activity.messageHelper.showInfo(alertTitle)
                item.setShared()
            }
        }
    }

    override fun onFailure(message: String?) {
        SocialActions.logger.w("failed to share ${item.id}: $message")
        // A failed share submits no usage event. It only logs and shows the toast.
        Toaster.showError(activity, ShareTextFormatter.shareErrorMessage(activity, configService))
    }
}
