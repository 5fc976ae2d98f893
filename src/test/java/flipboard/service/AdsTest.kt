package flipboard.service

import android.app.Activity
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.SeekBar
import androidx.recyclerview.widget.RecyclerView
import app.feed.packages.PackageFeedAdapter.Companion.ViewType
import com.google.android.exoplayer2.ui.PlayerView
import flipboard.activities.DetailActivity
import flipboard.activities.VideoActivity
import flipboard.app.R
import flipboard.app.Screens
import flipboard.app.TestReaderApplication
import flipboard.flip.FlipView
import flipboard.gui.PersistentVideoAdView
import flipboard.gui.SectionRefreshLayout
import flipboard.gui.WatchTrackingVideoView
import flipboard.gui.section.SectionViewAdapter
import flipboard.io.SectionCache
import flipboard.util.AccountSignInHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowWebView
import org.robolectric.shadows.util.DataSource
import java.net.URL
import java.time.Duration
import java.util.UUID

/** Ads in a section a signed-in reader reads (the package layout), from the ad server's stand-in (ApiServer's ads/). */
@RunWith(RobolectricTestRunner::class)
class AdsTest {
    private val ads get() = TestReaderApplication.server.ads

    @Before
    fun signIn() {
        Screens.usePackageLayout()
        val email = "reader-${UUID.randomUUID()}@example.org"
        Screens.post("flipboard/connect/0", "email" to email, "password" to "reader-password")
        Screens.login(email, "reader-password")
        SectionCache.clearAll()
        ads.queries.clear()
        ads.events.clear()
    }

    private fun feed(screen: Activity) = Screens.find(screen.window.decorView, SectionRefreshLayout::class.java)!!.getChildAt(0) as RecyclerView

    /**
     * The feed asks the ad server once enough items are laid out (the config's NGL pacing), places the answered native ad
     * after the pacing's items, logs its impression when it shows, its click and click tracking when tapped, and opens its
     * landing page (the stand-in's, on loopback) in the item screen.
     */
    @Test
    fun anAdShowsInTheFeedAndTracksItsImpressionAndClick() {
        val screen = Screens.openSection("topic/sports", "Sports")
        val list = feed(screen)
        assertTrue(Screens.settleUntil { ads.queries.isNotEmpty() })
        assertEquals(mapOf("feed_id" to "topic/sports", "ngl" to "1", "ad_position" to "1", "brand_safety" to "1"),
            ads.queries[0].filterKeys { it in setOf("feed_id", "ngl", "ad_position", "brand_safety") })
        val ad = Screens.itemView(list, "Hiking boots for every trail")
        assertTrue(Screens.texts(screen).containsAll(listOf("Hiking boots for every trail", "Trailhead Outfitters")))
        // the card takes the list's width, on its own white, and shows its picture and advertiser
        var card = ad
        while (card.parent !== list) card = card.parent as View
        assertEquals(list.width, card.width)
        assertEquals(android.graphics.Color.WHITE, (card.background as android.graphics.drawable.ColorDrawable).color)
        assertTrue(listOf(R.id.constructed_native_ad_image, R.id.constructed_native_ad_advertiser).map { card.findViewById<View>(it) }.all { it.isShown && it.width > 0 && it.height > 0 })
        assertTrue(Screens.settleUntil { ads.events.any { it.startsWith("track impression native-1:") } })
        val value = ads.events.first { it.startsWith("impression ") }.split(" ")[1]
        // The impression and its tracking URL are sent on the app's network threads, in either order.
        assertEquals(setOf("impression $value impression", "track impression $value"), ads.events.take(2).toSet())
        ad.performClick()
        // The click and its tracking URL are sent on the app's network threads, in either order.
        assertTrue(Screens.settleUntil { "click $value" in ads.events && "track click $value" in ads.events })
        val next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(TestReaderApplication.server.baseUrl + "ads/landing/native-1", next.getStringExtra("detail_open_url"))
    }

