/*
 * Wraps a status item as an intro package entry, copying its text and its author link's title and
 * description once, at construction, into plain fields.
 */
package app.feed.packages

import flipboard.model.FeedItem
import flipboard.model.StatusItem
import flipboard.model.ValidSectionLink

class IntroItem(item: StatusItem<FeedItem>) : ItemPackageItem<StatusItem<FeedItem>>(PackageFeedAdapter.Companion.ViewType.ITEM_INTRO, item, false) {

    val text: String?
    val authorName: String?
    val authorDescription: String?
    val authorSectionLink: ValidSectionLink?

    init {
        this.text = item.text
        // Name and description are both null whenever the status has no author link.
        this.authorName = item.authorSectionLink?.title
        this.authorDescription = item.authorSectionLink?.description
        this.authorSectionLink = item.authorSectionLink
    }
}
