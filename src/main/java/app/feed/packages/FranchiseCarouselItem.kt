/*
 * Feed item for a franchise carousel that carries the items to show. Its title and text come from
 * the legacy item's customizations and stay null when any link in that chain is missing.
 */
package app.feed.packages

import flipboard.model.FeedItem
import flipboard.model.FranchiseItem
import flipboard.model.ValidItem

class FranchiseCarouselItem(franchiseItem: FranchiseItem<FeedItem>,
                            override val items: List<ValidItem<FeedItem>>
) : PackageItem(PackageFeedAdapter.Companion.ViewType.FRANCHISE_CAROUSEL, false, true, true), PackageItemsSource {
    val title: String? = franchiseItem.core.legacyItem.customizer?.customizations?.title
    val text: String? = franchiseItem.core.legacyItem.customizer?.customizations?.text
}
