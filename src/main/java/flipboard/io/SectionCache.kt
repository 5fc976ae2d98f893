/*
 * Keeps three disk caches per section (feed items, sidebar groups and metadata), each a
 * FilePersister in its own folder under the app cache directory and keyed by the section's
 * remoteId. Save methods write to these caches, read and observe methods load from them, and the
 * clear methods remove entries from all three. Each cache is built on first use, which reads
 * FlipboardManager.instance.appContext at that point.
 */
package flipboard.io

import app.toolkit.cache.FilePersister
import app.store.FileStore
import app.store.TypeToken
import app.util.DisplayUtil
import app.util.observeOnMainThread
import app.util.subscribeOnIo
import flipboard.model.FeedItem
import flipboard.model.SidebarGroup
import flipboard.service.ConfigLoader
import flipboard.service.FlipboardManager
import flipboard.service.Section
import io.reactivex.rxjava3.core.Observable
import java.io.File

object SectionCache {
    // Disk caches for section items, sidebars and metadata

    private val itemCache by lazy {
        val cacheDir = File(FlipboardManager.instance.appContext.cacheDir, "item-cache")
        // mkdir creates only this one folder level, and a folder that already exists is left as it
        // is.
        cacheDir.mkdir()
        FilePersister(cacheDir, FileStore())
    }
    private val sidebarCache by lazy {
        val cacheDir = File(FlipboardManager.instance.appContext.cacheDir, "sidebar-cache")
        cacheDir.mkdir()
        FilePersister(cacheDir, FileStore())
    }
    private val metaCache by lazy {
        val cacheDir = File(FlipboardManager.instance.appContext.cacheDir, "meta-cache")
        cacheDir.mkdir()
        FilePersister(cacheDir, FileStore())
    }

    @JvmStatic
    fun clearSection(section: Section?) {
        // The event is logged even when section is null and nothing is removed.
        trackEvent("ItemCache:clear")
        if (section != null) {
            itemCache.remove(section.remoteId)
            sidebarCache.remove(section.remoteId)
            metaCache.remove(section.remoteId)
        }
    }

    @JvmStatic
    fun clearAll() {
        itemCache.clear()
        sidebarCache.clear()
        metaCache.clear()
    }

    @JvmStatic
    fun readItems(section: Section?): List<FeedItem> {
        return when (section) {
            // A null section returns an empty list without touching the disk.
            null -> arrayListOf()
            else -> readItemsFromDisk(section.remoteId)
        }
    }

    @JvmStatic
    fun readItemsFromDisk(sectionId: String?): List<FeedItem> {
        trackEvent("ItemCache:readItemsFromDisk")
        // The anonymous TypeToken subclass keeps the full generic type ArrayList<FeedItem> for the
        // load.
        val type = object : TypeToken<ArrayList<FeedItem>>() {}.type
        // A null id and a load that yields null both end as an empty list.
        return (sectionId?.let { itemCache.loadWithType<List<FeedItem>>(it, type) } ?: null) ?: emptyList()
    }

    @JvmStatic
    fun observeItems(section: Section): Observable<List<FeedItem>> {
        // The disk read runs in map on the IO scheduler, and since there is no observeOn, results
        // arrive on that thread.
        return Observable.just(section)
                .subscribeOnIo()
                .map { s -> readItems(s) }
    }

    @JvmStatic
    fun observeSidebar(section: Section): Observable<List<SidebarGroup>> {
        // Unlike observeItems, results here are delivered on the main thread.
        return Observable.just(section.remoteId)
                .map { it.let { sidebarCache.loadWithType<List<SidebarGroup>>(it, object : TypeToken<ArrayList<SidebarGroup>>() { }.type) } ?: emptyList() }
                .subscribeOnIo()
                .observeOnMainThread()
    }

    @JvmStatic
    fun saveItems(section: Section?, short: Boolean) {
        trackEvent("ItemCache:saveItemsToDisk")
        // Null or empty items save nothing, so any earlier cache entry stays.
        if (section != null && section.items?.isNotEmpty() ?: false) {
            val maxForCache = ConfigLoader.getConfig().maxSavedItemCount
            val saveItems: List<FeedItem> = if (short) {
                // i counts a group as its child count, or 1 when its items are null. With max 10
                // and sizes 1, 5, 3, 1, i runs 1, 6, 9, 10 and all four are kept. A next item
                // makes 11, so takeWhile stops there and a group that would overflow is dropped
                // whole.
                var i = 0
                ArrayList<FeedItem>().apply {
                    section.items
                            ?.takeWhile { item ->
                                i += if (item.isGroup()) {
                                    item.items?.size ?: 1
                                } else {
                                    1
                                }
                                i <= maxForCache
                            }?.forEach { add(it) }
                }
            } else {
                section.items
            }
            saveItems?.let { itemCache.save(section.remoteId, it) }
        }
    }

    @JvmStatic
    fun saveMeta(section: Section?) {
        trackEvent("ItemCache:saveMetaToDisk")
        section?.let { s ->
            metaCache.save(s.remoteId, s.meta)
        }
    }

    @JvmStatic
    fun saveSidebar(section: Section?) {
        trackEvent("ItemCache:saveSidebarToDisk")
        section?.let { s ->
            s.getCurrentSidebarGroups()?.let { sidebarCache.save(s.remoteId, it) }
        }
    }

    fun loadMeta(section: Section): Section.Meta? {
        return metaCache.load(section.remoteId, Section.Meta::class.java)
    }

    private fun trackEvent(event: String) {
        // Logging failures are swallowed, so cache calls never fail because of them.
        try {
            DisplayUtil.logEvent(event)
        } catch (ignore: Exception) {
        }
    }
}
