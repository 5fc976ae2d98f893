package flipboard.gui.search

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import flipboard.activities.SectionActivity
import flipboard.app.Screens
import flipboard.gui.section.SectionLauncher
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
import org.robolectric.annotation.Config

/** The discover jobs from the app's start, against the API server stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class DiscoverTest {
    private val device get() = shadowOf(RuntimeEnvironment.getApplication())

    private fun shown(view: View, text: String): View? {
        if (!view.isShown) return null
        if (view is TextView && view.text.toString() == text) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) shown(view.getChildAt(i), text)?.let { return it }
        return null
    }

    private fun field(view: View): EditText? = view as? EditText
        ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { field(g.getChildAt(it)) } }

    /** Types [text] and, with [submit], presses the keyboard's search key. */
    private fun type(screen: Activity, text: String, submit: Boolean) {
        val edit = field(screen.window.decorView)!!
        edit.setText(text)
        if (submit) edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
    }

    @Test
    fun searchFromASectionOpensAHit() {
        FlipboardManager.instance.markFirstLaunchDone()
        val from = Robolectric.buildActivity(Activity::class.java).setup().get()
        SectionLauncher.fromSectionId("feed/gadgets", "Gadgets").openSection(from, "home")
        val section = Screens.start(device.nextStartedActivity)
        section.onSearchRequested()
        val search = Screens.start(device.nextStartedActivity)
        assertTrue(search is SearchPhoneActivity)

        // Typeahead while typing: the query itself, then the matching names.
        type(search, "tech", false)
        assertTrue(Screens.settleUntil { shown(search.window.decorView, "Technology") != null })
        assertEquals("tech", Screens.texts(search).let { it[it.indexOf("Technology") - 1] })

        // An empty query searches nothing; a query with no match shows the empty state.
        type(search, "   ", true)
        Screens.settle(500)
        assertFalse(Screens.texts(search).contains(search.getString(flipboard.app.R.string.no_results)))
        type(search, "zzqx", true)
        assertTrue(Screens.settleUntil { shown(search.window.decorView, search.getString(flipboard.app.R.string.no_results)) != null })

        // The results grouped by category; a hit opens its section.
        type(search, "gadg", true)
        assertTrue(Screens.settleUntil { shown(search.window.decorView, "TOPICS") != null })
        shown(search.window.decorView, "Gadgets")!!.let { var v = it; while (!v.isClickable) v = v.parent as View; v.performClick() }
        val opened = Screens.start(device.nextStartedActivity)
        assertTrue(opened is SectionActivity)
        assertTrue(Screens.settleUntil { Screens.texts(opened).contains("Phone gets a longer battery life") })
    }
}
