package flipboard.util

import android.content.Context
import android.util.Pair
import app.events.ValueHolder
import app.util.subscribeOnIo
import flipboard.preference.CacheSettingsFragment
import flipboard.service.FlipboardManager
import java.io.File
import java.io.IOException
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableSource
import io.reactivex.rxjava3.functions.Function
import okhttp3.Cache
import okhttp3.CacheControl
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody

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
    private fun getBytesFor(url: String, client: OkHttpClient): Pair<ByteArray, String>?{
        try {
            val newBuilder = Request.Builder()
            newBuilder.url(url)
            val request = newBuilder.build()
            val response = client.newCall(request).execute()
            if (!response.isSuccessful) {
                response.close()
                return null
            }
            // A successful response can still carry no body; that case falls through to a null
            // result rather than an empty pair.
            val value = response.body
            return value?.let {
                val bytes = value.bytes()
                val mediaType = value.contentType().toString()
                // The body is closed only after both bytes and media type are read; a throw from
                // `bytes()` skips the close.
                value.close()
                return Pair(bytes, mediaType)
            }
        } catch (ioe: IOException) {
            FlipLog.main.d(ioe) { "getBytes failed for url: $url" }
        }

        return null
    }

    /**
     * Every request through this client can be stored in and served from the 32 MiB on-disk cache.
     */
    private val client: OkHttpClient by clientLazy

    private val cache: Cache by cacheLazy


    @JvmStatic
    fun clearCache() {
        cache.evictAll()
    }

    /**
     * Returns a pair containing binary data and media type of a url for a given request if it exists in cache or
     * downloads url for a given request and saves it to cache and returns the respective binary data and media type
     */
    @JvmStatic
    fun observeBytes(url: String): Observable<ValueHolder<Pair<ByteArray, String>?>> {
        // The returned stream wraps the result in a ValueHolder, so a failed or non-success fetch
        // is emitted as an empty holder rather than as an error.
        return Observable.just(url)
                .subscribeOnIo()
                .flatMap(CachedFetchMapper)
    }

    private object CachedFetchMapper : Function<String, ObservableSource<out ValueHolder<Pair<ByteArray, String>?>>> {
        override fun apply(url: String): ObservableSource<out ValueHolder<Pair<ByteArray, String>?>> {
            return observeBytesWith(url, client)
        }
    }

    fun observeBytesWith(url: String, client: OkHttpClient): Observable<ValueHolder<Pair<ByteArray, String>?>> {
        return Observable.just(url)
                .subscribeOnIo()
                .map { u -> ValueHolder<Pair<ByteArray, String>?>(getBytesFor(u, client)) }
    }

    /**
     * Returns byte array and media type from cache for a given url, null if not found in Cache
     */
    @JvmStatic
    fun getFromDefaultCache(url:String) = getFromCache(url, client)

    fun getFromCache(url: String, client: OkHttpClient): Pair<ByteArray, MediaType?>? {
        try {
            val newBuilder = Request.Builder()
            // The cache-control constant set here makes this a cache lookup; the call still
            // completes with a response when nothing is cached.
            newBuilder.cacheControl(CacheControl.FORCE_CACHE)
            newBuilder.url(url)

            val request = newBuilder.build()
            val response = client.newCall(request).execute()

            val value = response.body
            return value?.let {
                val bytes = value.bytes()
                value.close()
                // An empty body is treated as a miss, so a cached zero-length resource is reported
                // as null just like an absent one.
                if (!bytes.isEmpty()) {
                    return Pair(bytes, value.contentType())
                } else {
                    return null
                }
            }
        } catch (ioe: IOException) {
            FlipLog.main.d(ioe) { "getFromCache failed for url: $url" }
        }

        return null }

    /**
     * Emits the response body fetched for a given url
     */
    fun observeResponse(url: String, client: OkHttpClient): Observable<ResponseBody> {

        return Observable.just(url)
            .subscribeOnIo()
            .map { url ->
                try {
                    val newBuilder = Request.Builder()

                    newBuilder.url(url)
                    val request = newBuilder.build()
                    val response = client.newCall(request).execute()
                    response.body ?: throw IOException("No body for $url")
                } catch (e: IOException) {
                    e.printStackTrace()
                    throw e
                }
            }
    }

    /**
     * Checks if this URL exists in the cache. Does not hit the network
     */
    fun hasInCache(url: String, client: OkHttpClient): Boolean {
        var cacheSuccess = false
        var response: Response? = null
        try {
            val newBuilder = Request.Builder()
            newBuilder.cacheControl(CacheControl.FORCE_CACHE)
            newBuilder.url(url)
            val request = newBuilder.build()
            response = client.newCall(request).execute()
            // Only the status is needed, so the response is closed before reading it; `isSuccessful`
            // decides hit or miss.
            response!!.close()
            cacheSuccess = response.isSuccessful
        } catch (ioe: IOException) {
            FlipLog.main.d(ioe) { "hasInCache failed for url: $url" }
        } catch (ioe: IllegalArgumentException) {
            FlipLog.main.d(ioe) { "hasInCache failed for url: $url" }
        }

        return cacheSuccess
    }

    fun resolveCacheDir(context: Context, cacheDirName: String, bootstrap: Boolean): File {
        val storageLocation = CacheSettingsFragment.loadCacheLocation()
        val internalCacheDir = context.getDir(cacheDirName, Context.MODE_PRIVATE)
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

    private object ClientFactory : () -> OkHttpClient {
        override fun invoke(): OkHttpClient {
            val clientBuilder = FlipboardManager.instance.ioClient.httpClient.newBuilder()
            // Added as a network interceptor, so it sees real network responses before they are
            // written to the cache, not cached ones.
            clientBuilder.networkInterceptors().add(CacheNetworkInterceptor())

            // Rebuilds each request with its own URL converted to a string; the rest of the
            // request is copied unchanged.
            clientBuilder.addInterceptor(Interceptor { chain ->
                val request = chain.request()
                val newUrl = request.url.toString()
                val builder = request.newBuilder()
                builder.url(newUrl)
                chain.proceed(builder.build())
            })
            clientBuilder.cache(cache)
            return clientBuilder.build()
        }
    }

    private object CacheFactory : () -> Cache {
        override fun invoke() = FlipboardManager.instance.appContext.let {
            context ->
            val cacheDir = resolveCacheDir(context, "download-cache", true)
            // Disk cache capped at 32 MiB: 32 * 1024 * 1024 = 33,554,432 bytes.
            Cache(cacheDir, 32 * 1024 * 1024L)
        }
    }
}
