/*
 * Wraps every ad server call in a cold Observable: no request is made until a subscriber arrives,
 * and the blocking HTTP call then runs on whatever thread the subscription uses, so callers pick
 * the scheduler (the ad manager subscribes on the I/O scheduler). Each public method only maps its
 * arguments to named query pairs for the shared get helper, which builds the URL, sends the
 * request and reads the JSON into the type asked for, emitting one value or an error.
 */
package flipboard.service

import app.store.JsonHelper
import flipboard.gui.board.AdTracker
import flipboard.model.BrandSafetyKeys
import flipboard.model.FeedItemStream
import flipboard.model.FlintObject
import io.reactivex.rxjava3.core.Observable
import java.io.IOException
import okhttp3.HttpUrl.Companion.toHttpUrl

/**
 * The client of the ad server, at the base URL that [FlintOverrides] gives, over the app's HTTP
 * client. Every call is a GET whose parameters are those given (null ones left out; an ad query's
 * request params travel flattened in one "params" parameter); the answer is read as JSON.
 */
object AdApiManager {

    /**
     * JvmOverloads lets Java callers leave out the last two arguments. The override values are
     * read from FlintOverrides when this method is called, not when the request is sent.
     */
    @JvmStatic
    @JvmOverloads
    fun adQuery(
        feedId: String,
        index: String?,
        page: List<String>?,
        pageSize: Int,
        refreshReason: String?,
        flcpmed: String?,
        fillTimeMS: Long?,
        adChgTimeMin: Int?,
        dwellTimeSec: String?,
        fidfa: String?,
        fidfv: Boolean?,
        briefing: Boolean,
        isPageViewURL: Boolean,
        params: Map<String, Any?>,
        persistentVideoAllowed: Boolean = false,
        placement: String? = null
    ): Observable<FlintObject> = get("v2/query", FlintObject::class.java,
        "feed_id" to feedId, "index" to index, "page" to page?.joinToString(","), "page_size" to pageSize,
        "refresh_reason" to refreshReason, "flcpmed" to flcpmed, "fill_time_ms" to fillTimeMS,
        "ad_chg_time_min" to adChgTimeMin, "dwell_time_sec" to dwellTimeSec, "fidfa" to fidfa, "fidfv" to fidfv,
        "briefing" to briefing, "is_page_view_url" to isPageViewURL, "persistent_video_allowed" to persistentVideoAllowed,
        "placement" to placement, "ad_override" to FlintOverrides.adOverride, "order_override" to FlintOverrides.orderOverride,
        "params" to with(AdTracker) { params.flattenToQueryString() })

    @JvmStatic
    fun adClick(impressionValue: String, time: Long, logAlways: Boolean): Observable<FlintObject> =
        get("v2/click", FlintObject::class.java, "impression_value" to impressionValue, "time" to time, "log_always" to logAlways)

    /**
     * A null event or reason drops that parameter; the booleans are sent as "true" or "false".
     */
    @JvmStatic
    fun adImpression(impressionValue: String, event: String?, time: Long, isVideoImpression: Boolean, impressionReason: String?): Observable<FlintObject> =
        get("v2/impression", FlintObject::class.java, "impression_value" to impressionValue, "event" to event, "time" to time,
            "video" to isVideoImpression, "reason" to impressionReason)

    /**
     * Value is always sent, even 0; fullScreen arrives already turned into 1 or 0 by the caller.
     */
    @JvmStatic
    fun adMetric(metricName: String, value: Long, time: Long, frameCount: Int?, watchedCount: Int?, fullScreen: Int?, isNative: Boolean): Observable<FlintObject> =
        get("v2/metric", FlintObject::class.java, "metric" to metricName, "value" to value, "time" to time, "frame_count" to frameCount,
            "watched_count" to watchedCount, "full_screen" to fullScreen, "native" to isNative)

    fun getBrandSafetyKeys(brandSafety: String): Observable<BrandSafetyKeys> =
        get("v2/brandsafety", BrandSafetyKeys::class.java, "keys" to brandSafety)

    /**
     * Limit defaults to null, so the parameter is left out unless a caller sets it.
     */
    fun getAdPromotedCollection(collectionId: String, lineItemId: String?, filter: String?, lang: String?, limit: Int? = null): Observable<FeedItemStream> =
        get("v2/promoted", FeedItemStream::class.java, "collection" to collectionId, "line_item_id" to lineItemId, "filter" to filter,
            "lang" to lang, "limit" to limit)

    private fun <T : Any> get(path: String, type: Class<T>, vararg params: Pair<String, Any?>): Observable<T> = Observable.fromCallable {
        // Trimming the base's trailing slashes gives exactly one slash before the path, whether or
        // not the base ends in "/".
        val url = (FlintOverrides.baseUrl.trimEnd('/') + "/" + path).toHttpUrl().newBuilder()
        // Values go through toString, so a Long time becomes its decimal digits.
        params.forEach { (key, value) -> if (value != null) url.addQueryParameter(key, value.toString()) }
        val network = FlipboardManager.instance.ioClient
        // The use blocks close the response and its stream even when reading throws.
        network.httpClient.newCall(network.newRequestBuilder().url(url.build()).build()).execute().use { response ->
            if (!response.isSuccessful) throw IOException("Ad server answered ${response.code} for $path")
            network.openResponseStream(response).use { JsonHelper.readStream(it, type) }
        }
    }
}
