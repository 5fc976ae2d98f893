/*
 * Reply-to-thread button row holding the feed item, its reply count and whether it is expanded.
 */
package flipboard.gui.comments

import flipboard.model.FeedItem

class ReplyToThreadButtonItem(val feedItem: FeedItem, val replyCount: Int, val expanded: Boolean) :
    CommentListItem(CommentListItemType.REPLY_TO_THREAD_BUTTON)
