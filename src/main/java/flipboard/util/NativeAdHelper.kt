/*
 * Turns server-supplied Ad objects into Observables that emit a ready FLAdManager.AdHolder for a
 * feed slot. getSingleAdObservable, getNetworkAdsObservable and createRedirectObservable go
 * through loadAdObservable, which fetches the advertising id on the IO scheduler and then calls
 * loadAd on the main thread. loadAd builds the custom targeting map and picks a loader by ad type:
 * the Facebook helper, a Google Ad Manager banner, one unified native, custom-format and banner
 * AdLoader request, or a direct bind for ads that need no network load. Each loader callback
 * pushes its result into a serialized ReplaySubject, which the caller observes under a timeout
 * taken from config. Loaded ads are attached to FeedItems so renderers can reach the holder from
 * the item.
 */
package flipboard.util

import android.util.Log
import app.ads.video.AdSessionFlags
import app.events.ValueHolder
import app.experiments.ExperimentManager
import app.util.DisplayUtil
import app.util.isNotNullOrEmpty
import app.util.observeOnComputation
import app.util.observeOnIo
import app.util.observeOnMainThread
import app.util.subscribeOnIo
import com.amazon.device.ads.AdError
import com.amazon.device.ads.DTBAdCallback
import com.amazon.device.ads.DTBAdRequest
import com.amazon.device.ads.DTBAdResponse
import com.amazon.device.ads.DTBAdSize
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.VideoOptions
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.admanager.AdManagerAdView
import com.google.android.gms.ads.formats.AdManagerAdViewOptions
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.google.android.gms.ads.nativead.NativeCustomFormatAd
import flipboard.app.PrivacyConsent
import flipboard.gui.board.AdTracker
import flipboard.gui.board.BrandSafetyTargetingKeys
import flipboard.gui.section.item.DfpMraidAdView
import flipboard.model.Ad
import flipboard.model.AdHints
import flipboard.model.AdUnit
import flipboard.model.DfpAdSize
import flipboard.model.FeedItem
import flipboard.model.FeedItemRenderHints
import flipboard.model.Image
import flipboard.service.AdApiManager
import flipboard.service.FLAdManager
import flipboard.service.AdUnitOverrides
import flipboard.service.AppPreferences
import flipboard.service.ConfigLoader
import flipboard.service.ConfigSettingAccessor
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.VideoAdPolicy
import io.reactivex.rxjava3.subjects.Subject
import io.reactivex.rxjava3.subjects.ReplaySubject
import io.reactivex.rxjava3.core.Observable
import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * Has no fields. Every load creates its own callback subject and builders, so separate loads share
 * no state here; they share only the global config and preference objects they read.
 */
object NativeAdHelper {

