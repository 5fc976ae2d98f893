/*
 * Loads a Facebook native ad for an ad holder and turns it into feed items. loadFacebookAd creates
 * the NativeAd, a serialized ReplaySubject and a LoadListener, starts the load and returns the
 * subject at once. When the SDK calls back, the listener adds the elapsed time to the holder's
 * loading time. On success it builds the feed item, emits the holder and completes; on failure it
 * errors with an IOException. Clicks are logged through FLAdManager along with the prefetch flag.
 */
package flipboard.util

import android.util.Log
import app.util.StringFormatter
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.NativeAd
import com.facebook.ads.NativeAdListener
import flipboard.model.FeedItem
import flipboard.model.Image
import flipboard.service.FLAdManager
import flipboard.service.FlipboardManager
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.ReplaySubject
import io.reactivex.rxjava3.subjects.Subject
import java.io.IOException

object FacebookAdHelper {
    /**
     * Bound to a single load request; it writes its results into the shared adHolder.ad rather
     * than keeping state of its own.
     */
    class LoadListener(
        private val adHolder: FLAdManager.AdHolder,
        private val loadStart: kotlin.Long,
        private val adObservable: Subject<FLAdManager.AdHolder>,
        private val nativeAd: NativeAd,
        private val prefetch: kotlin.Boolean,
    ) : NativeAdListener {
        override fun onMediaDownloaded(ad: Ad?) {
            /* nop */
        }

        override fun onAdClicked(ad: Ad) {
            val clickedAd = adHolder.ad
            FLAdManager.logAdClick(clickedAd.click_value, clickedAd.click_tracking_urls, clickedAd, prefetch)
            FLAdManager.log.d("native facebook ad clicked")
        }

        override fun onAdLoaded(ad: Ad) {
            FLAdManager.log.d("native facebook ad loaded")
            // Time accumulates rather than being overwritten: a stored 200 ms plus a 350 ms load
            // gives 550 ms.
            adHolder.ad.loadingTime = adHolder.ad.loadingTime + (System.currentTimeMillis() - loadStart)
            // The item must be set before onNext so that subscribers find it on the emitted
            // holder.
            adHolder.ad.item = buildAdFeedItem(nativeAd, adHolder)
            adObservable.onNext(adHolder)
            // Completing right after the single emission makes the observable yield exactly one
            // holder.
            adObservable.onComplete()
        }

        override fun onLoggingImpression(ad: Ad?) {
            /* nop */
        }

        override fun onError(ad: Ad, error: AdError?) {
            adHolder.ad.loadingTime = adHolder.ad.loadingTime + (System.currentTimeMillis() - loadStart)
            val errorString: kotlin.String
            if (error != null) {
                // For example, message "x" with code 5 produces "Facebook error x (5)".
                errorString = StringFormatter.format("Facebook error %s (%s)", error.errorMessage, error.errorCode)
            } else {
                errorString = "Facebook error, error object is null"
            }
            FLAdManager.log.d { errorString }
            // The replay subject keeps the error for observers that subscribe later.
            adObservable.onError(IOException(errorString))
        }
    }

    /**
     * Builds two linked items sharing the same adHolder: an inner "post" that carries the ad text
     * and cover-image size with sharing, liking, replying and the caret disabled, and an outer
     * "native-ad" item that refers to it and holds the NativeAd itself.
     */
    fun buildAdFeedItem(facebookAd: NativeAd, adHolder: FLAdManager.AdHolder): FeedItem {
        val overflowItem = FeedItem().apply {
            id = "synthetic-facebook-ad-post" + facebookAd.id
            type = "post"
            val adCoverImage = facebookAd.adCoverImage
            title = facebookAd.adHeadline
            strippedExcerptText = facebookAd.adBodyText
            authorDisplayName = facebookAd.advertiserName
            callToActionText = facebookAd.adCallToAction
            image = Image().apply {
                // A missing cover image gives 0x0 dimensions instead of leaving them unset.
                original_width = adCoverImage?.width ?: 0
                original_height = adCoverImage?.height ?: 0
            }
            canShareLink = false
            canShare = false
            canLike = false
            canReply = false
            hideCaretIcon = true
            this.adHolder = adHolder
        }
        return FeedItem().apply {
            type = "native-ad"
            refersTo = overflowItem
            // The different prefixes keep the outer and inner ids for the same ad distinct.
            id = "ad-" + facebookAd.id
            facebookNativeAd = facebookAd
            this.adHolder = adHolder
        }
    }

    fun loadFacebookAd(adHolder: FLAdManager.AdHolder, prefetch: kotlin.Boolean): Observable<FLAdManager.AdHolder> {
        val nativeAd = NativeAd(FlipboardManager.instance.appContext, adHolder.ad.placement_id)
        val loadStart = System.currentTimeMillis()
        // Serialized because the SDK may call the listener from any thread, and replaying lets
        // subscribers that arrive after the callback still receive the result.
        val adObservable = ReplaySubject.create<FLAdManager.AdHolder>().toSerialized()
        nativeAd.loadAd(nativeAd.buildLoadAdConfig().withAdListener(LoadListener(adHolder, loadStart, adObservable, nativeAd, prefetch)).build())
        FLAdManager.log.d("requesting native facebook ad")
        return adObservable
    }
}
