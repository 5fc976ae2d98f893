/*
 * Wraps a franchise item as a partial-width group header with bottom spacing only, exposing its
 * title and a one-line form of its description to the header view holder.
 */
package app.feed.packages

import app.feed.packages.PackageFeedAdapter.Companion.ViewType.GROUP_HEADER
import flipboard.model.FeedItem
import flipboard.model.FranchiseItem

/**
 * [PackageItem] representing section group header
 *
 * @property franchiseItem The [FranchiseItem] comprising this item
 */
internal class GroupHeaderItem(val franchiseItem: FranchiseItem<FeedItem>, val usesDefaultDescription: Boolean) : PackageItem(GROUP_HEADER,
        isFullSpan = false,
        hasBottomSpacing = true,
        hasTopSpacing = false) {

    val title: String? = franchiseItem.title
    /**
     * Each run of line breaks becomes one space, so a description written over several lines shows
     * on one line; a null description stays null.
     */
    val description: String? = franchiseItem.description?.replace("\\R+".toRegex(), " ")
    private val sectionLink = franchiseItem.sectionLink
}
