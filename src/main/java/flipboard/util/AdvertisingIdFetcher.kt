/*
 * Maps any input to a holder with the limit-ad-tracking flag from the platform advertising ID
 * service, or to an empty holder when no ID is available or the lookup throws.
 */
package flipboard.util

import app.events.ValueHolder
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import flipboard.service.FlipboardManager

object AdvertisingIdFetcher : io.reactivex.rxjava3.functions.Function<Int, ValueHolder<String?>> {
    override fun apply(value: Int): ValueHolder<String?> {
        return try {
            // The Int argument is not used, and each call repeats the lookup.
            val advertisingIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(FlipboardManager.instance.appContext)
            advertisingIdInfo?.id?.let {
                // "1" when limit ad tracking is enabled, "0" otherwise
                ValueHolder<String?>(if (advertisingIdInfo.isLimitAdTrackingEnabled) "1" else "0")
            } ?: ValueHolder(null)
        } catch (e: Exception) {
            ValueHolder(null)
        }
    }
}