    /**
     * Builds the custom targeting for [ad] and loads it with the loader that matches its type.
     * Brand safety keys referenced by the ad are attached to the resulting holder.
     */
    fun loadAd(
        position: Int,
        ad: Ad,
        isBrandSafetyRetry: Boolean,
        feedItem: FeedItem?,
        section: Section?,
        width: Int,
        height: Int,
        adSessionFlags: AdSessionFlags,
        isBrowsing: Boolean,
        ngl: Boolean,
        videoAdAllowed: Boolean,
        flintAd: Ad?,
        targetingKeys: BrandSafetyTargetingKeys?,
        overrideDfpUnitId: Boolean,
        tamEnabled: Boolean,
        limitAdTracking: Observable<ValueHolder<String?>>
    ): Observable<FLAdManager.AdHolder> {
        // Nothing starts until limitAdTracking emits. Because this is a flatMap, each value it
        // emits starts a full load of its own.
        return limitAdTracking.flatMap { limitAdTrackingHolder ->
            val log = FLAdManager.log
            if (log.isEnabled) {
                Log.d(FlipLog.tag, "Ad position: $position, ad type: ${ad.ad_type}, ad item type: ${ad.item?.type} ")
            }
            // The position is stored before any loader runs because loadDfpNativeAd reads
            // ad.position to choose among comma-separated override unit ids.
            ad.setPosition(position)
            if (isBrandSafetyRetry) {
                ad.impressionReason = "brand_safety_retry"
            }
            val adHolder = FLAdManager.AdHolder(ad)
            // Hints on the feed item win over hints on the section. With neither, adUnit is null,
            // the targeting map starts empty and the dfp_redirect branch below needs a dfp_unit_id
            // already on the item.
            val adHints = feedItem?.adhints ?: section?.meta?.adHints
            val adUnit = if (adHints != null) findDfpAdUnit(adHints) else null
            // The sizes are computed once because both the banner branch and the TAM 300x250 check
            // below read them.
            val adSizes = buildBannerSizes(width, height, adSessionFlags, isBrowsing)
            // The map is a new mutable copy, so the keys added below never change adUnit.kvs. They
            // overwrite any unit key with the same name.
            val targeting: MutableMap<String, Any> = adUnit?.kvs?.toMutableMap() ?: mutableMapOf()
            targeting["ngl"] = if (ngl) "1" else "0"
            // limit_ad_tracking is only sent when the holder carries a non-null value.
            limitAdTrackingHolder.value?.let {
                targeting["limit_ad_tracking"] = it
            }
            // Stored as an Int. buildAdRequest later sends it through toString, so position 3 goes
            // out as "3".
            targeting["ad_position"] = position
            // All three conditions must hold. The result is sent as autoplay_video_ok and also
            // decides whether a Vast Flint bid counts below.
            val autoplayVideoOk = VideoAdPolicy.isAutoplayAllowed() && FtvVideoHelper.shouldAutoplayVideo() && videoAdAllowed
            // Records whether FLCPM was written. Only then is flintAd passed on to
            // loadDfpNativeAd, which registers its template and may serve it on a failed load.
            var flintBidApplied = false
            targeting["autoplay_video_ok"] = if (autoplayVideoOk) "1" else "0"
            if (flintAd != null) {
                flintAd.flcpm?.let { flcpm ->
                    if (log.isEnabled) {
                        Log.d(FlipLog.tag, "flint header bidding: flcpm $flcpm ad_type ${flintAd.ad_type} sub_type ${flintAd.sub_type} ")
                    }
                    // Vast bids only count when the video may autoplay
                    if (!flintAd.isVast() || autoplayVideoOk) {
                        // A configured FLCPM override replaces the bid value. With no override and
                        // flcpm 2.5, the request carries FLCPM=2.5.
                        targeting["FLCPM"] = AdUnitOverrides.getFlcpmOverride() ?: flcpm
                        flintBidApplied = true
                    }
                }
                // flint_bidder and flint_ad_id are attached whenever present, even when the bid
                // itself was dropped for a non-autoplay Vast ad.
                flintAd.flint_bidder?.let {
                    targeting["flint_bidder"] = it
                }
                flintAd.flint_ad_id?.let {
                    targeting["flint_ad_id"] = it
                }
            }
            if (AdTracker.isBrandSafetyEnabled(isBrowsing)) {
                targeting["brand_safety"] = "1"
            }
            // Empty lists are skipped so no empty keys are sent. Non-empty lists go out later as
            // multi-value targeting of strings.
            targetingKeys?.let {
                if (!it.tags.isEmpty()) {
                    targeting["brand_safety_tags"] = it.tags
                }
                if (!it.keywords.isEmpty()) {
                    targeting["keywords"] = it.keywords
                }
                if (!it.adjacentTopics.isEmpty()) {
                    targeting["adjacent_topics"] = it.adjacentTopics
                }
            }
            if (isBrandSafetyRetry) {
                targeting["brand_safety_fill"] = "1"
            }

            // The branches are tested in order and the first match wins, so a Facebook ad never
            // reaches the DFP checks.
            val adObservable: Observable<FLAdManager.AdHolder> = when {
                ad.isFacebookAd() -> FacebookAdHelper.loadFacebookAd(adHolder, isBrowsing)
                // The sizes from buildBannerSizes are passed in. An empty list makes
                // loadDfpBannerAd fail at once with its IllegalStateException.
                ad.ad_type == "standard" && ad.item.isMraidAdx() -> loadDfpBannerAd(adHolder, isBrowsing, adSizes)
                // Native adx loads pass no banner sizes and no Flint ad. isBrandSafety is false,
                // so the GAM unit id override in loadDfpNativeAd is not applied on this path.
                ad.ad_type == "native" && ad.item.isNativeAdx() ->
                    loadDfpNativeAd(adHolder, isBrowsing, width, height, null, targeting, false, null)
                ad.ad_type == "native" && ad.item?.isDfpRedirect() == true && (adUnit != null || ad.item.dfp_unit_id != null) -> {
                    if (overrideDfpUnitId && adUnit != null) {
                        // overrideDfpUnitId is also passed on as isBrandSafety. It therefore both
                        // swaps in the hints unit here and lets loadDfpNativeAd apply the GAM
                        // override.
                        adHolder.ad.item.dfp_unit_id = adUnit.unit_id
                    }
                    // Amazon TAM only bids on 300x250 slots
                    if (tamEnabled && adSizes.find { it.width == 300 && it.height == 250 } != null) {
                        // TAM request time is added to ad.loadingTime before the native load
                        // starts. loadDfpNativeAd then adds its own elapsed time on top.
                        val startTime = System.currentTimeMillis()
                        // With Kotlin map plus, the right-hand map wins on a key clash, so app
                        // targeting overrides a TAM key of the same name. A failed TAM request
                        // emits an empty map, so the native load still runs without TAM keys.
                        getTamParams().subscribeOnIo().flatMap { tamCustomTargetingKeyValues ->
                            ad.loadingTime = ad.loadingTime + (System.currentTimeMillis() - startTime)
                            loadDfpNativeAd(
                                adHolder, isBrowsing, width, height, adSizes, tamCustomTargetingKeyValues + targeting,
                                adSessionFlags.fullscreenEnabled, if (flintBidApplied) flintAd else null, overrideDfpUnitId
                            )
                        }
                    } else {
                        loadDfpNativeAd(
                            adHolder, isBrowsing, width, height, adSizes, targeting,
                            adSessionFlags.fullscreenEnabled, if (flintBidApplied) flintAd else null, overrideDfpUnitId
                        )
                    }
                }
                // Ads that are valid and not from a third-party network are bound directly from
                // their payload, with no network load.
                ad.isValid() && !ad.isThirdPartyNetworkAd() -> {
                    if (ad.isVast() && !videoAdAllowed) {
                        // This error ends this ad's load. In getNetworkAdsObservable it moves the
                        // chain on to the next ad.
                        Observable.error(IllegalArgumentException("Can't place a vast video ad because not enough time has past since last video ad watched time or not in first ad slot"))
                    } else {
                        bindAdHolder(adHolder)
                        Observable.just(adHolder)
                    }
                }
                else -> Observable.error(IllegalArgumentException("Unknown ad type: " + ad.ad_type))
            }

            // When ad.brandsafety is non-blank, the load completes only after AdApiManager returns
            // keys, and those keys are stored on adHolder. A failed lookup fails the whole load.
            adObservable.flatMap { loadedHolder ->
                val brandsafety = ad.brandsafety
                if (!brandsafety.isNullOrBlank()) {
                    AdApiManager.getBrandSafetyKeys(brandsafety)
                        .doOnNext { adHolder.brandSafetyKeys = it }
                        .map { adHolder }
                } else {
                    Observable.just(loadedHolder)
                }
            }
        }
    }

    /**
     * A helper method to bind an already-created [Ad] to an [AdHolder] for later display
     * by a feed renderer.  This method assumes that the ad does not require background loading.
     */
    private fun bindAdHolder(adHolder: FLAdManager.AdHolder) {
        // Only the ad types listed below get extra handling. Every type ends in bindItemAdHolder.
        val ad = adHolder.ad
        // For branch, newsroom and inarticle ads, the holder's feedItem replaces the ad's item
        // when it is non-null; otherwise the item is kept.
        when (ad.ad_type) {
            "branch" ->
                if (adHolder.feedItem != null) {
                    ad.item = adHolder.feedItem
                }
            "newsroom", "inarticle" ->
                if (adHolder.feedItem != null) {
                    ad.item = adHolder.feedItem
                }
            "video" -> if (ad.isOutstreamAd && !AdUtil.isPrefOutstreamAutoplayOn()) {
                // An outstream video with the outstream autoplay preference off gets loadingTime
                // -1 instead of a measured time.
                ad.loadingTime = -1
            }
        }
        // This runs after the item swap above, so the holder is bound to the item that will
        // actually be shown.
        bindItemAdHolder(adHolder)
    }

