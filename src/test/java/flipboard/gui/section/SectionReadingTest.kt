package flipboard.gui.section

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.gson.JsonParser
import flipboard.activities.SectionActivity
import flipboard.app.Screens
import flipboard.app.TestReaderApplication
import flipboard.gui.FLMediaView
import flipboard.gui.SectionRefreshLayout
import flipboard.io.SectionCache
import flipboard.gui.board.HomeCarouselActivity
import flipboard.home.TabletTocActivity
import flipboard.util.AccountSignInHelper
import flipboard.service.FlipboardManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.time.Duration
import java.util.UUID

/** A section opened as the app opens one (from home, or through SectionLauncher), read against the API server stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SectionReadingTest {
    /** The package layout: the user has turned the new layout on in Settings (see SectionFlipTest for the flip layout). */
    @Before
    fun chooseThePackageLayout() = Screens.usePackageLayout()

    private fun open(remoteId: String, title: String) = Screens.openSection(remoteId, title)

    private fun <T : View> find(view: View, type: Class<T>) = Screens.find(view, type)

    private fun feed(screen: Activity) = find(screen.window.decorView, SectionRefreshLayout::class.java)!!.getChildAt(0) as RecyclerView

    /** Taps the shown view that reads [text] (or the clickable view that holds it) on [screen]. */
    private fun tap(screen: Activity, text: String) {
        fun walk(view: View): View? {
            if (!view.isShown) return null
            if (view is TextView && view.text.toString() == text) return view
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))?.let { return it }
            return null
        }
        var view = walk(screen.window.decorView)!!
        while (!view.isClickable) view = view.parent as View
        view.performClick()
        // A pager scrolls to the tapped tab's page as the screen draws its frames.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        screen.window.decorView.let { it.draw(Canvas(Bitmap.createBitmap(it.width, it.height, Bitmap.Config.ARGB_8888))) }
        Screens.settle(500)
    }

    /** The texts that [screen] shows, as Screens.texts has them, but of a pager only the page on the screen. */
    private fun seen(screen: Activity) = mutableListOf<String>().also { out ->
        fun walk(view: View) {
            if (!view.isShown || (view.parent as? ViewPager)?.let { it.scrollX != view.left } == true) return
            if (view is TextView && view.text.isNotBlank()) out.add(view.text.toString())
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        walk(screen.window.decorView)
    }


    /**
     * Home of a user who signs in to an account whose favourites are [favourites] and who follows
     * [followed], as the server holds them.
     */
    private fun home(favourites: List<String>, followed: List<String> = emptyList()): Activity {
        val email = "reader-${UUID.randomUUID()}@example.org"
        val uid = Regex("\"userid\":(\\d+)").find(Screens.post("flipboard/connect/0", "email" to email, "password" to "reader-password"))!!.groupValues[1]
        if (favourites.isNotEmpty()) Screens.post("userstate/addCarouselFavorites/$uid", "version" to "0", *favourites.map { "sections" to it }.toTypedArray())
        if (followed.isNotEmpty()) Screens.post("social/putState/$uid", "revision" to "0",
            body = """{"state": {"data": {"tocSections": [${followed.joinToString { "{\"remoteid\": \"$it\"}" }}]}}}""")
        Screens.login(email, "reader-password")
        FlipboardManager.instance.markFirstLaunchDone()
        return Screens.launch()
    }

    /** On a phone, each favourite's page of the home carousel is that section, read from the server. */
    @Test
    fun opensFavouritesFromHome() {
        val screen = home(listOf("topic/technology", "topic/science"))
        assertTrue(screen.javaClass.name, screen is HomeCarouselActivity)
        Screens.settleUntil { "TECHNOLOGY" in Screens.texts(screen) }
        tap(screen, "TECHNOLOGY")
        Screens.settleUntil { "Open-source editor reaches version 2.0" in seen(screen) }
        val texts = seen(screen)
        // The topic's first items, its sections' in turn, each with the source it is from and its age.
        assertEquals(listOf("Phone gets a longer battery life", "example.org", "Open-source editor reaches version 2.0", "example.org"), texts.take(4))
        val pager = find(screen.window.decorView, ViewPager::class.java)!!
        val image = find((0 until pager.childCount).map { pager.getChildAt(it) }.single { it.left == pager.scrollX }, FLMediaView::class.java)!!
        // the item's image comes from the server
        Screens.settleUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); image.orCreateImageView.drawable is BitmapDrawable }
        assertTrue(image.isShown && image.height > 0 && image.orCreateImageView.drawable is BitmapDrawable)
        tap(screen, "SCIENCE")
        Screens.settleUntil { "Mars rover sends back new pictures" in seen(screen) }
        assertEquals(listOf("Mars rover sends back new pictures", "example.org"), seen(screen).take(2))
    }

    /** On a tablet, a tile of a followed section opens the section's screen. */
    @Test
    @Config(qualifiers = "w1280dp-h800dp-xlarge-land")
    fun opensFollowedSectionFromTabletHome() {
        val home = home(emptyList(), listOf("topic/science"))
        assertTrue(home.javaClass.name, home is TabletTocActivity)
        (home as TabletTocActivity).presenter.showToc()
        Screens.settleUntil { "#Science" in Screens.texts(home) }
        tap(home, "#Science")
        val screen = Screens.start(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
        assertTrue(screen.javaClass.name, screen is SectionActivity)
        Screens.settleUntil { "Mars rover sends back new pictures" in seen(screen) }
        assertEquals(listOf("Mars rover sends back new pictures", "example.org"), seen(screen).take(2))
    }

    @Test
    fun scrollingLoadsPagesUntilTheEndOfTheList() {
        // The section's items that earlier tests' screens left in the disk cache (kept across tests) would show first.
        SectionCache.clearAll()
        val screen = open("topic/science", "Science")
        val section = FlipboardManager.instance.user.findSectionByRemoteId("topic/science")!!
        Screens.settleUntil { section.items.isNotEmpty() }
        // Pages of 20: the list may ask for the next one as soon as the first shows.
        assertEquals(0, section.items.size % 20)
        val list = feed(screen)
        // Each scroll to the list's end asks for the next page, until the end shows.
        Screens.settleUntil {
            list.scrollToPosition(list.adapter!!.itemCount - 1)
            !section.isUpdating && "Fusion test is built on a desk" in Screens.texts(screen)
        }
        // Three sections of 25 items, in pages of 20: the last page ends the list and no more are asked for.
        assertEquals(75, section.items.size)
        assertFalse(section.canFetchMore)
        assertTrue(Screens.texts(screen).contains("Fusion test is built on a desk"))
    }

    @Test
    fun pullingDownRefreshesWithNewItems() {
        val screen = open("feed/gadgets", "Gadgets")
        Screens.settleUntil { FlipboardManager.instance.user.findSectionByRemoteId("feed/gadgets")?.isUpdating == false }
        TestReaderApplication.server.post("feed/gadgets", JsonParser.parseString(
            """{"id": "gadgets-new", "type": "post", "title": "A new tablet is out", "sourceURL": "https://example.org/gadgets-new", "sourceDomain": "example.org"}""").asJsonObject)
        // The pull's end: the refresh layout calls its listener once its spinner has settled, an animation that
        // only runs as the screen draws frames.
        val layout = find(screen.window.decorView, SectionRefreshLayout::class.java)!!
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(layout) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        assertTrue(Screens.settleUntil { "A new tablet is out" in Screens.texts(screen) })
        assertEquals("A new tablet is out", FlipboardManager.instance.user.findSectionByRemoteId("feed/gadgets")!!.items.first().title)
    }

    /** A section the server fails to serve (not among the config's NGL sections: the flip layout). */
    @Test
    fun failedFetchShowsTheErrorState() {
        val screen = open("no-such-section", "Nothing")
        assertTrue(Screens.settleUntil { Screens.texts(screen).contains("This section is not available.") })
    }
}
