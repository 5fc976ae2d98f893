/*
 * Decides whether a pre-roll video ad should be fetched for a feed item and, if so, returns a
 * Maybe that queries the ad API and turns the first ad into an IMA ad tag Uri. A fallback Uri is
 * built without an ad when the query fails. Module-level state links the calls: onAdEvent records
 * when an ad started and marks one as playing, the foreground listener and onVideoChanged clear
 * that mark, and an in-flight query blocks new ones until it finishes. tryToLoadAd tests its
 * conditions in a fixed order, and the first one that matches decides the result.
 */
package flipboard.service

import android.net.Uri
import android.util.Log
import app.util.ActivityTracker.ActivityEvent
import app.util.ActivityTracker
import app.events.AdSubscriber
import app.util.observeOnMainThread
import app.util.subscribeOnIo
import com.google.ads.interactivemedia.v3.api.AdEvent
import flipboard.gui.board.AdTracker
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.model.FlintObject
import flipboard.util.FlipLog
import flipboard.util.CrashReporter
import flipboard.util.NativeAdHelper
import flipboard.util.PrerollAdHelper
import flipboard.util.FlipboardTvHelper
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.MaybeEmitter
import io.reactivex.rxjava3.core.MaybeOnSubscribe
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.Action
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.functions.Function
import io.reactivex.rxjava3.internal.operators.maybe.MaybeCreate
import java.util.concurrent.TimeUnit

object PrerollAdManager {
    private val logger = FlipLog.getOrCreateLogger("preroll_video_ad_manager")
    /**
     * Set once a returned Maybe is subscribed and cleared in doFinally; while it is non-null,
     * tryToLoadAd returns empty.
     */
    private var pendingAdRequest: Disposable? = null
    /**
     * Time in milliseconds of the last STARTED ad event; stays 0 until the first one.
     */
    private var lastAdShownMillis: Long = 0
    /**
     * True from an ad's STARTED event until the app is foregrounded or onVideoChanged clears it;
     * while it is false, pacing and the random roll are skipped.
     */
    private var adPlaying = false
    /**
     * Overwritten by every onAdEvent call and consumed by onVideoChanged.
     */
    private var guaranteedAdNext = false
    /**
     * Keeps the foreground subscription to one, however often subscribeToForeground is called.
     */
    private var foregroundSubscribed = false

    fun subscribeToForeground() {
        if (foregroundSubscribed) return
        // The subscription is never disposed, so ForegroundListener keeps receiving every activity
        // event for the life of the process.
        ActivityTracker.eventObservable.doOnNext(ForegroundListener).subscribe()
        foregroundSubscribed = true
    }

