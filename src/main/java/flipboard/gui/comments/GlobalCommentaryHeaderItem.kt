package flipboard.gui.comments

import flipboard.model.CommentaryResult

/**
 * Header item for the global commentary.
 */
class GlobalCommentaryHeaderItem(
        val commentaryResultItem: CommentaryResult.Item
) : CommentListItem(CommentListItemType.GLOBAL_COMMENTARY_HEADER)
