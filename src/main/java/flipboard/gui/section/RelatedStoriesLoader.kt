/*
 * Fetches stories related to a feed item after a remotely configured delay and inserts them into a
 * section paginator. loadMoreStories resolves the item's more-stories section id, waits, and gets
 * parsed groups from getSimilarArticles. It drops items the user hid or the paginator already
 * holds, then, on the main thread, tags the section's ad unit with the story's source domain
 * before inserting it. seenItems and the single disposable are state shared across calls, and
 * clearSeen and cancelLoading reset them.
 */
package flipboard.gui.section

import app.events.AdSubscriber
import app.experiments.RemoteFlags
import app.store.JsonHelper
import app.store.toList
import app.util.SharedLock
import app.util.isNotNullOrEmpty
import app.util.observeOnMainThread
import app.util.subscribeOnIo
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.util.NativeAdHelper
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import java.util.concurrent.TimeUnit

/**
 * Loads the related stories from server, and insert them to paginator
 */
class RelatedStoriesLoader {
    private val seenItems = HashSet<FeedItem>()
    private var disposable: Disposable? = null

    /**
     * Emits one list per group item in the streamed JSON response, holding that group's children;
     * non-group items and childless groups are dropped, so a response without groups emits
     * nothing.
     */
    private fun getSimilarArticles(remoteId: String): Observable<List<FeedItem>> {
        val flapClient = FlipboardManager.instance.flapClient
        val observable = flapClient.network.getRelatedStories(remoteId)
        return observable.subscribeOnIo()
                .flatMap { responseBody ->
                    Observable.fromIterable(
                            JsonHelper.streamObjects(responseBody.byteStream(), FeedItem::class.java).toList())
                }
                .filter { t -> t.isGroup() && t.items.isNotNullOrEmpty }
                .map { t -> t.items.orEmpty() }
    }

    /**
     * Load more stories for a given item with user section link
     */
    fun loadMoreStories(feedItem: FeedItem, paginator: SectionPaginator) {
        val moreStorySectionLink = feedItem.getMoreStoriesUserSectionLink() ?: return
        val moreStorySectionId = moreStorySectionLink.remoteid ?: return
        if (moreStorySectionId.isEmpty()) return
        val delay = RemoteFlags.getInsertSimilarArticleDelaySeconds()
        // A negative delay flag turns loading off, and an item already in seenItems gets no second
        // load; any earlier subscription is disposed first, so only one load is pending.
        if (delay >= 0 && !seenItems.contains(feedItem)) {
            disposable?.dispose()
            val relatedStoriesStream = Observable.just(moreStorySectionId)
                    .delay(delay, TimeUnit.SECONDS)
                    .flatMap { id -> getSimilarArticles(id) }
                    .map { t ->
                        val filteredItems = ArrayList<FeedItem>()
                        // Only the first eligible item of each group survives, so each group adds
                        // at most one story; if a group holds a1 and a2 and a1 is hidden, a2 is
                        // inserted.
                        for (relatedItem in t) {
                            if (!FlipboardManager.instance.user.isItemHidden(relatedItem, true) && !paginator.containsItem(relatedItem)) {
                                filteredItems.add(relatedItem)
                            }
                        }
                        // a marker object stands for "no item left" so it can be filtered out below
                        filteredItems.firstOrNull() ?: SharedLock.lock
                    }
                    .filter { t -> t != SharedLock.lock } as Observable<FeedItem>
            val observer = AdSubscriber<FeedItem>()
            relatedStoriesStream
                    .observeOnMainThread()
                    .doOnNext { item ->
                        val section = paginator.section
                        val adHints = section.meta.adHints
                        if (item.sourceDomain != null && adHints != null) {
                            val dfpAdUnit = NativeAdHelper.findDfpAdUnit(adHints)
                            if (dfpAdUnit != null) {
                                val kvs = dfpAdUnit.kvs
                                if (kvs != null) {
                                    // Adds the story's source domain to the ad unit's
                                    // source_domains list once; a missing or non-list value starts
                                    // an empty list, and kvs is replaced by a copied map rather
                                    // than edited in place.
                                    var domainList = kvs["source_domains"] as? List<String>
                                    if (domainList == null) {
                                        domainList = ArrayList()
                                    }
                                    if (!domainList.contains(item.sourceDomain)) {
                                        domainList += item.sourceDomain!!
                                    }
                                    val newKvs = kvs.toMutableMap()
                                    newKvs["source_domains"] = domainList
                                    dfpAdUnit.kvs = newKvs
                                }
                            }
                        }
                        paginator.insertItemAt(item)
                        // The source item is marked seen only after an insert, so a load that
                        // yields nothing leaves it eligible for another try.
                        seenItems.add(feedItem)
                    }
                    .doFinally { disposable = null }
                    .subscribe(observer)
            disposable = observer
        }
    }

    fun clearSeen() {
        seenItems.clear()
    }

    /**
     * Passing false does nothing; only a forced cancel disposes the pending or running load.
     */
    fun cancelLoading(force: Boolean) {
        if (force) {
            // dispose scheduled/active job
            disposable?.dispose()
        }
    }
}
