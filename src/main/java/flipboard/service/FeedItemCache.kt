package flipboard.service

import android.util.LruCache
import flipboard.model.FeedItem

/**
 * Global in-memory lookup of feed items, keyed by the section's remote id
 * and the item's id.
 */
object FeedItemCache {
    /**
     * Holds at most 200 items; least recently used entries are evicted past that.
     */
    private val cache = LruCache<String, FeedItem>(200)

    /**
     * Caches an item under its section's remote id and its own id.
     * Items without an id are not cached.
     */
    @JvmStatic
    fun put(section: Section?, item: FeedItem) {
        // Null section and null section remote id both key as "null|<id>", so such items share one
        // namespace.
        item.id?.let { cache.put(makeKey(section?.remoteId, it), item) }
    }

    fun get(sectionRemoteId: String?, itemId: String): FeedItem? {
        return cache[makeKey(sectionRemoteId, itemId)]
    }

    private fun makeKey(sectionRemoteId: String?, feedItemRemoteId: String?): String {
        // Example: section "s1" and item "i9" give "s1|i9"; a null part joins as "null".
        return listOf(sectionRemoteId, feedItemRemoteId).joinToString("|")
    }
}
