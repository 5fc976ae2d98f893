/*
 * Builds an image feed entry from an ImageItem and resolves its size once in the constructor. That
 * resolved size picks both the view type and whether the entry spans the full width.
 */
package app.feed.packages

import app.feed.packages.PackageFeedAdapter.Companion.ViewType.ITEM_IMAGE
import app.feed.packages.PackageFeedAdapter.Companion.ViewType.ITEM_IMAGE_FULL_PAGE
import flipboard.model.FeedItem
import flipboard.model.ImageItem
import flipboard.model.ValidImage
import flipboard.model.ValidItem

/**
 * Default parameters are evaluated in order, so resolvedSize uses the image default above. An
 * Undefined size is turned into FullPage or the adapter default before viewTypeFor sees it.
 */
class ImageContentItem(item: ImageItem<FeedItem>,
                       size: ValidItem.Size,
                       isInGroup: Boolean,
                       width: Int,
                       height: Int,
                       image: ValidImage = item.image,
                       resolvedSize: ValidItem.Size = resolveSize(item, image, size, width, height)
) : ItemPackageItem<ImageItem<FeedItem>>(viewTypeFor(resolvedSize), item, isInGroup, isFullSpan = resolvedSize == ValidItem.Size.FullPage) {

    companion object {
        /**
         * Small, Medium and Large all map to ITEM_IMAGE, and only FullPage maps to
         * ITEM_IMAGE_FULL_PAGE. Any other size, such as an unresolved Undefined, throws
         * IllegalStateException.
         */
        fun viewTypeFor(size: ValidItem.Size) = when (size) {
            ValidItem.Size.Small,
            ValidItem.Size.Medium,
            ValidItem.Size.Large -> ITEM_IMAGE
            ValidItem.Size.FullPage -> ITEM_IMAGE_FULL_PAGE
            else -> throw IllegalStateException("Undefined size not handled!")
        }
    }

    /**
     * These properties are read from the item once, at construction, for the view holder to
     * display.
     */
    val image = image
    val title = item.title
    val authorSectionLink = item.authorSectionLink
    val authorName = item.authorDisplayName
    val sourceDomain = item.sourceDomain
}
