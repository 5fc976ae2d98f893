package app.feed.packages

import flipboard.service.AdManager2

/**
 * Package item wrapping an ad holder with the AD_NO_AD view type, neither final nor wrapped.
 */
class AdHolderItemViewHolder(adHolder: AdManager2.AdHolder) : AdPackageItem2<AdManager2.AdHolder>(PackageFeedAdapter.Types.ViewType.AD_NO_AD, adHolder, final = false, avoidWrapping = false)
