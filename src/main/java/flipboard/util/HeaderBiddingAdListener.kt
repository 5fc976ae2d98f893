package flipboard.util

import com.google.android.gms.ads.nativead.NativeCustomFormatAd
import flipboard.model.Ad
import flipboard.service.FLAdManager
import flipboard.service.FLAdManager.AdHolder
import io.reactivex.rxjava3.subjects.Subject

/**
 * Listen for custom template response for header bidding
 */
class HeaderBiddingAdListener(
        private val ad: Ad,
        private val callback: Subject<AdHolder>
) : NativeCustomFormatAd.OnCustomFormatAdLoadedListener {

    override fun onCustomFormatAdLoaded(nativeAd: NativeCustomFormatAd) {
        // Logs the Hide asset next to the load message.
        FLAdManager.log.d { "DFP unified request header bidding ad loaded ${nativeAd.getText("Hide")}" }
        ad.item.dfpNativeCustomTemplateAd = nativeAd
        // Each header bidding response gets a fresh holder wrapping the shared Ad.
        val holder = AdHolder(ad)
        NativeAdHelper.bindItemAdHolder(holder)
        // Binding happens before delivery so the callback gets a bound holder, then onComplete() closes the
        // stream.
        callback.onNext(holder)
        callback.onComplete()
    }
}
