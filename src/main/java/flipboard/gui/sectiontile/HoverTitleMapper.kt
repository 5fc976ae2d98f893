/*
 * Maps a feed item to its hover title, taking the first child of a group, or the group itself if
 * it has none, and turning a null subtitle into an empty string.
 */
package flipboard.gui.sectiontile

import flipboard.gui.section.SectionMetricFormatter
import flipboard.model.FeedItem
import io.reactivex.rxjava3.functions.Function

internal object HoverTitleMapper : Function<FeedItem, String> {
    override fun apply(t: FeedItem): String {
        return (if (t.isGroup()) {
            t.items?.getOrNull(0) ?: t
        } else {
            t
        }).let { feedItem -> SectionMetricFormatter.subtitleFor(feedItem) }.orEmpty()
    }
}