    /**
     * An [Observable] that emits parameters for use with Amazon ad targeting.
     */
    private fun getTamParams(): Observable<Map<String, Any>> {
        // Observable.create runs its body on each subscription, so every subscriber triggers a new
        // TAM request. Both callbacks emit exactly one map and then complete; this observable
        // never errors.
        return Observable.create { emitter ->
            val adRequester = DTBAdRequest()
            // us_privacy is attached only when a consent string exists.
            val usPrivacy = PrivacyConsent.getUSPrivacyString()
            if (usPrivacy != null) {
                adRequester.putCustomTarget("us_privacy", usPrivacy)
            }

            // Only one 300x250 slot is requested. The slot id depends on isBoxerApp.
            adRequester.setSizes(DTBAdSize(300, 250, if (FlipboardManager.instance.isBoxerApp) "YOUR_AMAZON_TAM_SLOT_UUID_ALT" else "YOUR_AMAZON_TAM_SLOT_UUID"))
            adRequester.loadAd(object : DTBAdCallback {
                override fun onFailure(adError: AdError) {
                    val log = FLAdManager.log
                    if (log.isEnabled) {
                        Log.d(FlipLog.tag, "Amazon TAM request failed, error: " + adError.message)
                    }
                    // Emitting an empty map instead of an error lets the caller's flatMap go on
                    // with the DFP load.
                    emitter.onNext(emptyMap())
                    emitter.onComplete()
                }

                override fun onSuccess(adResponse: DTBAdResponse) {
                    val tamAdParams = adResponse.defaultDisplayAdsRequestCustomParams
                    val log = FLAdManager.log
                    if (log.isEnabled) {
                        Log.d(FlipLog.tag, "Amazon TAM request loaded, custom parameters: " + tamAdParams.entries.joinToString { "${it.key}=${it.value}" })
                    }
                    emitter.onNext(tamAdParams)
                    emitter.onComplete()
                }
            })
        }
    }

    /**
     * Loads a single slot from a list of ads. Any failure, including a timeout, becomes a holder
     * for the first list ad with ad_type set to no-ad. That Ad is changed in place, and an empty
     * list throws NoSuchElementException from first().
     */
    @JvmStatic
    fun getSingleAdObservable(ads: List<Ad>, width: Int, height: Int, isBrowsing: Boolean, isTrimmed: Boolean, trackImpression: Boolean, adQueryConfig: AdSessionFlags, section: Section? = null, item: FeedItem? = null, position: Int = -1, brandSafetyTargetingKeys: BrandSafetyTargetingKeys? = null, doNotPreload: Boolean = false): Observable<FLAdManager.AdHolder> {
        // Load the first dfp_redirect ad (or a no-ad placeholder), passing the first other ad along as the fallback.
        val realAd = ads.firstOrNull { it.sub_type != "dfp_redirect" }
        // When no dfp_redirect ad is present, a new Ad with ad_type no-ad is loaded in its place.
        val adFiller = ads.firstOrNull { it.sub_type == "dfp_redirect" } ?: Ad().apply { ad_type = "no-ad" }
        val amazonTamEnabled = isAmazonTamEnabled(isBrowsing)
        // realAd, the first ad that is not a dfp_redirect, is passed as fallbackAd.
        return loadAdObservable(adFiller, width, height, isBrowsing, isTrimmed, trackImpression, adQueryConfig, section, item, true, amazonTamEnabled, position, realAd, brandSafetyTargetingKeys, doNotPreload)
                .onErrorReturn { ads.first().apply { ad_type = "no-ad" }.run { FLAdManager.AdHolder(this) } }
                .observeOnComputation()
    }

    /**
     * Tries the ads in list order until one loads. ads[0] below means an empty list throws
     * IndexOutOfBoundsException when this is called.
     */
    @JvmStatic
    fun getNetworkAdsObservable(ads: List<Ad>, width: Int, height: Int, isBrowsing: Boolean, isTrimmed: Boolean, trackImpression: Boolean, adQueryConfig: AdSessionFlags, section: Section? = null, item: FeedItem? = null, position: Int = -1, brandSafetyTargetingKeys: BrandSafetyTargetingKeys? = null, preLoadOnly: Boolean = false): Observable<FLAdManager.AdHolder> {
        // When the config disables the Open Measurement SDK, verification scripts are removed from
        // every ad before any load starts.
        if (ConfigSettingAccessor.getConfigSetting().getDisableOpenMeasurementSDK()) {
            for (ad in ads) {
                ad.vendor_verification_scripts = null
                ad.opensdk_preembedded = false
            }
        }
        val amazonTamEnabled = isAmazonTamEnabled(isBrowsing)
        var observable: Observable<FLAdManager.AdHolder> = loadAdObservable(ads[0], width, height, isBrowsing, isTrimmed, trackImpression, adQueryConfig, section, item, true, amazonTamEnabled, position, brandSafetyTargetingKeys = brandSafetyTargetingKeys, doNotPreload = preLoadOnly)
        // Each later ad is chained with onErrorResumeNext in list order, so ads are tried one after another and
        // never in parallel.
        for (i in 1 until ads.size) {
            // With ads A, B and C, if A errors then B is subscribed; if B loads, C is never
            // requested.
            observable = observable.onErrorResumeNext {
                loadAdObservable(
                        ads[i],
                        width,
                        height,
                        isBrowsing,
                        isTrimmed,
                        trackImpression,
                        adQueryConfig,
                        section,
                        item,
                        allowFallback = true,
                        amazonTamEnabled = amazonTamEnabled,
                        position = position,
                        brandSafetyTargetingKeys = brandSafetyTargetingKeys,
                        doNotPreload = preLoadOnly
                )
            }
        }
        // If every ad failed, fall back to the first ad marked as no-ad.
        return observable
                .onErrorReturn { ads.first().apply { ad_type = "no-ad" }.run { FLAdManager.AdHolder(this) } }
                .observeOnComputation()
    }

