/*
 * Keeps one on-disk copy of a downloaded static file per feed source, named by a SHA-1 of file
 * name, language, locale and client version. Each load decides whether to serve that copy, a
 * bundled asset, or a fresh download. load() first recomputes the key, dropping the old file and
 * its stored validators when the key changed, then either reads local bytes or calls
 * fetchFromNetwork. The network path sends the stored ETag and Last-Modified, writes 200 bodies
 * through a temp file, and turns any error into a local fallback.
 */
package flipboard.service

import android.text.format.DateUtils
import androidx.core.content.edit
import app.util.JavaUtil
import app.util.subscribeOnIo
import flipboard.app.LocaleOverride
import flipboard.util.FlipLog
import io.reactivex.rxjava3.core.Observable
import java.io.DataInputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.util.Locale
import okio.sink

class StaticFileCache(private val staticFileInfo: FeedSource) {
    /**
     * Preference keys are scoped by file name, so instances for different sources share
     * settingsPreferences without overwriting each other's values.
     */
    private val etagKey = "ETag-${staticFileInfo.filename}"

    private val lastModifiedKey = "LastModified-${staticFileInfo.filename}"

    private val cacheKeyPrefKey = "CacheKey-${staticFileInfo.filename}"

    /**
     * Reassigned on every load through setupCacheFile, so the file in use follows the current
     * language, locale and version.
     */
    private lateinit var cacheKey: String

    private lateinit var cacheFile: File

    init {
        setupCacheFile()
    }

    companion object {
        val logger: FlipLog = FlipLog.getOrCreateLogger("static", false)

        /**
         * Returns the same instance for equal FeedSource values, creating it on first request.
         */
        fun getInstance(staticFileInfo: FeedSource): StaticFileCache {
            return instances.getOrPut(key = staticFileInfo, defaultValue = {
                StaticFileCache(staticFileInfo)
            })
        }

        private val instances = mutableMapOf<FeedSource, StaticFileCache>()
    }

    private fun fetchFromNetwork(): Observable<FlaggedData> =
        FlipboardManager.instance.flapClient.network
            .downloadStaticFile(
                staticFileInfo.filename,
                AppPreferences.settingsPreferences.getString(etagKey, null),
                AppPreferences.settingsPreferences.getString(lastModifiedKey, null),
                resolveLanguage(),
                resolveLocale(),
                staticFileInfo.extraParams ?: emptyMap()
            ).subscribeOnIo()
            .map<FlaggedData> { response ->
                check((response.headers().names().contains("X-Flipboard-Server")) || response.headers().names().contains("x-amz-meta-flipboard")) {
                    "Response does not have Flipboard headers, must have been captured by a login screen on the network"
                }
                (response.body() ?: response.errorBody())!!.use { body ->
                    when (response.code()) {
                        // Full body received, so it replaces any cached copy.
                        200 -> {
                            // The body goes to a side file first, so a failed read throws before
                            // the existing cache file is touched.
                            val tempFile = File("${cacheFile.path}.temp")
                            tempFile.sink().use { body.source().readAll(it) }

                            if (cacheFile.exists()) cacheFile.delete()
                            if (!tempFile.renameTo(cacheFile)) {
                                throw IOException("Couldn't rename $tempFile to $cacheFile")
                            }

                            // A validator header missing from the response removes the stored one,
                            // so the next request does not send a value from an older copy.
                            AppPreferences.settingsPreferences.edit {
                                response.headers()["Etag"]?.also {
                                    putString(etagKey, it)
                                } ?: run {
                                    remove(etagKey)
                                }

                                response.headers()["Last-Modified"]?.also {
                                    putString(lastModifiedKey, it)
                                } ?: run {
                                    remove(lastModifiedKey)
                                }

                                // Recording the key lets setupCacheFile later detect a changed key
                                // and delete this file.
                                putString(cacheKeyPrefKey, cacheKey)
                            }
                            logger.d { "[${staticFileInfo.filename}] File fetched" }
                            UncompressedByteData(loadCachedBytes())
                        }

                        304 -> {
                            logger.d { "[${staticFileInfo.filename}] File fetched, but not modified" }

                            // Touching the modification time restarts the expiry window checked by
                            // isCacheExpired.
                            cacheFile.setLastModified(System.currentTimeMillis())
                            FlaggedByteData(loadCachedBytes(), false)
                        }

                        // The exception thrown here, like the header check and the unexpected-code
                        // branch, ends up in onErrorReturn below, which falls back to local data.
                        418 -> {
                            val reason = response.headers()["X-Flipboard-Reason"]
                            throw IOException(
                                if (reason.isNullOrBlank()) "Service down for maintenance" else reason
                            )
                        }

                        else -> throw IOException("Unexpected HTTP response")
                    }
                }
            }
            .onErrorReturn { throwable ->
                if (!cacheFile.exists() && staticFileInfo.bundledAssetPath == null) {
                    logger.d(throwable) {
                        "[${staticFileInfo.filename}] Failed to fetch file, with no other copies available :("
                    }

                    // Used when there is neither a cached file nor a bundled asset.
                    TrueFlaggedData()
                } else {
                    logger.d(throwable) {
                        "[${staticFileInfo.filename}] Failed to fetch file, using ${if (cacheFile.exists()) "old cached" else "bundled"} copy"
                    }
                    // loadCachedBytes can still yield null if reading the local copy fails.
                    FlaggedByteData(loadCachedBytes(), true)
                }
            }

