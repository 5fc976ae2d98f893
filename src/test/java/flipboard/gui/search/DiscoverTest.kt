/*
 * Robolectric tests that drive the app's discover flows through its real screens: search opened
 * from a section, typeahead, the see-more list, the Explore content guide, edition picks from
 * Explore and from Settings, the tablet search, the related story after an opened item, and the
 * local-news location flow. Views are found by their exact shown text with the recursive helpers
 * below, and taps climb to the nearest clickable ancestor. Each activity start is taken off the
 * shadow application's queue through `device.nextStartedActivity`, and `Screens.start` runs it.
 * Every test except the related-story one marks the first launch done before it opens anything,
 * and each `settleUntil` result is asserted, so a wait that never comes true fails the test.
 */
package flipboard.gui.search

import android.app.Activity
import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceGroup
import flipboard.activities.FlipboardActivity
import flipboard.preference.FLPreferenceActivity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import flipboard.activities.SectionActivity
import flipboard.app.Screens
import flipboard.flip.FlipView
import flipboard.gui.section.SectionLauncher
import flipboard.gui.section.SectionViewAdapter
import flipboard.home.TabletTocActivity
import flipboard.service.ContentGuideManager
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
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/** The discover jobs from the app's start, against the API server stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class DiscoverTest {
    /**
     * A getter, so each read takes the shadow of the current application. Each
     * `nextStartedActivity` read removes that intent from the queue, so two reads give two
     * different starts.
     */
    private val device get() = shadowOf(RuntimeEnvironment.getApplication())

    /**
     * Depth-first search, in child order, for a shown `TextView` whose whole text equals `text`.
     * Buttons count, since they are `TextView`s. A view that is not shown ends the search of its
     * whole subtree, and the first match found is returned.
     */
    private fun shown(view: View, text: String): View? {
        if (!view.isShown) return null
        if (view is TextView && view.text.toString() == text) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) shown(view.getChildAt(i), text)?.let { return it }
        return null
    }

    /**
     * Unlike `shown`, this ignores visibility and returns the first `EditText` in depth-first
     * child order, or null when there is none.
     */
    private fun field(view: View): EditText? = view as? EditText
        ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { field(g.getChildAt(it)) } }

    /** Taps the shown view that reads [text], or the clickable view that holds it. */
    private fun tap(screen: Activity, text: String) = tap(screen.window.decorView, text)

    /**
     * `!!` fails the test when no shown view reads `text`. The loop climbs from the matched label
     * to its first clickable ancestor, so a row whose label itself takes no clicks still gets the
     * click. If the climb reaches the top of the view tree without finding one, the cast to `View`
     * throws.
     */
    private fun tap(root: View, text: String) {
        var view = shown(root, text)!!
        while (!view.isClickable) view = view.parent as View
        view.performClick()
        Screens.settle(500)
    }

    /** Types [text] and, with [submit], presses the keyboard's search key. */
    private fun type(screen: Activity, text: String, submit: Boolean) {
        // `setText` replaces what the field held. With `submit` set, the search action goes to the
        // field's editor-action listener the way the keyboard's key would. Without it, only the
        // field's text-change listeners see the new text.
        val edit = field(screen.window.decorView)!!
        edit.setText(text)
        if (submit) edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
    }

    /** The search screen, opened from an open section's search. */
    private fun openSearch(): Activity {
        // The order matters. The first `nextStartedActivity` read takes the section's start, and
        // `onSearchRequested` on that section then queues the search screen, which the second read
        // takes.
        FlipboardManager.instance.markFirstLaunchDone()
        val from = Robolectric.buildActivity(Activity::class.java).setup().get()
        SectionLauncher.fromSectionId("feed/gadgets", "Gadgets").openSection(from, "home")
        Screens.start(device.nextStartedActivity).onSearchRequested()
        return Screens.start(device.nextStartedActivity)
    }

    @Test
    fun searchFromASectionOpensAHit() {
        val search = openSearch()
        assertTrue(search is SearchPhoneActivity)

        // Typeahead while typing: the query itself, then the matching names.
        type(search, "tech", false)
        assertTrue(Screens.settleUntil { shown(search.window.decorView, "Technology") != null })
        // The entry just before "Technology" in the screen's text list must be the typed query, so
        // the query row sits directly above the first matching name.
        assertEquals("tech", Screens.texts(search).let { it[it.indexOf("Technology") - 1] })

        // An empty query searches nothing; a query with no match shows the empty state.
        type(search, "   ", true)
        // A blank query gets a fixed wait rather than `settleUntil`, because the check is that the
        // no-results text never appears, meaning the blank is not searched.
        Screens.settle(500)
        assertFalse(Screens.texts(search).contains(search.getString(flipboard.app.R.string.no_results)))
        // Results arrive later, so the check polls with `settleUntil` rather than asserting right
        // after the submit.
        type(search, "zzqx", true)
        assertTrue(Screens.settleUntil { shown(search.window.decorView, search.getString(flipboard.app.R.string.no_results)) != null })

        // The results grouped by category; a hit opens its section.
        type(search, "gadg", true)
        // The upper-case category header shows that the results came back grouped before any hit
        // is tapped.
        assertTrue(Screens.settleUntil { shown(search.window.decorView, "TOPICS") != null })
        tap(search, "Gadgets")
        val opened = Screens.start(device.nextStartedActivity)
        assertTrue(opened is SectionActivity)
        assertTrue(Screens.settleUntil { Screens.texts(opened).contains("Phone gets a longer battery life") })
    }

    @Test
    fun seeMoreListsTheRestOfACategory() {
        val search = openSearch()
        // `topics` is the expected screen order. `rows()` keeps only those names and the see-more
        // label, in screen order. After "in" the first three topics show, followed by the see-more
        // row. After the tap, all eight topics show and the see-more row is gone, since `rows()`
        // must then equal `topics` exactly.
        val topics = listOf("Internet", "Trains", "Drinks", "Running", "Cycling", "Business", "Mind", "Instruments")
        fun rows() = Screens.texts(search).filter { it in topics || it == "See more Topics" }
        type(search, "in", true)
        assertTrue(Screens.settleUntil { shown(search.window.decorView, "See more Topics") != null })
        assertEquals(topics.take(3) + "See more Topics", rows())
        tap(search, "See more Topics")
        assertTrue(Screens.settleUntil { shown(search.window.decorView, "Instruments") != null })
        assertEquals(topics, rows())
    }

    @Test
    fun exploreShowsTheContentGuideAndARowOpensItsSection() {
        FlipboardManager.instance.markFirstLaunchDone()
        val home = Screens.launch()
        tap(home, home.getString(flipboard.app.R.string.bottom_nav_explore))
        // The guide's categories as tabs, the first one's topics under the edition in use.
        assertTrue(Screens.settleUntil { shown(home.window.decorView, "U.S. Edition") != null })
        // The filter keeps texts with no lower-case character, which are the tab labels. Empty and
        // digit-only texts pass it too, because `all` is true on an empty string. Only the first
        // three in screen order are compared.
        assertEquals(listOf("TOPICS", "TECHNOLOGY", "SCIENCE"), Screens.texts(home).filter { it.all { c -> !c.isLowerCase() } }.take(3))
        tap(home, "TECHNOLOGY")
        tap(home, "Gadgets")
        val opened = Screens.start(device.nextStartedActivity)
        assertTrue(opened is SectionActivity)
        assertTrue(Screens.settleUntil { Screens.texts(opened).contains("Phone gets a longer battery life") })
    }

    /** On a small phone each label of home's bottom navigation and of Explore's category tabs reads whole on its line; the search bar has its hint. */
    @Test
    @Config(qualifiers = "w320dp-h640dp-xhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun labelsReadWholeOnASmallPhone() {
        FlipboardManager.instance.markFirstLaunchDone()
        val home = Screens.launch()
        // A label reads whole when its layout has one line, nothing ellipsized on it, that line
        // ends at the text's last character (so nothing wrapped to a second line), and the line's
        // width fits inside the view minus its left and right padding. A 7-character label needs
        // `getLineEnd(0) == 7`. NATIVE graphics mode gives these layouts measured text widths.
        fun whole(text: String) = (shown(home.window.decorView, text) as TextView).let { view -> view.layout.let {
            it.lineCount == 1 && it.getEllipsisCount(0) == 0 && it.getLineEnd(0) == text.length && it.getLineWidth(0) <= view.width - view.totalPaddingLeft - view.totalPaddingRight } }
        tap(home, home.getString(flipboard.app.R.string.bottom_nav_explore))
        assertTrue(Screens.settleUntil { shown(home.window.decorView, "U.S. Edition") != null })
        // Each assertion's message is the label itself, so a failure names the label that did not
        // fit.
        for (label in listOf(flipboard.app.R.string.bottom_nav_home, flipboard.app.R.string.bottom_nav_following, flipboard.app.R.string.bottom_nav_explore,
            flipboard.app.R.string.bottom_nav_tv, flipboard.app.R.string.bottom_nav_profile, flipboard.app.R.string.notifications_title)) assertTrue(home.getString(label), whole(home.getString(label)))
        for (tab in listOf("TOPICS", "TECHNOLOGY", "SCIENCE")) assertTrue(tab, whole(tab))
        assertEquals(home.getString(flipboard.app.R.string.explore_search_hint), home.findViewById<TextView>(flipboard.app.R.id.search_bar).hint)
    }

    /** Home started with a search text: its Explore tab opens the search with that text, which is searched at once. */
    @Test
    fun exploreOpensTheSearchWithTheTextHomeCameWith() {
        FlipboardManager.instance.markFirstLaunchDone()
        // The `search_text` extra rides on the launch intent. The test then checks that the search
        // field holds it and that matching results appear without any submit.
        val home = Screens.start(Intent(RuntimeEnvironment.getApplication(), flipboard.activities.LaunchActivity::class.java).putExtra("search_text", "gadg"))
        tap(home, home.getString(flipboard.app.R.string.bottom_nav_explore))
        val search = Screens.start(device.nextStartedActivity)
        assertTrue(search is SearchPhoneActivity)
        assertEquals("gadg", field(search.window.decorView)!!.text.toString())
        assertTrue(Screens.settleUntil { shown(search.window.decorView, "Gadgets") != null })
    }

    @Test
    fun anEditionPickedFetchesTheGuideOfThatEdition() {
        FlipboardManager.instance.markFirstLaunchDone()
        val home = Screens.launch()
        tap(home, home.getString(flipboard.app.R.string.bottom_nav_explore))
        assertTrue(Screens.settleUntil { shown(home.window.decorView, "U.S. Edition") != null })
        tap(home, "U.S. Edition")
        // The edition picker is the most recent dialog. The picked row is found by its adapter
        // item, then clicked the way a tap would, with its index used as both position and id.
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        val de = (0 until list.adapter.count).first { list.adapter.getItem(it) == "Deutsche Ausgabe" }
        list.performItemClick(list.getChildAt(de), de, de.toLong())
        // The Explore header switching to the picked edition's name shows that the pick took
        // effect on screen before the guide itself is checked.
        assertTrue(Screens.settleUntil { shown(home.window.decorView, "Deutsche Ausgabe") != null })
        // The guide is fetched for the picked edition, which the server marks as the one in use.
        assertEquals("de_DE", ContentGuideManager.fetchContentGuide().blockingFirst().value!!.editions.single { it.currentEdition }.locale)
    }

    @Test
    fun settingsEditionRowSetsTheEditionTheGuideIsFetchedFor() {
        FlipboardManager.instance.markFirstLaunchDone()
        val home = Screens.launch()
        val settings = Screens.start(Intent(home, FLPreferenceActivity::class.java))
        fun find(group: PreferenceGroup): Preference? = (0 until group.preferenceCount).map { group.getPreference(it) }
            .firstNotNullOfOrNull { if (it.title == settings.getString(flipboard.app.R.string.settings_content_guide)) it else (it as? PreferenceGroup)?.let(::find) }
        // `find` walks the preference tree depth-first and descends into a group only when the
        // group's own title does not match. The cast to `FlipboardActivity` gives access to the
        // fragment that holds the preference screen.
        val row = find(((settings as FlipboardActivity).supportFragmentManager.findFragmentById(flipboard.app.R.id.fragment_container) as PreferenceFragmentCompat).preferenceScreen)!!
        // The row's summary is polled until it shows the edition currently in use.
        assertTrue(Screens.settleUntil { row.summary == "U.S. Edition" })
        row.performClick()
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        val fr = (0 until list.adapter.count).first { list.adapter.getItem(it) == "Édition française" }
        // The guide is fetched from then on for the edition picked in Settings: the pick's own fetch (a second fetch beside
        // it would share its cache file) brings the guide whose current edition is the picked one.
        val fetched = ContentGuideManager.contentGuideSubject.observable.test()
        list.performItemClick(list.getChildAt(fr), fr, fr.toLong())
        // Checked straight after the click with no wait, so the summary must update on the click
        // itself.
        assertEquals("Édition française", row.summary)
        assertTrue(Screens.settleUntil { fetched.values().isNotEmpty() })
        assertEquals("fr_FR", fetched.values().last().configContentGuide.editions.single { it.currentEdition }.locale)
        // Home's Explore tab then shows the guide of that edition.
        settings.finish()
        tap(home, home.getString(flipboard.app.R.string.bottom_nav_explore))
        assertTrue(Screens.settleUntil { shown(home.window.decorView, "Édition française") != null })
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-xlarge-land")
    fun tabletSearchOpensFromItsContentGuide() {
        FlipboardManager.instance.markFirstLaunchDone()
        // The cast fails the test if the tablet qualifiers do not bring up the tablet home. The
        // content guide is reached by showing the table of contents and then pressing its search
        // button.
        val home = Screens.launch() as TabletTocActivity
        home.presenter.showToc()
        Screens.settle(500)
        home.findViewById<View>(flipboard.app.R.id.toc_page_search_button).performClick()
        Screens.settle(500)
        // `requireView` throws if the fragment tagged "search" has no view yet.
        val guide = home.supportFragmentManager.findFragmentByTag("search")!!.requireView()
        assertTrue(Screens.settleUntil { shown(guide, "U.S. Edition") != null })
        guide.findViewById<View>(flipboard.app.R.id.search_bar).performClick()
        val search = Screens.start(device.nextStartedActivity)
        type(search, "gadg", true)
        assertTrue(Screens.settleUntil { shown(search.window.decorView, "Gadgets") != null })
        tap(search, "Gadgets")
        assertTrue(Screens.start(device.nextStartedActivity) is SectionActivity)
    }

    @Test
    fun anItemOpenedBringsARelatedStoryAfterItsPage() {
        val screen = Screens.openSection("feed/gadgets", "Gadgets")
        // The adapter is taken before the tap, so the pages it holds can be read after the item
        // opens.
        val adapter = Screens.find(screen.window.decorView, FlipView::class.java)!!.adapter as SectionViewAdapter
        assertTrue(Screens.settleUntil { shown(screen.window.decorView, "Phone gets a longer battery life") != null })
        tap(screen, "Phone gets a longer battery life")
        // The tap must start an activity. Reading it here also removes it from the queue, and the
        // section's adapter is then watched for a story at the first item of its second group.
        assertTrue(device.nextStartedActivity != null)
        // The server's next story of the item's topic (Technology) that the section doesn't hold comes on the next page.
        assertTrue(Screens.settleUntil { adapter.groups.getOrNull(1)?.items?.firstOrNull()?.title == "Open-source editor reaches version 2.0" })
    }

    @Test
    fun localNewsFollowsAPlaceNearTheDevice() {
        FlipboardManager.instance.markFirstLaunchDone()
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.getSystemService(LocationManager::class.java))
            .simulateLocation(Location(LocationManager.NETWORK_PROVIDER).apply { latitude = 45.52; longitude = -122.68; time = System.currentTimeMillis() })
        // The latest dialog's root view. `!!` fails if that dialog has no window.
        fun dialog() = ShadowDialog.getLatestDialog().window!!.decorView
        // Checks that the last permission request asked only for coarse location, then hands the
        // screen the given result under that request's own code, as the system would. It waits 500
        // ms afterwards.
        fun answer(screen: Activity, result: Int) = shadowOf(screen).lastRequestedPermission.let {
            assertEquals(listOf(Manifest.permission.ACCESS_COARSE_LOCATION), it.requestedPermissions.toList())
            screen.onRequestPermissionsResult(it.requestCode, it.requestedPermissions, intArrayOf(result))
            Screens.settle(500)
        }
        // Home's soft prompt; the system's permission denied ends the flow.
        val home = Screens.launch()
        // Accepting home's prompt leads to the system request, and a denial leaves no dialog
        // showing.
        tap(dialog(), home.getString(flipboard.app.R.string.local_topic_soft_prompt_yes))
        answer(home, PackageManager.PERMISSION_DENIED)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)

        // From Settings' location row: the prompt again, the permission granted, the places near the device.
        val settings = Screens.start(Intent(app, FLPreferenceActivity::class.java))
        // Same depth-first preference search as in the Settings edition test, matched here on the
        // location row's title.
        fun row(group: PreferenceGroup): Preference? = (0 until group.preferenceCount).map { group.getPreference(it) }
            .firstNotNullOfOrNull { if (it.title == settings.getString(flipboard.app.R.string.settings_location)) it else (it as? PreferenceGroup)?.let(::row) }
        row(((settings as FlipboardActivity).supportFragmentManager.findFragmentById(flipboard.app.R.id.fragment_container) as PreferenceFragmentCompat).preferenceScreen)!!.performClick()
        tap(dialog(), settings.getString(flipboard.app.R.string.local_topic_soft_prompt_yes))
        // Answering the callback alone does not change the shadow's granted state. Granting first
        // lets any later permission check in the flow see the permission as held.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        answer(settings, PackageManager.PERMISSION_GRANTED)
        // With the permission granted, the dialog lists the place found for the simulated
        // location, and its body names that place.
        assertTrue(Screens.settleUntil { shown(dialog(), "#PORTLAND, OR") != null })
        assertTrue(shown(dialog(), settings.getString(flipboard.app.R.string.local_topics_location_found_body, "Portland, OR")) != null)
        // After the place is tapped and then the cancel-labelled button, the latest dialog still
        // shows the found title, and the user holds the section with the matching remote id.
        tap(dialog(), "#PORTLAND, OR")
        tap(dialog(), settings.getString(flipboard.app.R.string.local_topics_location_cancel))
        assertTrue(shown(dialog(), settings.getString(flipboard.app.R.string.local_topics_location_found_title)) != null)
        assertTrue(FlipboardManager.instance.user.findSectionByRemoteId("local/portland-or") != null)
    }
}