    /**
     * Sends one AdLoader request that accepts whichever format the server returns: native, several
     * custom templates, and banner when sizes are given. Every registered listener feeds the same
     * adCallback, so the first format delivered becomes the result.
     */
    @JvmStatic
    fun loadDfpNativeAd(
            adHolder: FLAdManager.AdHolder,
            isBrowsing: Boolean,
            width: Int,
            height: Int,
            dfpAdSizes: List<DfpAdSize>? = null,
            targetingKeys: Map<String, Any>? = null,
            isStoryboardPromotedCollection: Boolean = false,
            flintAd: Ad? = null,
            isBrandSafety: Boolean = true
    ): Observable<FLAdManager.AdHolder> {
        val config = ConfigLoader.getConfig()
        // The minimum app version comes from the briefing or the feed config, depending on
        // isBrowsing.
        val minAppVersion = if (isBrowsing) {
            config.dfpMinAppVersionNativeBriefing
        } else {
            config.dfpMinAppVersionNative
        }

        if (!AdTracker.isAppVersionAtMost(minAppVersion, isBrowsing)) {
            // When the version check fails, the same sizes and targeting are loaded as a plain
            // banner instead.
            return loadDfpBannerAd(adHolder, isBrowsing, dfpAdSizes, targetingKeys)
        }

        val log = FLAdManager.log
        if (log.isEnabled) {
            Log.d(FlipLog.tag, "[ Loading DFP ad using native + banner unified request ... ]")
        }

        // ReplaySubject keeps a result that arrives before anyone subscribes. toSerialized makes
        // calls from the several listener objects sharing it thread-safe.
        val adCallback = ReplaySubject.create<FLAdManager.AdHolder>().toSerialized()
        // if we have a dfp gam unit id override, use that instead.
        if (isBrandSafety) {
            val dfpGamUnitIdOverride = AdUnitOverrides.getGamUnitIdOverride()
            if (dfpGamUnitIdOverride != null) {
                val parts = dfpGamUnitIdOverride.split(",")
                // The override is a comma list indexed by position. With "a,b,c", position 4 gives
                // index 1, so "b". Kotlin mod is non-negative for a positive divisor, so the
                // default position -1 gives index 2, so "c".
                adHolder.ad.item.dfp_unit_id = parts[adHolder.ad.position.mod(parts.size)]
            }
        }

        if (log.isEnabled) {
            Log.d(FlipLog.tag, "DFP request info: Unit ID: ${adHolder.ad.item.dfp_unit_id}, Banner ad sizes: ${dfpAdSizes?.joinToString { "\n${it.toString()}" }}")
        }

        // Build the request
        val builder = AdLoader.Builder(FlipboardManager.instance.appContext, adHolder.ad.item.dfp_unit_id)
        // Native video starts muted; see buildNativeAdOptions.
        builder.withNativeAdOptions(buildNativeAdOptions())

        // Add the non-customizable native ad template
        addNativeAdListener(builder, adHolder, adCallback)

        // Add the custom template
        val appVersionNativeCustomTemplate = if (isBrowsing) {
            config.dfpMinAppVersionNativeCustomTemplateBriefing
        } else {
            config.dfpMinAppVersionNativeCustomTemplate
        }
        if (AdTracker.isAppVersionAtMost(appVersionNativeCustomTemplate, isBrowsing)) {
            addNativeCustomTemplate(builder, adHolder, adCallback)
        }

        // Add the promoted storyboard template
        val appVersionStoryboard = config.dfpMinAppVersionPromotedStoryboardCustomTemplate
        // The storyboard template is always checked with the non-briefing version rules, whatever
        // isBrowsing is.
        if (AdTracker.isAppVersionAtMost(appVersionStoryboard, /* isBrowsing= */ false)) {
            addPromotedStoryboardTemplate(builder, adHolder, adCallback, width, height)
        }

        // Add the promoted collection template
        val appVersionPromotedCollection = config.dfpMinAppVersionPromotedCollectionCustomTemplate
        // The promoted collection template is registered only when the caller passes
        // isStoryboardPromotedCollection. loadAd passes adSessionFlags.fullscreenEnabled for it.
        if (isStoryboardPromotedCollection &&
                AdTracker.isAppVersionAtMost(appVersionPromotedCollection, isBrowsing)) {
            addPromotedCollectionTemplate(builder, adHolder, adCallback, width, height)
        }

        // Add the FSA template when a 1x1 size is requested
        val appVersionFSACustomTemplate = config.dfpMinAppVersionFSACustomTemplate
        // A 1x1 size exists only when buildBannerSizes saw clickEnabled and the 1x1 version check
        // passed.
        val fsaEligible = dfpAdSizes?.any { it.width == 1 && it.height == 1 } ?: false
        if (fsaEligible) {
            if (AdTracker.isAppVersionAtMost(appVersionFSACustomTemplate, isBrowsing)) {
                addFsaTemplate(builder, adHolder, adCallback)
            }
        }

        // Add the Flint ad template
        flintAd?.let { addFlintTemplate(builder, adCallback, it) }

        // Add the banner template
        dfpAdSizes?.let {
            // Without sizes no banner format is registered, and the request can return only native
            // or custom formats.
            addBannerSizes(builder, it, adHolder, adCallback, isBrowsing)
        }

        // This is used for calculating the loading time of the most recent ad request
        val startTime = System.currentTimeMillis()
        builder.withAdListener(object : AdListener() {
            override fun onAdLoaded() {
                val loadTime = System.currentTimeMillis() - startTime
                // On load, the elapsed time is added to the ad. A Flint ad, if present, gets the
                // same time and becomes backupAd.
                adHolder.ad.loadingTime += loadTime
                flintAd?.run {
                    this.loadingTime += loadTime
                    adHolder.backupAd = this
                }
            }

            override fun onAdFailedToLoad(adError: LoadAdError) {
                if (log.isEnabled) {
                    val code: Int = adError.code
                    Log.d(FlipLog.tag, "DFP ad request failed to load, error code ($code)")
                }
                adHolder.ad.loadingTime += (System.currentTimeMillis() - startTime)
                // The subject is completed or failed only while hasObservers() holds. A later callback
                // therefore cannot deliver a second result or error.
                if (adCallback.hasObservers()) {
                    if (flintAd != null) {
                        if (log.isEnabled) {
                            Log.d(FlipLog.tag, "We serve Flint ad instead")
                        }
                        // This shadows the outer holder. On failure the caller receives a new
                        // holder for the Flint ad in place of the DFP one.
                        val adHolder = FLAdManager.AdHolder(flintAd)
                        bindItemAdHolder(adHolder)
                        if (adError.code == 3) { // NO FILL
                            // With flcpm 1.2 the reason becomes "GAM_nofill_1.2".
                            flintAd.impressionReason = "GAM_nofill" + "_" + flintAd.flcpm
                        }
                        adCallback.onNext(adHolder)
                        adCallback.onComplete()
                    } else {
                        if (adCallback.hasObservers()) {
                            adCallback.onError(IOException("DFP ad request failed to load, error code (" + adError.code + ")"))
                        }
                    }
                }
            }

            override fun onAdOpened() {
            }

            override fun onAdClicked() {
                // The click is logged with the ad's own click value and tracking urls.
                adHolder.ad.run {
                    FLAdManager.logAdClick(click_value, click_tracking_urls, this, isBrowsing)
                }
            }
        })

        builder.build()
        builder.build().loadAd(
                buildAdRequest(targetingKeys)
        )

        // If adCallback emits nothing within the configured number of seconds, a TimeoutException
        // is reported and then passed down to the caller, where it triggers the fallbacks in the
        // public entry points.
        val timeoutSeconds = ConfigLoader.getConfig().dfpMraidAdsTimeoutSeconds
        return adCallback.timeout(timeoutSeconds.toLong(), TimeUnit.SECONDS).doOnError { throwable ->
            if (throwable is TimeoutException) {
                CrashReporter.reportException(throwable, "DFP request timed out after $timeoutSeconds seconds")
            }
        }
    }

