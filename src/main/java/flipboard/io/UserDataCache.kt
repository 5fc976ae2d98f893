/*
 * Holds one file-backed LRU cache, stored in a folder under the app's files directory, plus the
 * fixed keys for the favorites list and its version; every getCache call returns that shared
 * instance.
 */
@file:JvmName("UserDataCache")

package flipboard.io

import app.store.FileStore
import app.toolkit.cache.FilePersister
import app.cache.LruCachePersister
import flipboard.service.FlipboardManager
import java.io.File

private const val CACHE_NAME = "user-data-cache"
private const val VERSION_KEY = "version"
private const val FAVORITES_KEY = "favorites"

/**
 * Built lazily on the first getCache call; later calls reuse it.
 */
private val cacheHolder by lazy { CacheFactory.create() }
private object CacheFactory {
    fun create(): LruCachePersister {
        val cacheDir = File(FlipboardManager.instance.appContext.filesDir, getCacheName())
        cacheDir.mkdir()
        return LruCachePersister(FilePersister(cacheDir, FileStore()))
    }
}

fun getFavoritesKey(): String {
    return FAVORITES_KEY
}

fun getCacheName(): String {
    return CACHE_NAME
}

fun getCache(): LruCachePersister {
    return getCacheInstance()
}

fun getVersionKey(): String {
    return VERSION_KEY
}

private fun getCacheInstance(): LruCachePersister {
    return cacheHolder
}
