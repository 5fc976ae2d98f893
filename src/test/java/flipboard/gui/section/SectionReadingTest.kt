package flipboard.gui.section

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.gson.JsonParser
import flipboard.app.Screens
import flipboard.app.TestReaderApplication
import flipboard.gui.SectionRefreshLayout
import flipboard.service.FlipboardManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** A section opened as the app opens one (SectionLauncher), read against the API server stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SectionReadingTest {
    /** Opens the section [remoteId] from a screen of a user past the first run; returns the section's screen. */
    private fun open(remoteId: String, title: String): Activity {
        FlipboardManager.instance.markFirstLaunchDone()
        val from = Robolectric.buildActivity(Activity::class.java).setup().get()
        SectionLauncher.fromSectionId(remoteId, title).openSection(from, "home")
        return Screens.start(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
    }

    private fun <T : View> find(view: View, type: Class<T>): T? {
        if (type.isInstance(view)) return type.cast(view)
        if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), type)?.let { return it }
        return null
    }

    private fun feed(screen: Activity) = find(screen.window.decorView, SectionRefreshLayout::class.java)!!.getChildAt(0) as RecyclerView

    @Test
    fun opensSectionOnItsFirstPage() {
        val screen = open("topic/technology", "Technology")
        val texts = Screens.texts(screen)
        // The topic's first items, its sections' in turn, each with the source it is from and its age.
        assertEquals(listOf("#Technology", "Phone gets a longer battery life", "example.org", "Just now",
            "Open-source editor reaches version 2.0", "example.org", "Just now"), texts.take(7))
        val image = screen.window.decorView.findViewById<View>(app.res.R.id.single_item_image)
        assertTrue(image.isShown && image.height > 0)
    }

    @Test
    fun scrollingLoadsPagesUntilTheEndOfTheList() {
        val screen = open("topic/science", "Science")
        val section = FlipboardManager.instance.user.findSectionByRemoteId("topic/science")!!
        assertEquals(20, section.items.size)
        val list = feed(screen)
        repeat(5) {
            list.scrollToPosition(list.adapter!!.itemCount - 1)
            Screens.settle(500)
        }
        // Three sections of 25 items, in pages of 20: the last page ends the list and no more are asked for.
        assertEquals(75, section.items.size)
        assertFalse(section.canFetchMore)
        assertTrue(Screens.texts(screen).contains("Fusion test is built on a desk"))
    }

    @Test
    fun pullingDownRefreshesWithNewItems() {
        val screen = open("feed/gadgets", "Gadgets")
        TestReaderApplication.server.post("feed/gadgets", JsonParser.parseString(
            """{"id": "gadgets-new", "type": "post", "title": "A new tablet is out", "sourceURL": "https://example.org/gadgets-new", "sourceDomain": "example.org"}""").asJsonObject)
        // The pull's end: the refresh layout calls its listener once its spinner has settled, an animation that
        // only runs as the screen draws frames.
        val layout = find(screen.window.decorView, SectionRefreshLayout::class.java)!!
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(layout) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        Screens.settle()
        assertEquals(listOf("A new tablet is out", "example.org", "Just now", "Phone gets a longer battery life"), Screens.texts(screen).take(4))
    }

    @Test
    fun failedFetchShowsTheErrorState() {
        val screen = open("no-such-section", "Nothing")
        assertTrue(Screens.texts(screen).contains("This section is not available."))
    }
}
