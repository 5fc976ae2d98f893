/*
 * Wraps an ad holder as a package feed item with the fixed AD_SHADOW view type.
 */
package app.feed.packages

import flipboard.service.FLAdManager

class AdShadowItem(
        adHolder: FLAdManager.AdHolder
) : BaseAdPackageItem<FLAdManager.AdHolder>(PackageFeedAdapter.Companion.ViewType.AD_SHADOW,
        adHolder)
