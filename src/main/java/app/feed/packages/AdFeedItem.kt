package app.feed.packages

import flipboard.service.AdManager2

/**
 * A native ad package item of the constructed DFP type that wraps the given ad holder.
 */
class AdFeedItem(adHolder: AdManager2.AdHolder) :
    AdPackageItem2<AdManager2.AdHolder>(AdTypes.AdType.AdTypeNative.AD_CONSTRUCTED_NATIVE_DFP, adHolder)
