/*
 * Turns video ad playback progress and user actions into ad metrics, tracking URL hits, OMID
 * session events and analytics events, and builds the key/value map sent with ad requests.
 * Playback callers pass a percent and a shared BooleanArray of quartile flags.
 * trackPlaybackPercent works out which quartiles 0 to 4 are newly reached, marks them, and fires
 * each one's events. The targeting half reads locale, device type, remote config and settings
 * preferences. buildAdRequestParams merges these with an ad unit's own key/values, and
 * flattenToQueryString turns that map into an a=b&c=d string.
 */
package flipboard.gui.board

import android.content.Context
import app.experiments.ExperimentManager
import app.util.isTabletDisplay
import app.ads.video.OmidVideoSession
import app.ads.video.OmidManager.getDeviceVolume
import flipboard.app.BuildConfig
import flipboard.app.PrivacyConsent
import flipboard.model.Ad
import flipboard.model.AdMetricValues
import flipboard.model.AdUnit
import flipboard.model.FeedItem
import flipboard.model.Tracking
import flipboard.service.FLAdManager
import flipboard.service.ConfigLoader
import flipboard.service.FlipboardManager
import flipboard.service.VideoAdPolicy
import flipboard.service.AppPreferences
import flipboard.util.CrashReporter
import flipboard.util.FtvVideoHelper
import java.util.Locale

