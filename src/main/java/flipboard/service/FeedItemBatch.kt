package flipboard.service

import flipboard.model.FeedItem

/**
 * A batch of feed items together with its mutable [hasMore] and [endEmitted] flags.
 */
class FeedItemBatch(
        val items: MutableList<FeedItem>,
        var hasMore: Boolean,
        var endEmitted: Boolean = false
)
