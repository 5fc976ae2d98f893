/*
 * An ad package item of the AD_NO_AD view type, holding its ad, with no spacing above or below.
 */
package app.feed.packages

import flipboard.service.FLAdManager

class NoAdItem(adHolder: FLAdManager.AdHolder) : BaseAdPackageItem<FLAdManager.AdHolder>(PackageFeedAdapter.Companion.ViewType.AD_NO_AD, adHolder, hasTopSpacing = false, hasBottomSpacing = false)
