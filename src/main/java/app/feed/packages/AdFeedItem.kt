/*
 * Wraps an ad holder as a package item using the AD_CONSTRUCTED_NATIVE_DFP view type.
 */
package app.feed.packages

import flipboard.service.FLAdManager

class AdFeedItem(adHolder: FLAdManager.AdHolder) :
    BaseAdPackageItem<FLAdManager.AdHolder>(PackageFeedAdapter.Companion.ViewType.AD_CONSTRUCTED_NATIVE_DFP, adHolder)
