/*
 * Binds a displayed comment to one reply's feed item, index and comment.
 */
package flipboard.gui.comments

import flipboard.model.Commentary
import flipboard.model.FeedItem

class CommentReplyItem(
    val displayComment: Commentary,
    val replyItem: FeedItem,
    val replyIndex: Int,
    val replyComment: Commentary
) : CommentListItem(CommentListItemType.COMMENT)
