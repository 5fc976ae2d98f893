/*
 * Fetches activity data for feed items, making sure each id has at most one request in flight and
 * keeping returned items as JSON in a bounded cache. fetchActivity claims ids in requestedIds,
 * then either calls the network, which caches each returned item and then calls back, or, with no
 * connection or when isWifiOnly is set, answers from the cache at once. The two callers map
 * returned items back to FeedItems by id and set an expiry of now plus ttl seconds. The companion
 * picks items from groups around a position and starts such an update.
 */
package flipboard.service

import android.util.ArrayMap
import app.store.JsonHelper
import app.events.AdSubscriber
import app.util.subscribeOnIo
import flipboard.gui.section.Group
import flipboard.model.CommentaryResult
import flipboard.model.FeedItem
import flipboard.util.FlipLog
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

class ActivityCache {
    private val requestedIds = ConcurrentHashMap<String, String>()
    /**
     * The map is ordered by access and wrapped for synchronized use; eviction drops the least
     * recently read or written entry, while 100 is only the starting capacity.
     */
    private val cache = Collections.synchronizedMap(BoundedLinkedMap(100, 1f, true))

    private class BoundedLinkedMap(initialCapacity: Int, loadFactor: Float, accessOrder: Boolean) : LinkedHashMap<String, String>(initialCapacity, loadFactor, accessOrder) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, String>): Boolean {
            // This is checked after each insert, so the 1001st entry evicts the eldest and the
            // cache stays at 1000 entries.
            return size > 1000
        }
    }

    private fun deliverCached(ids: List<String>, callback: (CommentaryResult) -> Unit) {
        if (ids.isEmpty()) {
            return
        }

        var cached = 0
        // A cached id whose JSON parses to null is dropped, so the callback can get fewer items
        // than ids; an id with no cache entry still yields an item.
        val cachedItems = ids.mapNotNull { id ->
            val json = cache[id]
            if (json != null) {
                JsonHelper.fromJson(json, CommentaryResult.Item::class.java)?.apply {
                    // A cached hit is trusted for 60 seconds, so callers set it valid until now +
                    // 60000 ms.
                    ttl = 60
                    cached++
                }
            } else {
                // The placeholder carries only the id, and its ttl of 10 lets the item be checked
                // again after 10 seconds.
                CommentaryResult.Item.make().apply {
                    this.id = id
                    ttl = 10
                }
            }
        }

        if (cached > 0) {
            if (logger.isEnabled) logger.debug("found $cached cached entries of ${ids.size}")
        }

        callback(CommentaryResult().apply {
            items = cachedItems
        })
    }

    private fun cacheResults(result: CommentaryResult) {
        result.items?.let { items ->
            for (item in items) {
                // Each item is stored as JSON under its id, and deliverCached parses a new object
                // from it on every read.
                cache[item.id] = JsonHelper.toJson(item)
            }
        }
    }

    fun fetchActivity(ids: Collection<String>, onFetchSuccess: (CommentaryResult) -> Unit) {
        val needed = mutableListOf<String>()
        for (id in ids) {
            // putIfAbsent is atomic, so only the first caller claims an id. For example, if a is
            // already claimed and ids are [a, b], then needed is [b]. Ids containing "synthetic"
            // are never requested.
            if (!id.contains("synthetic") && requestedIds.putIfAbsent(id, id) == null) {
                needed.add(id)
            }
        }

        if (logger.isEnabled) logger.debug("${needed.size} of ${ids.size} ids need fetching")

        if (needed.isEmpty()) {
            onFetchSuccess(CommentaryResult().apply {
                items = emptyList()
            })
            return
        }

        val flipboard = FlipboardManager.instance
        if (!flipboard.ioClient.hasConnection()) {
            // No request will run, so the claimed ids are released at once and a later call can
            // try again.
            requestedIds.keys.removeAll(needed)
            if (logger.isEnabled) logger.debug("not fetching activity for ${needed.size} items, no connection")
            deliverCached(needed, onFetchSuccess)
        } else if (flipboard.ioClient.isWifiOnly) {
            requestedIds.keys.removeAll(needed)
            if (logger.isEnabled) logger.debug("not fetching activity for ${needed.size} items, no wifi")
            deliverCached(needed, onFetchSuccess)
        } else {
            if (logger.isEnabled) logger.debug("fetching activity for ${needed.size} items")
            flipboard.flapClient.network.getActivity(needed).subscribeOnIo()
                    .doOnNext { result ->
                        if (result != null) {
                            // The result is cached before the callback, and a null result causes
                            // neither step.
                            cacheResults(result)
                            onFetchSuccess(result)
                        }
                    }
                    .doOnTerminate {
                        // delay resetting ids for a second
                        FlipboardManager.instance.runDelayedFunction(1000L) {
                            // The ids stay claimed for one more second after success or error, so
                            // calls made in that window send no repeat request.
                            requestedIds.keys.removeAll(needed)
                        }
                    }.subscribe(AdSubscriber())
        }
    }

    fun fetchActivityFor(itemMap: Map<String, FeedItem>) {
        fetchActivity(itemMap.keys, onFetchSuccess = { result ->
            if (result.items == null) {
                if (logger.isEnabled) logger.debug("invalid result")
                // This returns only from the lambda, so items without a match are not updated.
                return@fetchActivity
            }

            if (logger.isEnabled) logger.debug("result ${result.items}")
            val now = System.currentTimeMillis()
            for (item in result.items) {
                // If no item in the map has this id, the lambda after the elvis operator is
                // invoked and logs it.
                itemMap[item.id]?.also {
                    // ttl is in seconds, valid until
                    it.setActivity(item, now + item.ttl * 1000)
                } ?: {
                    if (logger.isEnabled) logger.debug("null item for ${item.id}")
                }()
            }
        })
    }

    /** Fetches the activity of [items], keyed by activity id, and gives each item what came for it. */
    fun updateActivityCache(items: Map<String, FeedItem>) = fetchActivity(items.keys) { result ->
        val now = System.currentTimeMillis()
        // With 1000L the multiplication is done in Long. For example, ttl 60 gives now + 60000.
        result.items?.forEach { items[it.id]?.setActivity(it, now + it.ttl * 1000L) }
    }

    companion object {
        private val logger = FlipLog.getLogger("activity")

        fun prefetchAround(i: Int, groups: List<Group>) {
            // Example: with i = 3 and 10 groups, the fetch range is 1..5 and the prefetch range is
            // 0..8.
            val fetchFirst = (i - 2).coerceAtLeast(0)
            val fetchLast = (i + 2).coerceAtMost(groups.size - 1)
            val staticRange = fetchFirst..fetchLast
            val itemsInRange = staticRange.flatMap { groups[it].items }
            val activityMapForRange = buildActivityMap(itemsInRange, true)
            if (activityMapForRange.isNotEmpty()) {
                // widen the range around the current position for prefetching
                val prefetchFirst = (i - 5).coerceIn(0, fetchFirst)
                val prefetchLast = (i + 5).coerceIn(fetchLast, groups.size - 1)
                val prefetchRange = prefetchFirst..prefetchLast

                // union yields a set of indexes, so no group's items are added twice.
                val itemsToPrefetch = prefetchRange.union(staticRange).flatMap { groups[it].items }
                val prefetchActivityMap = buildActivityMap(itemsToPrefetch, true)
                // With map plus, prefetch entries replace entries that have the same keys. The
                // update starts only when the inner range had something to fetch.
                FlipboardManager.instance.activityCache.updateActivityCache(activityMapForRange + prefetchActivityMap)
            }
        }

        /**
         * Build the map of items whose activity should be fetched. The map's key is the corresponding activity item ID.
         *
         * @param includeCompoundItems whether to also include referred-to and child items
         * @param forCompoundItem whether to key the map by the item's section social ID
         */
        fun buildActivityMap(items: List<FeedItem>, includeCompoundItems: Boolean, forCompoundItem: Boolean = false): Map<String, FeedItem> {
            if (items.isEmpty()) {
                return emptyMap()
            }

            val extendedItems = if (includeCompoundItems) {
                // Only one level is added: each item's refersTo and its direct children.
                items + items.mapNotNull { it.refersTo } + items.flatMap { it.items ?: emptyList() }
            } else {
                items
            }

            val map = ArrayMap<String, FeedItem>()
            val now = System.currentTimeMillis()
            // Checks and keys use each item's primaryItem. For a repeated key, the later item wins
            // in the ArrayMap.
            for (feedItem in extendedItems.map { it.primaryItem }) {
                if (feedItem.canFetchActivity() && feedItem.shouldFetchActivity(now)) {
                    if (forCompoundItem) {
                        // Items with no section or socialId are left out.
                        feedItem.section?.socialId?.also { socialId ->
                            map[socialId] = feedItem
                        }
                    } else {
                        feedItem.itemActivityId?.also { activityId ->
                            map[activityId] = feedItem
                        }
                    }
                }
                // Cross posts are checked even when their primary item did not qualify, and they
                // are always keyed by itemActivityId.
                feedItem.crossPosts?.also { crossPosts ->
                    for (crossItem in crossPosts) {
                        if (crossItem.canFetchActivity() && crossItem.shouldFetchActivity(now)) {
                            crossItem.itemActivityId?.also { activityId ->
                                map[activityId] = crossItem
                            }
                        }
                    }
                }
            }
            return map
        }
    }
}
