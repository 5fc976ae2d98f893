/*
 * Refreshes the attribution tablet's subtitle whenever a feed item's commentary changes, posting
 * that refresh through FlipboardManager.
 */
package flipboard.gui.section

import flipboard.model.FeedItem
import flipboard.service.FlipboardManager

class TabletCommentaryObserver(private val tablet: AttributionTablet) : FeedItem.CommentaryChangedObserver {

    override fun onCommentaryChanged(item: FeedItem) {
        FlipboardManager.instance.postFunction { tablet.refreshSubtitle() }
    }
}
