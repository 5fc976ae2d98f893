/*
 * Redraws the toolbar's like icon from the item's current liked state whenever the item reports a
 * commentary change, using FLToolbar.getLikeIcon for the tint. If the menu has no like item,
 * nothing happens.
 */
package flipboard.gui.actionbar

import android.view.MenuItem
import flipboard.model.ConfigService
import flipboard.model.FeedItem

class CommentaryObserver(
        private val toolbar: FLToolbar,
        private val configService: ConfigService,
                        ) : FeedItem.CommentaryChangedObserver {

    override fun onCommentaryChanged(feedItem: FeedItem) {
        val likeMenuItem: MenuItem? = toolbar.menu.findItem(FLToolbar.likeMenuId)
        if (likeMenuItem != null) {
            val liked = feedItem.isLiked()
            likeMenuItem.setIcon(toolbar.getLikeIcon(configService, liked))
        }
    }
}
