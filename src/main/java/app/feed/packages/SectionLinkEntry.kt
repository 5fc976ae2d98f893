/*
 * Adapter entry of the ITEM_SECTION type that works out the image, title and author fields for
 * SectionItemViewHolder ahead of time. Topic feeds get a topic-formatted title, with a null title
 * first turned into an empty string.
 */
package app.feed.packages

import app.feed.packages.PackageFeedAdapter.Companion.ViewType
import flipboard.model.FeedItem
import flipboard.model.SectionLinkItem
import flipboard.model.ValidImage
import flipboard.util.toFormattedTopicTitle

class SectionLinkEntry(item: SectionLinkItem<FeedItem>, inGroup: Boolean) :
    ItemPackageItem<SectionLinkItem<FeedItem>>(ViewType.ITEM_SECTION, item, inGroup) {
    val image: ValidImage? = item.image
    val title: CharSequence =
        if (item.feedType == "topic") item.title.orEmpty().toFormattedTopicTitle() else item.title
    val authorName: String? = item.authorDisplayName
    val authorImage: ValidImage? = item.authorImage
    override var isExpanded: Boolean = false
}
