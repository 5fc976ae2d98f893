/*
 * Pairs a franchise with its one gateway item for a FRANCHISE_SINGLE row, and
 * GatewayItemViewHolder binds its title and gatewayItem.
 */
package app.feed.packages

import flipboard.model.FeedItem
import flipboard.model.FranchiseItem
import flipboard.model.ValidItem

class FranchiseSingleItem(franchiseItem: FranchiseItem<FeedItem>, val gatewayItem: ValidItem<FeedItem>) : ItemPackageItem<FranchiseItem<FeedItem>>(PackageFeedAdapter.Companion.ViewType.FRANCHISE_SINGLE, franchiseItem, false) {
    val title = franchiseItem.title
}
