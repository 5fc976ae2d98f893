/*
 * Turns a loaded custom-format ad into a 1x1 mraid item on the held ad. It keeps the native ad on
 * the item, copies its script and brand-safety assets, binds the holder, then emits it once and
 * completes the callback.
 */
package flipboard.util

import com.google.android.gms.ads.nativead.NativeCustomFormatAd
import flipboard.model.ads.AdSize
import flipboard.service.FLAdManager
import flipboard.service.FLAdManager.AdHolder
import io.reactivex.rxjava3.subjects.Subject

/**
 * Listen for custom template response for FSA
 */
class CustomTemplateFsaListener(
        private val holder: AdHolder,
        private val callback: Subject<AdHolder>
) : NativeCustomFormatAd.OnCustomFormatAdLoadedListener {

    override fun onCustomFormatAdLoaded(nativeAd: NativeCustomFormatAd) {
        FLAdManager.log.d { "DFP unified request FSA custom template ad loaded" }
        nativeAd.apply {
            this@CustomTemplateFsaListener.holder.ad.ad_type = "standard"
            this@CustomTemplateFsaListener.holder.ad.item.apply {
                dfpNativeCustomTemplateAd = nativeAd
                script = nativeAd.getText("CeltraTag").toString()
                // Brand safety is true only when the asset text is exactly "1"; a missing asset
                // counts as false.
                isBrandSafetyAd = nativeAd.getText("brand_safety")?.toString() == "1"
                type = "mraid"
                size = AdSize(1, 1)
            }
            NativeAdHelper.bindItemAdHolder(this@CustomTemplateFsaListener.holder)
            callback.onNext(this@CustomTemplateFsaListener.holder)
            callback.onComplete()

        }
    }
}
