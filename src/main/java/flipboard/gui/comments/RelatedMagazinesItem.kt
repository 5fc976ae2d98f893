/*
 * Comment list row carrying a list of magazines to show as related.
 */
package flipboard.gui.comments

import flipboard.model.Magazine

class RelatedMagazinesItem(val relatedMagazineList: List<Magazine>) : CommentListItem(CommentListItemType.RELATED_MAGAZINES)
