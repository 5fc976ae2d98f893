package app.feed.packages

import flipboard.service.AdManager2

/**
 * A native ad package item of the constructed DFP type that wraps the given ad holder.
 */
class AdFeedItem(adHolder: AdManager2.AdHolder) :
    BaseAdPackageItem<AdManager2.AdHolder>(PackageFeedAdapter.Companion.ViewType.AD_CONSTRUCTED_NATIVE_DFP, adHolder)
