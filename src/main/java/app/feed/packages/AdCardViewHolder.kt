package app.feed.packages

import flipboard.service.AdHolder

/**
 * Ads in this package are typed as VAST.
 */
class AdCardViewHolder(adHolder: AdHolder) : AdPackageItem2<AdHolder>(ViewType.AD_VAST, adHolder)
