package flipboard.activities

import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.ServiceInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.media.MediaBrowserServiceCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.util.MimeTypes
import com.google.android.youtube.player.YouTubePlayerSupportFragment
import com.google.gson.JsonParser
import flipboard.app.MediaSessions
import flipboard.app.R
import flipboard.app.Screens
import flipboard.app.TestReaderApplication
import flipboard.flip.FlipView
import flipboard.gui.SectionRefreshLayout
import flipboard.gui.section.SectionViewAdapter
import flipboard.gui.section.item.AudioView
import flipboard.media.MediaPlaybackService
import flipboard.service.AppPreferences
import flipboard.io.SectionCache
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowToast
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI
import java.time.Duration
import java.util.concurrent.Semaphore
import java.util.concurrent.atomic.AtomicInteger

/**
 * Video and audio items of an open section (the flip layout), played from the stand-in's clips on loopback. Robolectric's
 * MediaCodec plays the clips' PCM (audio/raw) as it is, so no decoders are set up.
 */
@RunWith(RobolectricTestRunner::class)
class MediaTest {
    private val server get() = TestReaderApplication.server

    /** Posts an item of [type] titled [title] whose media is the stand-in's tone of [ms] milliseconds to feed/physics, which no other test reads. */
    private fun postClip(type: String, title: String, ms: Int, extra: String = "") {
        val clip = server.baseUrl + "media/tone440.wav?ms=$ms"
        server.post("feed/physics", JsonParser.parseString("""{"id": "physics-$type-$ms", "type": "$type", "title": "$title",
            "sourceURL": "$clip", "h264URL": "$clip" $extra}""").asJsonObject)
    }

    /** Opens the section [remoteId] and turns to the page of the item titled [title]; the section's screen. */
    private fun pageOf(title: String, remoteId: String = "feed/physics", name: String = "Physics"): android.app.Activity {
        val screen = Screens.openSection(remoteId, name)
        val flip = Screens.find(screen.window.decorView, FlipView::class.java)!!
        val adapter = flip.adapter as SectionViewAdapter
        assertTrue(Screens.settleUntil { adapter.groups.any { g -> g.items.any { it.title == title } } })
        flip.currentPageIndex = adapter.groups.indexOfFirst { g -> g.items.any { it.title == title } }
        assertTrue(Screens.settleUntil { title in Screens.texts(screen) })
        return screen
    }

