/*
 * Carries one carousel row: its video items, owning section id and row type.
 */
package flipboard.tv

import flipboard.model.FeedItem
import flipboard.model.VideoItem

internal class CarouselItem(
        val items: List<VideoItem<FeedItem>>,
        val sectionId: String,
        viewType: TocRowType
) : ContentItem(viewType)
