/*
 * Handles a loaded native ad, video or not. It records the mediation adapter name on the held ad
 * and replaces the ad's item with one built from the native ad, then emits the holder once and
 * completes the callback subject.
 */
package flipboard.util

import com.google.android.gms.ads.nativead.NativeAd
import flipboard.service.FLAdManager
import flipboard.service.FLAdManager.AdHolder
import io.reactivex.rxjava3.subjects.Subject

class NativeAdLoadedListener(
        private val holder: AdHolder,
        private val callback: Subject<AdHolder>
) : NativeAd.OnNativeAdLoadedListener {

    override fun onNativeAdLoaded(ad: NativeAd) {
        FLAdManager.log.d { "DFP unified request ${if (ad.mediaContent?.hasVideoContent() == true) "native video ad" else "native ad"} loaded from adapter: ${ad.responseInfo?.mediationAdapterClassName ?: ""}" }
        holder.ad.apply {
            // you can distinguish among different ad networks by getting the class name
            mediationAdapterClassName = ad.responseInfo?.mediationAdapterClassName ?: ""
            // No separate bind call follows here, unlike in the banner listener.
            item = NativeAdHelper.buildNativeAdItem(ad, this@NativeAdLoadedListener.holder)
        }
        callback.onNext(this@NativeAdLoadedListener.holder)
        callback.onComplete()
    }
}
