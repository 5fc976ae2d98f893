package flipboard.util

import android.content.Context
import android.util.Pair
import app.events.ValueHolder
import app.util.subscribeOnIo
import flipboard.preference.CacheSettingsFragment
import flipboard.service.FlipboardManager
import java.io.File
import java.io.IOException

/**
 * Shared download cache plus an HTTP client that writes through it, both built on first use so the
 * cache directory is resolved only when needed.
 */
object UrlCache {

    /**
     * The client factory reads `cache`, so creating the client also creates the cache; a
     * cache-only caller never creates the client.
     */
    private val clientLazy =  lazy(ClientFactory)
    private val cacheLazy = lazy(CacheFactory)

    /**
     * Returns a pair containing binary data and the content type of a given url
     */
    private fun getBytesFor(url: String, client: k.c0): Pair<ByteArray, String>?{
        try {
            val newBuilder = k.e0.a_2()
            newBuilder.j(url)
            val request = newBuilder.b()
            val response = client.a(request).e()
            if (!response.m()) {
                return null
            }
            // A successful response can still carry no body; that case falls through to a null
            // result rather than an empty pair.
            val value = response.b()
            return value?.let {
                val bytes = value.c()
                val mediaType = value.h().toString()
                // The body is closed only after both bytes and media type are read; a throw from
                // `c()` skips the close.
                value.close()
                return Pair(bytes, mediaType)
            }
        } catch (ioe: IOException) {
            FlipLog.d("getBytes failed for url: $url", ioe)
        }

        return null
    }

    /**
     * Every request through this client can be stored in and served from the 32 MiB on-disk cache.
     */
    private val client: k.c0 by clientLazy

    private val cache: k.d_2 by cacheLazy


    @JvmStatic
    fun clearCache() {
        cache.c()
    }

    /**
     * Returns a pair containing binary data and media type of a url for a given request if it exists in cache or
     * downloads url for a given request and saves it to cache and returns the respective binary data and media type
     */
    @JvmStatic
    fun observeBytes(url: String): h.a.a.b.o_2<ValueHolder<Pair<ByteArray, String>>> {
        // The returned stream wraps the result in a ValueHolder, so a failed or non-success fetch
        // is emitted as an empty holder rather than as an error.
        return h.a.a.b.o_2.d0(url)
                .subscribeOnIo()
                .O(CachedFetchMapper)
    }

    private object CachedFetchMapper : h.a.a.e.f_2<String, h.a.a.b.r<out ValueHolder<Pair<ByteArray, String>>>> {
        override fun apply(url: String): h.a.a.b.r<out ValueHolder<Pair<ByteArray, String>>> {
            return observeBytesWith(url, client)
        }
    }

    fun observeBytesWith(url: String, client: k.c0): h.a.a.b.o_2<ValueHolder<Pair<ByteArray, String>>> {
        return h.a.a.b.o_2.d0(url)
                .subscribeOnIo()
                .e0 { u -> ValueHolder<Pair<ByteArray, String>>(getBytesFor(u, client)) }
    }

    /**
     * Returns byte array and media type from cache for a given url, null if not found in Cache
     */
    @JvmStatic
    fun getFromDefaultCache(url:String) = getFromCache(url, client)

    fun getFromCache(url: String, client: k.c0): Pair<ByteArray, k.a0?>? {
        try {
            val newBuilder = k.e0.a_2()
            // The cache-control constant set here makes this a cache lookup; the call still
            // completes with a response when nothing is cached.
            newBuilder.c(k.e_2.n)
            newBuilder.j(url)

            val request = newBuilder.b()
            val response = client.a(request).e()

            val value = response.b()
            return value?.let {
                val bytes = value.c()
                value.close()
                // An empty body is treated as a miss, so a cached zero-length resource is reported
                // as null just like an absent one.
                if (!bytes.isEmpty()) {
                    return Pair(bytes, value.h())
                } else {
                    return null
                }
            }
        } catch (ioe: IOException) {
            FlipLog.d("getFromCache failed for url: $url", ioe)
        }

        return null }

