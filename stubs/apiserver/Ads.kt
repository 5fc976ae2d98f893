// A stand-in for the app's ad server (the one AdApiManager asks, at the base URL that FlintOverrides gives), served by
// ApiServer on loopback under ads/ (the setting pref_key_flint_base_url_override points at <server>/ads/). It answers an
// ad query with an ad of its data file ads.json and records the impressions, clicks, metrics and tracking hits it is sent.
// Brand safety: an ad may name a key set of brandsafety.json (its advertiser's unsafe keywords per language and domains),
// which v2/brandsafety serves; a query whose targeting (the keywords and brand safety tags of the items around the ad's
// place) holds one of those keywords gets none of that ad.
package apiserver

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

class Ads(dir: File, private val baseUrl: () -> String) {
    private val ads = JsonParser.parseString(File(dir, "ads.json").readText()).asJsonArray.map { it.asJsonObject }
    private val keySets = JsonParser.parseString(File(dir, "brandsafety.json").readText()).asJsonObject
    private var served = 0

    /** The names of the ads' pictures (img/<name>), which the server answers as it does the items'. */
    val images = ads.mapNotNull { it["item"]?.asJsonObject?.getAsJsonObject("image")?.get("largeURL")?.asString?.substringAfter("/img/", "")?.ifEmpty { null } }

    /** Each ad query's parameters (its flattened "params" taken apart), in the order they came. */
    val queries: MutableList<Map<String, String>> = CopyOnWriteArrayList()

    /** Each impression, click, metric and tracking-URL hit, as "kind value" (e.g. "impression native-1:1 impression"). */
    val events: MutableList<String> = CopyOnWriteArrayList()

    /** The answer to [endpoint] (the path under ads/, [segments] the whole path); null (a 404) outside ads/. */
    fun answer(segments: List<String>, endpoint: String, param: (String) -> String?): JsonElement? {
        if (segments[0] != "ads") return null
        return when (endpoint) {
            "v2/query" -> query(param)
            "v2/impression" -> record("impression", param("impression_value"), param("event"), param("reason"))
            "v2/click" -> record("click", param("impression_value"))
            "v2/metric" -> record("metric", param("metric"), param("value"))
            "v2/brandsafety" -> keySets[param("keys")]
            else -> record(endpoint.replace('/', ' '), param("n"))
        }
    }

    private fun record(vararg parts: String?): JsonObject {
        events.add(parts.filterNotNull().joinToString(" "))
        return obj("ads" to emptyList<Any>())
    }

    /**
     * The ads for a query: the one that the ad override names, else those of the order override, else those whose feeds
     * hold the query's feed (none: an answer without ads), taken in turn by the query's ad position; each served copy
     * gets its own impression and click values, tracking URLs and metric names.
     */
    private fun query(param: (String) -> String?): JsonObject {
        val params = param("params").orEmpty().split('&').filter { '=' in it }.associate { it.substringBefore('=') to it.substringAfter('=') }
        queries.add(params + listOf("feed_id", "ad_override", "order_override", "refresh_reason", "placement").mapNotNull { key -> param(key)?.let { key to it } })
        val candidates = param("ad_override")?.let { id -> ads.filter { it["flint_ad_id"].asString == id } }
            ?: param("order_override")?.let { order -> ads.filter { it["order"]?.asString == order } }
            ?: ads.filter { ad -> ad["feeds"].asJsonArray.any { it.asString == param("feed_id") } }
        val targeting = listOf("keywords", "brand_safety_tags").flatMap { params[it].orEmpty().split(',') }.toSet()
        val safe = candidates.filter { ad -> keySets[ad["brandsafety"]?.asString]?.asJsonObject?.getAsJsonObject("keywords")?.entrySet()
            ?.none { (_, words) -> words.asJsonArray.any { it.asString in targeting } } ?: true }
        if (safe.isEmpty()) return obj("ads" to emptyList<Any>())
        val n = ++served
        val ad = JsonParser.parseString(gson.toJson(safe[((params["ad_position"]?.toIntOrNull() ?: 1) - 1).mod(safe.size)])
            .replace(Tools.PAGE_HOST, baseUrl())).asJsonObject
        val value = ad["flint_ad_id"].asString + ":" + n
        ad.addProperty("impressionValue", value)
        ad.add("impression_tracking_urls", gson.toJsonTree(listOf(baseUrl() + "ads/track/impression?n=$value")))
        ad.addProperty("click_value", value)
        ad.add("click_tracking_urls", gson.toJsonTree(listOf(baseUrl() + "ads/track/click?n=$value")))
        ad.add("metric_values", obj(*METRICS.map { it to "$value $it" }.toTypedArray()))
        ad["item"]?.asJsonObject?.apply {
            addProperty("id", "ad-$value")
            addProperty("clickValue", value)
            add("clickTrackingUrls", ad["click_tracking_urls"])
            getAsJsonObject("videoInfo")?.add("metric_values", obj(*VIDEO_METRICS.map { it to "$value $it" }.toTypedArray()))
        }
        return obj("ads" to listOf(ad))
    }

    private companion object {
        /** The metrics whose names a served ad carries (AdMetricValues), each named after its ad's impression value. */
        val METRICS = listOf("viewed", "display", "playback_duration")

        /** The metrics of a served video ad's video (its item's videoInfo), named the same way. */
        val VIDEO_METRICS = (0..100 step 25).map { "playback_percent_$it" } + listOf("playback_duration", "tap_to_expand", "viewed")
    }

    /** The landing page of the ad [id]: its title and text. */
    fun landing(id: String): String? = ads.firstOrNull { it["flint_ad_id"].asString == id }?.getAsJsonObject("item")?.let {
        "<!DOCTYPE html><html><head><title>${it["title"].asString}</title></head><body><h1>${it["title"].asString}</h1>" +
            "<p>${it["excerptText"]?.asString.orEmpty()}</p></body></html>"
    }
}
