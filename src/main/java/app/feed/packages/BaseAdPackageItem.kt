/*
 * Base for ad package entries that adds a typed ad holder and a mutable position, passing the
 * layout flags to PackageItem unchanged.
 */
package app.feed.packages

import flipboard.service.FLAdManager.AdHolder

abstract class BaseAdPackageItem<T : AdHolder>(
  viewType: PackageFeedAdapter.Companion.ViewType,
  adHolder: T,
  isFullSpan: Boolean = false,
  hasTopSpacing: Boolean = true,
  hasBottomSpacing: Boolean = true
) : PackageItem(
  viewType,
  isFullSpan,
  hasTopSpacing,
  hasBottomSpacing
) {
  var position: Int = 0
  val adHolder: T = adHolder
}
