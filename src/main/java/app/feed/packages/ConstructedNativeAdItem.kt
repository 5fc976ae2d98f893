package app.feed.packages

import app.feed.packages.PackageFeedAdapter.Companion.ViewType
import flipboard.service.AdManager2

/**
 * Package entry for a constructed native ad, built from its ad holder.
 */
class ConstructedNativeAdItem(adHolder: AdManager2.AdHolder) : BaseAdPackageItem<AdManager2.AdHolder>(ViewType.AD_CONSTRUCTED_NATIVE, adHolder)