    /**
     * The disable flag for briefing or for the feed is chosen by isBrowsing and then negated.
     */
    private fun isAmazonTamEnabled(isBrowsing: Boolean): Boolean {
        return if (isBrowsing) {
            !ConfigSettingAccessor.getConfigSetting().getDisableAmazonTAMBriefing()
        } else {
            !ConfigSettingAccessor.getConfigSetting().getDisableAmazonTAM()
        }
    }

    /**
     * Each subscription sends a new Amazon TAM request. The result is never an error; a failed
     * request gives an empty map.
     */
    @JvmStatic
    fun createTargetingObservable(): Observable<Map<String, Any>> {
        return getTamParams()
    }

    /**
     * Does nothing when the ad has no item. A group item keeps its place and every child points at
     * the holder. Video and MRAID items stay as they are. Any other item is wrapped in a native-ad
     * item built by createPromotedItem.
     */
    fun bindItemAdHolder(adHolder: FLAdManager.AdHolder) {
        adHolder.ad.item?.let { item ->
            item.adHolder = adHolder
            if (item.isGroup()) {
                item.items?.forEach { subItem -> subItem.adHolder = adHolder }
            } else if (!(item.isVideoAd() || item.isMraidAd() || item.isMraidAdx())) {
                adHolder.ad.item = createPromotedItem(item, adHolder)
            }
        }
    }

    /**
     * "_" and blank text both count as missing. For example, "  " gives null, while "Shop" is
     * returned unchanged.
     */
    fun sanitizeText(text: String): String? {
        return if (text == "_" || text.isBlank()) {
            null
        } else {
            text
        }
    }

    /**
     * Each add*Template helper registers one custom format id with a listener that feeds the
     * shared adCallback, plus the common click listener. The builder is returned for chaining.
     */
    private fun addFsaTemplate(builder: AdLoader.Builder, adHolder: FLAdManager.AdHolder, adCallback: Subject<FLAdManager.AdHolder>): AdLoader.Builder {
        builder.forCustomFormatAd("11865507",
                CustomTemplateFsaListener(adHolder, adCallback),
                CustomTemplateClickListener)
        return builder
    }

    /**
     * HeaderBiddingAdListener receives the Flint ad itself, not the DFP holder.
     */
    private fun addFlintTemplate(builder: AdLoader.Builder, adCallback: Subject<FLAdManager.AdHolder>, flintAd: Ad): AdLoader.Builder {
        builder.forCustomFormatAd("11863818",
                HeaderBiddingAdListener(flintAd, adCallback),
                CustomTemplateClickListener)
        return builder
    }

    private fun addNativeCustomTemplate(builder: AdLoader.Builder, adHolder: FLAdManager.AdHolder, adCallback: Subject<FLAdManager.AdHolder>): AdLoader.Builder {
        builder.forCustomFormatAd("11778778",
                CustomTemplateAdListener(adHolder, adCallback),
                CustomTemplateClickListener)
        return builder
    }

    /**
     * The promoted collection and storyboard listeners also get the slot width and height.
     */
    private fun addPromotedCollectionTemplate(builder: AdLoader.Builder, adHolder: FLAdManager.AdHolder, adCallback: Subject<FLAdManager.AdHolder>, width: Int, height: Int): AdLoader.Builder {
        builder.forCustomFormatAd("11863184",
                PromotedCollectionListener(adCallback, adHolder, width, height),
                CustomTemplateClickListener)
        return builder
    }

    private fun addPromotedStoryboardTemplate(builder: AdLoader.Builder, adHolder: FLAdManager.AdHolder, adCallback: Subject<FLAdManager.AdHolder>, width: Int, height: Int): AdLoader.Builder {
        builder.forCustomFormatAd("11917292",
                PromotedStoryboardListener(adCallback, adHolder, width, height),
                CustomTemplateClickListener)
        return builder
    }

    private fun addBannerSizes(builder: AdLoader.Builder, sizes: List<DfpAdSize>, adHolder: FLAdManager.AdHolder, adCallback: Subject<FLAdManager.AdHolder>, isBrowsing: Boolean): AdLoader.Builder {
        // One listener handles whichever banner size the server returns.
        val bannerAdViewListener = BannerAdViewListener(adHolder, isBrowsing, adCallback)

        // Every DfpAdSize becomes an AdSize with the same width and height, in list order.
        val adSizes = sizes.map { size ->
            AdSize(size.width, size.height)
        }.toTypedArray()

        builder.forAdManagerAdView(bannerAdViewListener, *adSizes)

        val options = AdManagerAdViewOptions.Builder().build()
        // Default view options are set along with the banner format.
        builder.withAdManagerAdViewOptions(options)
        return builder
    }

