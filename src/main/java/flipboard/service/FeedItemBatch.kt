package flipboard.service

import flipboard.model.FeedItem

/**
 * A batch of feed items together with its mutable [hasMore] and [fromCache] flags.
 */
class FeedItemBatch(
        val items: MutableList<FeedItem>,
        var hasMore: Boolean,
        var fromCache: Boolean = false
)