    /** Opens the section [remoteId], turns to the page of the item titled [title] and taps it; the intent the tap starts (an empty one for none). */
    private fun tapItem(title: String, remoteId: String = "feed/physics", name: String = "Physics"): Intent {
        val screen = pageOf(title, remoteId, name)
        fun find(view: View): View? = if (view is TextView && view.text.toString() == title && view.isShown) view
            else (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        var view = find(screen.window.decorView)!!
        while (!view.hasOnClickListeners()) view = view.parent as View
        assertTrue(view.performClick())
        return shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity ?: Intent()
    }

    /** A tapped video item opens the native player on the item, which plays the clip; leaving pauses it, closing releases it. */
    @Test
    fun tappedVideoPlaysInTheNativePlayer() {
        postClip("video", "A tone on video", 10000)
        val intent = tapItem("A tone on video")
        assertEquals(TvVideoActivity::class.java.name, intent.component!!.className)
        val screen = Robolectric.buildActivity(TvVideoActivity::class.java, intent).setup()
        val player = screen.get()
        val view = Screens.find(player.window.decorView, PlayerView::class.java)!!
        // Robolectric's audio track takes the samples as fast as they come: the clip plays through at once.
        assertTrue(Screens.settleUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); view.player?.playbackState == Player.STATE_ENDED })
        val exo = view.player as SimpleExoPlayer
        assertEquals(10000L, exo.duration)
        assertEquals(MimeTypes.AUDIO_RAW, exo.audioFormat!!.sampleMimeType)
        assertTrue(exo.audioDecoderCounters!!.renderedOutputBufferCount > 0)
        assertEquals("A tone on video", player.findViewById<TextView>(R.id.item_title_view).text.toString())
        // Leaving the screen pauses; coming back plays the clip again from its start (it had ended).
        screen.pause()
        assertFalse(exo.playWhenReady)
        // the controls hide with the back button; the title beside it stays whole on the screen
        Screens.settle(100)
        assertTrue(player.findViewById<View>(R.id.item_title_view).top >= 0)
        screen.resume()
        assertTrue(exo.playWhenReady)
        assertTrue(exo.currentPosition < 10000L)
        player.findViewById<View>(R.id.back_button).performClick()
        assertTrue(player.isFinishing)
        screen.pause().stop().destroy()
        assertNull(view.player)
    }

    /** Taps a YouTube item (service `youtube`, video tone440) of feed/instruments on a device with the YouTube app when [app], with its player service when [service]. */
    private fun tapYouTubeItem(app: Boolean = false, service: Boolean = false): Intent {
        if (app) shadowOf(RuntimeEnvironment.getApplication().packageManager).installPackage(PackageInfo().apply {
            packageName = "com.google.android.youtube"
            if (service) services = arrayOf(ServiceInfo().apply { packageName = "com.google.android.youtube"; name = "$packageName.PlayerService" })
        })
        server.post("feed/instruments", JsonParser.parseString("""{"id": "instruments-youtube", "type": "video", "service": "youtube",
            "title": "A tone on a video site", "sourceURL": "${server.baseUrl}watch?v=tone440"}""").asJsonObject)
        return tapItem("A tone on a video site", "feed/instruments", "Instruments")
    }

    /** Without the YouTube app or its player service on the device, a tapped YouTube item is handed to the browser. */
    @Test
    fun tappedYouTubeItemGoesToTheBrowser() {
        val intent = tapYouTubeItem()
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(server.baseUrl + "watch?v=tone440", intent.dataString)
    }

    /** With the YouTube app but not its player service, a tapped YouTube item is handed to the app, by its video id. */
    @Test
    fun tappedYouTubeItemGoesToTheYouTubeApp() {
        val intent = tapYouTubeItem(app = true)
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("vnd.youtube://tone440", intent.dataString)
    }

    /** With the player service, a tapped YouTube item opens the YouTube player screen, whose player loads the item's video; closing releases it. */
    @Test
    fun tappedYouTubeItemPlaysInTheYouTubePlayer() {
        val intent = tapYouTubeItem(app = true, service = true)
        assertEquals(YouTubePlayerActivity::class.java.name, intent.component!!.className)
        val screen = Robolectric.buildActivity(YouTubePlayerActivity::class.java, intent).setup()
        assertTrue(Screens.settleUntil { "tone440" in Screens.texts(screen.get()) })
        val picture = screen.get().supportFragmentManager.fragments.filterIsInstance<YouTubePlayerSupportFragment>().single().requireView() as TextView
        screen.get().onBackPressed()
        assertTrue(screen.get().isFinishing)
        screen.pause().stop().destroy()
        assertEquals("", picture.text.toString())
    }

    /**
     * Pre-roll: a video item that allows one asks the ad server for a pre-roll and hands its ad tag to the IMA loader,
     * whose stand-in plays no ad, and the video plays through; a user whose TV subscription level is "all" asks for none.
     */
    @Test
    fun preRollIsAskedForUnlessTheUserHasTheAllSubscription() {
        postClip("video", "A tone after an ad", 3000, """, "adPreRollOk": true""")
        fun preRollsAsked(): List<String?> {
            val asked = server.ads.queries.size
            val screen = Robolectric.buildActivity(TvVideoActivity::class.java, tapItem("A tone after an ad")).setup()
            val view = Screens.find(screen.get().window.decorView, PlayerView::class.java)!!
            assertTrue(Screens.settleUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); view.player?.playbackState == Player.STATE_ENDED })
            assertFalse(view.player!!.isPlayingAd)
            assertEquals(3000L, view.player!!.currentPosition)
            screen.pause().stop().destroy()
            return server.ads.queries.drop(asked).filter { it["placement"] == "preroll" }.map { it["feed_id"] }
        }
        assertEquals(listOf("feed/physics"), preRollsAsked())
        val email = "viewer-${System.nanoTime()}@example.org"
        val uid = Regex("\"userid\":(\\d+)").find(Screens.post("flipboard/connect/0", "email" to email, "password" to "viewer-password"))!!.groupValues[1]
        server.setTvSubscription(uid.toLong(), "all")
        Screens.login(email, "viewer-password")
        assertEquals(emptyList<String>(), preRollsAsked())
    }

    /**
     * The TV home, the phone home's TV tab: a user of the TV service without a subscription (level "none") who added
     * its news channel sees the channel's videos, the premium guide's categories and their followed premium sections;
     * the Local TV tile opens the local TV section, a video the native player. Once the user subscribes on the manage
     * page (the stand-in's; a test's own call stands in for the purchase), leaving it finds them eligible: the app
     * opens the TV home again, now with the subscribers' rows (the publishers). The showflipboardtvhome link opens it.
     */
    @Test
    fun tvHomeShowsTheChannelsAndTheSubscribersRows() {
        val app = RuntimeEnvironment.getApplication()
        fun tap(screen: android.app.Activity, text: String) {
            fun find(view: View): View? = if (!view.isShown) null else if (view is TextView && view.text.toString() == text) view
                else (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
            var view = find(screen.window.decorView) ?: throw AssertionError("No $text in ${Screens.texts(screen)}")
            while (!view.isClickable) view = view.parent as View
            view.performClick()
            Screens.settle(300)
        }
        fun open(link: String) = Screens.start(Intent(Intent.ACTION_VIEW, android.net.Uri.parse(link)).setClass(app, flipboard.service.FlipboardUrlHandler::class.java))
        val email = "tv-${System.nanoTime()}@example.org"
        val uid = Regex("\"userid\":(\\d+)").find(Screens.post("flipboard/connect/0", "email" to email, "password" to "viewer-password"))!!.groupValues[1].toLong()
        server.setTvSubscription(uid, "none")
        Screens.login(email, "viewer-password")
        flipboard.service.FlipboardManager.instance.markFirstLaunchDone()
        open("flipboard://addsection/thanks/news")
        val home = Screens.launch()
        tap(home, home.getString(R.string.bottom_nav_tv))
        assertTrue(Screens.settleUntil { "Categories" in Screens.texts(home) })
        val shown = Screens.texts(home)
        assertEquals(listOf("Following", "Manage subscription", "TV News", "View all", "The evening news on TV"), shown.take(5))
        assertEquals(listOf("Categories", "TV News", "TV Sports", "Local TV"), shown.dropWhile { it != "Categories" }.take(4))
        tap(home, "Following")
        val followed = Screens.next()
        assertTrue(followed is flipboard.tv.FlipboardTvTocActivity)
        assertEquals(listOf("TV News"), Screens.texts(followed).filter { it.startsWith("TV") })
        tap(home, "Local TV")
        assertTrue(Screens.next() is FlipboardLocalTvActivity)
        val local = Screens.next()
        assertTrue(Screens.settleUntil { "City council meets tonight" in Screens.texts(local) })
        tap(home, "The evening news on TV")
        val video = shadowOf(app).nextStartedActivity
        assertEquals(TvVideoActivity::class.java.name, video.component!!.className)
        // the player's "more videos" list holds the channel's next video, which its next button plays
        val player = Robolectric.buildActivity(TvVideoActivity::class.java, video).setup()
        assertTrue(Screens.settleUntil { "Weather for the week ahead" in Screens.texts(player.get()) })
        // its rows' dark text lies on the list's own white, not on the player's black
        assertEquals(-1, (Screens.find(player.get().findViewById(R.id.feed_container), RecyclerView::class.java)!!.background as android.graphics.drawable.ColorDrawable).color)
        player.pause().stop().destroy()
        // its clip is short: the player may have gone on to the next video, which isn't followed here
        while (shadowOf(app).nextStartedActivity != null) continue
        // The manage page at the config's URL, on loopback; the user subscribes while it is open.
        tap(home, "Manage subscription")
        val manage = Robolectric.buildActivity(DetailActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        assertEquals(server.baseUrl + "help/tv", shadowOf(Screens.find(manage.get().window.decorView, android.webkit.WebView::class.java)).lastLoadedUrl)
        server.setTvSubscription(uid, "all")
        manage.get().finish()
        manage.pause().stop().destroy()
        // The TV home's reload fetches the user anew with its feeds: the new level reaches the app.
        assertTrue(Screens.settleUntil { shadowOf(app).peekNextStartedActivity() != null && flipboard.util.FlipboardTvHelper.hasAllSubscription() })
        fun publishers(screen: android.app.Activity): List<String> {
            val rows = screen.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recycler_view)
            rows.scrollToPosition(rows.adapter!!.itemCount - 1)
            Screens.settle(300)
            return Screens.texts(screen).dropWhile { it != "Publishers" }.take(3)
        }
        val subscribed = Screens.start(shadowOf(app).nextStartedActivity)
        assertTrue(Screens.settleUntil { publishers(subscribed).isNotEmpty() })
        assertEquals(listOf("Publishers", "Channel One", "Channel Two"), publishers(subscribed))
        assertEquals(listOf("Publishers", "Channel One", "Channel Two"), publishers(open("flipboard://showflipboardtvhome")))
    }

    /**
     * A clip on the video CDN's host (which the device's network takes to the stand-in) carries the stored video cookies
     * as its Cookie header, as FtvVideoHelper keeps them from its cookie service.
     */
    @Test
    fun aClipOnTheVideoCdnCarriesTheVideoCookies() {
        AppPreferences.settingsPreferences.edit().putStringSet("pref_key_ftv_c_set", setOf("cdn_a=1", "cdn_b=2")).commit()
        val clip = "http://media.videocdn.example/media/tone440.wav?ms=1500"
        server.post("feed/physics", JsonParser.parseString("""{"id": "physics-cdn", "type": "video", "title": "A tone from the video CDN",
            "sourceURL": "$clip", "h264URL": "$clip"}""").asJsonObject)
        val direct = ProxySelector.getDefault()
        ProxySelector.setDefault(object : ProxySelector() {
            override fun select(uri: URI) = if (uri.host != "media.videocdn.example") direct.select(uri)
                else listOf(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", URI(server.baseUrl).port)))
            override fun connectFailed(uri: URI, address: SocketAddress, e: IOException) = Unit
        })
        try {
            val asked = server.mediaRequests.size
            val screen = Robolectric.buildActivity(TvVideoActivity::class.java, tapItem("A tone from the video CDN")).setup()
            val view = Screens.find(screen.get().window.decorView, PlayerView::class.java)!!
            assertTrue(Screens.settleUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); view.player?.playbackState == Player.STATE_ENDED })
            val (host, cookie) = server.mediaRequests.drop(asked).first()
            assertEquals("media.videocdn.example", host)
            assertEquals(setOf("cdn_a=1", "cdn_b=2"), cookie!!.split("; ").toSet())
            screen.pause().stop().destroy()
        } finally {
            ProxySelector.setDefault(direct)
        }
    }

    /** A video item whose link the app can't play (a page on the service's own site, no clip) shows the code's error and opens no player. */
    @Test
    fun aVideoThatCantBePlayedShowsTheError() {
        server.post("feed/physics", JsonParser.parseString("""{"id": "physics-page", "type": "video", "title": "A page, not a clip",
            "sourceURL": "https://flipboard.com/@physics/a-page"}""").asJsonObject)
        assertTrue(tapItem("A page, not a clip").filterEquals(Intent()))
        assertEquals("This video can not be played.", ShadowToast.getLatestToast()?.view?.findViewById<TextView>(R.id.toastText)?.text?.toString())
    }

    /**
     * An audio item's play button plays its clip in the app's media service (`MediaPlaybackService`, which the device
     * binds for the app's browser; the device's media session service is the test's `MediaSessions`): its notification
     * shows the item with its controls, pause and play there and on the item turn the player and the item's button,
     * the clip plays to its end, and the notification's tap opens the app. The device's audio track takes the clip's
     * first buffers only, until the test lets it go on, so the clip is still playing while it is paused and resumed.
     */
    @Test
    @Config(shadows = [MediaSessions.Session::class, MediaSessions.Controller::class])
    fun audioItemPlaysWithItsNotification() {
        val app = RuntimeEnvironment.getApplication()
        val service = mediaService()
        heldAudioTrack { held ->
            postClip("audio", "A tone to listen to", 2000, """, "audioURL": "${server.baseUrl}media/tone440.wav?ms=2000", "artist": "The Tones"""")
            val screen = pageOf("A tone to listen to")
            fun item() = Screens.find(screen.window.decorView, AudioView::class.java)!!
            val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
            fun notification() = notifications.allNotifications.single { it.channelId == "flipboard_media_playback" }
            fun playing() = shadowOf(item().playButton.drawable).createdFromResId == R.drawable.ic_pause_circle_36dp_selector
            fun tap(action: String) = notification().actions.single { it.title == action }.actionIntent.send()
            // the player's clock runs as the main thread's does
            fun waitFor(done: () -> Boolean) = Screens.settleUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); done() }
            val asked = server.mediaRequests.size
            assertTrue(item().playButton.performClick())
            // the clip is asked of the stand-in while the player buffers, which the item already shows as playing
            assertTrue(waitFor { playing() && notification().actions.any { it.title == "Pause" } && server.mediaRequests.size == asked + 1 })
            assertEquals(listOf("A tone to listen to", "The Tones"), shadowOf(notification()).run { listOf(contentTitle, contentText) })
            tap("Pause")
            assertTrue(waitFor { !playing() && notification().actions.any { it.title == "Play" } })
            tap("Play")
            assertTrue(waitFor { playing() })
            assertTrue(item().playButton.performClick())
            assertTrue(waitFor { !playing() })
            assertTrue(item().playButton.performClick())
            assertTrue(waitFor { playing() })
            held.release()
            val session = MediaControllerCompat(app, service.sessionToken!!)
            assertTrue(waitFor { session.playbackState?.state == PlaybackStateCompat.STATE_STOPPED && !playing() })
            assertEquals(2000L, session.playbackState!!.position)
            assertEquals(LaunchActivity::class.java.name, shadowOf(notification().contentIntent).savedIntent.component!!.className)
        }
    }

    /** The app's media service, bound for the app's browser as the device binds it. */
    private fun mediaService(): MediaPlaybackService = Robolectric.buildService(MediaPlaybackService::class.java).create().get().also {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, MediaPlaybackService::class.java), it.onBind(Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)))
    }

    /** Runs [block] while the device's audio track takes a clip's first buffers only, until [block] releases the semaphore it is handed. */
    private fun heldAudioTrack(block: (held: Semaphore) -> Unit) {
        val held = Semaphore(0)
        val writes = AtomicInteger()
        val track = ShadowAudioTrack.OnAudioDataWrittenListener { _, _, _ -> if (writes.incrementAndGet() > 2) { held.acquire(); held.release() } }
        ShadowAudioTrack.addAudioDataListener(track)
        try {
            block(held)
        } finally {
            held.release()
            ShadowAudioTrack.removeAudioDataListener(track)
        }
    }

    /**
     * In the package layout a signed-in reader's audio item has a play icon (`AudioPlaybackControls`): it plays the clip
     * through the app's one audio controller, whose state it shows, and tapped again it pauses the clip.
     */
    @Test
    @Config(shadows = [MediaSessions.Session::class, MediaSessions.Controller::class])
    fun audioItemsIconPlaysAndPausesItInThePackageLayout() {
        val service = mediaService()
        heldAudioTrack {
            val email = "listener-${System.nanoTime()}@example.org"
            Screens.post("flipboard/connect/0", "email" to email, "password" to "listener-password")
            Screens.login(email, "listener-password")
            Screens.usePackageLayout()
            SectionCache.clearAll()
            val clip = server.baseUrl + "media/tone220.wav?ms=10000"
            server.post("feed/concerts", JsonParser.parseString("""{"id": "concerts-audio", "type": "audio", "title": "A concert tone",
                "sourceURL": "https://example.org/concerts-audio", "audioURL": "$clip", "artist": "The Band"}""").asJsonObject)
            // three newer items take the section's cover carousel, so the audio item gets a row of its own
            for (n in 1..3) server.post("feed/concerts", JsonParser.parseString("""{"id": "concerts-news-$n", "type": "post", "title": "Concert news $n",
                "sourceURL": "https://example.org/concerts-news-$n"}""").asJsonObject)
            val screen = Screens.openSection("feed/concerts", "Concerts")
            val list = Screens.find(screen.window.decorView, SectionRefreshLayout::class.java)!!.getChildAt(0) as RecyclerView
            // The icon of the item's row, wherever the list shows it (the feed's updates may lay the list out anew).
            fun shows(view: View): Boolean = view is TextView && view.text.toString() == "The Band - A concert tone" ||
                view is ViewGroup && (0 until view.childCount).any { shows(view.getChildAt(it)) }
            fun icon(): ImageView? = (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull(::shows)
                ?.findViewById(R.id.package_item_playback_play_pause_icon)
            assertTrue(Screens.settleUntil(20000) { (0 until list.adapter!!.itemCount).any { list.scrollToPosition(it); Screens.settle(100); icon() != null } })
            fun playing() = icon()?.let { shadowOf(it.drawable).createdFromResId == R.drawable.ic_pause }
            fun waitFor(done: () -> Boolean) = Screens.settleUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); done() }
            val session = MediaControllerCompat(RuntimeEnvironment.getApplication(), service.sessionToken!!)
            assertTrue(icon()!!.performClick())
            assertTrue(waitFor { playing() == true })
            assertEquals("A concert tone", session.metadata.description.title)
            assertTrue(icon()!!.performClick())
            assertTrue(waitFor { playing() == false && session.playbackState?.state == PlaybackStateCompat.STATE_PAUSED })
        }
    }
}
