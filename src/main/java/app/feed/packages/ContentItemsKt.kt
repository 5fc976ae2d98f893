/*
 * Helpers that count, iterate and flatten the content items held by package items, and resolve an
 * undefined item size. Multi-item sources (PackageItemsSource) contribute their items list, and
 * single-item packages (ItemPackageItem) contribute their one item.
 */
package app.feed.packages

import flipboard.model.FeedItem
import flipboard.model.ValidImage
import flipboard.model.ValidItem
import flipboard.util.FullBleedChecker

fun resolveSize(item: ValidItem<FeedItem>, image: ValidImage?, size: ValidItem.Size, width: Int, height: Int): ValidItem.Size {
    return resolveSizeOrDefault(item, image, size, width, height)
}

/**
 * The PackageItemsSource check comes first, so a type that is both counts its list size and not 1.
 * Any other type counts 0.
 */
fun PackageItem.contentItemCount(): Int =
        when (this) {
            is PackageItemsSource ->
                items.size
            is ItemPackageItem<*> ->
                1
            else ->
                0
        }

/**
 * Sums the per-item counts. For example, a source with 3 items, one ItemPackageItem and a header
 * item give 3 + 1 + 0 = 4.
 */
fun Collection<PackageItem>.contentItemCount(): Int =
        fold(0) { partialCount, item ->
            partialCount + item.contentItemCount()
        }

/**
 * limit caps only multi-item sources, where take(0) runs nothing. A single-item package runs
 * action once whatever limit is.
 */
fun PackageItem.doForEachContentItem(limit: Int = Int.MAX_VALUE, action: (ValidItem<FeedItem>) -> Unit) {
    if (this is PackageItemsSource) {
        items
                .take(limit)
                .forEach(action)
    } else if (this is ItemPackageItem<*>) {
        action(item)
    }
}

private fun resolveSizeOrDefault(item: ValidItem<FeedItem>, image: ValidImage?, size: ValidItem.Size, width: Int, height: Int)
        = when (size) {
    // Only Undefined is resolved: full-bleed items become FullPage and all others get the
    // adapter's default size. Any defined size passes through unchanged.
    ValidItem.Size.Undefined -> {
        if (FullBleedChecker.isFullBleed(item, image, width, height)) {
            ValidItem.Size.FullPage
        } else {
            PackageFeedAdapter.getDefaultSize()
        }
    }
    else -> size
}

/**
 * Unlike contentItemCount, this also collects the cover item of a CoverPackageItem and the items
 * of a FranchiseCarouselItem. Every legacyItem is cast to FeedItem, so a legacy item of another
 * type throws ClassCastException.
 */
fun Collection<PackageItem>.toFeedItems(): List<FeedItem> {
    val allItems = mutableListOf<FeedItem>()
    forEach { packageItem ->
        when (packageItem) {
            is PackageItemsSource -> {
                allItems.addAll(packageItem.items.map { it.legacyItem as FeedItem })
            }
            is ItemPackageItem<*> -> {
                allItems.add(packageItem.item.legacyItem as FeedItem)
            }
            is CoverPackageItem -> {
                allItems.add(packageItem.coverItem.legacyItem as FeedItem)
            }
            is FranchiseCarouselItem -> for (franchiseItem in packageItem.items) {
                allItems.add(franchiseItem.legacyItem as FeedItem)
            }
            else -> {}
        }
    }
    return allItems
}
