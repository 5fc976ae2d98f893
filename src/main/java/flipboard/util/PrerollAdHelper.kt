/*
 * Turns a configured video ad tag URL into the request URI for one preroll ad, and builds the IMA
 * ads loader that plays such ads. The tag's existing cust_params are decoded into a map, item,
 * section, ad and request targeting are written over it, and the map is re-encoded into that one
 * parameter. Further parameters come from a tag placeholder, ad unit overrides, privacy consent
 * and whether an advertising id exists.
 */
package flipboard.util

import android.content.Context
import android.net.Uri
import com.google.ads.interactivemedia.v3.api.AdErrorEvent
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory
import com.google.android.exoplayer2.ext.ima.ImaAdsLoader
import app.util.UrlEncoder
import flipboard.app.AppState
import flipboard.app.PrivacyConsent
import flipboard.gui.board.AdTracker
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.service.AdUnitOverrides
import flipboard.service.FlipboardManager
import flipboard.service.ConfigSettingAccessor
import flipboard.service.Section
import java.util.Locale
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/** Convenience apis around IMA SDK libraries */

object PrerollAdHelper {

    private val logger = FlipLog.getLogger("ima_video_helper")

    fun buildAdUri(section: Section, feedItem: FeedItem, ad: Ad?): Uri? {
        logger.d("Preroll video tag [before]: ${ConfigSettingAccessor.getConfigSetting().prerollVideoAdTag}")

        // Null when no tag is configured or it is not a valid http or https URL.
        val tag = ConfigSettingAccessor.getConfigSetting().prerollVideoAdTag?.toHttpUrlOrNull() ?: return null
        val urlBuilder = tag.newBuilder()

        // merge the default value on top
        val dfpCustomParams = mutableMapOf<String, String>()
        val custParams = tag.queryParameter("cust_params")
        // Tag pairs go in first, so any key set below replaces a same-named tag value; the map
        // keeps insertion order, so the tag's keys lead the re-encoded list.
        UrlEncoder.decode(custParams)?.split("&")?.forEach {
            val kv = it.split("=")
            dfpCustomParams[kv[0]] = kv[1]
        }

        feedItem.partnerID?.let {
            dfpCustomParams["publisher_id"] = it
        }

        // duration
        dfpCustomParams["video_duration"] = durationBucket(feedItem.duration)

        // add section info
        dfpCustomParams["section_id"] = section.remoteId
        // No topics gives an empty value rather than leaving the key out.
        dfpCustomParams["topics"] = feedItem.getRelatedTopicTags().joinToString(",")

        // FLCPM and vastCDNKey are sent only for VAST ads, with the override taking precedence
        // over the ad's own value.
        if (ad != null && ad.isVast) {
            val flCpm = AdUnitOverrides.getFlcpmOverride() ?: ad.flcpm
            if (flCpm != null) {
                dfpCustomParams["FLCPM"] = flCpm
            }

            ad.item?.vastCDNKey?.let {
                dfpCustomParams["vastCDNKey"] = it
            }
        }

        ad?.flint_bidder?.let {
            dfpCustomParams["flint_bidder"] = it
        }

        ad?.flint_ad_id?.let {
            dfpCustomParams["flint_ad_id"] = it
        }

        // Merged last, so these overwrite any same-named key; collections become comma-joined
        // strings and other values use toString.
        AdTracker.buildAdRequestParams(
                section.isSpecialView,
                FlipboardManager.instance.isBoxerApp,
                0,
                true,
                section.meta.adHints?.let { NativeAdHelper.findDfpAdUnit(it) },
                null,
                false)
                .forEach { (name, value) ->
                    when (value) {
                        is Collection<*> -> dfpCustomParams[name] = value.joinToString(",")
                        else -> dfpCustomParams[name] = value.toString()
                    }
                }

        // The builder percent-encodes this value, so the inner & and = separators stay inside the
        // single cust_params parameter.
        urlBuilder.setQueryParameter("cust_params",
                dfpCustomParams.entries.joinToString(separator = "&") { it.key + "=" + it.value }
        )

        tag.queryParameter("description_url")?.let { descUrl ->
            if (descUrl == "[placeholder]") {
                urlBuilder.setQueryParameter("description_url", feedItem.sourceURL ?: descUrl)
            }
        }

        AdUnitOverrides.getPrerollAdUnitIdOverride()?.let {
            urlBuilder.setQueryParameter("iu", it)
        }

        PrivacyConsent.getUSPrivacyString()?.let {
            urlBuilder.setQueryParameter("us_privacy", it)
        }

        // npa=1 is sent when no non-blank advertising id exists; a non-blank id leaves the
        // parameter off.
        if (AppState.getAdvertisingId().isNullOrBlank()) {
            // ask for non-personalized ads
            urlBuilder.setQueryParameter("npa", "1")
        }
        val uriSpec = urlBuilder.toString()
        logger.d("Preroll video tag [after] : $uriSpec")
        return Uri.parse(uriSpec)
    }

    private fun durationBucket(seconds: Long): String {
        // Ranges are inclusive seconds: 60 is xs, 61 is s, 1199 is xl, and 1200 or more, or any
        // negative value, is lf.
        return when (seconds) {
            in 0..60 -> "xs"
            in 61..180 -> "s"
            in 181..420 -> "m"
            in 421..720 -> "l"
            in 721..1199 -> "xl"
            else -> "lf"
        }
    }

    /** Config AdsLoader default configuration settings, better for ima sdk */
    fun createAdsLoader(context: Context, adEventListener: AdEvent.AdEventListener, adErrorListener: AdErrorEvent.AdErrorListener): ImaAdsLoader {
        val imaSettings = ImaSdkFactory.getInstance().createImaSdkSettings()
        // The IMA SDK gets the default locale's language code, and both listeners are attached to
        // the built loader.
        imaSettings.language = Locale.getDefault().language
        return ImaAdsLoader.Builder(context)
                .setImaSdkSettings(imaSettings)
                .setAdEventListener(adEventListener)
                .setAdErrorListener(adErrorListener)
                .build()
    }
}

/**
 * The device's advertising id; null when the ads service has none, when the user limits ad
 * tracking, or on the main thread, where the blocking lookup must not run.
 */
fun AppState.getAdvertisingId(): String? {
    // On the main thread no lookup happens, so buildAdUri sees no id and sends npa=1.
    if (android.os.Looper.myLooper() == android.os.Looper.getMainLooper()) return null
    return try {
        com.google.android.gms.ads.identifier.AdvertisingIdClient.getAdvertisingIdInfo(FlipboardManager.instance.appContext)
            ?.takeIf { !it.isLimitAdTrackingEnabled }?.id
    } catch (e: Exception) {
        null
    }
}
