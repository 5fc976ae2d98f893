package app.feed.packages

import flipboard.service.AdManager2

/**
 * Package item wrapping an ad holder with the AD_NO_AD view type, neither final nor wrapped.
 */
class AdHolderItemViewHolder(adHolder: AdManager2.AdHolder) : BaseAdPackageItem<AdManager2.AdHolder>(PackageFeedAdapter.Companion.ViewType.AD_NO_AD, adHolder, actionSeparated = false, missingContent = false)
