/*
 * Turns a feed item's children into a display list. Image children sharing a gallery key become
 * one album item, placed where the first of them appeared; other children keep their order. The
 * parent's list is replaced, and the children are edited in place.
 */
package flipboard.gui.section

import flipboard.model.FeedItem
import flipboard.model.FeedItemCustomizer

/**
 * The key is galleryId if set, else galleryTitle, else null.
 */
fun getGalleryId(item: FeedItem): String? {
    item.customizer?.customizations?.itemRenderHints?.galleryId?.let { return it }
    item.customizer?.customizations?.itemRenderHints?.galleryTitle?.let { return it }
    return null
}

// Collapses image items that share a gallery id into a single "album" item and fills in video customizer urls
fun groupGalleryItems(item: FeedItem) {
    val items = item.items
    val list = mutableListOf<FeedItem>()
    val processedGalleryIds = mutableListOf<String?>()
    items?.forEach { feedItem ->
        val galleryId = getGalleryId(feedItem)
        // Non-images always pass. Images with a null key also always pass, since null is never
        // added to processedGalleryIds. Example: A(g1), B(g1), C(no key) becomes album[A,B], C.
        if (!feedItem.isImage() || !processedGalleryIds.contains(galleryId)) {
            if (feedItem.isImage() && galleryId != null) {
                val albumItem = FeedItem("album").apply { adHolder = item.adHolder }
                albumItem.items = items.filter { it.isImage() && getGalleryId(it) == galleryId }
                albumItem.items?.forEach { innerItem ->
                    innerItem.customizer?.customizations?.itemRenderHints?.let { hints ->
                        val retained = hints.galleryLayout?.filterIndexed { index, _ ->
                            index == hints.galleryLayoutBoxIndex
                        }
                        // Keeps only the layout entry at galleryLayoutBoxIndex. Three entries with
                        // index 1 leave one; an out-of-range index leaves an empty list.
                        hints.galleryLayout = retained
                    }
                    innerItem.adHolder = item.adHolder
                }
                processedGalleryIds.add(galleryId)
                list.add(albumItem)

            } else {
                list.add(feedItem)
            }
        }

        // Runs for every video, and only when the parent has no
        // customizer video url.
        if (feedItem.isVideo() && item.getCustomizerVideoUrl() == null) {
            if (feedItem.customizer == null) {
                feedItem.customizer = FeedItemCustomizer(feedItem.h264URL, null, null)
            } else {
                feedItem.customizer?.url = feedItem.h264URL
            }
        }
    }
    // With null children, the result is an empty list.
    item.items = list
}
