/*
 * Handles a loaded custom-format ad by replacing the held ad's item with one built from it, then
 * emits the holder once and completes the callback subject.
 */
package flipboard.util

import com.google.android.gms.ads.nativead.NativeCustomFormatAd
import flipboard.service.FLAdManager
import flipboard.service.FLAdManager.AdHolder
import io.reactivex.rxjava3.subjects.Subject

/**
 * Listen for custom template response
 */
class CustomTemplateAdListener(
        private val holder: AdHolder,
        private val callback: Subject<AdHolder>
) : NativeCustomFormatAd.OnCustomFormatAdLoadedListener {

    override fun onCustomFormatAdLoaded(ad: NativeCustomFormatAd) {
        FLAdManager.log.d { "DFP unified request custom template ad loaded" }
        ad.apply {
            // Unlike the banner and FSA listeners, this path makes no bindItemAdHolder call of its
            // own.
            this@CustomTemplateAdListener.holder.ad.item = NativeAdHelper.buildCustomFormatItem(this, this@CustomTemplateAdListener.holder)
            callback.onNext(this@CustomTemplateAdListener.holder)
            callback.onComplete()
        }
    }
}
