package flipboard.util

import android.util.Log
import app.ads.video.AdSessionFlags
import app.events.ValueHolder
import app.util.subscribeOnIo
import com.amazon.device.ads.AdError
import com.amazon.device.ads.DTBAdCallback
import com.amazon.device.ads.DTBAdRequest
import com.amazon.device.ads.DTBAdResponse
import com.amazon.device.ads.DTBAdSize
import flipboard.app.PrivacyConsent
import flipboard.gui.board.AdTracker
import flipboard.gui.board.BrandSafetyTargetingKeys
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.service.AdApiManager
import flipboard.service.AdManager2
import flipboard.service.AdUnitOverrides
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.VideoSettings
import io.reactivex.rxjava3.core.Observable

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
        isBrandSafe: Boolean,
        ngl: Boolean,
        videoAdAllowed: Boolean,
        flintAd: Ad?,
        targetingKeys: BrandSafetyTargetingKeys?,
        overrideDfpUnitId: Boolean,
        tamEnabled: Boolean,
        limitAdTracking: Observable<ValueHolder<String>>
    ): Observable<AdManager2.AdHolder> {
        return limitAdTracking.flatMap { limitAdTrackingHolder ->
            val log = AdManager2.log
            if (log.isEnabled) {
                Log.d(log.getTag(), "Ad position: $position, ad type: ${ad.ad_type}, ad item type: ${ad.item?.type} ")
            }
            ad.setPosition(position)
            if (isBrandSafetyRetry) {
                ad.impressionReason = "brand_safety_retry"
            }
            val adHolder = AdManager2.AdHolder(ad)
            // Ad hints on the feed item take precedence over those in the section metadata; with
            // neither, no ad unit is used and targeting starts empty.
            val adHints = feedItem?.adhints ?: section?.meta?.adHints
            val adUnit = if (adHints != null) getAdUnit(adHints) else null
            val adSizes = getAdSizes(width, height, adSessionFlags, isBrandSafe)
            // The ad unit's key-values are copied so the entries added below do not change the
            // unit's own map.
            val targeting: MutableMap<String, Any> = adUnit?.kvs?.toMutableMap() ?: mutableMapOf()
            targeting["ngl"] = if (ngl) "1" else "0"
            // The key is set only when the limit-ad-tracking source emitted a value; an empty
            // holder leaves it out.
            limitAdTrackingHolder.value?.let {
                targeting["limit_ad_tracking"] = it
            }
            targeting["ad_position"] = position
            val autoplayVideoOk = VideoSettings.isAutoplayEnabled() && VideoAutoplay.isAllowed() && videoAdAllowed
            var flintBidApplied = false
            targeting["autoplay_video_ok"] = if (autoplayVideoOk) "1" else "0"
            if (flintAd != null) {
                flintAd.flcpm?.let { flcpm ->
                    if (log.isEnabled) {
                        Log.d(log.getTag(), "flint header bidding: flcpm $flcpm ad_type ${flintAd.ad_type} sub_type ${flintAd.sub_type} ")
                    }
                    // Vast bids only count when the video may autoplay
                    if (!flintAd.isVast() || autoplayVideoOk) {
                        // A configured FLCPM override wins over the bid's own value, but only when
                        // a bid is present at all.
                        targeting["FLCPM"] = AdUnitOverrides.getFlcpmOverride() ?: flcpm
                        flintBidApplied = true
                    }
                }
                flintAd.flint_bidder?.let {
                    targeting["flint_bidder"] = it
                }
                flintAd.flint_ad_id?.let {
                    targeting["flint_ad_id"] = it
                }
            }
            if (AdTracker.isBrandSafetyEnabled(isBrandSafe)) {
                targeting["brand_safety"] = "1"
            }
            targetingKeys?.let {
                // Empty lists are skipped so no empty brand safety keys are sent.
                if (!it.brandSafetyTags.isEmpty()) {
                    targeting["brand_safety_tags"] = it.brandSafetyTags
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

            val adObservable: Observable<AdManager2.AdHolder> = when {
                ad.isFacebookAd() -> FacebookAdLoader.loadAd(adHolder, isBrandSafe)
                ad.ad_type == "standard" && ad.item.isMraidAdx() -> loadMraidAdxAd(adHolder, isBrandSafe, adSizes)
                ad.ad_type == "native" && ad.item.isNativeAdx() ->
                    loadNativeAdxAd(adHolder, isBrandSafe, width, height, null, targeting, false, null)
                // Reached only when a DFP unit can be found, either from the ad hints or from the
                // item itself.
                ad.ad_type == "native" && ad.item?.isDfpRedirect() == true && (adUnit != null || ad.item.dfp_unit_id != null) -> {
                    // With overriding on, the unit from the ad hints replaces the item's own
                    // dfp_unit_id in place on the shared ad.
                    if (overrideDfpUnitId && adUnit != null) {
                        adHolder.ad.item.dfp_unit_id = adUnit.unit_id
                    }
                    // Amazon TAM only bids on 300x250 slots
                    if (tamEnabled && adSizes.find { it.width == 300 && it.height == 250 } != null) {
                        // The time spent waiting for TAM is added to the ad's loadingTime, so
                        // loadingTime covers the bid round trip too.
                        val startTime = System.currentTimeMillis()
                        getTamParams().subscribeOnIo().flatMap { tamCustomTargetingKeyValues ->
                            ad.loadingTime = ad.loadingTime + (System.currentTimeMillis() - startTime)
                            // Combining TAM keys first with targeting second means any key present
                            // in both takes the value already built above, not the TAM one.
                            loadDfpRedirectAd(
                                adHolder, isBrandSafe, width, height, adSizes, tamCustomTargetingKeyValues + targeting,
                                adSessionFlags.value, if (flintBidApplied) flintAd else null, overrideDfpUnitId
                            )
                        }
                    } else {
                        loadDfpRedirectAd(
                            adHolder, isBrandSafe, width, height, adSizes, targeting,
                            adSessionFlags.value, if (flintBidApplied) flintAd else null, overrideDfpUnitId
                        )
                    }
                }
                ad.isValid() && !ad.isThirdPartyNetworkAd() -> {
                    // A vast ad is refused here when video ads are not allowed for this slot,
                    // failing the stream with an error.
                    if (ad.isVast() && !videoAdAllowed) {
                        Observable.error(IllegalArgumentException("Can't place a vast video ad because not enough time has past since last video ad watched time or not in first ad slot"))
                    } else {
                        // Ads that need no background loading are bound directly and emitted right
                        // away.
                        bindAdHolder(adHolder)
                        Observable.just(adHolder)
                    }
                }
                else -> Observable.error(IllegalArgumentException("Unknown ad type: " + ad.ad_type))
            }

            // With brandsafety set, the holder emitted downstream is the original adHolder, not
            // the loader's result, after the keys fetched for it are stored on it.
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
    private fun bindAdHolder(adHolder: AdManager2.AdHolder) {
        val ad = adHolder.ad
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
                ad.loadingTime = -1
            }
        }
    }

    /**
     * An [Observable] that emits parameters for use with Amazon ad targeting.
     */
    private fun getTamParams(): Observable<Map<String, Any>> {
        // Each subscription starts a new TAM request; the emitter always gets one value then
        // completes, on success or failure.
        return Observable.create { emitter ->
            val adRequester = DTBAdRequest()
            val usPrivacy = PrivacyConsent.getUSPrivacy()
            if (usPrivacy != null) {
                adRequester.putCustomTarget("us_privacy", usPrivacy)
            }

            // Only a 300x250 slot is requested, matching the size check made before TAM is called;
            // the slot id depends on whether this is the Boxer app.
            adRequester.setSizes(DTBAdSize(300, 250, if (FlipboardManager.instance.isBoxerApp) "YOUR_AMAZON_TAM_SLOT_UUID_ALT" else "YOUR_AMAZON_TAM_SLOT_UUID"))
            adRequester.loadAd(object : DTBAdCallback {
                override fun onFailure(adError: AdError) {
                    val log = AdManager2.log
                    if (log.isEnabled) {
                        Log.d(log.getTag(), "Amazon TAM request failed, error: " + adError.message)
                    }
                    // A failed TAM request still emits an empty map so the DFP redirect load goes
                    // ahead without Amazon keys instead of the whole ad failing.
                    emitter.onNext(emptyMap())
                    emitter.onComplete()
                }

                override fun onSuccess(adResponse: DTBAdResponse) {
                    val tamAdParams = adResponse.defaultDisplayAdsRequestCustomParams
                    val log = AdManager2.log
                    if (log.isEnabled) {
                        Log.d(log.getTag(), "Amazon TAM request loaded, custom parameters: " + tamAdParams.entries.joinToString { "${it.key}=${it.value}" })
                    }
                    emitter.onNext(tamAdParams)
                    emitter.onComplete()
                }
            })
        }
    }

}
