/*
 * Adapts a section link into a storyboard package item, deriving a display title, the linked
 * section's tile image and the feed item that the card actually shows.
 */
package app.feed.packages

import app.feed.packages.PackageFeedAdapter.Companion.ViewType.ITEM_SECTION_STORYBOARD
import flipboard.model.FeedItem
import flipboard.model.Image
import flipboard.model.SectionLinkItem
import flipboard.util.toFormattedTopicTitle

/**
 * Storyboard item
 */
internal class StoryboardItem(item: SectionLinkItem<FeedItem>, inGroup: Boolean) : ItemPackageItem<SectionLinkItem<FeedItem>>(ITEM_SECTION_STORYBOARD, item, inGroup, false) {

    private val image = item.image
    /**
     * Topic feeds get formatted titles; a null topic title is formatted as an empty string.
     */
    private val title = when (item.feedType) {
        "topic" -> item.title.orEmpty().toFormattedTopicTitle()
        else -> item.title
    }
    private val authorDisplayName = item.authorDisplayName
    private val authorImage = item.authorImage
    private val section = item.legacyItem.section
    val tileImage: Image? = section?.tileImage
    /**
     * The item this one refers to, if any; otherwise the legacy item itself.
     */
    val contentItem: FeedItem = item.legacyItem.refersTo ?: item.legacyItem
}
