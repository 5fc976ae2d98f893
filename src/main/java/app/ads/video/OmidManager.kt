/*
 * Wraps the Open Measurement SDK. activate creates the partner, activates the SDK, records whether
 * it became active and installs the error logger, so it must run before any session is built,
 * because both session builders read the lateinit partner. createNativeAdSession turns vendor
 * verification entries into script resources, pairs them with the bundled OMID JavaScript from
 * readOmidScript and registers the ad view. createWebAdSession builds a session around a WebView
 * without script resources. injectScript reuses the same bundled script for HTML ads, and
 * getDeviceVolume reports the music stream volume as a 0 to 1 ratio.
 */
package app.ads.video

import android.app.Application
import android.content.Context
import android.media.AudioManager
import android.util.Log
import android.view.View
import android.webkit.URLUtil
import android.webkit.WebView
import app.R
import com.iab.omid.library.flipboard.Omid
import com.iab.omid.library.flipboard.ScriptInjector
import com.iab.omid.library.flipboard.adsession.AdSession
import com.iab.omid.library.flipboard.adsession.AdSessionConfiguration
import com.iab.omid.library.flipboard.adsession.AdSessionContext
import com.iab.omid.library.flipboard.adsession.CreativeType
import com.iab.omid.library.flipboard.adsession.ImpressionType
import com.iab.omid.library.flipboard.adsession.Owner
import com.iab.omid.library.flipboard.adsession.Partner
import com.iab.omid.library.flipboard.adsession.VerificationScriptResource
import flipboard.model.VendorVerification
import java.io.IOException
import java.net.URL
import java.nio.charset.StandardCharsets

/**
 * Responsible for activating the OMID service and holding an instance of the OMSDK partner.
 */
object OmidManager {
    /**
     * Set only in activate; reading it earlier, from either session builder, throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var partner: Partner

    /**
     * A no-op until activate installs the caller's logger, so errors raised before activation are
     * dropped.
     */
    var errorLogger: (Throwable, String?) -> Unit = { _, _ -> }
        private set

    /**
     * True once OMID has been activated and is in "active" state.
     */
    var isActive: Boolean = false
        /**
         * Holds Omid.isActive() as read right after activation; NativeAdSession.create checks it
         * before building a session.
         */
        private set

    /** Runs [block]; a throw from the SDK is reported through [errorLogger] and gives [default]. */
    fun <T> logErrors(default: T? = null, block: () -> T): T? = try {
        block()
    } catch (e: Exception) {
        // Only Exception is caught; Errors still propagate to the caller.
        errorLogger.invoke(e, null)
        default
    }

    @JvmStatic
    fun getDeviceVolume(context: Context): Float {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Uses the music stream; for example, 7 out of a maximum of 15 gives about 0.47.
        val deviceVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
        val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        return computeVolumeRatio(deviceVolume, maxVolume)
    }

    /**
     * Activates the OmSdk service and installs the error logger.
     */
    @JvmStatic
    fun activate(
        application: Application,
        appVersion: String,
        logToServer: (Throwable, String?) -> Unit
    ) {
        partner = Partner.createPartner("ExampleReader", appVersion)

        // isActive is read back from the SDK rather than assumed, so an incompatible SDK leaves it
        // false and NativeAdSession.create returns null.
        Omid.activate(application)
        isActive = Omid.isActive()
        errorLogger = logToServer
        if (!isActive) {
            logToServer.invoke(
                RuntimeException("Can not activate Omid. Versions are incompatible"),
                null
            )
        }
    }

    /**
     * Helper function to create an OMID session for a WebView used for display that renders
     * the ad in an HTML.
     */
    fun createWebAdSession(webView: WebView): AdSession {
        val contentUrl: String? = null
        // HTML display creative with viewable impressions, a native impression owner, no media
        // events owner and verification scripts not isolated.
        val sessionConfiguration = AdSessionConfiguration.createAdSessionConfiguration(
            CreativeType.HTML_DISPLAY,
            ImpressionType.VIEWABLE,
            Owner.NATIVE,
            null,
            false
        )

        val contextOmid = AdSessionContext.createHtmlAdSessionContext(
            partner,
            webView,
            contentUrl,
            ""
        )

        val adSession = AdSession.createAdSession(sessionConfiguration, contextOmid)

        // The session measures the viewability of the same WebView that hosts the ad.
        adSession.registerAdView(webView)

        return adSession
    }

