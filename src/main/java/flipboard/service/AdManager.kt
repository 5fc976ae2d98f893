/*
 * Decides when a feed or briefing should fetch its next ad, fetches it, prepares special formats
 * and hands the result to the host through tryToPlaceAd. loadAd runs a chain of gates (fetch in
 * flight, placed index, canPlace, frequency cap, pacing, brand-safety keys) and builds an
 * Observable, either from a synthetic DFP redirect ad or from an ad query. subscribeAndPlace then
 * preloads MRAID ads, turns VAST and DFP persistent video ads into floaters, and stores the result
 * as pendingAd before offering it. The host owns the placed-ad map; this class only reads and
 * trims it through getPlacedAds. onAdShown must follow each placement, or the next loadAd only
 * re-offers the same pending ad.
 */
package flipboard.service

import android.os.Bundle
import android.view.View
import androidx.core.view.ViewCompat
import app.AppResources
import app.ads.video.AdSessionBase
import app.ads.video.AdSessionFlags
import app.experiments.RemoteFlags
import app.util.PositionUtil
import app.util.getString
import app.util.observeOnMainThread
import app.util.retryRequest
import app.events.AdSubscriber
import app.util.subscribeOnMainThread
import flipboard.activities.FlipboardActivity
import flipboard.gui.FloaterManager
import flipboard.gui.MraidAdView
import flipboard.gui.PersistentVideoAdView
import flipboard.gui.Toaster
import flipboard.gui.board.AdTracker
import flipboard.gui.board.destroyAdWebView
import flipboard.gui.board.BrandSafetyTargetingKeys
import flipboard.gui.section.item.ConstructedNativeAdView
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.util.CrashReporter
import flipboard.util.FlipUtil
import flipboard.util.NativeAdHelper
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableOnSubscribe
import io.reactivex.rxjava3.disposables.Disposable
import java.util.ArrayList
import java.util.HashMap
import java.util.LinkedHashSet
import java.util.TreeMap
import java.util.concurrent.TimeUnit

/**
 * adFrequencyCap of -1 means no cap. getPlacedAds must return the host's live position-keyed map,
 * because discardUnseenAds clears a view of it to remove entries.
 */
