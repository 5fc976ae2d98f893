package flipboard.widget

import flipboard.model.FeedItem

/**
 * Given a FeedItem, returns the primary item's author's name,
 * trimmed of leading and trailing whitespace.
 */
internal object AuthorNameExtractor : (FeedItem) -> String? {
    /**
     * Returns null when the author name is absent; whitespace-only names become empty.
     */
    override operator fun invoke(feedItem: FeedItem): String? {
        return feedItem.primaryItem.authorDisplayName?.trim()
    }
}
