/*
 * Frees an ad holder's web or native ad resources according to its view type, and decides whether
 * an ad qualifies for brand safety targeting; AdWebViewUtils only forwards to these two
 * extensions.
 */
package flipboard.gui.board

import flipboard.gui.MraidAdView
import flipboard.gui.section.item.DfpMraidAdView
import flipboard.gui.section.item.MraidAdItemView
import flipboard.model.Ad
import flipboard.service.FLAdManager

fun FLAdManager.AdHolder.destroyAdWebView() {
    val adView = view
    if (adView is MraidAdView) {
        adView.release()
    } else if (adView is DfpMraidAdView) {
        adView.destroy()
    } else if (adView is MraidAdItemView) {
        ad.item.dfpNativeCustomTemplateAd?.destroy()
        // This view is reloaded, not destroyed, after its custom template ad is destroyed.
        adView.reloadMraid()
    } else {
        ad.item.dfpUnifiedNativeAd?.destroy()
        ad.item.dfpNativeCustomTemplateAd?.destroy()
    }
}

fun Ad.isBrandSafetySupportedAdType(): Boolean {
    // The referenced item is checked when present. Mediation ads, "no-ad" types and missing items
    // are never supported.
    val item = this.item?.refersTo ?: this.item
    return if(item == null || isDfpMediationAd) {
        false
    } else {
        if (ad_type != "no-ad") {
            with(item) {
                if (dfpNativeCustomTemplateAd != null) isBrandSafetyAd else (isNativeAdx() || isMraidFullBleed() || isMraidAdx())
            }
        } else false
    }
}

object AdWebViewUtils {
    fun destroyAdWebView(adHolder: FLAdManager.AdHolder) = adHolder.destroyAdWebView()

    fun isBrandSafetySupported(ad: Ad) = ad.isBrandSafetySupportedAdType()
}
