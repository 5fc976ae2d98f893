package app.feed.packages

import flipboard.model.FeedItem
import flipboard.model.ValidItem

/**
 * Supplies the feed items for a package.
 */
interface PackageItemsSource {
    val items: List<ValidItem<FeedItem>>
}
