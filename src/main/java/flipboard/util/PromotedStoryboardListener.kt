package flipboard.util

import app.events.AdSubscriber
import app.util.observeOnComputation
import app.util.subscribeOnIo
import com.google.android.gms.ads.nativead.NativeCustomFormatAd
import flipboard.model.FeedItemStream
import flipboard.service.AdApiManager
import flipboard.service.AdManager2
import flipboard.service.AdManager2.AdHolder
import h.a.a.k.e_2

/**
 * Turns a promoted storyboard custom format ad into a section item, optionally with a companion
 * FSA.
 */
class PromotedStoryboardListener(
        private val callback: e_2<AdHolder>,
        private val holder: AdHolder,
        private val width: Int,
        private val height: Int
) : NativeCustomFormatAd.OnCustomFormatAdLoadedListener {

    override fun onCustomFormatAdLoaded(nativeAd: NativeCustomFormatAd) {
        AdManager2.log.d { "DFP promoted storyboard ad loaded" }

        // FSA unit id for promoted storyboard's companion ad
        val dfpFsaUnitId = nativeAd.getText("FSAUnitsID")?.toString()?.let { DfpAdLoader.sanitizeTextStatic(it) }

        // This reads FSAUnitsID, a different asset key from the FSAUnitID used for collections.
        val storyboardId = nativeAd.getText("StoryBoard")?.toString()?.let { DfpAdLoader.sanitizeTextStatic(it) }
        val lineItemId = nativeAd.getText("LineItemID")?.toString()?.let { DfpAdLoader.sanitizeTextStatic(it) }
        val filter = nativeAd.getText("Filter")?.toString()?.let { DfpAdLoader.sanitizeTextStatic(it) }
        val lang = nativeAd.getText("Lang")?.toString()?.let { DfpAdLoader.sanitizeTextStatic(it) }

        AdManager2.log.d { "Promoted storyboard data: $storyboardId [Line Item ID]: $lineItemId [filter]: $filter [lang]: $lang" }

        // Null and blank ids are both rejected here, so the fetch below always gets a non-blank
        // id.
        if (storyboardId.isNullOrBlank()) {
            callback.c(IllegalStateException("Invalid Promoted storyboard"))
            return
        }
        // The null check is already settled above, so this block always runs.
        storyboardId?.also { cachedId ->
            // Fetch the promoted storyboard
            AdApiManager.getAdPromotedCollection2(cachedId, lineItemId, filter, lang, 1)
                    .subscribeOnIo()
                    .E(h.a.a.e.e_2<FeedItemStream> { feedItemStream ->
                        // pick the first section item from the stream
                        feedItemStream.stream?.firstOrNull { it.isSection() }
                                .also { feedItem ->
                                    if (feedItem != null) {
                                        // apply fields from the custom format ad to the storyboard
                                        DfpAdLoader.applySponsorFields(feedItem, nativeAd)
                                        // The first section item replaces the holder's item after
                                        // the sponsor fields have been copied onto it.
                                        holder.ad.item = feedItem

                                        // Binds before either delivery path, so the companion path
                                        // also delivers a bound holder.
                                        DfpAdLoader.bindAdHolder(holder)

                                        // With no FSA unit id the storyboard is delivered at once;
                                        // otherwise delivery waits for the companion.
                                        if (dfpFsaUnitId == null) {
                                            callback.g(holder)
                                            callback.b()
                                        } else {
                                            // Promoted storyboard companion ad (FSA)
                                            DfpAdLoader.createRedirectObservable(null, dfpFsaUnitId, width, height)
                                                    .observeOnComputation()
                                                    .E(object : h.a.a.e.e_2<AdHolder> {
                                                        override fun accept(dfpCompanionAd: AdHolder) {
                                                            // The companion is attached before the callback so
                                                            // it arrives together with the storyboard.
                                                            holder.ad.dfp_companion_ad = dfpCompanionAd
                                                            callback.g(holder)
                                                            callback.b()
                                                        }
                                                    })
                                                    .C(object : h.a.a.e.e_2<Throwable> {
                                                        override fun accept(t: Throwable) {
                                                            // A failed companion drops the storyboard too, and
                                                            // the error goes to the callback.
                                                            AdManager2.log.d { "promoted storyboard FSA failed to load, dropping promoted storyboard" }
                                                            callback.c(t)
                                                        }
                                                    })
                                                    .e(AdSubscriber())
                                        }
                                    } else {
                                        // The stream held no section item.
                                        callback.c(IllegalStateException("no storyboard is returned"))
                                    }
                                }

                    }).C(object : h.a.a.e.e_2<Throwable> {
                        override fun accept(t: Throwable) {
                            // Fetch errors are passed to the callback as they are.
                            callback.c(t)
                        }
                    }).e(AdSubscriber())

        }
    }
}