    /**
     * Helper function to create an OMID session for a native view in the feed.
     */
    fun createNativeAdSession(
        adView: View?,
        context: Context,
        scripts: List<VendorVerification>,
        isVideoAd: Boolean
    ): AdSession = with(scripts.toMutableList()) {

        // Video ads get a VIDEO creative with natively owned media events; anything else is native
        // display with no media events owner.
        val type: CreativeType
        val videoEventsOwner: Owner?
        if (isVideoAd) {
            type = CreativeType.VIDEO
            videoEventsOwner = Owner.NATIVE
        } else {
            type = CreativeType.NATIVE_DISPLAY
            videoEventsOwner = null
        }
        val sessionConfiguration = AdSessionConfiguration.createAdSessionConfiguration(
            type,
            ImpressionType.VIEWABLE,
            Owner.NATIVE,
            videoEventsOwner,
            false
        )
        // Read once per session; an unreadable resource gives an empty string rather than an
        // exception.
        val omidJsScriptContent = readOmidScript(context)
        val verificationScriptResources: MutableList<VerificationScriptResource> = ArrayList()
        // Checks the mutable copy made by with(scripts.toMutableList()), so the fallback entry is
        // added without changing the caller's list.
        if (isEmpty()) {
            // Fall back to the IAB validation script when no vendor scripts are given.
            add(
                VendorVerification(
                    null,
                    "https://s3-us-west-2.amazonaws.com/omsdk-files/compliance-js/omid-validation-verification-script-v1.js",
                    "iabtechlab.com-omid",
                    "iabtechlab-ExampleReader"
                )
            )
        }
        for (verification in this) {
            val verificationUrl = verification.url
            // Entries with a null or invalid URL are skipped silently, so the resource list can
            // end up empty.
            if (verificationUrl != null && URLUtil.isValidUrl(verificationUrl)) {
                // Entries without parameters drop the vendor key; only entries with parameters
                // pass vendorKey along.
                if (verification.verificationParameters == null) {
                    verificationScriptResources.add(
                        VerificationScriptResource.createVerificationScriptResourceWithoutParameters(
                            URL(verificationUrl)
                        )
                    )
                } else {
                    verificationScriptResources.add(
                        VerificationScriptResource.createVerificationScriptResourceWithParameters(
                            verification.vendorKey,
                            URL(verificationUrl),
                            verification.verificationParameters
                        )
                    )
                }
            }
        }

        // The content URL is null, so the bundled script and the collected verification resources
        // are what drive measurement.
        val omidAdSessionContext = AdSessionContext.createNativeAdSessionContext(
            partner,
            omidJsScriptContent,
            verificationScriptResources,
            null,
            ""
        )
        val adSession = AdSession.createAdSession(sessionConfiguration, omidAdSessionContext)
        // adView may be null, and it is passed to registerAdView as given.
        adSession.registerAdView(adView)
        adSession
    }

    /**
     * Injects the OMSDK javascript, which starts ad verification, into an HTML ad response string.
     */
    fun injectScript(context: Context, adHtml: String): String {
        // Reads the bundled script on every call and hands it to the SDK's injector along with the
        // HTML.
        return ScriptInjector.injectScriptContentIntoHtml(readOmidScript(context), adHtml)
    }

    /**
     * Ratio of the device volume to the maximum volume, clamped to [0, 1].
     */
    private fun computeVolumeRatio(deviceVolume: Int, maxVolume: Int): Float {
        // Zero or negative values short-circuit to 0, which also avoids dividing by a zero
        // maximum; a volume above the maximum, such as 20 of 15, is clamped to 1.
        return if (maxVolume <= 0 || deviceVolume <= 0) {
            0.0f
        } else {
            val volumeRatio = deviceVolume.toFloat() / maxVolume
            if (volumeRatio > 1.0f) 1.0f else volumeRatio
        }
    }

    private fun readOmidScript(context: Context): String {
        var omidString = ""
        val resources = context.resources
        try {
            // use closes the stream even if reading fails; only IOException is caught, which
            // leaves omidString empty.
            resources.openRawResource(R.raw.omsdk_v1).use { `is` ->
                val buffer = ByteArray(`is`.available())
                val numBytes = `is`.read(buffer)
                omidString = String(buffer, 0, numBytes, StandardCharsets.UTF_8)
            }
        } catch (e: IOException) {
            Log.d("Omid", "Yikes, omid resource not found")
        }
        return omidString
    }
}
