/*
 * Storyboard ad entry that exposes the ad's refersTo item, or the ad item itself when refersTo is
 * null, and the tile image of the ad's section.
 */
package app.feed.packages

import flipboard.model.FeedItem
import flipboard.model.Image
import flipboard.service.FLAdManager

class SponsoredStoryboardAdItem(adHolder: FLAdManager.AdHolder) : BaseAdPackageItem<FLAdManager.AdHolder>(PackageFeedAdapter.Companion.ViewType.AD_CONSTRUCTED_NATIVE_STORYBOARD, adHolder) {

  val feedItem: FeedItem
  val tileImage: Image?

  init {
    this.feedItem = adHolder.ad.item.refersTo ?: adHolder.ad.item
    this.tileImage = adHolder.ad.item.section?.tileImage
  }
}
