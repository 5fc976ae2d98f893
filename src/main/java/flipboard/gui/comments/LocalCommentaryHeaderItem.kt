/*
 * Header row for local commentary, pairing a feed item with its section, which may be null.
 */
package flipboard.gui.comments

import flipboard.model.FeedItem
import flipboard.service.Section

class LocalCommentaryHeaderItem(val section: Section?, val item: FeedItem) : CommentListItem(CommentListItemType.LOCAL_COMMENTARY_HEADER)
