/*
 * Wraps a section cover as a header package item that always uses the magazine header view type.
 */
package app.feed.packages

import app.feed.packages.PackageFeedAdapter.Companion.ViewType
import flipboard.model.FeedItem
import flipboard.model.SectionCoverItem

class SectionCoverHeaderItem(
    coverItem: SectionCoverItem<FeedItem>,
    val isMagazine: Boolean
) : CoverPackageItem(
    ViewType.FEED_HEADER_MAGAZINE,
    coverItem
)
