package flipboard.util

import app.events.AdSubscriber
import app.util.isNotNullOrEmpty
import app.util.observeOnComputation
import app.util.subscribeOnIo
import com.google.android.gms.ads.nativead.NativeCustomFormatAd
import flipboard.model.FeedItemStream
import flipboard.service.AdApiManager
import flipboard.service.AdManager2
import flipboard.service.AdManager2.AdHolder
import h.a.a.k.e_2

/**
 * Turns a promoted collection custom format ad into a feed group, optionally with a companion FSA.
 */
class PromotedCollectionListener(
        private val callback: e_2<AdHolder>,
        private val holder: AdHolder,
        private val width: Int,
        private val height: Int
) : NativeCustomFormatAd.OnCustomFormatAdLoadedListener {

    override fun onCustomFormatAdLoaded(nativeAd: NativeCustomFormatAd) {
        AdManager2.log.d { "DFP promoted collection ad loaded" }
        // FSA unit id for promoted collection's companion ad
        val dfpFsaUnitId = nativeAd.getText("FSAUnitID")?.toString()?.let { DfpAdLoader.sanitizeTextStatic(it) }

        // Without a collection id nothing is fetched, and the callback gets "Invalid Promoted
        // collection" instead.
        val collection = nativeAd.getText("collection")?.toString()?.let { DfpAdLoader.sanitizeTextStatic(it) }
        val lineItemId = nativeAd.getText("LineItemID")?.toString()?.let { DfpAdLoader.sanitizeTextStatic(it) }
        val filter = nativeAd.getText("Filter")?.toString()?.let { DfpAdLoader.sanitizeTextStatic(it) }
        val lang = nativeAd.getText("Lang")?.toString()?.let { DfpAdLoader.sanitizeTextStatic(it) }

        AdManager2.log.d { "Promoted Collection data: $collection [Line Item ID]: $lineItemId [filter]: $filter [lang]: $lang" }

        // A blank but non-null id still goes to the fetch here; only null is rejected.
        collection?.also { cachedId ->
            // Fetch the promoted collection
            AdApiManager.getAdPromotedCollection2(cachedId, lineItemId, filter, lang)
                    .subscribeOnIo()
                    .E(h.a.a.e.e_2<FeedItemStream> { feedItemStream ->
                        // pick the first group item that has items
                        feedItemStream.stream?.firstOrNull {
                            // Only a group that has at least one item can stand in for the ad; an
                            // empty stream ends in an error.
                            it.isGroup() && isNotNullOrEmpty(it.items)
                        }.also { feedItem ->
                            if (feedItem != null) {
                                // apply fields from the custom format ad to the collection
                                DfpAdLoader.applyCustomFormatFields(feedItem, nativeAd)
                                // The group replaces the holder's item, so the custom format
                                // fields have to be applied to it first.
                                holder.ad.item = feedItem

                                DfpAdLoader.bindAdHolder(holder)

                                // With no FSA unit id the collection is delivered straight away;
                                // otherwise it waits for the companion ad.
                                if (dfpFsaUnitId == null) {
                                    callback.g(holder)
                                    callback.b()
                                } else {
                                    // Promoted collection companion ad (FSA)
                                    DfpAdLoader.createRedirectObservable(null, dfpFsaUnitId, width, height)
                                            .observeOnComputation()
                                            .E(object : h.a.a.e.e_2<AdHolder> {
                                                override fun accept(dfpCompanionAd: AdHolder) {
                                                    // The companion is attached before delivery, so
                                                    // consumers always see it together with the
                                                    // collection.
                                                    holder.ad.dfp_companion_ad = dfpCompanionAd
                                                    callback.g(holder)
                                                    callback.b()
                                                }
                                            })
                                            .C(object : h.a.a.e.e_2<Throwable> {
                                                override fun accept(t: Throwable) {
                                                    // A failed companion drops the whole collection, not
                                                    // just the FSA.
                                                    AdManager2.log.d { "promoted collection FSA failed to load, dropping promoted collection" }
                                                    callback.c(t)
                                                }
                                            })
                                            .e(AdSubscriber())
                                }
                            } else {
                                // The fetch worked but returned no usable group.
                                callback.c(IllegalStateException("no collection is returned"))
                            }
                        }

                    }).C(object : h.a.a.e.e_2<Throwable> {
                        override fun accept(t: Throwable) {
                            // Network or parsing errors from the fetch reach the callback as
                            // errors.
                            callback.c(t)
                        }
                    }).e(AdSubscriber())

        } ?: callback.c(IllegalStateException("Invalid Promoted collection"))
    }
}
