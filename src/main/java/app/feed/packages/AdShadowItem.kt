package app.feed.packages

import flipboard.service.AdManager2

/**
 * Always uses the shadow view type and leaves the full-page flag to the base default.
 */
class AdShadowItem(
        adHolder: AdManager2.AdHolder
) : BaseAdPackageItem<AdManager2.AdHolder>(PackageFeedAdapter.Companion.ViewType.AD_SHADOW,
        adHolder)