    private fun addNativeAdListener(builder: AdLoader.Builder, adHolder: FLAdManager.AdHolder, adCallback: Subject<FLAdManager.AdHolder>): AdLoader.Builder {
        // Registers the standard native format so a native response resolves the same adCallback.
        builder.forNativeAd(NativeAdLoadedListener(adHolder, adCallback))
        return builder
    }

    /**
     * Builds two items. The inner native-adx item holds the content, and the outer native-ad item
     * wraps it with id "ad-" plus the ad_id. Both point at the holder and at the NativeAd.
     */
    @JvmStatic
    fun buildNativeAdItem(ad: NativeAd, adHolder: FLAdManager.AdHolder): FeedItem {
        val refersTo = FeedItem().apply {
            // The synthetic id comes from the NativeAd's hashCode.
            id = "synthetic-dfp-native-ad-" + ad.hashCode()
            type = "native-adx"
            dfpUnifiedNativeAd = ad
            // Each text asset goes through sanitizeText, so "_" or blank assets become null.
            title = ad.headline?.let { sanitizeText(it) }
            strippedExcerptText = ad.body?.let { sanitizeText(it) }
            authorDisplayName = ad.advertiser?.let { sanitizeText(it) }
            callToActionText = ad.callToAction?.let { sanitizeText(it) }
            // Only the first image is used, and only when it has a uri. Its size comes from the
            // drawable, or 0 when there is no drawable.
            ad.images.firstOrNull()?.let { image ->
                image.uri?.let { uri ->
                    this.image = Image(originalURL = uri.toString()).apply {
                        drawable = image.drawable
                        original_width = image.drawable?.intrinsicWidth ?: 0
                        original_height = image.drawable?.intrinsicHeight ?: 0
                    }
                }
            }
            this.adHolder = adHolder
        }

        return FeedItem().apply {
            type = "native-ad"
            this.refersTo = refersTo
            id = "ad-" + adHolder.ad.ad_id
            dfpUnifiedNativeAd = ad
            this.adHolder = adHolder
        }
    }

    /**
     * Same two-level shape as buildNativeAdItem, but every value is read from named custom-format
     * assets.
     */
    @JvmStatic
    fun buildCustomFormatItem(ad: NativeCustomFormatAd, adHolder: FLAdManager.AdHolder): FeedItem {
        val refersTo = FeedItem().apply {
            id = "synthetic-dfp-native-ad-" + ad.hashCode()
            type = "native-adx"
            dfpNativeCustomTemplateAd = ad
            title = ad.getText("headline")?.toString()?.let { sanitizeText(it) }
            strippedExcerptText = ad.getText("body")?.toString()?.let { sanitizeText(it) }
            authorDisplayName = ad.getText("advertiser")?.toString()?.let { sanitizeText(it) }
            callToActionText = ad.getText("call_to_action")?.toString()?.let { sanitizeText(it) }
            // click_url is copied as-is, without sanitizeText.
            this.sourceURL = ad.getText("click_url")?.toString()
            // The flag is true only when the asset text is exactly "1"; a missing asset gives
            // false.
            this.isBrandSafetyAd = ad.getText("brand_safety")?.toString() == "1"
            ad.getImage("image")?.let { image ->
                this.image = Image(originalURL = "${image.uri}").apply {
                    drawable = image.drawable
                    original_width = image.drawable?.intrinsicWidth ?: 0
                    original_height = image.drawable?.intrinsicHeight ?: 0
                }
            }
            // The logo gets only a url and drawable, with no size.
            ad.getImage("logo")?.let { image ->
                this.authorImage = Image(originalURL = "${image.uri}").apply {
                    drawable = image.drawable
                }
            }
            this.adHolder = adHolder
        }

        return FeedItem().apply {
            type = "native-ad"
            this.refersTo = refersTo
            id = "ad-" + adHolder.ad.ad_id
            dfpNativeCustomTemplateAd = ad
            this.adHolder = adHolder
        }
    }

    @JvmStatic
    private fun createPromotedItem(item: FeedItem, adHolder: FLAdManager.AdHolder): FeedItem {
        item.hideCaretIcon = true
        return FeedItem().apply {
            this.type = "native-ad"
            this.refersTo = item
            this.id = item.id
            this.adHolder = adHolder
            dfpNativeCustomTemplateAd = item.dfpNativeCustomTemplateAd
        }
    }

    @JvmStatic
    fun findDfpAdUnit(adHints: AdHints): AdUnit? {
        return adHints.units.firstOrNull { it.type == "dfp" && it.unit_id != null }
    }

    /**
     * Base keys are added first and the caller's targetingKeys are merged over them, so a caller
     * key such as "connection" replaces the value set here.
     */
    private fun buildAdRequest(targetingKeys: Map<String, Any>?): AdManagerAdRequest {
        val builder = AdManagerAdRequest.Builder()

        val keyValues = mutableMapOf<String, Any>()
        keyValues["connection"] = FlipboardManager.instance.ioClient.connectionType

        val experiments = ExperimentManager.getExperimentIdList()
        keyValues["experiments"] = experiments

        if (DisplayUtil.hasAppBundle(FlipboardManager.instance.appContext)) {
            keyValues["bundle_status"] = "1"
        }

        // The promotion key comes from the no-backup install_promotion_id preference unless
        // isGalaxyStore is true. A null preference leaves the key out.
        val isGalaxyStore = "play-store" == "galaxy-store"
        val promotion = if (isGalaxyStore) {
            "galaxystore"
        } else {
            AppPreferences.noBackupPreferences.getString("install_promotion_id", null)
        }

        promotion?.let {
            keyValues["promotion"] = it
        }

        PrivacyConsent.getUSPrivacyString()?.let { keyValues["us_privacy"] = it }

        targetingKeys?.let { keyValues.putAll(it) }

        // Sent as "1" or "0". The same location lookup is passed to setLocation below.
        val hasLocation = if (LocationHelper.getLastLocation() != null) "1" else "0"
        keyValues["has_location"] = hasLocation

        // Collections are sent as multi-value lists of strings, and every other value is sent
        // through toString. An experiment id list therefore becomes a list of id strings.
        for ((key, value) in keyValues) {
            when (value) {
                is Collection<*> -> builder.addCustomTargeting(key, value.map { it.toString() })
                else -> builder.addCustomTargeting(key, value.toString())
            }
        }

        (keyValues["udid"] as? String)?.let { builder.setPublisherProvidedId(it) }

        val log = FLAdManager.log
        if (log.isEnabled) {
            Log.d(FlipLog.tag, "DFP request info: Targeting key/values: ${keyValues.entries.joinToString { "\n${it.key}=${it.value}" }}")
        }

        builder.setLocation(LocationHelper.getLastLocation())

        return builder.build()
    }

