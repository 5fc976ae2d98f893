package flipboard.gui.comments

import flipboard.model.CommentaryResult

/**
 * An overflow entry in the comment list for a result item, with the number of its comments not
 * yet loaded.
 */
class CommentOverflowItem(
        val resultItem: CommentaryResult.Item,
        val remainingCount: Int) : CommentListItem(CommentListItemType.COMMENT_OVERFLOW)
