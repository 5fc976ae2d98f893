/*
 * Quote row holding the quoted comment, the item replied to, and the reply index, which defaults
 * to 0.
 */
package flipboard.gui.comments

import flipboard.model.Commentary
import flipboard.model.FeedItem

class QuoteItem(
    val quote: Commentary,
    val replyItem: FeedItem,
    val replyIndex: Int = 0
) : CommentListItem(CommentListItemType.QUOTE)
