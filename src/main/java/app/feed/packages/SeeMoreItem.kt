/*
 * Package entry of the SEE_MORE type that wraps a franchise item, always reports itself as in a
 * group, and starts collapsed.
 */
package app.feed.packages

import app.feed.packages.PackageFeedAdapter.Companion.ViewType
import flipboard.model.FeedItem
import flipboard.model.FranchiseItem

class SeeMoreItem(val franchiseItem: FranchiseItem<FeedItem>) :
    PackageItem(ViewType.SEE_MORE, false, true, true),
    Expandable, GroupMember {
    override var isExpanded = false
    override val isInGroup = true
}