object AdTracker {
    /*
    * VAST / VIDEO Playback
    * */
    @JvmStatic
    @Synchronized
    fun trackPlaybackPercent(
        item: FeedItem? = null,
        percent: Int,
        adMetricValues: AdMetricValues?,
        videoSession: OmidVideoSession? = null,
        videoVolume: Float = 0f,
        context: Context? = null,
        trackingData: List<Tracking>?,
        firedQuartileMetrics: BooleanArray,
        ngl: Boolean,
        isBrandSafety: Boolean,
        isPersistentAd: Boolean = false
    ) {
        // A percent outside 0..100 is reported as a non-fatal exception and nothing is tracked;
        // this also keeps percent / 25 within 0..4, the indices the flag array must hold.
        if (percent < 0 || percent > 100) {
            CrashReporter.reportException(IllegalStateException("Position percentage is wrong " + percent))
            return
        }
        val pastQuartilesFired: MutableList<Int> = ArrayList()
        // Walks down from the quartile the current percent falls in and stops at the first one
        // already flagged, treating every lower one as fired too. Example: percent 80 gives
        // quartile 3, and with flags [true, true, false, false, false] the list becomes [3, 2]
        // because quartile 1 stops the walk.
        for (currentQuartile in percent / 25 downTo 0) {
            if (firedQuartileMetrics[currentQuartile]) {
                break
            }
            pastQuartilesFired.add(currentQuartile)
        }
        // Quartiles are handled in the order collected, highest first, so a jump from 0 to 60
        // percent fires midpoint, then first quartile, then start.
        for (quartile in pastQuartilesFired) {
            if (adMetricValues != null) {
                // A quartile is flagged only when metric values exist; with null adMetricValues
                // nothing is marked or sent, so a later call that has values still fires it.
                firedQuartileMetrics[quartile] = true
                FLAdManager.sendMetricNoValue(
                    adMetricValues.getImpressionForPosition(quartile),
                    null,
                    false,
                    ngl,
                    isBrandSafety
                )
                // The quartile metric above goes out even without tracking data; only the URL,
                // OMID and analytics steps below need it.
                if (trackingData != null) {
                    when (quartile) {
                        0 -> {
                            // Only the first Tracking entry that has a start list is used; later
                            // entries are ignored.
                            val startUrls = trackingData.firstOrNull { it.start != null }?.start
                            sendTrackingUrls(startUrls)

                            // Without a context the device volume is reported as 0.
                            val volume = if (context != null) getDeviceVolume(context) else 0f
                            // OMID session calls are posted to the main thread, while the metric
                            // and URL calls here run on the calling thread.
                            FlipboardManager.instance.runFunctionOnMainThread {
                                videoSession?.start(videoVolume, volume)
                            }
                            // With a null item or no flint ad, no impression is logged and the
                            // OMID impression is not recorded, but the start URLs and start event
                            // above still go out.
                            item?.getFlintAd()?.let { ad ->
                                val urlsToFire: MutableList<String?> = mutableListOf()
                                // Impression URLs from the flint ad and from the item's VAST
                                // Impression list are merged into one batch; either list may be
                                // absent.
                                ad.impression_tracking_urls?.apply {
                                    urlsToFire += this
                                }
                                item.VAST?.Ad?.Impression?.apply { // grab VAST ad urls
                                    urlsToFire += this
                                }
                                FLAdManager.logImpression(
                                    ad.impressionValue,
                                    FLAdManager.AdEvent.IMPRESSION,
                                    urlsToFire,
                                    isBrandSafety,
                                    ad,
                                    null
                                )
                                FlipboardManager.instance.runFunctionOnMainThread {
                                    videoSession?.recordImpression()
                                }
                            }

                            // Log persistent video ad seen event
                            if(isPersistentAd){
                                FlipboardManager.instance.firebaseAnalytics.logEvent(
                                    "see_persistent_video_ad",
                                    null)
                            }

                            FlipboardManager.instance.firebaseAnalytics.logEvent("playback_percent_0", null)
                        }

                        1 -> {
                            sendTrackingUrls(trackingData.firstOrNull { it.firstQuartile != null }?.firstQuartile)
                            FlipboardManager.instance.runFunctionOnMainThread {
                                videoSession?.firstQuartile()
                            }
                            FlipboardManager.instance.firebaseAnalytics.logEvent("playback_percent_25", null)
                        }

                        2 -> {
                            sendTrackingUrls(trackingData.firstOrNull { it.midpoint != null }?.midpoint)
                            FlipboardManager.instance.runFunctionOnMainThread {
                                videoSession?.midpoint()
                            }
                            FlipboardManager.instance.firebaseAnalytics.logEvent("playback_percent_50", null)
                        }

                        3 -> {
                            sendTrackingUrls(trackingData.firstOrNull { it.thirdQuartile != null }?.thirdQuartile)
                            FlipboardManager.instance.runFunctionOnMainThread {
                                videoSession?.thirdQuartile()
                            }
                            FlipboardManager.instance.firebaseAnalytics.logEvent("playback_percent_75", null)
                        }

                        // Quartile 4 is reached only at exactly 100 percent, since 99 / 25 is 3.
                        4 -> {
                            sendTrackingUrls(trackingData.firstOrNull { it.complete != null }?.complete)
                            FlipboardManager.instance.runFunctionOnMainThread {
                                videoSession?.complete()
                            }
                            FlipboardManager.instance.firebaseAnalytics.logEvent("playback_percent_100", null)

                            // Log persistent video ad completion event
                            if(isPersistentAd){
                                FlipboardManager.instance.firebaseAnalytics.logEvent(
                                    "persistent_video_ad_completed",
                                    null)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Pause and rewind keep no fired-state here, unlike playback; pause also hits the first pause
     * URL list found in trackingData.
     */
    @JvmStatic
    @Synchronized
    fun trackPause(
        adMetricValues: AdMetricValues?,
        ad: Ad?,
        trackingData: List<Tracking>?,
        ngl: Boolean
    ) {
        // todo filter on pause
        FLAdManager.sendMetricBasic(adMetricValues?.pause, ad, true, ngl)

        sendTrackingUrls(trackingData?.firstOrNull { it.pause != null }?.pause)
    }

    @JvmStatic
    @Synchronized
    fun trackRewind(adMetricValues: AdMetricValues?, ad: Ad?, ngl: Boolean) {
        // todo filter on rewind
        FLAdManager.sendMetricBasic(adMetricValues?.rewind, ad, true, ngl)
    }

    @Synchronized
    fun trackFullscreen(
        adMetricValues: AdMetricValues?,
        ad: Ad?,
        videoSession: OmidVideoSession? = null,
        trackingData: List<Tracking>? = null,
        ngl: Boolean
    ) {
        FLAdManager.sendMetricBasic(adMetricValues?.tap_to_expand, ad, true, ngl)
        videoSession?.sendExpanded()
        sendTrackingUrls(trackingData?.firstOrNull { it.fullscreen != null }?.fullscreen)
    }

    /**
     * Unsynchronized entry point that forwards to trackPlaybackPercent, whose lock still applies.
     * It always leaves isPersistentAd false, so the persistent-ad analytics events are never
     * logged through here.
     */
    @JvmStatic
    fun trackPlayback(
        item: FeedItem?, // If null, the flintAd will not be sent back to server as an impression
        percent: Int,
        adMetricValues: AdMetricValues?,
        videoSession: OmidVideoSession?,
        videoVolume: Float,
        context: Context?,
        trackingData: List<Tracking>?,
        firedQuartileMetrics: BooleanArray,
        ngl: Boolean,
        isBrandSafety: Boolean
    ) {
        trackPlaybackPercent(
            item = item,
            percent = percent,
            adMetricValues = adMetricValues,
            videoSession = videoSession,
            videoVolume = videoVolume,
            context = context,
            trackingData = trackingData,
            firedQuartileMetrics = firedQuartileMetrics,
            ngl = ngl,
            isBrandSafety = isBrandSafety
        )
    }

    // should this go on main thread?
    private fun sendTrackingUrls(trackingUrls: List<String>?) {
        // A null list is skipped; an empty list is still passed on to FLAdManager.
        trackingUrls?.let { FLAdManager.logTrackingUrls(it) }
    }

    /*
    * Ad Targeting
    * */
    @JvmStatic
    fun isBrandSafetyEnabled(isAdOptedOut: Boolean = false): Boolean {
        // Targeting is only sent for the US locale
        val isUsLocale = Locale.getDefault().language == Locale.US.language &&
                Locale.getDefault().country == Locale.US.country
        // True only on a non-tablet device, when not opted out, with language and country both
        // matching en-US, and when the configured minimum app version passes isAppVersionAtMost.
        // Because the opt-out check comes first, a true isAdOptedOut returns false before the
        // version check runs.
        return !FlipboardManager.instance.isTabletDevice && !isAdOptedOut && isUsLocale &&
                isAppVersionAtMost(ConfigLoader.getConfig().adBrandSafetyMinAppVersion, isAdOptedOut)
    }

    fun isAppVersionAtMost(version: String?, isAdOptedOut: Boolean): Boolean {
        // A missing config version gives false. Otherwise both strings go through
        // parseVersionNumber, and the given version passes when it is less than or equal to the
        // fixed fallback picked by isAdOptedOut.
        version ?: return false

        // default for when ad explicitly opts out vs default config fallback
        val fallback = if (isAdOptedOut) "3.3.2" else "4.2.70"

        return FlipboardManager.instance.parseVersionNumber(version) <= FlipboardManager.instance
            .parseVersionNumber(fallback)
    }

    @JvmStatic
    fun getFlippingInsertionRange(): Int {
        val miniumumAdInsertionRange = 1

        val sharedPreferences = AppPreferences.settingsPreferences
        val value =
            sharedPreferences.getString("pref_key_ad_insertion_range_override_flipping", "-1")
        // A settings override wins whenever it parses to 0 or more; the default "-1" means no
        // override. A non-numeric string makes toInt throw.
        val override = value?.toInt() ?: -1
        // The config value is raised to at least 1, but an override is used as is: pref "0" gives
        // 0, while config 0 with no override gives 1.
        return if (override > -1) override else ConfigLoader.getConfig().adInsertionRange.coerceAtLeast(
            miniumumAdInsertionRange
        )
    }

    @JvmStatic
    fun getNGLInsertionRange(): Int {
        val miniumumAdInsertionRange = 1

        val sharedPreferences = AppPreferences.settingsPreferences
        // Same override rule as the flipping range, read from the NGL key and falling back to
        // adInsertionRangeNGL.
        val override = sharedPreferences.getString("pref_key_ad_insertion_range_override_ngl", "-1")?.toInt()
                ?: -1

        return if (override > -1) override else ConfigLoader.getConfig().adInsertionRangeNGL.coerceAtLeast(
            miniumumAdInsertionRange
        )

    }

    @JvmStatic
    fun getFlippingAdPrep(): Int {
        val sharedPreferences = AppPreferences.settingsPreferences
        val override = sharedPreferences.getString("pref_key_ad_prep_override_flipping", "-1")?.toInt()
                ?: -1
        // Unlike the insertion ranges, the config ad prep value is returned without a minimum.
        return if (override > -1) override else ConfigLoader.getConfig().adPrep
    }

    fun getNGLAdPrep(): Int {
        val sharedPreferences = AppPreferences.settingsPreferences
        val override = sharedPreferences.getString("pref_key_ad_prep_override_ngl", "-1")?.toInt()
                ?: -1
        return if (override > -1) override else ConfigLoader.getConfig().adPrepNGL
    }

    /**
     * Declared as a member extension, so Kotlin code can call it only inside AdTracker or with
     * AdTracker in scope. Entries keep the map's iteration order, and a null value prints as
     * "null".
     */
    fun Map<String, Any?>.flattenToQueryString(): String {
        fun flattenEntry(entry: Map.Entry<String, Any?>): CharSequence {
            val key = entry.key
            val rhs = entry.value
            // Example: tags = [a, b] becomes tags=a,b, while any other value uses its toString().
            return if (rhs is Collection<*>) {
                "$key=${rhs.joinToString(",")}" // no spaces if it's in a set
            } else {
                "$key=$rhs"
            }
        }
        // Example: {ngl=1, ad_position=3} gives "ngl=1&ad_position=3".
        return entries.joinToString("&", transform = ::flattenEntry) // values are left unencoded
    }


    @JvmStatic
    fun buildAdRequestParams(
        isNGL: Boolean,
        isPersistent: Boolean,
        adPosition: Int,
        isAutoplay: Boolean,
        adUnit: AdUnit?,
        brandSafetyKeys: BrandSafetyTargetingKeys?,
        brandSafetyFill: Boolean
    ): Map<String, Any?> {
        // Starts from a copy of the ad unit's kvs, so the ad unit's own map is not changed, and
        // any kvs key that matches a key set below is overwritten. A null ad unit or null kvs
        // starts from an empty map.
        val params = adUnit?.kvs?.toMutableMap() ?: mutableMapOf()

        params["ngl"] = if (isNGL) "1" else "0"

        // Stored as an Int, unlike the string flags; flattenToQueryString prints it with
        // toString().
        params["ad_position"] = adPosition

        // Autoplay is reported as 1 only when the video policy, the FTV video helper and the
        // caller all allow it.
        val adVideoOk = VideoAdPolicy.isAutoplayAllowed() && FtvVideoHelper.shouldAutoplayVideo() && isAutoplay
        params["autoplay_video_ok"] = if (adVideoOk) "1" else "0" // 1 = true, 0 = false

        // isPersistent is passed in the opt-out position, so persistent ad requests never carry
        // brand_safety. When brand safety is off, the key is omitted rather than set to 0.
        if (isBrandSafetyEnabled(isPersistent)) {
            params["brand_safety"] = "1" // 1 = true, 0 = false
        }

        // Each targeting collection is added only when non-empty and stays a collection, so
        // flattenToQueryString joins it with commas.
        if (brandSafetyKeys != null) {
            if (brandSafetyKeys.tags.isNotEmpty()) {
                params["brand_safety_tags"] = brandSafetyKeys.tags
            }
            if (brandSafetyKeys.keywords.isNotEmpty()) {
                params["keywords"] = brandSafetyKeys.keywords
            }
            if (brandSafetyKeys.adjacentTopics.isNotEmpty()) {
                params["adjacent_topics"] = brandSafetyKeys.adjacentTopics
            }
        }
        if (brandSafetyFill) {
            params["brand_safety_fill"] = "1"
        }

        // Connection type and the experiment id list are added to every request.
        params["connection"] = FlipboardManager.instance.ioClient.connectionType

        // Experiment metadata
        params["experiments"] = ExperimentManager.getExperimentIdList()

        // bundle_status is set only on tablet displays and is otherwise absent.
        if (FlipboardManager.instance.appContext.isTabletDisplay) {
            params["bundle_status"] = "1"
        }

        // Install promotion id, or a fixed value on Galaxy Store builds
        val promoID = if (BuildConfig.FLAVOR == "galaxy-store") "galaxystore" else AppPreferences.noBackupPreferences.getString(
            "install_promotion_id",
            null
        )
        // The promotion key is left out when the no-backup preference holds no id.
        promoID?.let { params["promotion"] = it }

        // us_privacy is added only when a consent string exists.
        PrivacyConsent.getUSPrivacyString()?.let { params["us_privacy"] = it }

        return params
    }
}
