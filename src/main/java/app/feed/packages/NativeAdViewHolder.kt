/*
 * Builds and binds native ad view holders. create chooses between a plain constructed ad view and
 * an AdMob NativeAdView obtained from it, and pads whichever one becomes the root. bind attaches
 * the ad, reports a view, and routes click and session callbacks to the AdEventHandler.
 */
package app.feed.packages

import app.R
import android.view.ViewGroup
import com.google.android.gms.ads.nativead.NativeAdView
import flipboard.gui.section.item.ConstructedNativeAdView
import flipboard.service.FLAdManager
import flipboard.service.Section

class NativeAdViewHolder private constructor(
  private val constructedAdView: ConstructedNativeAdView,
  private val adView: NativeAdView?,
  private val adEventHandler: AdEventHandler
) : FeedItemViewHolder(adView ?: constructedAdView) {

  override fun bind(packageItem: PackageItem, section: Section) {
    val ad = (packageItem as BaseAdPackageItem<FLAdManager.AdHolder>).adHolder.ad
    val adItem = ad.item
    val refersTo = adItem.refersTo
    // Nothing is bound or reported when the ad item has no refersTo.
    if (refersTo != null) {

      if (adView != null) {
        adView.setNativeAd(adItem.dfpUnifiedNativeAd)
      }

      adEventHandler.onAdViewed(ad, itemView)
      constructedAdView.setItem(adItem)
      // This method sets a click listener only when there is no NativeAdView and the target is not
      // a DFP custom template ad.
      if (adView == null && !refersTo.isDfpCustomTemplateAd()) {
        constructedAdView.setOnClickListener { adEventHandler.onAdClicked(ad) }
      }
      constructedAdView.onSessionBegun = { adEventHandler.onAdSessionBegun(ad) }
      constructedAdView.onSessionEnded = { adEventHandler.onAdSessionEnded(ad) }
    }
  }

  companion object {

    fun create(parent: ViewGroup, adEventHandler: AdEventHandler, useAdmob: Boolean, maxHeight: Int?): NativeAdViewHolder {

      val horizontalPadding = parent.context.resources.getDimensionPixelSize(R.dimen.item_common_margin)
      val verticalPadding = parent.context.resources.getDimensionPixelSize(R.dimen.item_vertical_padding_half)

      // The card is no taller than the value handed in: the list's height less the spacing between items.
      val adItemView = ConstructedNativeAdView.create(parent.context, R.layout.feed_item_ad_flipboard, true, maxHeight = maxHeight)
      // Padding goes on the root view: the constructed view without AdMob, the NativeAdView with
      // it. Both use the horizontal margin for the bottom edge.
      if (!useAdmob) {
        adItemView.setPadding(horizontalPadding, verticalPadding, horizontalPadding, horizontalPadding)
      }

      var adView: NativeAdView? = null
      if (useAdmob) {
        adView = adItemView.createNativeAdView()
        adView.setPadding(horizontalPadding, verticalPadding, horizontalPadding, horizontalPadding)
      }
      return NativeAdViewHolder(adItemView, adView, adEventHandler)
    }
  }
}