    /**
     * The content guide uses its own language and locale choice; every other source follows the
     * device or override settings.
     */
    private fun resolveLanguage(): String = if (staticFileInfo == FeedSource.CONTENT_GUIDE) {
        ContentGuideManager.getContentGuideLanguage()
    } else {
        Locale.getDefault().language
    }

    private fun resolveLocale(): String = if (staticFileInfo == FeedSource.CONTENT_GUIDE) {
        ContentGuideManager.getContentGuideLocale()
    } else {
        LocaleOverride.currentLocaleTag
    }

    /**
     * Example: a configured 600 seconds gives 600,000 ms, but on a metered network it is raised to
     * 86,400,000 ms; zero or negative falls back to one hour.
     */
    private fun isCacheExpired(): Boolean {
        val expiryDuration =
            (if (ConfigLoader.getConfig().refetchSectionsAndConfigJSONBackgroundDuration > 0) {
                ConfigLoader.getConfig().refetchSectionsAndConfigJSONBackgroundDuration * DateUtils.SECOND_IN_MILLIS
            } else {
                // 1 hour by default
                DateUtils.HOUR_IN_MILLIS
            }).let { durationMills ->
                // On a metered network, use a minimum of 24 hours
                if (FlipboardManager.instance.ioClient.isMetered()) {
                    durationMills.coerceAtLeast(DateUtils.DAY_IN_MILLIS)
                } else {
                    durationMills
                }
            }

        // A missing file has lastModified 0, which always counts as expired.
        return System.currentTimeMillis() - cacheFile.lastModified() >= expiryDuration
    }

    /**
     * The cache file takes priority over the bundled asset.
     */
    private fun loadCachedBytes(): ByteArray? = try {
        when {
            cacheFile.exists() -> FileInputStream(cacheFile)
            staticFileInfo.bundledAssetPath != null -> {
                FlipboardManager.instance.assets.open(staticFileInfo.bundledAssetPath)
            }

            else -> null
        }?.let { inputStream ->
            val bytes = ByteArray(inputStream.available())
            // readFully must fill the buffer sized from available(); if it cannot, it throws an
            // IOException subclass, which the catch below turns into null.
            inputStream.use { DataInputStream(it).readFully(bytes) }
            bytes
        }
    } catch (e: IOException) {
        logger.d(e) { "[${staticFileInfo.filename}] Failed to load ${if (cacheFile.exists()) "cached" else "bundled"} file" }
        null
    }

    private fun setupCacheFile() {
        logger.d {
            "[${staticFileInfo.filename}] setting up cache file for lang=${resolveLanguage()}, locale=${resolveLocale()}, version=${FlipboardManager.instance.flapClient.version}"
        }
        // A change in any of the four parts, such as switching the language, produces a different
        // key and therefore a different file.
        cacheKey = JavaUtil.SHA1str(
            "${staticFileInfo.filename}-${resolveLanguage()}-${resolveLocale()}-${FlipboardManager.instance.flapClient.version}"
        )
        cacheFile = File(FlipboardManager.instance.sharedDirectory, cacheKey)

        // A previously stored key that differs means the validators belong to another file, so
        // sending them could earn a 304 for content that is not on disk.
        val oldCacheKey = AppPreferences.settingsPreferences.getString(cacheKeyPrefKey, null)
        if (oldCacheKey != null && oldCacheKey != cacheKey) {
            logger.d { "[${staticFileInfo.filename}] Old cache file found, deleting..." }

            AppPreferences.settingsPreferences.edit {
                remove(etagKey)
                remove(lastModifiedKey)
                remove(cacheKeyPrefKey)
            }

            val oldCacheFile = File(FlipboardManager.instance.sharedDirectory, oldCacheKey)
            oldCacheFile.delete()
        }
    }

    fun load(): Observable<out FlaggedData> {
        // Recomputing here lets a locale change between calls switch to the matching file.
        setupCacheFile()

        // && binds tighter than ||: local data is served when offline, even if expired, or when a
        // fresh cache file exists; otherwise the network is tried.
        return if (!FlipboardManager.instance.ioClient.isNetworkActive || cacheFile.exists() && !isCacheExpired()) {
            // Only reachable offline, since the online branch requires an existing cache file.
            if (!cacheFile.exists() && staticFileInfo.bundledAssetPath == null) {
                logger.d { "[${staticFileInfo.filename}] No network and no copies available :(" }

                Observable.just(TrueFlaggedData())
            } else {
                logger.d {
                    "[${staticFileInfo.filename}] Using ${if (cacheFile.exists()) "cached" else "bundled"} copy (network available = ${FlipboardManager.instance.ioClient.isNetworkActive}, cache file exists = ${cacheFile.exists()}, cache file expired = ${isCacheExpired()}, bundled file exists = ${staticFileInfo.bundledAssetPath != null})"
                }
                Observable.just(FlaggedByteData(loadCachedBytes(), true))
            }
        } else {
            // Offline-with-cache and fresh-cache cases never reach here, so the network result
            // always has an error fallback.
            fetchFromNetwork()
        }
    }
}
