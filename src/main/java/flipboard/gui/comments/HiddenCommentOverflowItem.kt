/*
 * Comment list row holding a result item and the comments hidden from it; the view holder shows
 * the list's size as the count.
 */
package flipboard.gui.comments

import flipboard.model.Commentary
import flipboard.model.CommentaryResult

class HiddenCommentOverflowItem(
    val resultItem: CommentaryResult.Item,
    val hiddenCommentsList: List<Commentary>
) : CommentListItem(CommentListItemType.HIDDEN_COMMENT_OVERFLOW)
