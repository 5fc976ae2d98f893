// Stand-in for the IAB Open Measurement SDK's ad session classes (see ../Omid.kt): they measure nothing.
package com.iab.omid.library.flipboard.adsession

import android.view.View
import android.webkit.WebView
import com.iab.omid.library.flipboard.adsession.media.VastProperties
import java.net.URL

enum class CreativeType { HTML_DISPLAY, NATIVE_DISPLAY, VIDEO }

enum class ImpressionType { VIEWABLE }

enum class Owner { NATIVE }

class Partner private constructor() {
    companion object {
        @JvmStatic
        fun createPartner(name: String, version: String) = Partner()
    }
}

class VerificationScriptResource private constructor() {
    companion object {
        @JvmStatic
        fun createVerificationScriptResourceWithoutParameters(resourceUrl: URL) = VerificationScriptResource()

        @JvmStatic
        fun createVerificationScriptResourceWithParameters(vendorKey: String?, resourceUrl: URL, verificationParameters: String?) =
            VerificationScriptResource()
    }
}

class AdSessionConfiguration private constructor() {
    companion object {
        @JvmStatic
        fun createAdSessionConfiguration(creativeType: CreativeType, impressionType: ImpressionType, impressionOwner: Owner,
                                         mediaEventsOwner: Owner?, isolateVerificationScripts: Boolean) = AdSessionConfiguration()
    }
}

class AdSessionContext private constructor() {
    companion object {
        @JvmStatic
        fun createHtmlAdSessionContext(partner: Partner, webView: WebView, contentUrl: String?, customReferenceData: String?) = AdSessionContext()

        @JvmStatic
        fun createNativeAdSessionContext(partner: Partner, omidJsScriptContent: String, verificationScriptResources: List<VerificationScriptResource>,
                                         contentUrl: String?, customReferenceData: String?) = AdSessionContext()
    }
}

class AdSession private constructor() {
    /**
     * Empty, unlike the Open Measurement SDK, where registerAdView ties the ad's view to the
     * session, start begins measuring and finish ends it.
     */
    fun registerAdView(adView: View?) {}
    fun start() {}
    fun finish() {}

    companion object {
        @JvmStatic
        fun createAdSession(configuration: AdSessionConfiguration, context: AdSessionContext) = AdSession()
    }
}

class AdEvents private constructor() {
    /**
     * Empty, unlike the SDK, which reports load and impression events to the session.
     */
    fun loaded() {}
    fun loaded(vastProperties: VastProperties) {}
    fun impressionOccurred() {}

    companion object {
        @JvmStatic
        fun createAdEvents(adSession: AdSession) = AdEvents()
    }
}