class AdManager constructor(
    private val activity: FlipboardActivity,
    private val briefing: Boolean,
    private val adFrequencyCap: Int = -1,
    private val adQueryConfig: AdSessionFlags,
    private val getPlacedAds: () -> TreeMap<Int, FLAdManager.AdHolder>,
    private val tryToPlaceAd: (FLAdManager.AdHolder) -> Unit
) {

    companion object {
        // flag to enable DFP persistent video ads for briefings
        val isBriefingDfpPersistentVideoEnabled: Boolean
            get() = ConfigSettingAccessor.getConfigSetting().enableBriefingDfpPersistentVideoAds

        /**
         * Reads only a remote flag, so VAST playback and this check turn on and off together.
         */
        fun isAdsEnabled(): Boolean {
            return RemoteFlags.isBriefingPersistentVideoAds()
        }

        // VAST ads play in the persistent video floater, gated like the rest of them
        fun isVastEnabled(): Boolean = isAdsEnabled()

        /**
         * Gated by a config setting, independent of the remote flag used by isAdsEnabled.
         */
        fun isDfpVideoEnabled(): Boolean = isBriefingDfpPersistentVideoEnabled

        /**
         * The stored timestamp is what isPersistentVideoAllowed compares against, so writing it
         * blocks persistent video for the configured interval.
         */
        fun markPersistentVideoSeen() {
            val editor = AppPreferences.settingsPreferences.edit()
            editor.putLong("last_persistent_video_ad_seen", System.currentTimeMillis())
            editor.apply()
        }

        /**
         * Without the key, getLong falls back to 0, so the next isPersistentVideoAllowed check
         * measures from the epoch and passes.
         */
        fun clearPersistentVideoSeen() {
            val editor = AppPreferences.settingsPreferences.edit()
            editor.remove("last_persistent_video_ad_seen")
            editor.apply()
        }

        /** Reports a persistent video ad that came on screen before its impression was logged. */
        fun logVisibleWithoutImpression() {
            FLAdManager.log.debug("Persistent video ad visible without a logged impression")
            FlipboardManager.instance.firebaseAnalytics.logEvent("persistent_video_ad_visible_without_impression", null)
        }
    }

    /**
     * Count of ads confirmed through onAdShown; it drives the ad position (adsShown + 1), the
     * pacing lookup and the frequency cap, and clearWebViewAds resets it to 0.
     */
    private var adsShown = 0
    /**
     * An ad that was delivered and offered but not yet shown; while set, loadAd re-offers it
     * instead of fetching.
     */
    private var pendingAd: FLAdManager.AdHolder? = null
    /**
     * Non-null while a fetch subscription is live; doFinally in subscribeAndPlace nulls it again.
     */
    private var adDisposable: Disposable? = null
    /**
     * Per-ad flag arrays, created lazily by getAdFlags and emptied by clearWebViewAds.
     */
    private val adFlags = HashMap<Ad, BooleanArray>()
    /**
     * Set false while a persistent video floater is prepared; enablePlacement, the DFP floater's
     * onSettled, clearWebViewAds or any non-floater ad set it back to true.
     */
    private var canPlace = true

    fun loadAd(
        section: Section,
        adQueryFeedId: String,
        itemCount: Int,
        adPos: Int,
        lastPlaced: Int,
        laidOutItems: Int,
        isTablet: Boolean,
        floatingViewCoordinator: FloaterManager,
        trapezeCallback: ((Boolean) -> BrandSafetyTargetingKeys?)?,
        isLoadMore: Boolean
    ) {
        // Fold devices never fetch ads through this path.
        if (FlipboardManager.instance.isSamsungFoldDevice) {
            return
        }

        // Don't fetch an ad if we're in the process of fetching.
        if (adDisposable != null) {
            return
        }

        // The host already holds an ad past the caller's last placed position, e.g. a placed key
        // of 12 with lastPlaced 8, so no new ad is needed yet.
        if (lastPlacedAdIndex > lastPlaced) {
            return
        }

        if (!canPlace) {
            return
        }

        if (hasReachedFrequencyCap) {
            return
        }

        // Re-offering the pending ad and returning keeps a second request from starting while one
        // result is still unplaced.
        pendingAd?.let {
            tryToPlaceAd(it)
            return
        }

        val sectionId = section.remoteId

        val adPrep = AdTracker.getNGLAdPrep()

        val adPacing = getAdPacing(sectionId)
        // An adPrep of -1 removes the wait. Otherwise the wait is pacing minus prep, clamped to
        // [0, pacing]: pacing 6 and prep 2 give 4, prep 9 gives 0, and prep -3 gives 9, which is
        // clamped to 6.
        val adjustedAdPacing = if (adPrep == -1) 0 else (adPacing - adPrep).coerceIn(0, adPacing)
        if (!briefing) {
            FLAdManager.log.debug("Ad prep = $adPrep, Ad pacing = $adPacing, items shown since last ad = $laidOutItems")
            // skip fetching until enough items have been shown since the last ad
            if (laidOutItems < adjustedAdPacing) {
                return
            }
        }

        var trapeze: BrandSafetyTargetingKeys? = null
        // With brand safety on, a missing callback or a null result abandons the fetch, so no
        // untargeted request is sent.
        if (AdTracker.isBrandSafetyEnabled(briefing)) {
            val trapezeKeys = trapezeCallback?.invoke(isLoadMore)
                ?: return
            trapeze = trapezeKeys
            FLAdManager.log.debug("Brand Safety tags ${trapezeKeys.tags}, Keywords: ${trapezeKeys.keywords}, Adjacent topics: ${trapezeKeys.adjacentTopics}")
        }

        // debugging
        if (AppPreferences.settingsPreferences.getBoolean("pref_key_enable_ad_fetch_toast", false)) {
            val toastText = if (briefing) {
                "Fetching next ad"
            } else {
                "Fetching next ad after $laidOutItems items since last ad, Ad Prep=$adPrep Ad Pacing=$adPacing"
            }
            Toaster.show(activity, toastText)
        }
        // debugging - END

        val startTime = System.currentTimeMillis()
        // A debug preference skips the ad query and sends a synthetic native dfp_redirect ad
        // straight to the network-ads flow, with pacing on both min fields.
        val observable = if (AppPreferences.settingsPreferences
                .getBoolean(
                    "pref_key_enable_dfp_direct_request",
                    false
                )
        ) {
            FLAdManager.log.debug("Requesting an Ad from DFP")
            val googleAd = Ad()
            googleAd.ad_type = "native"
            googleAd.sub_type = "dfp_redirect"
            val feedItem = FeedItem()
            feedItem.type = "dfp-redirect"
            googleAd.item = feedItem
            googleAd.min_items_before_shown = adPacing
            googleAd.min_pages_before_shown = adPacing

            NativeAdHelper.getNetworkAdsObservable(
                listOf(googleAd),
                itemCount,
                adPos,
                briefing,
                isPersistentVideoAllowed(),
                true,
                adQueryConfig,
                section,
                position = adsShown + 1,
                brandSafetyTargetingKeys = trapeze,
                preLoadOnly = isLoadMore
            )
        } else {
            FLAdManager.log.debug("Requesting an Ad from Flint")
            // One-based ordinal of the ad being requested, e.g. 3 after two ads have been shown.
            val position = adsShown + 1
            val persistentVideoAllowed = isPersistentVideoAllowed()

            AdApiManager.adQuery(
                adQueryFeedId,
                index = null,
                page = null,
                pageSize = 0,
                refreshReason = null,
                flcpmed = null,
                fillTimeMS = null,
                adChgTimeMin = null,
                dwellTimeSec = null,
                fidfa = null,
                fidfv = null,
                briefing = briefing,
                isPageViewURL = true,
                params = AdTracker.buildAdRequestParams(
                    true,
                    briefing,
                    position,
                    persistentVideoAllowed,
                    adUnit = section.meta.adHints?.let { NativeAdHelper.findDfpAdUnit(it) },
                    brandSafetyKeys = trapeze,
                    brandSafetyFill = isLoadMore
                ),
                persistentVideoAllowed = isPersistentVideoAllowed()
            )
                .retryRequest()
                .doOnNext {
                    // An empty result becomes an error. The stream then ends, doFinally clears
                    // adDisposable, and a later loadAd can try again.
                    if (it.ads.isNullOrEmpty()) {
                        throw RuntimeException("No ads in result object")
                    }
                }
                .map {
                    flintObject -> flintObject.ads
                }
                .flatMap {
                    // record how long each ad took to load
                    for (ad in it) {
                        // Measured from before the request, so the time includes any retries made
                        // by retryRequest.
                        ad.loadingTime = (System.currentTimeMillis() - startTime)
                    }

                    // the first ad that is not a DFP redirect decides which flow is used
                    val isFilePriceAd: Boolean = it.firstOrNull { ad -> ad.sub_type != "dfp_redirect" }?.flcpm != null

                    if (isFilePriceAd) {
                        NativeAdHelper.getSingleAdObservable(
                            it,
                            itemCount,
                            adPos,
                            isBriefing,
                            isPersistentVideoAllowed(),
                            true,
                            adQueryConfig,
                            section,
                            position = adsShown + 1,
                            brandSafetyTargetingKeys = trapeze,
                            doNotPreload = isLoadMore
                        )
                    } else {
                        NativeAdHelper.getNetworkAdsObservable(
                            it,
                            itemCount,
                            adPos,
                            isBriefing,
                            isPersistentVideoAllowed(),
                            true,
                            adQueryConfig,
                            section,
                            position = adsShown + 1,
                            brandSafetyTargetingKeys = trapeze,
                            preLoadOnly = isLoadMore
                        )
                    }
                }
        }

        subscribeAndPlace(observable, section, adPos, isTablet, floatingViewCoordinator)
    }

    /**
     * Defaults for adPos and isTablet let the brand-safety replacement path call this without a
     * feed position.
     */
    private fun subscribeAndPlace(
        observable: Observable<FLAdManager.AdHolder>,
        section: Section,
        adPos: Int = 0,
        isTablet: Boolean = false,
        floatingViewCoordinator: FloaterManager
    ) {
        // Pacing is read at subscription time from the current adsShown and later stamped onto the
        // delivered ad.
        val adPacing = getAdPacing(section.remoteId)
        val placement = observable.flatMap { adHolder ->
            val ad = adHolder.ad
            // Only valid standard ads whose item is MRAID take the preload branch; all others pass
            // through unchanged.
            if (ad.ad_type == "standard" && ad.item != null && ad.item.isMraidAd() && ad.isValid) {
                // Preload the MRAID ad before placing it.
                val observable =
                    Observable.create(ObservableOnSubscribe<FLAdManager.AdHolder> { emitter ->
                        val mraidAdView = MraidAdView(
                            activity,
                            if (!briefing) PositionUtil.maxAdHeightForPosition(adPos, activity) else null
                        )
                        // The holder is emitted only once the MRAID view reports it has loaded. If
                        // that never happens, the configured timeout errors the stream.
                        mraidAdView.onMraidViewLoaded = {
                            emitter.onNext(adHolder)
                            emitter.onComplete()
                        }
                        mraidAdView.setAd(ad.item)
                        // The view is attached before loading finishes, so the holder that is
                        // later placed carries the preloaded view.
                        adHolder.view = mraidAdView
                    })
                        .subscribeOnMainThread()
                        .timeout(
                            ConfigLoader.getConfig().briefingMraidAdsTimeoutSeconds.toLong(),
                            TimeUnit.SECONDS
                        )
                        .doOnError {
                            // On timeout or any other error, an UNPLACED event is sent unless the
                            // ad's impression was already logged.
                            trackImpression(ad, ad.impression_tracking_urls, FLAdManager.AdEvent.UNPLACED)
                            CrashReporter.reportException(it)
                        }

                return@flatMap observable
            } else {
                return@flatMap Observable.just(adHolder)
            }
        }.observeOnMainThread().flatMap { adHolder ->
            val feedItem = adHolder.ad.item
            val nativeAd = feedItem.dfpUnifiedNativeAd
            val referredItem = feedItem.refersTo
            val ad = adHolder.ad

            // VAST floaters are used only on phones. Clearing canPlace stops loadAd from fetching
            // while the floater is being set up.
            if (ad.isVast && isAdsEnabled() && !isTablet) {
                this.canPlace = false
                Observable.create(ObservableOnSubscribe<FLAdManager.AdHolder> { emitter ->
                    val persistentVideoAdView = PersistentVideoAdView(
                        activity,
                        if (briefing) AppResources.LayoutRes.persistent_video_ad_briefing else AppResources.LayoutRes.persistent_video_ad
                    ).apply {
                        // Passes this manager to the ad view.
                        bindAd(this@AdManager, section, ad, true)
                    }

                    adHolder.viewHolder = persistentVideoAdView
                    // Wait for the next layout.
                    if (ViewCompat.isLaidOut(persistentVideoAdView) && !persistentVideoAdView.isLayoutRequested) {
                        emitter.onNext(adHolder)
                        emitter.onComplete()
                    } else {
                        persistentVideoAdView.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                            override fun onLayoutChange(
                                view: View,
                                left: Int,
                                top: Int,
                                right: Int,
                                bottom: Int,
                                oldLeft: Int,
                                oldTop: Int,
                                oldRight: Int,
                                oldBottom: Int
                            ) {
                                // The listener removes itself so the holder is emitted only once.
                                view.removeOnLayoutChangeListener(this)
                                emitter.onNext(adHolder)
                                emitter.onComplete()
                            }
                        })
                    }

                    // The floater is added after the listener is registered, so a layout caused by
                    // adding it is not missed.
                    floatingViewCoordinator.addFloater(persistentVideoAdView, adHolder.ad.position)
                })
            } else if (adHolder.ad.isDfpPersistentVideo && referredItem != null && isBriefingDfpPersistentVideoEnabled && !isTablet) {
                this.canPlace = false
                Observable.create(ObservableOnSubscribe<FLAdManager.AdHolder> { emitter ->
                    val dfpPaddingVertical =
                        activity.resources.getDimensionPixelSize(AppResources.ResIds.dfp_persistent_video_ad_vertical_padding)
                    val layoutId = if (briefing) AppResources.LayoutRes.dfp_persistent_video_ad_briefing else AppResources.LayoutRes.dfp_persistent_video_ad
                    // Feeds cap the height by feed position; briefings leave it unbounded.
                    val maxHeight = if (briefing) null else PositionUtil.maxAdHeightForPosition(adPos, activity)

                    val persistentDfpAdView = ConstructedNativeAdView.Factory.create(
                        activity,
                        layoutId,
                        true,
                        maxHeight = maxHeight
                    )
                    val nativeAdView = persistentDfpAdView.createNativeAdView()

                    // Vertical padding from resources is applied only in feeds.
                    if (!briefing) {
                        nativeAdView.setPadding(
                            nativeAdView.paddingLeft,
                            dfpPaddingVertical,
                            nativeAdView.paddingRight,
                            dfpPaddingVertical
                        )
                    }

                    nativeAdView.setNativeAd(nativeAd)
                    persistentDfpAdView.setItem(feedItem)
                    persistentDfpAdView.setOnClickListener {
                        FLAdManager.logAdClick(
                            referredItem.clickValue,
                            referredItem.clickTrackingUrls,
                            referredItem.getFlintAd(),
                            true
                        )
                    }
                    // The impression is logged against the referred Flint ad, not the DFP wrapper,
                    // and only while the holder's own ad has no logged impression. trackImpression
                    // also checks the Flint ad's own flag.
                    persistentDfpAdView.onSessionBegun = {
                        // Only mark if we haven't seen it yet
                        if (!adHolder.ad.impressionLogged) {
                            markPersistentVideoSeen()
                            referredItem.getFlintAd()?.let {
                                trackImpression(
                                    it,
                                    it.impression_tracking_urls,
                                    FLAdManager.AdEvent.IMPRESSION,
                                    null,
                                    null
                                )
                            }
                        }
                    }
                    val floaterView = persistentDfpAdView.asFloater()
                    adHolder.viewHolder = floaterView

                    val view = floaterView.view
                    // Wait for the next layout.
                    if (ViewCompat.isLaidOut(view) && !view.isLayoutRequested) {
                        emitter.onNext(adHolder)
                        emitter.onComplete()
                    } else {
                        view.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                            override fun onLayoutChange(
                                v: View,
                                left: Int,
                                top: Int,
                                right: Int,
                                bottom: Int,
                                oldLeft: Int,
                                oldTop: Int,
                                oldRight: Int,
                                oldBottom: Int
                            ) {
                                v.removeOnLayoutChangeListener(this)
                                emitter.onNext(adHolder)
                                emitter.onComplete()
                            }
                        })
                    }

                    floatingViewCoordinator.addFloater(floaterView, adHolder.ad.position)
                    // Placement is re-enabled only after the floater coordinator reports the
                    // floater has settled.
                    floatingViewCoordinator.onSettled = {
                        enablePlacement()
                    }
                })
            } else {
                // A regular ad re-opens placement, even if an earlier floater had closed it.
                this.canPlace = true
                Observable.just(adHolder)
            }
        }.doOnNext { adHolder ->
            adHolder.ad.min_items_before_shown = adPacing
            adHolder.ad.min_pages_before_shown = adPacing
            // Stored as pending before the offer, so if the host does not place it now, the next
            // loadAd re-offers it.
            pendingAd = adHolder
            tryToPlaceAd(adHolder)
        }.doFinally {
            // Runs on completion, error or disposal, which re-opens loadAd for the next fetch.
            adDisposable = null
        }
        val subscriber = AdSubscriber<FLAdManager.AdHolder>()
        placement.subscribe(subscriber)
        // Kept so loadAd can see a fetch in flight and destroy can cancel it.
        adDisposable = subscriber
    }

    private fun isPersistentVideoAllowed(): Boolean {
        val sharedPreferences = AppPreferences.settingsPreferences
        // The debug override is read as a string in seconds, and "-1" means the config value is
        // used.
        val override = (sharedPreferences.getString("pref_key_persistent_video_ad_frequency_cap_override") ?: "-1").toInt()
        val cap = if (override != -1) {
            override.toLong()
        } else ConfigLoader.getConfig().showPersistentVideoTimeoutSeconds.toLong()
        // With a 1800 s cap and the last ad seen 600 s ago, 600000 ms is not above 1800000 ms, so
        // persistent video is not allowed. An ad that was never seen gives 0 and passes.
        return System.currentTimeMillis() - sharedPreferences.getLong(
            "last_persistent_video_ad_seen",
            0
        ) > cap * 1000
    }

    private val hasReachedFrequencyCap: Boolean
        get() = adFrequencyCap != -1 && adsShown >= adFrequencyCap

    fun destroy() {
        // Disposing the subscription triggers its doFinally, which clears adDisposable.
        clearWebViewAds()
        adDisposable?.dispose()
    }

    /**
     * Discard any unseen ads after position [pos].
     *
     * @return Positions of the discarded placed ads.
     */
    fun discardUnseenAds(pos: Int): Set<Int> {
        // Must run on the UI thread; the assertion checks this.
        FlipUtil.assertUiThread("AdManager:discardUnseenAds")
        val keys = LinkedHashSet<Int>()
        val adsToDiscard = ArrayList<FLAdManager.AdHolder>()
        // The pending ad is discarded as well, but it has no key in the returned set.
        pendingAd?.let { adsToDiscard.add(it) }
        pendingAd = null
        // The tail map is a view, exclusive of pos. With placed keys 4, 9 and 15 and pos 9, only
        // 15 is discarded, and clearing the view on the next lines removes it from the host's map.
        val unseenAds = getPlacedAds().tailMap(pos, false)
        unseenAds.forEach {
            keys.add(it.key)
            adsToDiscard.add(it.value)
            it.value.destroyAdWebView()
        }

        unseenAds.clear()

        for (adHolder in adsToDiscard) {
            // Each discarded ad gets an UNPLACED event, except those whose impression was already
            // logged.
            trackImpression(adHolder.ad, adHolder.ad.impression_tracking_urls, FLAdManager.AdEvent.UNPLACED)
        }

        return keys
    }

    /**
     * Returns the ad pacing for the given section.
     * @return ad pacing value
     */
    fun getAdPacing(sectionId: String): Int {
        // The result depends on adsShown, so pacing can change after each shown ad.
        return FLAdManager.lookupAdPacing(sectionId, adsShown, true, false)
    }

    val isBriefing: Boolean get() = briefing

    /**
     * Returns -1 when no ad has been placed.
     */
    val lastPlacedAdIndex: Int get() = getPlacedAds().lastEntry()?.key ?: -1

    /**
     * Return view indexes and AdHolders in the specified range of positions.
     */
    fun getPlacedAdsInRange(
        startIndex: Int,
        startInclusive: Boolean,
        endIndex: Int,
        endInclusive: Boolean
    ): Map<Int, FLAdManager.AdHolder> = getPlacedAds().subMap(startIndex, startInclusive, endIndex, endInclusive)

    /**
     * Single accessor to retrieve the BooleanArray of ad flags, created on first use.
     */
    fun getAdFlags(ad: Ad): BooleanArray {
        // Five flags, all false at first. The array is stored, so writes by callers persist for
        // that ad until clearWebViewAds.
        return adFlags[ad] ?: BooleanArray(5) { i -> false }.also { adFlags[ad] = it }
    }

    fun enablePlacement() {
        this.canPlace = true
    }

    fun onAdShown() {
        // Must follow each placement: it advances the cap and pacing count and frees loadAd to
        // fetch again.
        adsShown++
        pendingAd = null
    }

    /**
     * There are three outcomes: place the Flint backup ad, fill the slot with a no-ad if this was
     * already a retry, or simply re-open placement. adDisposable is nulled without disposing
     * anything, so a new subscription can start.
     */
    fun handleBrandSafetyDrop(adHolder: FLAdManager.AdHolder, section: Section, floatingViewCoordinator: FloaterManager) {
        pendingAd = null
        adDisposable = null
        var method = ""

        val ad = adHolder.ad
        adHolder.backupAd?.let {
            this.canPlace = false
            // place the backup Flint ad instead of the dropped one
            FLAdManager.log.debug("> Replacing it with the Flint backup Ad")

            method = "brand_safety_flint_ad"
            it.impressionReason = method
            val observable = NativeAdHelper.getNetworkAdsObservable(
                listOf(it),
                0,
                0,
                briefing,
                isPersistentVideoAllowed(),
                true,
                adQueryConfig,
                section,
                position = adsShown + 1
            )

            subscribeAndPlace(observable, section, floatingViewCoordinator = floatingViewCoordinator)
        } ?: if (ad.impressionReason == "brand_safety_retry") {
            this.canPlace = false
            FLAdManager.log.debug("> Replacing it with a no-ad, this is already a retry ad")
            method = "brand_safety_dropped"
            ad.impressionReason = method
            // The dropped ad is turned into a no-ad in place and sent through the normal flow, so
            // its slot is filled without content.
            ad.ad_type = "no-ad"
            ad.item = null

            val observable = NativeAdHelper.getNetworkAdsObservable(
                listOf(ad),
                0,
                0,
                briefing,
                isPersistentVideoAllowed(),
                true,
                adQueryConfig,
                section,
                position = adsShown + 1
            )

            subscribeAndPlace(observable, section, floatingViewCoordinator = floatingViewCoordinator)
        } else {
            // Nothing is requested here. method stays empty, and the next loadAd can fetch
            // normally.
            this.canPlace = true
        }

        // Logged for all three outcomes. In the retry case the item was already nulled, so
        // content_type is empty.
        val bundle = Bundle()
        bundle.putString("content", ad.sub_type)
        bundle.putString("content_type", ad.item?.type ?: "")
        bundle.putString("method", method)
        FlipboardManager.instance.firebaseAnalytics.logEvent("brand_safety_ad_dropped", bundle)
    }

    /**
     * Returns keys of WebView ads before the smaller of contentIndex and the last placed key,
     * never including the last placed ad itself. With keys 3, 8 and 14, a contentIndex of 20 gives
     * 3 and 8, and a contentIndex of 8 gives 3.
     */
    fun getWebViewAdKeys(contentIndex: Int): Set<Int> {
        val lastReplacedAdIndex = lastPlacedAdIndex
        if (lastReplacedAdIndex < 0) return emptySet()
        val candidates = if (contentIndex > lastReplacedAdIndex) {
            getPlacedAds().headMap(lastReplacedAdIndex, false)
        } else {
            getPlacedAds().headMap(contentIndex, false)
        }
        val keys = candidates.filterValues { it.ad.item.isAdWithWebView() }
        return if (keys.isEmpty()) emptySet() else keys.keys
    }

    fun clearWebViewAds() {
        // Resets counting, flags and placement, and destroys WebViews, but leaves the entries in
        // the host's map.
        adsShown = 0
        getPlacedAds().values.filter { it.ad.item.isAdWithWebView() }.forEach { recycledAd ->
            recycledAd.destroyAdWebView()
        }
        adFlags.clear()
        this.canPlace = true
    }

    fun trackImpression(
        ad: Ad,
        impressionTrackingUrls: List<String>?,
        event: FLAdManager.AdEvent,
        adSession: AdSessionBase? = null,
        view: View? = null
    ) {
        // Once an ad's impression is logged, later calls do nothing, including finishing the
        // session, which is posted to the main thread.
        if (!ad.impressionLogged) {
            FLAdManager.logImpression(ad.impressionValue, event, impressionTrackingUrls, briefing, ad, view)
            FlipboardManager.instance.runFunctionOnMainThread { adSession?.finishSession() }
        }
    }
}

/** [AdManager.isBriefing] in the call form. */
fun AdManager.isBriefing(): Boolean = isBriefing
