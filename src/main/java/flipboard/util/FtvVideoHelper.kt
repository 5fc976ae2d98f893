/*
 * Decides how a video should play and whether it may autoplay, and keeps a cookie set in settings
 * preferences that is refreshed about once a day. For a user with a uid, refreshFtvSet runs
 * CookieFetcher on an IO thread. It does so when forced, when no set is stored, or when a day has
 * passed since the last fetch. FtvSetSaver then stores the set and the fetch time together on the
 * main thread, and getFtvSet reads the set back. resolvePlaybackType maps url, provider and format
 * to a VideoType, and shouldAutoplayVideo checks the network state and a user preference.
 */
package flipboard.util

import android.net.Uri
import androidx.core.content.edit
import app.events.AdSubscriber
import app.util.observeOnMainThread
import app.util.subscribeOnIo
import flipboard.service.AppPreferences
import flipboard.service.ConfigLoader
import flipboard.service.FlipboardManager
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.functions.Consumer
import okhttp3.Request
import java.util.concurrent.Callable
import java.util.concurrent.TimeUnit

object FtvVideoHelper {
    private val ONE_DAY_MS = TimeUnit.DAYS.toMillis(1)

    /**
     * usageName differs from the constant name; for example, NATIVE reports "watchview".
     */
    enum class VideoType(val usageName: kotlin.String) {
        NATIVE("watchview"),
        YOUTUBE_API("youtubeApi"),
        YOUTUBE_APP("youtubeApp"),
        YOUTUBE_WEBVIEW("youtubeWebview"),
        WEBVIEW("webview"),
        INVALID("invalid"),
    }

    /**
     * Makes a blocking request with the user id, udid and tuuid as query parameters. It keeps each
     * Set-Cookie header that names the expected domain, trimmed to its name=value part.
     */
    private object CookieFetcher : Callable<Set<String>> {
        override fun call(): Set<String> {
            val userId = FlipboardManager.instance.user.uid
            val udid = FlipboardManager.instance.udid
            val tuuid = FlipboardManager.instance.tuuid
            val request = Request.Builder().url("https://c.ms.flipboard.com/c?userid=$userId&udid=$udid&tuuid=$tuuid").build()
            val cookies = mutableSetOf<kotlin.String>()
            FlipboardManager.instance.ioClient.httpClient.newCall(request).execute().use { response ->
                response.headers.values("Set-Cookie").forEach {
                    if (it.contains("Domain=ms.flipboard.com")) {
                        // For example, "a=b; Path=/; Domain=..." keeps only "a=b".
                        cookies.add(it.split(';')[0])
                    }
                }
            }
            // An empty result is still saved, and an empty stored set forces a fetch on the next
            // refresh.
            return cookies.toSet()
        }
    }

    private object FtvSetSaver : Consumer<Set<String>> {
        override fun accept(set: Set<kotlin.String>) {
            // Writing both keys in one edit keeps the set and its timestamp together.
            AppPreferences.settingsPreferences.edit() {
                putStringSet("pref_key_ftv_c_set", set)
                putLong("pref_key_ftv_c_last_fetch_timestamp", System.currentTimeMillis())
            }
        }
    }

    fun refreshFtvSet(force: Boolean) {
        val user = FlipboardManager.instance.user
        if (!user.hasUid()) {
            return
        }

        val lastFetchTimestamp = AppPreferences.settingsPreferences.getLong("pref_key_ftv_c_last_fetch_timestamp", 0L)
        // The timestamp defaults to 0, so with no prior fetch the age exceeds a day. A fetch 25
        // hours ago triggers a refresh; one 23 hours ago does not, unless forced or the stored set
        // is empty.
        val needsRefresh = force || getFtvSet().isNullOrEmpty() || System.currentTimeMillis() - lastFetchTimestamp >= ONE_DAY_MS
        if (needsRefresh) {
            Observable
                .fromCallable(CookieFetcher)
                .subscribeOnIo()
                .observeOnMainThread()
                .doOnNext(FtvSetSaver)
                .subscribe(AdSubscriber())
        }
    }

    @JvmStatic
    fun shouldAutoplayVideo(): Boolean {
        // Autoplay is allowed only on an unmetered, non-roaming connection with the preference
        // enabled, which defaults to true.
        return !FlipboardManager.instance.ioClient.isMetered() &&
            !FlipboardManager.instance.ioClient.isRoaming &&
            FlipboardManager.instance.appPreferences.getBoolean("pref_key_autoplay_video_in_feeds", true)
    }

    fun resolvePlaybackType(url: kotlin.String?, provider: kotlin.String?, format: kotlin.String?): VideoType {
        if (url == null) {
            return VideoType.INVALID
        }
        val uri = Uri.parse(url)
        val host = uri.host
        val path = uri.path
        // This check runs first, so a YouTube URL goes to a YouTube type even when a format is
        // given.
        if (provider == "youtube" || host?.contains("youtube.com") == true) {
            // Availability 1 selects the app, 2 the API, and any other value the webview.
            return when (YouTubeHelper.getAvailability()) {
                1 -> VideoType.YOUTUBE_APP
                2 -> VideoType.YOUTUBE_API
                else -> VideoType.YOUTUBE_WEBVIEW
            }
        }
        // Any non-null format, even an empty one, picks the native player. Otherwise the path must
        // end with an allowed extension, and a null path never matches.
        return if (format != null || ConfigLoader.getConfig().allowedVideoFileExtensions.any { path?.endsWith(it) == true }) {
            VideoType.NATIVE
        } else if (host?.contains("flipboard.com") == true) {
            VideoType.INVALID
        } else {
            VideoType.WEBVIEW
        }
    }

    /**
     * Returns null when no set has ever been saved.
     */
    fun getFtvSet() = AppPreferences.settingsPreferences
        .getStringSet(
            "pref_key_ftv_c_set",
            null
        )
}
