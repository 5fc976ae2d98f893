/*
 * Package item for an ad holder, using the VAST ad view type.
 */
package app.feed.packages

import app.feed.packages.PackageFeedAdapter.Companion.ViewType

import flipboard.service.FLAdManager.AdHolder

class PersistentVideoAdItem(adHolder: AdHolder) : BaseAdPackageItem<AdHolder>(ViewType.AD_VAST, adHolder)
