package app.feed.packages

import android.view.View
import flipboard.model.FeedItem

/**
 * Actions from an item's like, share and overflow buttons.
 */
interface ItemActionListener {
    fun onLikeClicked(item: FeedItem, itemForLikes: FeedItem)
    fun onShareItem(item: FeedItem, itemView: View)
    fun onOverflowMenu(item: FeedItem, overflowButton: View, itemView: View, fullBleedImage: Boolean, showLiked: Boolean)
}
