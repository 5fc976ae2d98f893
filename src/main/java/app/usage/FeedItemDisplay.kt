/*
 * Derives short string labels for usage reporting: one for how a feed item's detail view is shown,
 * one for an ad's type.
 */
package app.usage

import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.util.FtvVideoHelper

/**
 * The first matching branch wins, so an item that is both a section and a video reports the
 * section's feedType, or "section" when that is null.
 */
val FeedItem.detailViewDisplayStyle: String
    get() = when {
        isSection() -> section?.feedType ?: "section"
        isFlipmagItem -> "magazine"
        isImage() -> "image"
        isVideo() -> "video_" + FtvVideoHelper.resolvePlaybackType(getVideoUrl(), service, h264URL).usageName
        isAMP() -> "amp_webview"
        else -> "embedded_webview"
    }

val Ad.adType: String
    get() = computeAdType(this)

private fun computeAdType(ad: Ad): String {
    // Branch order decides overlaps: a full-page ad that is also VAST yields "full_screen".
    // Mediated kinds get a suffix, so a native video ad with adapter name X becomes
    // "native_video_X".
    return if (ad.isNoAd) {
        "no_ad"
    } else if (ad.isFullPage || ad.item != null && (ad.item!!.isMraidFullBleed() || ad.item!!.isCinemaLoop())) {
        "full_screen"
    } else if (ad.isVast) {
        "vast"
    } else if (ad.isDfpVideoAd) {
        "native_video" + getMediationSuffix(ad)
    } else if (ad.isFacebookAd) {
        "native_facebook"
    } else if (ad.is300x250Mraid) {
        "300x250" + getMediationSuffix(ad)
    } else if (ad.is300x600Mraid) {
        "300x600" + getMediationSuffix(ad)
    } else if (ad.item != null && (ad.item!!.isNativeAd() || ad.item!!.isNativeAdx())) {
        "native_display" + getMediationSuffix(ad)
    } else if (ad.item != null && ad.item!!.isGroup()) {
        "promoted_collection"
    } else {
        "unknown"
    }
}

/**
 * Returns the underscore-prefixed short name of the ad's mediation adapter, or "" when the adapter class has no mapped name.
 */
private fun getMediationSuffix(ad: Ad): String {
    // A class name missing from the map gives null here, so the label gets no suffix.
    val adapterName = Ad.MEDIATION_ADAPTER_CLASS_NAMES[ad.mediationAdapterClassName]
    return adapterName?.let { "_" + it } ?: ""
}
