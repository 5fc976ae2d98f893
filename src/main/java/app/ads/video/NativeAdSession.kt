package app.ads.video

import android.content.Context
import android.view.View
import com.iab.omid.library.flipboard.adsession.AdSession
import flipboard.model.VendorVerification

/**
 * Encapsulates logic for creating an Open Measurement AdSession running on a native View.
 */
open class NativeAdSession(
    nativeAdView: View,
    adContext: Context,
    scripts: List<VendorVerification>,
    isVideoAd: Boolean
) : AdSessionBase() {
    /**
     * Assigned once in init and never replaced, so adEvents always wraps the same session.
     */
    private val adSession: AdSession

    init {
        adSession = OmidManager.createNativeAdSession(
            nativeAdView,
            adContext,
            scripts,
            isVideoAd
        )
    }

    override fun getAdSession(): AdSession {
        return adSession
    }

    companion object {
        /**
         * Creates a new session if OMID is active.
         * Returns null when OMID is inactive or there was an error during the creation process.
         */
        fun create(
            nativeAdView: View,
            adContext: Context,
            scripts: List<VendorVerification>,
            isVideoAd: Boolean = false
        ): NativeAdSession? {
            // Construction exceptions from the SDK are logged and turned into null instead of
            // propagating.
            try {
                // An inactive OMID returns null without an error being logged.
                if (OmidManager.isActive) {
                    return NativeAdSession(
                        nativeAdView,
                        adContext,
                        scripts,
                        isVideoAd
                    )
                }
            } catch (e: Exception) {
                OmidManager.errorLogger.invoke(e, null)
            }
            return null
        }
    }
}
