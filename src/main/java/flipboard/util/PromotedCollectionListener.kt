/*
 * Resolves a promoted-collection custom-format ad into a feed item. It reads the collection id and
 * query fields from the ad's text assets and fetches the collection on the IO scheduler. It then
 * takes the first group item that has items, copies the ad's fields onto it and binds it into the
 * holder. If the ad names an FSA unit, a companion ad is requested and attached before the holder
 * is emitted; otherwise the holder is emitted at once. Failures end the callback with onError.
 */
package flipboard.util

import app.events.AdSubscriber
import app.util.isNotNullOrEmpty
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
 * Holds the subject to notify and the holder to fill; width and height are only passed on to the
 * companion ad request.
 */
class PromotedCollectionListener(
        private val callback: Subject<AdHolder>,
        private val holder: AdHolder,
        private val width: Int,
        private val height: Int
) : NativeCustomFormatAd.OnCustomFormatAdLoadedListener {

    override fun onCustomFormatAdLoaded(nativeAd: NativeCustomFormatAd) {
        FLAdManager.log.d { "DFP promoted collection ad loaded" }
        // FSA unit id for promoted collection's companion ad
        val dfpFsaUnitId = nativeAd.getText("FSAUnitID")?.toString()?.let { NativeAdHelper.sanitizeText(it) }

        // Only collection is required; line item, filter and language are passed to the fetch even
        // when null.
        val collection = nativeAd.getText("collection")?.toString()?.let { NativeAdHelper.sanitizeText(it) }
        val lineItemId = nativeAd.getText("LineItemID")?.toString()?.let { NativeAdHelper.sanitizeText(it) }
        val filter = nativeAd.getText("Filter")?.toString()?.let { NativeAdHelper.sanitizeText(it) }
        val lang = nativeAd.getText("Lang")?.toString()?.let { NativeAdHelper.sanitizeText(it) }

        FLAdManager.log.d { "Promoted Collection data: $collection [Line Item ID]: $lineItemId [filter]: $filter [lang]: $lang" }

        // With no collection asset, the elvis branch reports an invalid promoted collection and
        // nothing is fetched.
        collection?.also { cachedId ->
            // Fetch the promoted collection
            AdApiManager.getAdPromotedCollection(cachedId, lineItemId, filter, lang)
                    .subscribeOnIo()
                    .doOnNext(Consumer<FeedItemStream> { feedItemStream ->
                        // pick the first group item that has items
                        feedItemStream.stream?.firstOrNull {
                            // Example: for a stream of [section, empty group, group with 3 items]
                            // the third entry is picked; a null stream or no match leads to the
                            // no-collection error.
                            it.isGroup() && it.items.isNotNullOrEmpty
                        }.also { feedItem ->
                            if (feedItem != null) {
                                // apply fields from the custom format ad to the collection
                                NativeAdHelper.setCustomFormatFields(feedItem, nativeAd)
                                // The item is replaced before binding, so the binding sees the
                                // collection rather than the ad's original item.
                                holder.ad.item = feedItem

                                NativeAdHelper.bindItemAdHolder(holder)

                                if (dfpFsaUnitId == null) {
                                    callback.onNext(holder)
                                    callback.onComplete()
                                } else {
                                    // Promoted collection companion ad (FSA)
                                    NativeAdHelper.createRedirectObservable(null, dfpFsaUnitId, width, height)
                                            .observeOnComputation()
                                            .doOnNext(object : Consumer<AdHolder> {
                                                // The companion holder is attached to the main ad,
                                                // and the main holder is emitted only once the
                                                // companion arrives, on the computation scheduler.
                                                override fun accept(dfpCompanionAd: AdHolder) {
                                                    holder.ad.dfp_companion_ad = dfpCompanionAd
                                                    callback.onNext(holder)
                                                    callback.onComplete()
                                                }
                                            })
                                            .doOnError(object : Consumer<Throwable> {
                                                override fun accept(t: Throwable) {
                                                    // A companion failure fails the whole promoted
                                                    // collection instead of delivering it without its
                                                    // companion.
                                                    FLAdManager.log.d { "promoted collection FSA failed to load, dropping promoted collection" }
                                                    callback.onError(t)
                                                }
                                            })
                                            .subscribe(AdSubscriber())
                                }
                            } else {
                                callback.onError(IllegalStateException("no collection is returned"))
                            }
                        }

                    }).doOnError(object : Consumer<Throwable> {
                        override fun accept(t: Throwable) {
                            // Errors from the collection fetch itself are forwarded unchanged.
                            callback.onError(t)
                        }
                    }).subscribe(AdSubscriber())

        } ?: callback.onError(IllegalStateException("Invalid Promoted collection"))
    }
}
