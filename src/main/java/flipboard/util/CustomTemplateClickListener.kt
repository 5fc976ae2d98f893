/*
 * Singleton click handler for custom-format ads that only logs the tapped asset's label.
 */
package flipboard.util

import com.google.android.gms.ads.nativead.NativeCustomFormatAd
import flipboard.service.FLAdManager

object CustomTemplateClickListener : NativeCustomFormatAd.OnCustomClickListener {
    override fun onCustomClick(ad: NativeCustomFormatAd?, name: String?) {
        FLAdManager.log.d { "DFP tap on custom template, label: $name" }
    }
}