    /** A query the ad server answers without ads (no ad targets the section): the code's error path, the feed has no ad. */
    @Test
    fun aQueryWithoutAdsLeavesTheFeedWithoutAds() {
        val screen = Screens.openSection("topic/food", "Food")
        val list = feed(screen)
        assertTrue(Screens.settleUntil { ads.queries.any { it["feed_id"] == "topic/food" } })
        Screens.settle(1000)
        assertTrue(list.adapter!!.itemCount > 7)
        assertTrue((0 until list.adapter!!.itemCount).none { list.adapter!!.getItemViewType(it) == ViewType.AD_CONSTRUCTED_NATIVE.ordinal })
        assertTrue(ads.events.isEmpty())
    }

    /**
     * Brand safety (on for a US phone from the config's adBrandSafetyMinAppVersion): the query carries the brand safety
     * tags of the items on each side of the ad's place; an item there marked unsafe for the ad's key set (served by
     * v2/brandsafety) gets the ad server's answer without that ad, and the feed shows no ad.
     */
    @Test
    fun anItemMarkedUnsafeGetsNoAdNextToIt() {
        val screen = Screens.openSection("feed/outdoors", "Outdoors")
        val list = feed(screen)
        assertTrue(Screens.settleUntil { ads.queries.any { it["feed_id"] == "feed/outdoors" } })
        val query = ads.queries.first { it["feed_id"] == "feed/outdoors" }
        assertEquals("1", query["brand_safety"])
        assertTrue(query.toString(), "wildfire" in query["brand_safety_tags"].orEmpty().split(','))
        Screens.settle(1000)
        assertTrue("queries: ${ads.queries}", (0 until list.adapter!!.itemCount).none { list.adapter!!.getItemViewType(it) == ViewType.AD_CONSTRUCTED_NATIVE.ordinal })
    }

