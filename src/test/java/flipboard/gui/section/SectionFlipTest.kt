package flipboard.gui.section

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.Animatable
import android.graphics.drawable.ColorDrawable
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.experiments2.NglExperiment
import com.google.gson.JsonParser
import flipboard.app.R
import flipboard.app.Screens
import flipboard.app.TestReaderApplication
import flipboard.flip.FlipView
import flipboard.gui.FLMediaView
import flipboard.gui.FLStaticTextView
import flipboard.gui.section.item.SectionItemCardView
import flipboard.gui.section.item.VideoItemView
import flipboard.io.SectionCache
import flipboard.preference.FLPreferenceActivity
import flipboard.service.AppPreferences
import flipboard.service.FlipboardManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Sections in the flip layout (pages turned one at a time) and the switch between it and the package layout. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SectionFlipTest {
    private fun open(remoteId: String, title: String) = Screens.openSection(remoteId, title)

    private fun <T : View> find(view: View, type: Class<T>) = Screens.find(view, type)

    /** A finger's vertical swipe over [view] by [dy] pixels (negative: upwards); [held] runs before the finger lifts. */
    private fun swipe(view: View, dy: Float, held: () -> Unit = {}) {
        val (x, y) = Pair(view.width / 2f, view.height / 2f)
        val time = SystemClock.uptimeMillis()
        fun touch(action: Int, at: Float) = MotionEvent.obtain(time, time, action, x, at, 0).let { view.dispatchTouchEvent(it); it.recycle() }
        touch(MotionEvent.ACTION_DOWN, y)
        for (i in 1..5) touch(MotionEvent.ACTION_MOVE, y + dy * i / 5)
        held()
        touch(MotionEvent.ACTION_UP, y + dy)
        Screens.settle(300)
    }

    /** Whether [view]'s text stands out from what is drawn behind it: within its bounds the screen shows its colour and others. */
    private fun standsOut(view: TextView): Boolean {
        val bitmap = Bitmap.createBitmap(view.rootView.width, view.rootView.height, Bitmap.Config.ARGB_8888)
        view.rootView.draw(Canvas(bitmap))
        val at = IntArray(2).also { view.getLocationInWindow(it) }
        val pixels = IntArray(view.width * view.height)
        bitmap.getPixels(pixels, 0, view.width, at[0], at[1], view.width, view.height)
        val share = pixels.count { it == view.currentTextColor }.toFloat() / pixels.size
        return share > 0.01f && share < 0.5f
    }

    /** On a phone whose user hasn't chosen the new layout, a section's items are grouped into pages that turn. */
    @Test
    fun flipsThroughASection() {
        SectionCache.clearAll()
        val screen = open("topic/travel", "Travel")
        val section = FlipboardManager.instance.user.findSectionByRemoteId("topic/travel")!!
        val flip = find(screen.window.decorView, FlipView::class.java)!!
        val frame = flip.parent as View
        val adapter = flip.adapter as SectionViewAdapter
        assertTrue(Screens.settleUntil(30000) { adapter.count > 2 && !section.isUpdating })
        // The first page holds the feed's first three items, the next page goes on from the fourth.
        assertEquals(listOf("Lisbon in three days", "Coastal trail for first-timers",
            "Night train returns after ten years"), Screens.texts(screen).take(3))
        assertEquals(section.items.take(3).map { it.id }, adapter.groups[0].items.map { it.id })
        // The first story's title lies on its picture, full bleed, and can be read there.
        assertTrue(standsOut(Screens.textView(flip, "Lisbon in three days")!!))
        // Turning the page stops what its pictures animate.
        val animation = object : ColorDrawable(Color.RED), Animatable {
            var running = true
            override fun start() { running = true }
            override fun stop() { running = false }
            override fun isRunning() = running
        }
        find(flip, FLMediaView::class.java)!!.orCreateImageView.setImageDrawable(animation)
        swipe(frame, -frame.height * 0.6f)
        assertEquals(1, flip.currentPageIndex)
        assertFalse(animation.isRunning)
        assertEquals(section.items[3].id, adapter.groups[1].items.first().id)
        swipe(frame, frame.height * 0.6f)
        assertEquals(0, flip.currentPageIndex)
        // Nearing the last page asks for the feed's next page by its key, until the feed's end page shows.
        assertTrue(section.items.size < 75 && section.canFetchMore)
        assertTrue(Screens.settleUntil(90000) {
            flip.currentPageIndex = adapter.count - 1
            "There is nothing here yet" in Screens.texts(screen)
        })
        assertEquals(75, section.items.map { it.id }.distinct().size)
        assertFalse(section.canFetchMore)
        // A pull down on the first page refreshes it with the feed's newest item.
        flip.currentPageIndex = 0
        TestReaderApplication.server.post("feed/city-breaks", JsonParser.parseString(
            """{"id": "city-breaks-new", "type": "post", "title": "A weekend in Porto", "sourceURL": "https://example.org/city-breaks-new", "sourceDomain": "example.org"}""").asJsonObject)
        swipe(frame, frame.height * 0.8f)
        val layout = frame as SwipeRefreshLayout
        assertTrue(layout.isRefreshing)
        // The spinner calls the layout's listener at the end of its animation, which Robolectric's drawing doesn't run.
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(layout) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        assertTrue(Screens.settleUntil { Screens.texts(screen).firstOrNull() == "A weekend in Porto" })
    }

    /** In a topic, a story that goes on the cover before a group's first stories is not shown again on a later page. */
    @Test
    fun aCoverStoryBeforeAGroupIsShownOnce() {
        val picks = (1..3).joinToString { """{"id": "concerts-pick-$it", "type": "post", "title": "Pick $it", "sourceURL": "https://example.org/pick-$it"}""" }
        TestReaderApplication.server.post("feed/concerts", JsonParser.parseString(
            """{"id": "concerts-picks", "type": "group", "title": "Picks", "items": [$picks]}""").asJsonObject)
        val screen = open("topic/music", "Music")
        val adapter = find(screen.window.decorView, FlipView::class.java)!!.adapter as SectionViewAdapter
        assertTrue(Screens.settleUntil(30000) { adapter.count > 2 })
        val first = FlipboardManager.instance.user.findSectionByRemoteId("topic/music")!!.items.first().id
        assertEquals(listOf(first, "concerts-pick-1", "concerts-pick-2"), adapter.groups[0].items.map { it.id })
        assertEquals(1, adapter.groups.flatMap { it.items }.count { it.id == first })
    }

    /** On a tablet a story's card puts its metrics, each value with its name, before its excerpt. */
    @Test
    @Config(qualifiers = "w1280dp-h800dp-xlarge-land")
    fun aTabletsCardNamesItsMetrics() {
        TestReaderApplication.server.post("feed/restaurants", JsonParser.parseString("""{"id": "restaurants-busy", "type": "post",
            "title": "The busiest table in town", "text": "Booked for months.", "sourceURL": "https://example.org/restaurants-busy",
            "groups": [{"metrics": [{"type": "reads", "displayName": "Reads", "raw": 1200, "value": "1.2K"}]}]}""").asJsonObject)
        val screen = open("feed/restaurants", "Restaurants")
        fun excerpt() = Screens.textView(screen.window.decorView, "The busiest table in town")
            ?.let { (it.parent as View).findViewById<FLStaticTextView>(R.id.cardExcerpt).text.toString() }
        assertTrue(Screens.settleUntil { excerpt() == "1.2K Reads \u2022 Booked for months." })
    }

    /** Tablets show sections in the flip layout too, each story's card with room for its title and picture. */
    @Test
    @Config(qualifiers = "w1280dp-h800dp-xlarge-land")
    fun tabletsOpenSectionsInTheFlipLayout() {
        val screen = open("topic/science", "Science")
        val flip = find(screen.window.decorView, FlipView::class.java)!!
        assertTrue(Screens.settleUntil { (flip.adapter?.count ?: 0) > 1 })
        assertTrue("Mars rover sends back new pictures" in Screens.texts(screen))
        val card = Screens.textView(flip, "Mars rover sends back new pictures")!!.parent as SectionItemCardView
        for (view in listOf(card.findViewById<View>(R.id.cardTitle), card.findViewById(R.id.cardImage))) {
            assertTrue("${view.width}x${view.height}", view.isShown && view.width > 0 && view.height > 0)
        }
    }

    /** On a tablet a pull down past the first page shows the pull-to-refresh page; its release refreshes the section. */
    @Test
    @Config(qualifiers = "w1280dp-h800dp-xlarge-land")
    fun aTabletsPullPastTheFirstPageRefreshesIt() {
        val screen = open("feed/concerts", "Concerts")
        val section = FlipboardManager.instance.user.findSectionByRemoteId("feed/concerts")!!
        val flip = find(screen.window.decorView, FlipView::class.java)!!
        assertTrue(Screens.settleUntil(30000) { (flip.adapter?.count ?: 0) > 1 && !section.isUpdating })
        TestReaderApplication.server.post("feed/concerts", JsonParser.parseString(
            """{"id": "concerts-new", "type": "post", "title": "A choir sings in the station", "sourceURL": "https://example.org/concerts-new", "sourceDomain": "example.org"}""").asJsonObject)
        swipe(flip, flip.height * 0.6f) { assertTrue(Screens.texts(screen).toString(), "Release to refresh" in Screens.texts(screen)) }
        assertEquals(0, flip.currentPageIndex)
        assertTrue(Screens.settleUntil { "A choir sings in the station" in Screens.texts(screen) })
    }

    /**
     * The phone home's cover page of the server's carousel: its full-bleed story with a clip shows the play icon on the
     * clip and its title beside the clip's duration, and the section-actions button keeps to its corner.
     */
    @Test
    fun aCoverStoryWithAClipShowsItsPlayIconAndTitle() {
        val server = TestReaderApplication.server
        server.post("feed/startups", JsonParser.parseString("""{"id": "startups-clip", "type": "post", "title": "A founder's talk",
            "sourceURL": "https://example.org/startups-clip", "inlineItems": [{"type": "video", "h264URL": "${server.baseUrl}media/tone440.wav?ms=30000",
            "width": 640, "height": 360, "duration": 95}]}""").asJsonObject)
        val email = "cover-${java.util.UUID.randomUUID()}@example.org"
        val uid = Regex("\"userid\":(\\d+)").find(Screens.post("flipboard/connect/0", "email" to email, "password" to "secret"))!!.groupValues[1]
        server.addCarousel(uid.toLong(), "feed/startups")
        Screens.login(email, "secret")
        FlipboardManager.instance.markFirstLaunchDone()
        val home = Screens.launch()
        fun items(view: View): List<View> = if (view is TextView && view.text.toString() == "A founder's talk") listOf(view.parent as View)
            else (view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { items(g.getChildAt(it)) } }.orEmpty()
        // the story on the carousel's page (the cover stories page has it too, without the section's button)
        fun story(): View? = items(home.window.decorView).firstOrNull { it.width > 0 && it.findViewById<View>(R.id.section_item_actions_button).isShown }
        assertTrue(Screens.settleUntil { story() != null })
        val icon = story()!!.findViewById<android.widget.ImageView>(R.id.section_item_video_icon)
        assertTrue("${icon.width}x${icon.height}", icon.isShown && icon.drawable != null && icon.width in 1 until story()!!.width / 2)
        assertTrue(Screens.textView(story()!!, "A founder's talk")!!.width > story()!!.width / 2)
        assertTrue(story()!!.findViewById<View>(R.id.section_item_actions_button).width < story()!!.width / 2)
    }

    /** On a tall phone a video story's tile, its clip on black, shows its title under the clip where it can be read. */
    @Test
    @Config(qualifiers = "w411dp-h891dp-xxhdpi")
    fun aVideoTilesTitleCanBeReadOnItsBlack() {
        val clip = TestReaderApplication.server.baseUrl + "media/tone440.wav?ms=2000"
        TestReaderApplication.server.post("feed/drinks", JsonParser.parseString("""{"id": "drinks-clip", "type": "video", "title": "Cold brew at home",
            "sourceURL": "$clip", "h264URL": "$clip"}""").asJsonObject)
        val screen = open("feed/drinks", "Drinks")
        fun title() = find(screen.window.decorView, VideoItemView::class.java)?.let { Screens.textView(it, "Cold brew at home") }
        assertTrue(Screens.settleUntil { title()?.let { it.isShown && it.height > 0 } == true })
        assertTrue(standsOut(title()!!))
    }

    /** A video story of high quality shows the quality badge before its publisher's name on its tile. */
    @Test
    fun aHighQualityStoryShowsTheBadgeByItsPublisher() {
        val clip = TestReaderApplication.server.baseUrl + "media/tone440.wav?ms=2000"
        TestReaderApplication.server.post("feed/drinks", JsonParser.parseString("""{"id": "drinks-best", "type": "video", "title": "The best espresso",
            "sourceURL": "$clip", "h264URL": "$clip", "sourceDomain": "example.org", "contentQuality": "high"}""").asJsonObject)
        val screen = open("feed/drinks", "Drinks")
        fun publisher() = find(screen.window.decorView, VideoItemView::class.java)?.findViewById<TextView>(R.id.video_item_publisher)
        assertTrue(Screens.settleUntil { publisher() != null })
        // the badge (a vector star), not the browser placeholder (a grey oval)
        assertTrue(publisher()!!.compoundDrawablesRelative[0] is android.graphics.drawable.VectorDrawable)
    }

    /** A phone user in the new layout's group of experiment 486 gets a Settings toggle; the next section opened follows it. */
    @Test
    fun theSettingsToggleSwitchesTheLayout() {
        // A device whose id falls in the group of 486 that shows the package layout; the first run's topic picker made
        // the user eligible.
        AppPreferences.noBackupPreferences.edit().putString("udid", "00000000-0000-4000-8000-000000000005").commit()
        NglExperiment.setEligibleForExperiment486(true)
        assertEquals("00000000-0000-4000-8000-000000000005", FlipboardManager.instance.udid)
        fun layout(): String {
            val screen = open("topic/science", "Science")
            val flip = find(screen.window.decorView, FlipView::class.java)
            val list = find(screen.window.decorView, RecyclerView::class.java)
            screen.finish()
            return if (flip != null) "flip" else if (list != null) "package" else "none"
        }
        fun toggle() {
            FLPreferenceActivity.startWithDialog(RuntimeEnvironment.getApplication())
            val settings = Screens.start(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
            var view: View = Screens.textView(settings.window.decorView, "Try the new layout")!!
            while (!view.isClickable) view = view.parent as View
            view.performClick()
            Screens.settle(300)
            settings.finish()
        }
        assertEquals("package", layout())
        toggle()
        assertEquals(false, NglExperiment.getNglToggle())
        assertEquals("flip", layout())
        toggle()
        assertEquals("package", layout())
    }
}
