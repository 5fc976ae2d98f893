/*
 * Handles the server's answer to removing an item from a magazine section. On success, it sets the
 * section to use its cache, posts an ItemHiddenEvent with the removal message on the main thread,
 * and lowers the user's local flip count. On failure, it shows an error message through the
 * activity on the main thread.
 */
package flipboard.util

import app.R
import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.service.AccountStore.DataCallback
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.UserSession.ItemHiddenEvent

internal class RemoveFromMagazineCallback(
    private val section: Section,
    private val item: FeedItem,
    private val activity: FlipboardActivity
) : DataCallback<Map<String, Any>> {
    override fun onSuccess(result: Map<String, Any>) {
        SocialActions.logger.d { "item succesfully removed from magazine: $result" }
        section.isUsingCache = true
        // The event is posted through runOnMainThread, so listeners get it on the main thread
        // whatever thread this callback runs on.
        FlipboardManager.instance.runOnMainThread(Runnable {
            FlipboardManager.instance.user.itemEventBus.post(
                ItemHiddenEvent(
                    item,
                    R.string.removed_from_board_message
                )
            )
        })
        // This runs at once on the calling thread, not inside the Runnable, so it may run before
        // the event is posted.
        FlipboardManager.instance.user.adjustLocalFlipCount(false)
    }

    override fun onFailure(message: String?) {
        SocialActions.logger.d { "failure removing item from magazine: $message" }
        // Showing the message is UI work, so it is wrapped in a Runnable for the main thread.
        SocialActions.manager.runOnMainThread(Runnable {
            activity.messageHelper.showWithIcon(
                0,
                activity.resources.getString(R.string.unable_to_remove_from_magazine_error_msg)
            )
        })
    }
}
