package app.feed.packages

import app.feed.packages.PackageFeedAdapter.Companion.ViewType

import flipboard.service.AdManager2.AdHolder

/**
 * Ads in this package are typed as VAST.
 */
class AdCardViewHolder(adHolder: AdHolder) : BaseAdPackageItem<AdHolder>(ViewType.AD_VAST, adHolder)
