package app.feed.packages

import app.feed.packages.PackageFeedAdapter.Companion.ViewType.FEED_HEADER_TODAY
import flipboard.model.FeedItem
import flipboard.model.SectionCoverItem

/**
 * A package item representing a section header for the Today tab
 */
internal class SectionHeaderItem(sectionCoverItem: SectionCoverItem<FeedItem>) : PackageItem(FEED_HEADER_TODAY, isFullSpan = false, hasBottomSpacing = false, hasTopSpacing = true) {

    /**
     * Only the description is read by TodayTabHeaderViewHolder. The title shown there is a date
     * header instead.
     */
    private val title = sectionCoverItem.title
    val description = sectionCoverItem.description
}