    /**
     * A shopping link (a domain the config's buttonDomainConfigs register with Button) that an item's page follows asks
     * the Button SDK for a purchase path; its stand-in has none, so the item screen's web view opens it as a plain link.
     */
    @Test
    fun aShoppingLinkWithoutAPurchasePathOpensAsAPlainLink() {
        val screen = Screens.openSection("feed/gadgets", "Gadgets")
        val list = feed(screen)
        assertTrue(Screens.settleUntil { list.adapter!!.itemCount > 3 })
        Screens.itemView(list, FlipboardManager.instance.user.findSectionByRemoteId("feed/gadgets")!!.items[0].title!!).performClick()
        val detail = Robolectric.buildActivity(DetailActivity::class.java, shadowOf(screen).nextStartedActivityForResult.intent).setup().get()
        val webView = (detail.flipView as FlipView).currentView!!.findViewById<WebView>(R.id.web_view)
        val link = "https://shop.example.com/smartwatch"
        @Suppress("DEPRECATION")
        assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, link))
        assertTrue(Screens.settleUntil { shadowOf(webView).lastLoadedUrl == link })
    }

    /**
     * A VAST video ad (its item's VAST, for feed/fitness) shows in the feed as a video card that plays the VAST's MP4
     * media from the stand-in: its impression (the ad's and the VAST's), the start and quartile tracking and each
     * quartile's metric fire as it plays to the end; its call to action logs the click with the VAST's click tracking
     * and opens the VAST's click-through page.
     */
    @Test
    fun aVastVideoAdPlaysInTheFeedAndTracksItsQuartiles() {
        val screen = Screens.openSection("feed/fitness", "Fitness")
        val list = feed(screen)
        assertTrue(Screens.settleUntil { (0 until list.adapter!!.itemCount).any { list.adapter!!.getItemViewType(it) == ViewType.AD_VAST.ordinal } })
        val cta = Screens.itemView(list, "Start training")
        assertTrue(Screens.texts(screen).contains("Ten minutes a day, with a coach in your ear."))
        // The card's player works on the device's clock, which Robolectric moves only when the main thread's time is run
        // (a frame it draws, or idleFor): the waits run it as a device's runs. Settling alone left the clip where the
        // last frame drawn had left it, at 0 % or a little past.
        fun whilePlaying(done: () -> Boolean) = Screens.settleUntil(15000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); done() }
        // The tracking goes out on the app's network threads, in any order.
        assertTrue(whilePlaying { ads.events.any { it.startsWith("impression vast-1:") } })
        val value = ads.events.first { it.startsWith("impression vast-1:") }.split(" ")[1]
        val tracked = whilePlaying { ads.events.containsAll(listOf("track impression $value", "track impression vast-1") +
            listOf("start", "firstQuartile", "midpoint", "thirdQuartile", "complete").map { "track $it vast-1" }) &&
            (0..100 step 25).all { p -> ads.events.any { it.startsWith("metric $value playback_percent_$p") } } }
        assertTrue("ad events: ${ads.events}", tracked)
        cta.performClick()
        assertTrue(Screens.settleUntil { "click $value" in ads.events && "track click vast-1" in ads.events })
        val next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(TestReaderApplication.server.baseUrl + "ads/landing/vast-1", next.getStringExtra("detail_open_url"))
    }

    /**
     * The VAST ad's video tapped plays full screen (VideoActivity) from where the card stood, tracked as a fullscreen;
     * pausing there fires the VAST's pause tracking, the seek bar moves the video, and closing hands the card the position.
     */
    @Test
    fun aVastVideoAdTappedPlaysFullScreen() {
        val screen = Screens.openSection("feed/fitness", "Fitness")
        val list = feed(screen)
        assertTrue(Screens.settleUntil { (0 until list.adapter!!.itemCount).any { list.adapter!!.getItemViewType(it) == ViewType.AD_VAST.ordinal } })
        var card = Screens.itemView(list, "Start training")
        while (card !is PersistentVideoAdView) card = card.parent as View
        card.findViewById<View>(R.id.persistent_video_ad_floater).performClick()
        val started = shadowOf(screen).nextStartedActivityForResult
        assertEquals(VideoActivity::class.java.name, started.intent.component!!.className)
        assertTrue(Screens.settleUntil { "track fullscreen vast-1" in ads.events })
        val full = Robolectric.buildActivity(VideoActivity::class.java, started.intent).setup().get()
        val video = Screens.find(full.window.decorView, WatchTrackingVideoView::class.java)!!
        // Robolectric's VideoView has no engine: as the device's would, the test loads the view's clip (the VAST's MP4 on
        // the stand-in) and tells the view it is prepared.
        val clip = TestReaderApplication.server.baseUrl + "media/tone440.mp4?ms=2000"
        assertEquals(clip, shadowOf(video).videoURIString)
        assertEquals("ftyp", String(URL(clip).readBytes(), 4, 4))
        shadowOf(video).setDuration(2000)
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip), ShadowMediaPlayer.MediaInfo(2000, 0))
        shadowOf(video).onPreparedListener.onPrepared(MediaPlayer().apply { setDataSource(clip); prepare() })
        assertTrue(video.isPlaying)
        full.findViewById<View>(R.id.videoControlsPlayButton).performClick()
        assertFalse(video.isPlaying)
        assertTrue(Screens.settleUntil { "track pause vast-1" in ads.events })
        val bar = full.findViewById<SeekBar>(R.id.videoControlsSeekBar)
        shadowOf(bar).onSeekBarChangeListener.run { onStartTrackingTouch(bar); onProgressChanged(bar, 500, true); onStopTrackingTouch(bar) }
        assertEquals(1000, video.currentPosition)
        // Robolectric's Activity.onBackPressed marks the screen finished without the finish() that a device's calls.
        full.onBackPressed()
        full.finish()
        shadowOf(screen).receiveResult(started.intent, shadowOf(full).resultCode, shadowOf(full).resultIntent)
        assertEquals(1000L, Screens.find(card, PlayerView::class.java)!!.player!!.currentPosition)
    }

    /**
     * An MRAID (HTML) ad, for feed/nutrition, is loaded in its web view before it is placed: once its page has loaded (the
     * app's MRAID script tells the app's bridge), it shows in the feed as a 300x250 row and logs its impression; a link
     * the ad's script opens logs the click and opens in the item screen.
     */
    @Test
    @Config(shadows = [MraidPages::class])
    fun anMraidAdShowsInTheFeedOnceItsPageHasLoaded() {
        val screen = Screens.openSection("feed/nutrition", "Nutrition")
        val list = feed(screen)
        fun row() = (0 until list.adapter!!.itemCount).firstOrNull { list.adapter!!.getItemViewType(it) == ViewType.AD_MRAID.ordinal }
        assertTrue(Screens.settleUntil { row() != null })
        list.scrollToPosition(row()!!)
        Screens.settle(300)
        val page = shadowOf(Screens.find(list, WebView::class.java)!!) as ShadowWebView
        assertTrue("Fresh greens, delivered" in page.lastLoadDataWithBaseURL.data)
        assertTrue(Screens.settleUntil { ads.events.any { it.startsWith("impression mraid-1:") } })
        val value = ads.events.first { it.startsWith("impression mraid-1:") }.split(" ")[1]
        val landing = TestReaderApplication.server.baseUrl + "ads/landing/mraid-1"
        MraidPages.call(page, "open", landing)
        assertTrue(Screens.settleUntil { "click $value" in ads.events && "track click $value" in ads.events })
        assertEquals(landing, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.getStringExtra("detail_open_url"))
    }

    /**
     * A promoted collection (an ad whose item is a group of items, for feed/mind) shows in a tablet's flip layout as a
     * page of the collection's items under its title, and logs its impression. The flip layout asks for ads for a US
     * reader who never opened Settings' "pause data collection" too.
     */
    @Test
    @Config(qualifiers = "w1280dp-h800dp-xlarge-land")
    fun aPromotedCollectionShowsAsAPageInTheFlipLayout() {
        app.experiments2.NglExperiment.setNglToggle(false)
        assertTrue(flipboard.app.PrivacyConsent.isAvailable())
        val screen = Screens.openSection("feed/mind", "Mind")
        val flip = Screens.find(screen.window.decorView, FlipView::class.java)!!
        fun page() = (flip.adapter as SectionViewAdapter).groups.indexOfFirst { g -> g.items.any { it.title == "A breathing exercise for busy days" } }
        assertTrue(Screens.settleUntil { (flip.adapter as SectionViewAdapter).groups.size > 1 })
        // the reader's first flip asks for the ad, which is placed on a page ahead
        flip.currentPageIndex = 1
        assertTrue(Screens.settleUntil { page() > 1 })
        flip.currentPageIndex = page()
        assertTrue(Screens.settleUntil { Screens.texts(screen).containsAll(listOf("Calm in ten minutes, by Quiet Hour",
            "A breathing exercise for busy days", "Sleep better with a wind-down hour", "Why a short walk clears the head")) })
        assertTrue(Screens.settleUntil { ads.events.any { it.startsWith("track impression collection-1:") } })
    }

    /** A Facebook ad that fails to load before anything subscribes still ends in the error for a later subscriber. */
    @Test
    fun aFacebookAdFailingBeforeItIsAwaitedStillReportsTheError() {
        val nativeAd = com.facebook.ads.NativeAd(RuntimeEnvironment.getApplication(), "placement-1")
        val loaded = io.reactivex.rxjava3.subjects.ReplaySubject.create<FLAdManager.AdHolder>()
        flipboard.util.FacebookAdHelper.LoadListener(FLAdManager.AdHolder(flipboard.model.Ad()), 0L, loaded, nativeAd, false).onError(nativeAd, null)
        loaded.test().assertError(java.io.IOException::class.java)
    }

    /**
     * Robolectric's web view runs no script: as the device's engine does, this one runs an MRAID page's load handler (the
     * app's MRAID script, which the page holds, tells the page's bridge that it has loaded).
     */
    @Implements(WebView::class)
    class MraidPages : ShadowWebView() {
        @Implementation
        override fun loadDataWithBaseURL(baseUrl: String?, data: String?, mimeType: String?, encoding: String?, historyUrl: String?) {
            super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl)
            if (data?.contains("bridge.onPageLoaded()") == true) Handler(Looper.getMainLooper()).post { call(this, "onPageLoaded") }
        }

        companion object {
            /** Calls [method] of the page's bridge (`FlipboardMRAIDBridge`) with [args], as the page's script does. */
            fun call(page: ShadowWebView, method: String, vararg args: String) {
                val bridge = page.getJavascriptInterface("FlipboardMRAIDBridge")
                bridge.javaClass.getDeclaredMethod(method, *args.map { String::class.java }.toTypedArray()).apply { isAccessible = true }.invoke(bridge, *args)
            }
        }
    }
}
