/*
 * Handles native ad events. Clicks are routed and logged against the item the ad refers to. A
 * verification session is set up when the ad is viewed and is then started or finished with the ad
 * session. onAdViewed must run before onAdSessionBegun, because that method reads the lateinit
 * adView.
 */
package app.feed.packages

import android.view.View
import app.ads.video.NativeAdSession
import flipboard.activities.FlipboardActivity
import flipboard.model.Ad
import flipboard.service.AdHelper
import flipboard.service.AdManager

class NativeAdViewController(
  private val activity: FlipboardActivity,
  private val adManager: AdManager
) : AdEventHandler {
  private var verificationSession: NativeAdSession? = null
  private lateinit var adView: View

  override fun onAdClicked(ad: Ad) {
    // Using the referenced item when one exists makes the click handling and its logging both
    // target that item.
    var adItem = ad.item
    adItem.refersTo?.let { adItem = it }

    AdHelper.handleAdClick(
      context = activity,
      sectionRemoteId = null,
      flintAd = adItem.getFlintAd(),
      clickValue = adItem.sourceURL
    )

    AdHelper.logAdClick(
      clickValue = adItem.clickValue,
      clickTrackingUrls = adItem.clickTrackingUrls,
      flintAd = adItem.getFlintAd(),
      isBriefing = adManager.isBriefing
    )
  }

  override fun onAdViewed(ad: Ad, adView: View) {
    this.adView = adView
    // A session is created only when vendor scripts exist, the ad has no DFP unified native ad,
    // its sub_type is not "facebook" and no impression has been logged yet. Otherwise the field is
    // reset to null.
    verificationSession = ad.vendor_verification_scripts
      ?.takeIf { ad.item.dfpUnifiedNativeAd == null && ad.sub_type != "facebook" && !ad.impressionLogged }
      ?.let { NativeAdSession.create(adView, activity, it) }
  }

  override fun onAdSessionEnded(ad: Ad) {
    verificationSession?.finishSession()
    verificationSession = null
  }

  override fun onAdSessionBegun(ad: Ad) {
    verificationSession?.startSession()
    adManager.trackImpression(ad, ad.impression_tracking_urls, AdHelper.AdEvent.IMPRESSION, verificationSession, adView)
  }
}
