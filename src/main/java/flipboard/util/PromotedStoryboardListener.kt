/*
 * Resolves a promoted-storyboard custom-format ad into a section feed item. It reads the
 * storyboard id and query fields from the ad's text assets and fetches the stream on the IO
 * scheduler with an extra argument of 1. It then takes the first section item, applies the ad's
 * sponsor fields and binds it into the holder. When the ad carries an FSAUnitsID asset, the holder
 * is emitted only after a companion ad loads and is attached; otherwise it is emitted at once.
 * Failures end the callback with onError.
 */
package flipboard.util

import app.events.AdSubscriber
import app.util.observeOnComputation
import app.util.subscribeOnIo
import com.google.android.gms.ads.nativead.NativeCustomFormatAd
import flipboard.model.FeedItemStream
import flipboard.service.AdApiManager
import flipboard.service.FLAdManager
import flipboard.service.FLAdManager.AdHolder
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.subjects.Subject

/**
 * Width and height are used only for the companion ad request; the holder is filled in place and
 * sent through the subject.
 */
class PromotedStoryboardListener(
        private val callback: Subject<AdHolder>,
        private val holder: AdHolder,
        private val width: Int,
        private val height: Int
) : NativeCustomFormatAd.OnCustomFormatAdLoadedListener {

    override fun onCustomFormatAdLoaded(nativeAd: NativeCustomFormatAd) {
        FLAdManager.log.d { "DFP promoted storyboard ad loaded" }

        // FSA unit id for promoted storyboard's companion ad
        val dfpFsaUnitId = nativeAd.getText("FSAUnitsID")?.toString()?.let { NativeAdHelper.sanitizeText(it) }

        // Only the storyboard id is required; line item, filter and language may be null and are
        // passed as they are.
        val storyboardId = nativeAd.getText("StoryBoard")?.toString()?.let { NativeAdHelper.sanitizeText(it) }
        val lineItemId = nativeAd.getText("LineItemID")?.toString()?.let { NativeAdHelper.sanitizeText(it) }
        val filter = nativeAd.getText("Filter")?.toString()?.let { NativeAdHelper.sanitizeText(it) }
        val lang = nativeAd.getText("Lang")?.toString()?.let { NativeAdHelper.sanitizeText(it) }

        FLAdManager.log.d { "Promoted storyboard data: $storyboardId [Line Item ID]: $lineItemId [filter]: $filter [lang]: $lang" }

        // A missing or blank id fails here before any fetch, and the return keeps the fetch block
        // below from running.
        if (storyboardId.isNullOrBlank()) {
            callback.onError(IllegalStateException("Invalid Promoted storyboard"))
            return
        }
        // After the blank check storyboardId is non-null, so this block always runs.
        storyboardId?.also { cachedId ->
            // Fetch the promoted storyboard
            AdApiManager.getAdPromotedCollection(cachedId, lineItemId, filter, lang, 1)
                    .subscribeOnIo()
                    .doOnNext(Consumer<FeedItemStream> { feedItemStream ->
                        // pick the first section item from the stream
                        feedItemStream.stream?.firstOrNull { it.isSection() }
                                .also { feedItem ->
                                    if (feedItem != null) {
                                        // apply fields from the custom format ad to the storyboard
                                        NativeAdHelper.setSponsorFields(feedItem, nativeAd)
                                        // The section item replaces the ad's item before binding,
                                        // so the holder is bound to the storyboard.
                                        holder.ad.item = feedItem

                                        NativeAdHelper.bindItemAdHolder(holder)

                                        // With no companion unit, the storyboard is emitted at
                                        // once and the subject completed.
                                        if (dfpFsaUnitId == null) {
                                            callback.onNext(holder)
                                            callback.onComplete()
                                        } else {
                                            // Promoted storyboard companion ad (FSA)
                                            NativeAdHelper.createRedirectObservable(null, dfpFsaUnitId, width, height)
                                                    .observeOnComputation()
                                                    .doOnNext(object : Consumer<AdHolder> {
                                                        // The companion is attached before emitting, so
                                                        // subscribers receive the storyboard and its
                                                        // companion together.
                                                        override fun accept(dfpCompanionAd: AdHolder) {
                                                            holder.ad.dfp_companion_ad = dfpCompanionAd
                                                            callback.onNext(holder)
                                                            callback.onComplete()
                                                        }
                                                    })
                                                    .doOnError(object : Consumer<Throwable> {
                                                        override fun accept(t: Throwable) {
                                                            // A companion failure drops the storyboard entirely
                                                            // rather than delivering it without its companion.
                                                            FLAdManager.log.d { "promoted storyboard FSA failed to load, dropping promoted storyboard" }
                                                            callback.onError(t)
                                                        }
                                                    })
                                                    .subscribe(AdSubscriber())
                                        }
                                    } else {
                                        // A null stream, or one with no section item, is reported
                                        // as an error.
                                        callback.onError(IllegalStateException("no storyboard is returned"))
                                    }
                                }

                    }).doOnError(object : Consumer<Throwable> {
                        override fun accept(t: Throwable) {
                            // Errors from the storyboard fetch itself reach the callback
                            // unchanged.
                            callback.onError(t)
                        }
                    }).subscribe(AdSubscriber())

        }
    }
}
