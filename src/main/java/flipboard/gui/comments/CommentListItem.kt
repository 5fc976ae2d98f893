package flipboard.gui.comments

/**
 * Base class for an item in the comment list.
 */
sealed class CommentListItem(
    val type: CommentListItemType,
)