    @JvmStatic
    fun buildBannerSizes(width: Int, height: Int, adQueryConfig: AdSessionFlags, isBrowsing: Boolean): List<DfpAdSize> {
        val config = ConfigLoader.getConfig()
        val appVersions = if (isBrowsing) {
            config.dfpMinAppVersionBannerBriefing
        } else {
            config.dfpMinAppVersionBanner
        }
        return mutableListOf<DfpAdSize>().apply {
            if (adQueryConfig.videoEnabled && (width > 300) && (height > 250) && AdTracker.isAppVersionAtMost(appVersions["300x250"], isBrowsing)) {
                add(DfpAdSize(250, 300))
            }
            if (adQueryConfig.audioEnabled && (width > 300) && (height > 600) && AdTracker.isAppVersionAtMost(appVersions["300x600"], isBrowsing)) {
                add(DfpAdSize(600, 300))
            }
            // 1x1 needs only clickEnabled and its version key, with no size check. This is the
            // size that makes loadDfpNativeAd register the FSA template.
            if (adQueryConfig.clickEnabled) {
                if (AdTracker.isAppVersionAtMost(appVersions["1x1"], isBrowsing)) {
                    add(DfpAdSize(1, 1))
                }
            }
        }
    }

    private fun buildNativeAdOptions(): NativeAdOptions {
        return NativeAdOptions.Builder().apply {
            setVideoOptions(
                    VideoOptions.Builder().apply {
                        setStartMuted(true)
                    }.build()
            )
        }.build()
    }

    /**
     * Copies presenter, advertiser and profile assets onto an existing item and returns the same
     * item. Asset names are looked up exactly as written.
     */
    fun setCustomFormatFields(item: FeedItem, ad: NativeCustomFormatAd): FeedItem {
        val presentedBy = ad.getText("PresentedBy")?.toString()?.let { sanitizeText(it) }
        val logo = ad.getImage("logo")
        val advertiserName = ad.getText("advertisername")?.toString()?.let { sanitizeText(it) }
        val profileId = ad.getText("ProfileID")?.toString()?.let { sanitizeText(it) }
        val brandSafety = ad.getText("brand_safety")?.toString() == "1"
        item.dfpNativeCustomTemplateAd = ad
        item.advertiserName = advertiserName
        item.presentedBy = presentedBy
        item.authorUsername = profileId
        item.isBrandSafetyAd = brandSafety
        with(item) {
            // A logo sets headerImage on the item's groupRenderHints. Existing hints are kept and
            // only headerImage changes; missing hints are created.
            logo?.let {
                groupRenderHints = run {
                    val hints = groupRenderHints ?: FeedItemRenderHints()
                    return@run hints.apply {
                        headerImage = Image(originalURL = "${it.uri}")
                    }
                }
            }
        }
        return item
    }

    /**
     * All three public entry points go through here. Nothing runs until subscription, and the let
     * hands the advertising-id observable itself to loadAd.
     */
    private fun loadAdObservable(
            ad: Ad,
            width: Int,
            height: Int,
            isBrowsing: Boolean,
            isTrimmed: Boolean,
            trackImpression: Boolean,
            adQueryConfig: AdSessionFlags = AdSessionFlags(),
            section: Section? = null,
            item: FeedItem? = null,
            allowFallback: Boolean = true,
            amazonTamEnabled: Boolean = false,
            position: Int = -1,
            fallbackAd: Ad? = null,
            brandSafetyTargetingKeys: BrandSafetyTargetingKeys? = null,
            doNotPreload: Boolean = false
    ): Observable<FLAdManager.AdHolder> {
        // The advertising id is fetched on the IO scheduler, and the result then moves to the main
        // thread, where loadAd starts the load.
        return Observable.just(0)
                .observeOnIo()
                .map(AdvertisingIdFetcher)
                .observeOnMainThread()
                .let { loadAd(position, ad, doNotPreload, item, section, width, height, adQueryConfig, isBrowsing, trackImpression, isTrimmed, fallbackAd, brandSafetyTargetingKeys, allowFallback, amazonTamEnabled, it) }
    }

    /**
     * Builds a native dfp_redirect Ad with the given unit id and loads it with default session
     * flags and allowFallback set to false.
     */
    fun createRedirectObservable(section: Section?, dfpUnitId: String, width: Int, height: Int): Observable<FLAdManager.AdHolder> {
        val redirectAd = Ad().also { ad ->
            ad.ad_type = "native"
            ad.sub_type = "dfp_redirect"
            ad.item = FeedItem("dfp-redirect").also {
                it.dfp_unit_id = dfpUnitId
            }
        }

        return loadAdObservable(redirectAd, width, height, false, true, false, AdSessionFlags(), section, allowFallback = false, doNotPreload = false)
    }

