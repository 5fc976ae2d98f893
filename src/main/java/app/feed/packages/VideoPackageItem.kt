/*
 * Turns a video item into a package entry whose view type follows the item's size. It exposes the
 * item's image, title, high-quality flag and author name.
 */
package app.feed.packages

import app.util.toNullIfBlank
import flipboard.model.FeedItem
import flipboard.model.ValidImage
import flipboard.model.ValidItem
import flipboard.model.ValidSectionLink
import flipboard.model.VideoItem

class VideoPackageItem(item: VideoItem<FeedItem>, size: ValidItem.Size, isInGroup: Boolean) : ItemPackageItem<VideoItem<FeedItem>>(toStyle(size), item, isInGroup, false) {

    val images: List<ValidImage>?
    val title: String?
    val isHighQuality: Boolean
    val authorSectionLink: ValidSectionLink?
    val authorName: String?

    init {
        var image: ValidImage? = item.image
        image = if (image != null) {
            // A noCrop image yields no image list at all, not an uncropped one.
            if (image.noCrop) null else image
        } else null
        images = image?.let { listOf(it) }
        title = item.title
        isHighQuality = "high" == item.contentQuality
        authorSectionLink = item.authorSectionLink
        // Uses the author link title, or the source domain when the title gives null through
        // toNullIfBlank.
        authorName = (authorSectionLink?.title?.toNullIfBlank()
                ?: item.sourceDomain?.toNullIfBlank())
    }

    companion object {

        private fun toStyle(size: ValidItem.Size): PackageFeedAdapter.Companion.ViewType {
            // Undefined maps to the adapter's default size. Small maps to the small video view;
            // Large, FullPage and Medium map to the medium one. Any other value throws.
            val sizeToUse = if (size === ValidItem.Size.Undefined) PackageFeedAdapter.getDefaultSize() else size
            return when (sizeToUse) {
                ValidItem.Size.Small -> PackageFeedAdapter.Companion.ViewType.ITEM_VIDEO_SMALL
                ValidItem.Size.Large, ValidItem.Size.FullPage, ValidItem.Size.Medium -> PackageFeedAdapter.Companion.ViewType.ITEM_VIDEO_MEDIUM
                else -> throw IllegalStateException("Undefined size not handled!")
            }
        }
    }
}
