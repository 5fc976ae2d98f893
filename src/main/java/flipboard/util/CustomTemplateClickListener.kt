package flipboard.util

import com.google.android.gms.ads.nativead.NativeCustomFormatAd
import flipboard.service.AdManager2

/**
 * Click handler that only logs the tapped asset label; the tap changes no state.
 */
object CustomTemplateClickListener : NativeCustomFormatAd.OnCustomClickListener {
    override fun onCustomClick(ad: NativeCustomFormatAd?, name: String?) {
        AdManager2.log.d { "DFP tap on custom template, label: $name" }
    }
}
