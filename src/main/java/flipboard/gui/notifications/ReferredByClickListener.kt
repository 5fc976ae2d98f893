/*
 * A click handler for a comment notification's reply button. It opens the first referred-by item's
 * page in the notifications section and passes along the notification author's display name.
 */
package flipboard.gui.notifications

import android.app.Activity
import android.view.View
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.util.NavigationUtil

internal class ReferredByClickListener(
        private val referredByItems: List<FeedItem>,
        private val adapter: NotificationsAdapter,
        private val item: FeedItem) : View.OnClickListener {

    public override fun onClick(v: View?) {
        // The adapter must have been created with an Activity context, or this cast throws.
        val activity: Activity = adapter.context as Activity
        // The adapter attaches this listener only when referredByItems is non-empty, so index 0
        // exists.
        NavigationUtil.openItemPage(activity, FlipboardManager.instance.user.notificationsSection,
                referredByItems[0], "notification_list", true, true, item.authorDisplayName)
    }
}
