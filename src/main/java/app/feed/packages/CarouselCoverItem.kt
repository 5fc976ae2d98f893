/*
 * Builds a carousel cover package item whose cards are FeedItemCard wrappers of the given items,
 * ordered by image pixel area with the largest first. isSupportedItem accepts the item types that
 * FeedItemCard has branches for, so callers can filter items before building the cover. The
 * expanded flag is ExpandableItem state and starts collapsed.
 */
package app.feed.packages

import app.feed.packages.PackageFeedAdapter.Companion.ViewType

import flipboard.model.AlbumItem
import flipboard.model.AudioItem
import flipboard.model.FeedItem
import flipboard.model.ImageItem
import flipboard.model.PostItem
import flipboard.model.SectionLinkItem
import flipboard.model.StatusItem
import flipboard.model.ValidItem
import flipboard.model.VideoItem

/**
 * A PackageItem that shows a carousel cover made of cards.
 *
 * @property items - items from which the cover cards are built
 */
class CarouselCoverItem(override val items: List<ValidItem<FeedItem>>) :
        PackageItem(ViewType.ITEM_HOME_CAROUSEL_COVER, true, false, false),
        PackageItemsSource, CarouselMarker, ExpandableItem {

    override var isExpanded = false

    val cards = items.map { FeedItemCard(it) }
            // sort items by image area in descending order
            .sortedWith(ImageAreaComparator())

    class ImageAreaComparator : Comparator<FeedItemCard> {
        override fun compare(first: FeedItemCard, second: FeedItemCard): Int {
            // Passing the arguments in reverse gives descending order: a 200x100 image (20000)
            // sorts before a 100x50 image (5000), and a card with no image counts as 0, so it
            // falls after any card with a nonzero area.
            val secondArea = second.image?.let { it.originalWidth * it.originalHeight } ?: 0
            val firstArea = first.image?.let { it.originalWidth * it.originalHeight } ?: 0
            return secondArea.compareTo(firstArea)
        }
    }

    companion object {

        fun isSupportedItem(item: ValidItem<FeedItem>): Boolean =
                item is PostItem
                        || item is AudioItem
                        || item is VideoItem
                        || item is AlbumItem
                        || item is ImageItem
                        || item is StatusItem
                        || item is SectionLinkItem
    }
}
