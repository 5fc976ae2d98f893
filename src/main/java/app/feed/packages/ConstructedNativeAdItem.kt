/*
 * Wraps an FLAdManager.AdHolder as a package item with the AD_CONSTRUCTED_NATIVE view type.
 */
package app.feed.packages

import app.feed.packages.PackageFeedAdapter.Companion.ViewType
import flipboard.service.FLAdManager

class ConstructedNativeAdItem(adHolder: FLAdManager.AdHolder) : BaseAdPackageItem<FLAdManager.AdHolder>(ViewType.AD_CONSTRUCTED_NATIVE, adHolder)