    /**
     * Copies sponsor assets onto item and returns it. The two flags are true only when the
     * sanitized text is exactly "1". The logo uris are stored as-is and may be null.
     */
    fun setSponsorFields(item: FeedItem, ad: NativeCustomFormatAd): FeedItem {
        val presentedBy = ad.getText("Presentedby")?.toString()?.let { sanitizeText(it) }
        val url = ad.getText("SponsorURL")?.toString()?.let { sanitizeText(it) }
        val name = ad.getText("SponsorName")?.toString()?.let { sanitizeText(it) }
        val logoImage = ad.getImage("Logo")?.uri
        val logoImageLightMode = ad.getImage("logolightmode")?.uri
        val isSponsoredByBrand = ad.getText("Sponsored")?.toString()?.let { sanitizeText(it) } == "1"
        val isSponsorUrlClickout = ad.getText("Sponsorurlclickout")?.toString()?.let { sanitizeText(it) } == "1"
        item.dfpNativeCustomTemplateAd = ad
        item.sponsoredBy = name
        item.presentedBy = presentedBy
        item.sponsorUrl = url
        item.sponsoredItemLogoImageUrlDarkMode = logoImage
        item.sponsoredItemLogoImageUrlLightMode = logoImageLightMode
        item.isSponsoredByBrand = isSponsoredByBrand
        item.sponsoredUrlClickout = isSponsorUrlClickout
        return item
    }

    /**
     * Loads one AdManagerAdView and emits the holder with a DfpMraidAdView attached. An empty size
     * list fails at once and never contacts the network.
     */
    @JvmStatic
    fun loadDfpBannerAd(
            adHolder: FLAdManager.AdHolder,
            isBrowsing: Boolean,
            dfpAdSizes: List<DfpAdSize>? = null,
            targetingKeys: Map<String, Any>? = null
    ): Observable<FLAdManager.AdHolder> {
        // Leaves a breadcrumb so crash reports show that a banner load was underway.
        FlipboardManager.instance.crashInfo.breadcrumbs.add("NativeAdHelper:handleDfpMraidAd")
        val log = FLAdManager.log
        if (log.isEnabled) {
            Log.d(FlipLog.tag, "[ Loading DFP banner ad... ]")
        }

        // if we have a dfp gam unit id override, use that instead.
        val dfpGamUnitIdOverride = AdUnitOverrides.getGamUnitIdOverride()
        if (dfpGamUnitIdOverride != null) {
            // Here the override string is used whole; it is not split on commas by position as in
            // loadDfpNativeAd.
            adHolder.ad.item.dfp_unit_id = dfpGamUnitIdOverride
        }
        if (log.isEnabled) {
            Log.d(FlipLog.tag, "DFP request info: Unit ID: ${adHolder.ad.item.dfp_unit_id}, Banner ad sizes: ${dfpAdSizes?.joinToString { "\n${it.toString()}" }}")
        }

        val adCallback = ReplaySubject.create<FLAdManager.AdHolder>().toSerialized()
        // Both null and empty size lists take the error branch below.
        if (dfpAdSizes.isNotNullOrEmpty) {
            val adView = AdManagerAdView(FlipboardManager.instance.appContext)
            adView.setAdUnitId(adHolder.ad.item.dfp_unit_id)
            dfpAdSizes?.let {
                adView.setAdSizes(*it.map { dfpAdSize -> AdSize(dfpAdSize.width, dfpAdSize.height) }.toTypedArray())
            }

            val startTime = System.currentTimeMillis()
            adView.setAdListener(object : AdListener() {
                override fun onAdLoaded() {
                    if (log.isEnabled) {
                        Log.d(FlipLog.tag, "DFP banner ad loaded, ad size: " + adView.adSize)
                    }

                    adHolder.ad.loadingTime += (System.currentTimeMillis() - startTime)
                    // An empty string is stored when there is no response info or adapter class
                    // name.
                    adHolder.ad.mediationAdapterClassName = adView.responseInfo?.mediationAdapterClassName ?: ""
                    adHolder.ad.item.apply {
                        // The item records the size that was actually served, not the sizes that
                        // were requested.
                        dfp_ad_sizes = listOf(DfpAdSize(height = adView.adSize.height, width = adView.adSize.width))
                    }
                    // The ad is switched to standard and mraid-adx before bindItemAdHolder runs.
                    adHolder.ad.ad_type = "standard"
                    adHolder.ad.item.type = "mraid-adx"

                    val view = DfpMraidAdView(FlipboardManager.instance.appContext)
                    view.fromBriefing = isBrowsing
                    view.publisherAdView = adView
                    view.bindItem(null, adHolder.ad.item)
                    // The view already holds the loaded AdManagerAdView, so renderers can show it
                    // without loading again.
                    adHolder.view = view
                    bindItemAdHolder(adHolder)

                    adCallback.onNext(adHolder)
                    adCallback.onComplete()
                }

                override fun onAdFailedToLoad(adError: LoadAdError) {
                    if (log.isEnabled) {
                        Log.d(FlipLog.tag, "DFP banner ad failed to load (${adError.code})")
                    }
                    adHolder.ad.loadingTime += (System.currentTimeMillis() - startTime)
                    // The error is pushed only while an observer is subscribed. Otherwise a later
                    // subscriber gets nothing from this callback and fails through the timeout
                    // instead.
                    if (adCallback.hasObservers()) {
                        adCallback.onError(IOException("DFP Ad failed to load, error code " + adError.code))
                    }
                }

                override fun onAdClicked() {
                    super.onAdClicked()
                    // Clicks on an ad with no item are not logged.
                    val item = adHolder.ad.item ?: return
                    FLAdManager.logAdClick(item.clickValue, item.clickTrackingUrls, item.getFlintAd(), isBrowsing)
                }
            })

            adView.loadAd(
                    buildAdRequest(targetingKeys)
            )
        } else {
            val error = IllegalStateException("device is not big enough to render any of our supported DFP banner ad size or this version is not supported")
            CrashReporter.reportException(error)
            // The ReplaySubject keeps this error, so the subscriber still receives it even though
            // it comes before the return.
            adCallback.onError(error)
        }

        val timeoutSeconds = ConfigLoader.getConfig().dfpMraidAdsTimeoutSeconds
        // The timeout works the same way as in loadDfpNativeAd. A load with no emission in time
        // fails with a reported TimeoutException.
        return adCallback.timeout(timeoutSeconds.toLong(), TimeUnit.SECONDS).doOnError { throwable ->
            if (throwable is TimeoutException) {
                CrashReporter.reportException(throwable, "DFP request timed out after $timeoutSeconds seconds")
            }
        }
    }
}
