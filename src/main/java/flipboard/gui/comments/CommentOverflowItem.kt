package flipboard.gui.comments

import flipboard.model.CommentaryResult

/**
 * An overflow entry in the comment list for a result item at the given position.
 */
class CommentOverflowItem(
        val resultItem: CommentaryResult.Item,
        val position: Int) : CommentListItem(CommentListItemType.COMMENT_OVERFLOW)
