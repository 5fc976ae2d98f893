/*
 * Receives a loaded banner, rewrites the held ad as a standard mraid-adx item sized to that
 * banner, and stores a new view that wraps the banner on the holder. It then binds the holder,
 * emits it once and completes the callback subject.
 */
package flipboard.util

import com.google.android.gms.ads.admanager.AdManagerAdView
import com.google.android.gms.ads.formats.OnAdManagerAdViewLoadedListener
import flipboard.model.DfpAdSize
import flipboard.gui.section.item.DfpMraidAdView
import flipboard.service.FLAdManager
import flipboard.service.FLAdManager.AdHolder
import flipboard.service.FlipboardManager
import io.reactivex.rxjava3.subjects.Subject

/**
 * Listen for banner ad view response
 */
class BannerAdViewListener(
        private val holder: AdHolder,
        private val fromBriefing: Boolean,
        private val callback: Subject<AdHolder>
) : OnAdManagerAdViewLoadedListener {

    override fun onAdManagerAdViewLoaded(adView: AdManagerAdView) {
        FLAdManager.log.d { "DFP unified request banner ad loaded" }
        holder.ad.apply {
            // Falls back to an empty string when the response has no adapter name.
            mediationAdapterClassName = adView.responseInfo?.mediationAdapterClassName ?: ""
            ad_type = "standard"
            item.type = "mraid-adx"
            item.dfp_ad_sizes = listOf(DfpAdSize(height = adView.adSize.height, width = adView.adSize.width))
        }.also {
            holder.view = DfpMraidAdView(FlipboardManager.instance.appContext).apply {
                fromBriefing = this@BannerAdViewListener.fromBriefing
                publisherAdView = adView
                bindItem(null, this@BannerAdViewListener.holder.ad.item)
            }
        }
        NativeAdHelper.bindItemAdHolder(holder)
        // Completing right after onNext means each request delivers exactly one holder.
        callback.onNext(holder)
        callback.onComplete()
    }
}
