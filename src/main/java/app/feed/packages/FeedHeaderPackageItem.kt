package app.feed.packages

import app.feed.packages.PackageFeedAdapter.Companion.ViewType.FEED_HEADER_PACKAGE
import flipboard.model.FeedItem
import flipboard.model.SectionCoverItem

/**
 * A [PackageItem] used to represent the cover item for a section.
 */
internal class FeedHeaderPackageItem(coverItem: SectionCoverItem<FeedItem>, val showsTitle: Boolean, val showsDescription: Boolean) : CoverPackageItem(FEED_HEADER_PACKAGE, coverItem)