    fun onAdEvent(adEvent: AdEvent, usePlaceholder: Boolean) {
        // Every event overwrites the flag, so only the latest event's usePlaceholder value counts.
        this.guaranteedAdNext = usePlaceholder
        if (adEvent.type != AdEvent.AdEventType.AD_PROGRESS) {
            // AD_PROGRESS events are not logged
            if (logger.isEnabled) {
                // The tag is just FlipLog.tag for the main logger; other loggers get their name
                // appended after a colon, and the same pattern recurs at every log call below.
                val logTag = if (logger === FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + logger.name
                Log.d(logTag, "ad event: " + adEvent.type.name)
            }
            val adData = adEvent.adData
            if (adData != null) {
                if (logger.isEnabled) {
                    val logTag = if (logger === FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + logger.name
                    Log.d(logTag, "ad event log: " + adData)
                }
            }
        }
        // Only STARTED updates pacing state; the time recorded here feeds the frequency cap in
        // tryToLoadAd.
        if (adEvent.type == AdEvent.AdEventType.STARTED) {
            lastAdShownMillis = System.currentTimeMillis()
            adPlaying = true
        }
    }

    fun onVideoChanged() {
        // When the last ad event asked for a placeholder, clearing adPlaying sends the next
        // tryToLoadAd into the fetch branch that skips pacing and the random roll.
        if (guaranteedAdNext) {
            guaranteedAdNext = false
            adPlaying = false
            if (logger.isEnabled) {
                val logTag = if (logger === FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + logger.name
                Log.d(logTag, "video changed while playing ad, next video will have guaranteed ad")
            }
        }
    }

    /**
     * Returns Maybe.empty whenever a check rejects the fetch; otherwise it returns a deferred
     * Maybe whose query only starts on subscription.
     */
    fun tryToLoadAd(section: Section, item: FeedItem): Maybe<Uri> {
        val timeSinceLastAdShownMillis = System.currentTimeMillis() - lastAdShownMillis
        // Truncates toward zero, so 1999 ms counts as 1 second against the cap.
        val timeSinceLastAdShownSeconds = TimeUnit.MILLISECONDS.toSeconds(timeSinceLastAdShownMillis)
        val success: Boolean
        // Only a subscribed request sets this field, so two calls whose Maybes are not yet
        // subscribed both pass this check.
        if (pendingAdRequest != null) {
            success = false
            if (logger.isEnabled) {
                val logTag = if (logger === FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + logger.name
                Log.d(logTag, "[tryToLoadAd] skip, another pre-roll video ad fetch is already in progress")
            }
        } else if (FlipboardTvHelper.hasAllSubscription()) {
            success = false
            if (logger.isEnabled) {
                val logTag = if (logger === FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + logger.name
                Log.d(logTag, "[tryToLoadAd] don't fetch, users with Premium Video subscriptions are exempt from pre-roll video ads")
            }
        } else if (!AdTracker.isAppVersionAtMost(ConfigLoader.getConfig().prerollVideoMinAppVersion, false)) {
            success = false
            if (logger.isEnabled) {
                val logTag = if (logger === FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + logger.name
                Log.d(logTag, "[tryToLoadAd] pre-roll video ads not enabled for current app version: 4.2.70 (requires ${ConfigLoader.getConfig().prerollVideoMinAppVersion})")
            }
        } else if (item.duration > 0 && item.duration < ConfigLoader.getConfig().prerollVideoAdMinContentDuration) {
            success = false
            if (logger.isEnabled) {
                val logTag = if (logger === FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + logger.name
                Log.d(logTag, "[tryToLoadAd] skip since video duration is under given threshold of ${ConfigLoader.getConfig().prerollVideoAdMinContentDuration}")
            }
        } else if (!adPlaying) {
            success = true
            if (logger.isEnabled) {
                val logTag = if (logger === FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + logger.name
                Log.d(logTag, "[tryToLoadAd] fetching pre-roll video ad, first attempt after opening/foregrounding app")
            }
        } else if (timeSinceLastAdShownSeconds < ConfigLoader.getConfig().prerollVideoAdPacingMinSecondsBetweenAds) {
            success = false
            if (logger.isEnabled) {
                val logTag = if (logger === FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + logger.name
                Log.d(logTag, "[tryToLoadAd] skip due to frequency cap, elapsed seconds since last ad: $timeSinceLastAdShownSeconds (requires >= ${ConfigLoader.getConfig().prerollVideoAdPacingMinSecondsBetweenAds})")
            }
        } else {
            // The range is inclusive, so a configured percent of 30 fetches on rolls 1 to 30, a
            // 30% chance; 0 never fetches and 100 always does.
            val randomRoll = (1..100).random()
            success = if (randomRoll <= ConfigLoader.getConfig().prerollVideoAdPacingPercentToCallAd) {
                if (logger.isEnabled) {
                    val logTag = if (logger === FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + logger.name
                    Log.d(logTag, "[tryToLoadAd] fetching pre-roll video ad, rolled a $randomRoll (requires <= ${ConfigLoader.getConfig().prerollVideoAdPacingPercentToCallAd} to load ad)")
                }
                true
            } else {
                if (logger.isEnabled) {
                    val logTag = if (logger === FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + logger.name
                    Log.d(logTag, "[tryToLoadAd] lucky! no ad! rolled a $randomRoll (requires <= ${ConfigLoader.getConfig().prerollVideoAdPacingPercentToCallAd} to load ad)")
                }
                false
            }
        }

        return if (!success) {
            Maybe.empty()
        } else {
            // Each subscription runs AdTagLoader.subscribe again and issues its own ad query.
            MaybeCreate(AdTagLoader(section, item))
        }
    }

    private object ForegroundListener : Consumer<ActivityEvent> {
        override fun accept(event: ActivityEvent) {
            // Only Started events reset adPlaying; any other activity event is ignored.
            if (event is ActivityEvent.Started) {
                if (logger.isEnabled) {
                    val logTag = if (logger === FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + logger.name
                    Log.d(logTag, "app foregrounded")
                }
                adPlaying = false
            }
        }
    }

    /**
     * Runs the ad query for one section and item when subscribed, then reports exactly one outcome
     * to the emitter: a Uri, or completion when no Uri could be built.
     */
    private class AdTagLoader(
            private val section: Section,
            private val item: FeedItem) : MaybeOnSubscribe<Uri> {

        override fun subscribe(emitter: MaybeEmitter<Uri>) {
            val feedId = section.remoteId
            // isBriefing and excludeExternal both take the same isBoxerApp value.
            val isBriefing = FlipboardManager.instance.isBoxerApp
            val isSpecialView = section.isSpecialView
            val excludeExternal = FlipboardManager.instance.isBoxerApp
            val adHints = section.meta.adHints
            // With no ad hints in the section metadata, no ad unit is looked up and null is passed
            // on.
            val adSlot = if (adHints != null) {
                NativeAdHelper.findDfpAdUnit(adHints)
            } else {
                null
            }
            val extraParams = AdTracker.buildAdRequestParams(
                    isSpecialView,
                    excludeExternal,
                    0,
                    true,
                    adSlot,
                    null,
                    false
            )
            val apiCall = AdApiManager.adQuery(
                    feedId,
                    null,
                    null,
                    0,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    isBriefing,
                    true,
                    extraParams,
                    placement = "preroll"
            )

            // Ad presence is checked before the first ad is extracted, so an empty or missing ad
            // list becomes an error and takes the fallback path below.
            val requestDisposable = apiCall.subscribeOnIo().observeOnMainThread()
                    .doOnNext(AdsPresenceCheck)
                    .map(FirstAdExtractor)
                    .doOnNext(object : Consumer<Ad> {
                        // The emitter only takes its first terminal signal, so if the query emits
                        // more than once, later emissions cannot change the result.
                        override fun accept(ad: Ad) {
                            if (logger.isEnabled) {
                                val logTag = if (logger === FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + logger.name
                                Log.d(logTag, "[tryToLoadAd] received a flint ad -- type: ${ad.ad_type}, subtype: ${ad.sub_type}")
                            }
                            val uri = PrerollAdHelper.buildAdUri(section, item, ad)
                            if (uri != null) {
                                if (logger.isEnabled) {
                                    val logTag = if (logger === FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + logger.name
                                    Log.d(logTag, "[tryToLoadAd] IMA ad tag URI created successfully: $uri")
                                }
                                emitter.onSuccess(uri)
                            } else {
                                if (logger.isEnabled) {
                                    val logTag = if (logger === FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + logger.name
                                    Log.d(logTag, "[tryToLoadAd] failed to create IMA ad tag URI")
                                }
                                emitter.onComplete()
                            }
                        }
                    })
                    .doOnError { throwable ->
                        if (logger.isEnabled) {
                            // Errors here cover both a failed query and the empty-ads exception
                            // thrown by AdsPresenceCheck.
                            val logTag = if (logger === FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + logger.name
                            if (throwable == null) {
                                Log.d(logTag, "[tryToLoadAd] flint ad query failed, fall back to fetch from GAM")
                            } else {
                                Log.d(logTag, "[tryToLoadAd] flint ad query failed, fall back to fetch from GAM", throwable)
                            }
                        }
                        // With a null ad, the helper is asked for a Uri that uses no Flint ad.
                        val uri = PrerollAdHelper.buildAdUri(section, item, null)
                        if (uri != null) {
                            if (logger.isEnabled) {
                                val logTag = if (logger === FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + logger.name
                                Log.d(logTag, "[tryToLoadAd] fallback IMA ad tag URI created successfully: $uri")
                            }
                            emitter.onSuccess(uri)
                        } else {
                            if (logger.isEnabled) {
                                val logTag = if (logger === FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + logger.name
                                Log.d(logTag, "[tryToLoadAd] failed to create fallback IMA ad tag URI")
                            }
                            emitter.onComplete()
                        }
                        // Runs after the emitter has already been signalled, so reporting the
                        // exception never delays the Uri.
                        CrashReporter.reportException(throwable, "preroll_video_ad_manager: Flint request failed")
                    }
                    .doFinally(ClearPendingRequest)
                    .subscribeWith(AdSubscriber())

            // Stored after subscribing so that tryToLoadAd can see a request is in flight.
            pendingAdRequest = requestDisposable
        }

        /**
         * Turns a result with a null or empty ads list into an error.
         */
        private object AdsPresenceCheck : Consumer<FlintObject> {
            override fun accept(flintObject: FlintObject) {
                val ads = flintObject.ads
                if (ads == null || ads.isEmpty()) {
                    throw IllegalStateException("No ads in result object")
                }
            }
        }

        private object FirstAdExtractor : Function<FlintObject, Ad> {
            /**
             * Index 0 is safe only because AdsPresenceCheck ran earlier in the chain.
             */
            override fun apply(flintObject: FlintObject): Ad = flintObject.ads[0]
        }

        /**
         * doFinally runs on completion, error or disposal, so any end of the query lets
         * tryToLoadAd fetch again.
         */
        private object ClearPendingRequest : Action {
            override fun run() {
                pendingAdRequest = null
            }
        }
    }
}
