/*
 * Derives card display fields from a feed item by branching on its concrete item type. Every
 * property is a val computed once at construction from item, and types without a matching branch
 * get a null image and title.
 */
package app.feed.packages

import android.text.format.DateUtils
import app.util.toNullIfBlank
import flipboard.model.AlbumItem
import flipboard.model.AudioItem
import flipboard.model.AuthorInterface
import flipboard.model.FeedItem
import flipboard.model.ImageItem
import flipboard.model.PostItem
import flipboard.model.SectionLinkItem
import flipboard.model.StatusItem
import flipboard.model.ValidImage
import flipboard.model.ValidItem
import flipboard.model.VideoItem
import flipboard.util.toFormattedTopicTitle

/**
 * Helper class that extracts data from a FeedItem that can be displayed in a card.
 *
 * @property item original FeedItem that image, title and other data was derived from.
 */
class FeedItemCard(val item: ValidItem<FeedItem>) {

    /**
     * Posts and albums can carry several images, so the one with the largest width times height is
     * picked, and a post with null images yields null.
     */
    val image: ValidImage? = when (item) {
        is PostItem -> item.images?.maxByOrNull { it.originalWidth * it.originalHeight }
        is AudioItem -> item.albumArtImage
        is VideoItem -> item.image
        is AlbumItem -> item.images.maxByOrNull { it.originalWidth * it.originalHeight }
        is ImageItem -> item.image
        is SectionLinkItem -> item.image
        else -> null
    }

    val isVideo = item is VideoItem
    /**
     * formatElapsedTime treats the value as seconds, so a duration of 125 becomes "02:05";
     * non-video items get null.
     */
    val duration = (item as? VideoItem)?.duration?.let { DateUtils.formatElapsedTime(it.toLong()) }


    /**
     * Audio titles combine artist and track, so artist "A" and title "B" give "A - B".
     */
    val title: CharSequence? = when (item) {
        is PostItem -> item.title
        is AudioItem -> listOf(item.artist, item.title).joinToString(" - ")
        is VideoItem -> item.title
        is AlbumItem -> item.title
        is ImageItem -> item.title
        is StatusItem -> item.text
        is SectionLinkItem -> if (item.feedType == "topic") {
            item.title.orEmpty().toFormattedTopicTitle()
        } else {
            item.title
        }

        else -> null
    }

    val authorLink = (item as? AuthorInterface)?.authorSectionLink
    val authorImage = (item as? SectionLinkItem)?.authorImage
    /**
     * Section links use their display name as is. Other items take the author link title and fall
     * back to the source domain when the title is null or toNullIfBlank drops it.
     */
    val authorName = when (item) {
        is SectionLinkItem -> item.authorDisplayName
        else -> authorLink?.title?.toNullIfBlank() ?: item.sourceDomain?.toNullIfBlank()
    }

    val isHighQuality = item.contentQuality == "high"
    val isStoryboard = when (item) {
        is SectionLinkItem -> item.isStoryboardSection
        else -> false
    }
}