    /**
     * Emits the response body fetched for a given url
     */
    fun observeResponse(url: String, client: k.c0): h.a.a.b.o_2<k.h0> {

        return h.a.a.b.o_2.d0(url)
            .subscribeOnIo()
            .e0 { url ->
                try {
                    val newBuilder = k.e0.a_2()

                    newBuilder.j(url)
                    val request = newBuilder.b()
                    val response = client.a(request).e()
                    response.b()
                } catch (e: IOException) {
                    e.printStackTrace()
                    null
                }
            }
    }

    /**
     * Checks if this URL exists in the cache. Does not hit the network
     */
    fun hasInCache(url: String, client: k.c0): Boolean {
        var cacheSuccess = false
        var response: k.g0? = null
        try {
            val newBuilder = k.e0.a_2()
            newBuilder.c(k.e_2.n)
            newBuilder.j(url)
            val request = newBuilder.b()
            response = client.a(request).e()
            // Only the status is needed, so the response is closed before reading it; `m()`
            // decides hit or miss.
            response!!.close()
            cacheSuccess = response.m()
        } catch (ioe: IOException) {
            FlipLog.d("hasInCache failed for url: $url", ioe)
        } catch (ioe: IllegalArgumentException) {
            FlipLog.d("hasInCache failed for url: $url", ioe)
        }

        return cacheSuccess
    }

    fun resolveCacheDir(context: Context, cacheDirName: String, bootstrap: Boolean): File {
        val storageLocation = CacheSettingsFragment.currentCacheLocation()
        val internalCacheDir = context.getDir(cacheDirName, 0)
        var externalCacheDir = context.getExternalFilesDir(cacheDirName)

        // An external directory that exists but cannot be read is treated as absent, so the
        // internal directory is used instead.
        if (externalCacheDir != null && !externalCacheDir.canRead()) {
            externalCacheDir = null
        }

        // Select cache location based on current user preference
        val downloadCacheDir: File
        // The internal directory wins when external storage is missing or the user chose internal
        // storage; external is used only when both allow it.
        if (externalCacheDir == null || storageLocation === CacheSettingsFragment.CacheLocation.INTERNAL_STORAGE) {
            downloadCacheDir = internalCacheDir
        } else {
            downloadCacheDir = externalCacheDir
        }

        // Clear the other cache directory
        if (bootstrap) {
            // When external storage is unusable and the internal directory is chosen, this passes
            // the nullable external directory to the delete. The deletion runs on the IO thread,
            // so it may still be running when the chosen directory is returned.
            FlipboardManager.instance.runFunctionOnIoThread { (if (downloadCacheDir === externalCacheDir) internalCacheDir else externalCacheDir)?.deleteRecursively() }
        }

        return downloadCacheDir
    }

    private object ClientFactory : () -> k.c0 {
        override fun invoke(): k.c0 {
            val clientBuilder = FlipboardManager.instance.ioClient.httpClient.D()
            // Added as a network interceptor, so it sees real network responses before they are
            // written to the cache, not cached ones.
            clientBuilder.J().add(CacheNetworkInterceptor())

            // Rebuilds each request with its own URL converted to a string; the rest of the
            // request is copied unchanged.
            clientBuilder.a(k.z { chain ->
                val request = chain.f()
                val newUrl = request.k().toString()
                val builder = request.i()
                builder.j(newUrl)
                chain.a(builder.b())
            })
            clientBuilder.c(cache)
            return clientBuilder.b()
        }
    }

    private object CacheFactory : () -> k.d_2 {
        override fun invoke() = FlipboardManager.instance.appContext.let {
            context ->
            val cacheDir = resolveCacheDir(context, "download-cache", true)
            // Disk cache capped at 32 MiB: 32 * 1024 * 1024 = 33,554,432 bytes.
            k.d_2(cacheDir, 32 * 1024 * 1024L)
        }
    }
}
