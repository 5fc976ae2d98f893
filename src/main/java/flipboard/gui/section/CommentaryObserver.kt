/*
 * Refreshes an ItemActionBar's buttons whenever an item's commentary changes, posting the refresh
 * through runFunctionOnMainThread so the view work runs on the main thread.
 */
package flipboard.gui.section

import flipboard.model.FeedItem
import flipboard.service.FlipboardManager

class CommentaryObserver internal constructor(private val actionBar: ItemActionBar) : FeedItem.CommentaryChangedObserver {
    override fun onCommentaryChanged(item: FeedItem) {
        FlipboardManager.instance.runFunctionOnMainThread {
            actionBar.refreshButtons()
        }
    }
}
