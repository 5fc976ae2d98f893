/*
 * Drives curation flows end to end under Robolectric: each test connects a new account on
 * TestReaderApplication.server through Screens.post, seeds it with favourites, follows, boards or
 * magazines, signs the app in and launches home, then taps through screens, dialogs and popups by
 * the text they show. Results are checked in the app's in-memory user and again by asking the
 * server, through settleUntil polls, because answers arrive on the app's network threads. Private
 * helpers find views by text or type, search every window WindowManagerGlobal holds, and build the
 * next started activity. tap, window and shows all run the main looper, so each step sees the
 * views the step before it laid out.
 */
package flipboard.gui.board

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.AdapterView
import android.widget.TextView
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.app.Screens
import flipboard.app.TestReaderApplication
import flipboard.createMagazine.CreateCustomMagazineActivity
import flipboard.gui.FLEditText
import flipboard.gui.MagazineGridItemView
import androidx.viewpager.widget.ViewPager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonParser
import flipboard.gui.recyclerview.ReorderItemTouchCallback
import flipboard.service.FlipboardManager
import flipboard.service.FlipboardUrlHandler
import flipboard.util.AccountSignInHelper
import flipboard.util.NavigationUtil
import flipboard.util.SocialActions
import flipboard.toolbox.usage.UsageEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import java.util.UUID

/** Curation as a signed-in user does it from home: magazines, boards, favourites, contributors, groups. */
@RunWith(RobolectricTestRunner::class)
class CurationTest {
    /**
     * A getter, not a stored value, so each read sees the user FlipboardManager holds at that
     * moment, including after home's sign-in.
     */
    private val user get() = FlipboardManager.instance.user


    /** Home of a new account holder who follows [followed] and has [favourites] on home. */
    private fun home(favourites: List<String> = listOf("topic/technology"), followed: List<String> = emptyList(), setup: (String) -> Unit = {}): Activity {
        // A random UUID makes each email new, so every call connects a fresh account, although the
        // server is created lazily once and lives across tests.
        val email = "curator-${UUID.randomUUID()}@example.org"
        // The connect answer is scanned as text: the regex captures the digits after "userid":,
        // and the !! fails the test at once if there are none; later calls put this uid in their
        // path.
        val uid = Regex("\"userid\":(\\d+)").find(Screens.post("flipboard/connect/0", "email" to email, "password" to "secret"))!!.groupValues[1]
        // Each favourite becomes its own "sections" pair, so listOf("topic/technology",
        // "topic/science") sends sections=topic%2Ftechnology&sections=topic%2Fscience, URLEncoder
        // encoding each slash.
        Screens.post("userstate/addCarouselFavorites/$uid", "version" to "0", *favourites.map { "sections" to it }.toTypedArray())
        // Follows go into the social state body as tocSections; each title is the remoteid after
        // its slash with a capital first letter, so "feed/gadgets" becomes {"remoteid":
        // "feed/gadgets", "title": "Gadgets"}. Nothing is posted when nothing is followed.
        if (followed.isNotEmpty()) Screens.post("social/putState/$uid", "revision" to "0",
            body = """{"state": {"data": {"tocSections": [${followed.joinToString { "{\"remoteid\": \"$it\", \"title\": \"${it.substringAfter('/').replaceFirstChar(Char::uppercase)}\"}" }}]}}}""")
        // The caller's extra server setup runs with the new uid before sign-in, so the app finds
        // it on its first reads.
        setup(uid)
        // Screens.login asserts the server's answer; first launch is then marked done, and
        // launch() follows LaunchActivity through each screen it starts, returning the last one.
        Screens.login(email, "secret")
        FlipboardManager.instance.markFirstLaunchDone()
        return Screens.launch()
    }

    /**
     * Depth-first search, in child order, for a shown TextView with exactly this text; a hidden
     * subtree is skipped whole, so text behind a gone view counts as absent.
     */
    private fun find(root: View, text: String): View? {
        if (!root.isShown) return null
        if (root is TextView && root.text.toString() == text) return root
        if (root is ViewGroup) for (i in 0 until root.childCount) find(root.getChildAt(i), text)?.let { return it }
        return null
    }

    /**
     * All texts under root in child order, blank ones included, hidden subtrees skipped; it takes
     * any window's root, not only an activity's as Screens.texts does.
     */
    private fun texts(root: View): List<String> = if (!root.isShown) emptyList() else if (root is TextView) listOf(root.text.toString())
        else if (root is ViewGroup) (0 until root.childCount).flatMap { texts(root.getChildAt(it)) } else emptyList()

    /** Taps the view reading [text] (or the clickable view holding it) under [root]. */
    private fun tap(root: View, text: String) {
        // An AssertionError rather than null, so a missing text fails the test with that text
        // named.
        var view = find(root, text) ?: throw AssertionError("No \"$text\" shown")
        // Climbs to the nearest clickable ancestor but stops at a direct child of an AdapterView,
        // whose rows take their clicks through the list.
        while (!view.isClickable && view.parent !is AdapterView<*>) view = view.parent as View
        (view.parent as? AdapterView<*>)?.let { list -> list.performItemClick(view, list.getPositionForView(view), 0) } ?: assertTrue(view.performClick())
        // 300 ms lets the dialog, popup or screen the tap opens be posted and laid out before the
        // next step.
        Screens.settle(300)
    }

    /**
     * The root of the newest Dialog ShadowDialog recorded, which the last tap is expected to have
     * opened.
     */
    private fun dialogRoot() = ShadowDialog.getLatestDialog().window!!.decorView

    /** The window (a screen, dialog or popup) that shows [text]. */
    private fun window(text: String): View {
        // The private mViews list holds the root of every added window, so popups count as well as
        // screens and dialogs, which ShadowDialog alone would not give.
        @Suppress("UNCHECKED_CAST")
        val views = WindowManagerGlobal::class.java.getDeclaredField("mViews").apply { isAccessible = true }.get(WindowManagerGlobal.getInstance()) as List<View>
        // Set inside the poll; read only after the assertion has passed.
        lateinit var found: View
        // The list is read live on each poll, so windows added while settling count; the failure
        // message lists each window's texts.
        assertTrue("No window shows \"$text\": " + views.map { texts(it) }, Screens.settleUntil {
            // idleFor moves the looper's clock 100 ms each poll, running delayed posts; lastOrNull
            // picks the most recently added window, so of a menu and a confirmation both showing
            // "Delete" the confirmation wins.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); views.lastOrNull { find(it, text) != null }?.also { found = it } != null })
        return found
    }

    /** Opens the options of the profile's tile of [title]. */
    private fun tileOptions(home: Activity, title: String) {
        // shows waits until the profile has laid out the tile's title, where a single find would
        // look only once.
        assertTrue(shows(home.window.decorView, title))
        var tile = find(home.window.decorView, title)!!
        // Climbs from the title to its grid tile, so only that tile's options icon is clicked,
        // never another tile's.
        while (tile !is MagazineGridItemView) tile = tile.parent as View
        assertTrue(tile.findViewById<View>(R.id.optionsIconView).performClick())
    }

    /** The screen the app started last, created and shown. */
    private fun <T : Activity> next(): T {
        // Takes the next started intent off Robolectric's record, so a later call sees the one
        // after it; Robolectric starts no activity by itself.
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        // Unlike Screens.next, it returns the activity as the caller's T and settles 300 ms
        // without waiting for a section's loading view; the unchecked cast means a wrong T fails
        // only where the result is used.
        @Suppress("UNCHECKED_CAST")
        return Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<T>, intent).setup().get().also { Screens.settle(300) }
    }

    /** Fills in the creation screen's title and taps create; an empty title keeps create disabled. */
    private fun create(screen: CreateCustomMagazineActivity, title: String) {
        // Checks first that an empty title keeps create disabled.
        val button = screen.findViewById<View>(R.id.create_custom_magazine_doit)
        assertFalse(button.isEnabled)
        screen.titleView.setText(title)
        // && skips the click when the title left create disabled, so the assertion fails instead.
        assertTrue(button.isEnabled && button.performClick())
    }

    /**
     * Three ways to a magazine: the profile button's dialog, the flip sheet's create row and the
     * group-magazine link, each ending on the creation screen; all three must reach the user's
     * list and then the server.
     */
    @Test
    fun createsMagazinesFromProfileFlipSheetAndGroupLink() {
        val home = home()
        tap(home.window.decorView, "Profile")
        assertTrue(home.findViewById<View>(R.id.create_magazine_fab).performClick())
        tap(dialogRoot(), "Personal magazine")
        create(next(), "Weekend Reads")
        // Creation answers on network threads, so the user's list is polled up to settleUntil's 8
        // s default.
        assertTrue(Screens.settleUntil { user.magazines.orEmpty().any { it.title == "Weekend Reads" } })
        // the flip sheet's create row, from an item flipped
        SocialActions.openShareActivity(home as FlipboardActivity, "https://example.org/tech-1", null, "item")
        // The flip sheet is only recorded as started; next builds and shows it.
        val share = next<Activity>()
        // The create row appears once the sheet has loaded, so tapping waits for it; tap itself
        // fails if it never came.
        Screens.settleUntil { find(share.window.decorView, "Create magazine") != null }
        tap(share.window.decorView, "Create magazine")
        create(next(), "Flipped Finds")
        // the link that creates a group magazine
        FlipboardUrlHandler.handleUrl(home, Uri.parse("flipboard://showCreateGroupMagazine?title=Group"), "link", null)
        // If the link's first screen is not the creator, the screen that one starts is taken
        // instead.
        val group = next<Activity>().let { if (it is CreateCustomMagazineActivity) it else next() }
        create(group as CreateCustomMagazineActivity, "Garden Group")
        assertTrue(Screens.settleUntil { user.magazines.orEmpty().map { it.title }.containsAll(listOf("Flipped Finds", "Garden Group")) })
        // the server has them, as the user's next sign-in reads them
        val info = Screens.post("flipboard/userInfo/${user.uid}")
        assertTrue(info, listOf("Weekend Reads", "Flipped Finds", "Garden Group").all { info.contains("\"title\":\"$it\"") })
        // The group link's magazine is private on the user's copy.
        assertEquals("private", user.magazines!!.first { it.title == "Garden Group" }.magazineVisibility.key)
    }

    /**
     * Type overload of the search: unlike the text search it does not skip hidden views.
     */
    private fun <T : View> find(root: View, type: Class<T>): T? {
        if (type.isInstance(root)) return type.cast(root)
        if (root is ViewGroup) for (i in 0 until root.childCount) find(root.getChildAt(i), type)?.let { return it }
        return null
    }

    /** Settles until [root] shows [text], letting the clock run so that frames lay out new views. */
    private fun shows(root: View, text: String) = Screens.settleUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); find(root, text) != null }

    /**
     * Boards come from the carousel's last page, open on a picked topic's feed, and from the
     * profile's Board option, built from followed sources.
     */
    @Test
    fun createsBoardsFromCarouselAndPickedSources() {
        val home = home(followed = listOf("feed/gadgets", "feed/space"))
        // the carousel's last page creates boards: a topic picked there is a new board on home, open on its feed
        val pager = find(home.window.decorView, ViewPager::class.java)!!
        // Jumps to the last page, count - 1, so page index 4 of 5, where the topics that create
        // boards are.
        pager.currentItem = pager.adapter!!.count - 1
        assertTrue(shows(home.window.decorView, "Travel"))
        tap(home.window.decorView, "Travel")
        // The server's favourites are matched as text, so Travel must be stored with feedType
        // board in that field order.
        assertTrue(Screens.settleUntil { Screens.post("userstate/getCarouselFavorites/${user.uid}").contains("\"title\":\"Travel\",\"feedType\":\"board\"") })
        assertTrue(shows(home.window.decorView, "Lisbon in three days"))
        // a board of picked sources, from the profile's button; it opens from the profile's tile
        tap(home.window.decorView, "Profile")
        assertTrue(home.findViewById<View>(R.id.create_magazine_fab).performClick())
        tap(dialogRoot(), "Board")
        // The Board choice opens the same creation screen as a magazine.
        val creator = next<CreateCustomMagazineActivity>()
        creator.titleView.setText("My Mix")
        val create = creator.findViewById<View>(R.id.create_custom_magazine_doit)
        // This first create, with a title, goes on to picking sources: create is then disabled
        // until a followed source such as Gadgets is picked.
        assertTrue(create.performClick())
        // On failure the message shows the user's section titles and the creator's texts.
        assertTrue(user.sections.map { it.title }.toString() + Screens.texts(creator), shows(creator.window.decorView, "Gadgets"))
        assertFalse(create.isEnabled)
        tap(creator.window.decorView, "Gadgets")
        tap(creator.window.decorView, "Space")
        assertTrue(create.isEnabled && create.performClick())
        assertTrue(shows(home.window.decorView, "My Mix"))
        tap(home.window.decorView, "My Mix")
        // Tapping the home tile starts the board's section; Screens.start follows it and any
        // screen it starts.
        val board = Screens.start(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
        // One headline from each source shows that the board mixes Space and Gadgets.
        assertTrue(shows(board.window.decorView, "Mars rover sends back new pictures"))
        assertTrue(shows(board.window.decorView, "Phone gets a longer battery life"))
    }

    @Test
    fun customisesAndDeletesBoardsFromTheProfile() {
        // Assigned by the setup lambda, which home runs before it returns.
        lateinit var uid: String
        val home = home { uid = it
            // Boards are created on the server before sign-in: one of sources and one rooted in a
            // topic.
            Screens.post("flipboard/createBoard/$it", "title" to "My Mix", "addSection" to "feed/gadgets")
            Screens.post("flipboard/createBoard/$it", "title" to "Travel", "rootTopic" to "topic/travel", "addSection" to "topic/travel") }
        tap(home.window.decorView, "Profile")
        // a topic board's settings: the customise sheet offers the topic's sections
        tileOptions(home, "Travel")
        // Each option is first found by its text to pick its window, then tapped there, so the
        // same text in another window is not hit.
        tap(window("Board settings"), "Board settings")
        tap(window("#TRAINS"), "#TRAINS")
        // Focusing the search bar puts the sheet in search mode; Done must still save and close
        // it.
        assertTrue(home.findViewById<View>(R.id.topic_customize_search_bar).requestFocus()) // search mode, whose back leaves it
        assertTrue(home.findViewById<View>(R.id.topic_customize_done).performClick())
        // Picking #TRAINS must add feed/trains to the board on the server.
        assertTrue(Screens.settleUntil { Screens.post("flipboard/boards/$uid").contains("\"remoteid\":\"feed/trains\"") })
        // a board of sources: edit its title, then delete it
        tileOptions(home, "My Mix")
        tap(window("My Mix settings"), "My Mix settings")
        tap(window("Edit title"), "Edit title")
        // The title field is found by type inside the dialog window that shows OK.
        val input = find(window("OK"), FLEditText::class.java)!!
        input.setText("My Cut")
        tap(window("OK"), "OK")
        assertTrue(shows(home.window.decorView, "My Cut"))
        tileOptions(home, "My Cut")
        tap(window("My Cut settings"), "My Cut settings")
        // Delete is tapped in the settings menu, the window also showing Edit sources, then in its
        // confirmation, the window also showing Cancel.
        tap(window("Edit sources"), "Delete")
        tap(window("Cancel"), "Delete")
        // The tile leaves the profile once the deletion is answered.
        assertTrue(Screens.settleUntil { find(home.window.decorView, "My Cut") == null })
        assertFalse(Screens.post("flipboard/boards/$uid").contains("My Cut"))
        // the closed sheets leave back to the screen: it goes from the profile to home's first page
        assertTrue(shows(home.window.decorView, "favorites"))
        // Back must reach the screen itself, not a leftover sheet: the profile's "favorites" text
        // then leaves the shown views.
        home.onBackPressed()
        assertTrue(Screens.settleUntil { find(home.window.decorView, "favorites") == null })
    }

    @Test
    fun aBoardsSourcesSwitcherListsItsGuideAndOpensAPick() {
        // addSection is repeated, so the board has two sources, Gadgets and Science.
        val home = home { Screens.post("flipboard/createBoard/$it", "title" to "My Mix", "addSection" to "feed/gadgets", "addSection" to "topic/science") }
        tap(home.window.decorView, "Profile")
        tileOptions(home, "My Mix")
        tap(window("My Mix settings"), "My Mix settings")
        tap(window("Edit sources"), "Edit sources")
        // the switcher lists the server's guide of the board: its own sections, then the other sections of the topics it is about
        val switcher = window("Software")
        // Joined with | and matched as one run, so order counts: board title, its own sections,
        // then its topics' other sections.
        assertTrue(texts(switcher).joinToString("|").contains("My Mix|Gadgets|Science|Technology|Software|Software stories in Technology|Internet"))
        tap(switcher, "Software")
        // Picking a guide row starts that section's screen.
        val section = Screens.start(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
        assertTrue(shows(section.window.decorView, "Open-source editor reaches version 2.0"))
    }

    @Test
    fun managesAFullHome() {
        lateinit var uid: String
        // Ten favourites, eight topics and two feeds, a home the app reports full when the board
        // is added.
        val full = listOf("technology", "science", "travel", "food", "sports", "business", "health", "music").map { "topic/$it" } + listOf("feed/gadgets", "feed/space")
        val home = home(full) { uid = it; Screens.post("flipboard/createBoard/$it", "title" to "My Mix", "addSection" to "feed/gadgets") }
        // The titles of the server's favourites, in its order.
        fun favourites() = JsonParser.parseString(Screens.post("userstate/getCarouselFavorites/$uid")).asJsonObject["results"].asJsonArray.map { it.asJsonObject["title"].asString }
        // adding a board to a full home shows the alert, whose button opens the home's editor
        tap(home.window.decorView, "Profile")
        tileOptions(home, "My Mix")
        tap(window("Add to home"), "Add to home")
        tap(window("Your Home is full"), "Manage Home")
        val list = find(window("Technology"), RecyclerView::class.java)!!
        // Only attached children are looked at, so a row must be laid out; first throws when none
        // holds the title.
        val row = { title: String -> (0 until list.childCount).map { list.getChildViewHolder(list.getChildAt(it)) }.first { find(it.itemView, title) != null } }
        // remove a favourite, then drag one below the next
        assertTrue(row("Travel").itemView.findViewById<View>(R.id.board_item_remove_button).performClick())
        tap(window("Remove"), "Remove")
        assertTrue(Screens.settleUntil { "Travel" !in favourites() })
        // Both holders are taken before the move changes their positions.
        val (technology, science) = row("Technology") to row("Science")
        (list.adapter as ReorderItemTouchCallback.ReorderListener).apply {
            // as the touch helper's callback calls them for a drag and its drop
            val from = technology.adapterPosition
            onMoveItem(technology, science)
            onItemDropped(from, technology, technology.adapterPosition, science)
        }
        // After the drop the server's order starts Science, Technology.
        assertTrue(Screens.settleUntil { favourites().take(2) == listOf("Science", "Technology") })
        // with room on home, the board is added
        tileOptions(home, "My Mix")
        tap(window("Add to home"), "Add to home")
        // With room on home the added board comes last among favourites.
        assertTrue(Screens.settleUntil { favourites().last() == "My Mix" })
    }

    @Test
    fun editsAndDeletesAMagazineFromItsSettings() {
        lateinit var uid: String
        val home = home { uid = it
            // The id follows "magazine%2F" in the answer, URL-encoded; target rebuilds it as
            // magazine/<id>.
            val target = "magazine/" + Regex("magazine%2F(\\d+)").find(Screens.post("curator/createMagazine/$it", "title" to "Weekend Reads"))!!.groupValues[1]
            // A cover from an item gives Reset cover an image to clear.
            Screens.post("curator/promoteToCover/$it", "target" to target, "oid" to "technology-gadgets-01") }
        // The server's first magazine of the user, null once it is deleted.
        fun magazine() = JsonParser.parseString(Screens.post("flipboard/userInfo/$uid")).asJsonObject["magazines"].asJsonArray.firstOrNull()?.asJsonObject
        // Each action starts again from the tile's options, since the previous action closes the
        // sheets.
        fun settings(action: String) {
            tileOptions(home, "Weekend Reads")
            tap(window("Weekend Reads settings"), "Weekend Reads settings")
            tap(window(action), action)
        }
        tap(home.window.decorView, "Profile")
        settings("Privacy")
        // The privacy dialog's toggle is clicked directly, having no text to tap.
        dialogRoot().findViewById<View>(R.id.magazine_action_privacy_toggle)!!.performClick()
        assertTrue(Screens.settleUntil { magazine()!!["magazineVisibility"].asString == "private" })
        settings("Reset cover")
        // Reset cover must drop the image field on the server.
        assertTrue(Screens.settleUntil { magazine()!!["image"] == null })
        settings("Description")
        find(window("Save"), FLEditText::class.java)!!.setText("Long reads for slow days")
        tap(window("Save"), "Save")
        assertTrue(Screens.settleUntil { magazine()!!["description"]?.asString == "Long reads for slow days" })
        settings("Delete")
        tap(window("Delete magazine"), "Delete")
        assertTrue(Screens.settleUntil { magazine() == null })
    }

    @Test
    fun optsOutOfTheServersCarouselOnHome() {
        lateinit var uid: String
        // addCarousel puts the server's own carousel entry into the user's favourites, marked
        // dynamicFeed.
        val home = home { uid = it; TestReaderApplication.server.addCarousel(it.toLong(), "feed/space") }
        fun favourites() = Screens.post("userstate/getCarouselFavorites/$uid")
        assertTrue(favourites().contains("\"dynamicFeed\":true"))
        // the home editor's remove on the server's carousel opts out of it: it leaves home and the server adds it no more
        tap(home.window.decorView, "Edit")
        val list = find(window("Space"), RecyclerView::class.java)!!
        // Rows are attached children of the editor list; the first holding Space is taken.
        val row = (0 until list.childCount).map { list.getChildAt(it) }.first { find(it, "Space") != null }
        assertTrue(row.findViewById<View>(R.id.board_item_remove_button).performClick())
        tap(window("Remove"), "Remove")
        assertTrue(Screens.settleUntil { !favourites().contains("Space") })
        // Only Space leaves the editor: Technology still shows.
        assertTrue(find(list, "Space") == null && find(list, "Technology") != null)
        // After the opt-out the server refuses the same carousel: success is false.
        assertFalse(TestReaderApplication.server.addCarousel(uid.toLong(), "feed/space")["success"].asBoolean)
    }


    @Test
    fun promotesAnItemOfAMagazineToItsCover() {
        lateinit var uid: String
        val home = home { uid = it
            val target = "magazine/" + Regex("magazine%2F(\\d+)").find(Screens.post("curator/createMagazine/$it", "title" to "Weekend Reads"))!!.groupValues[1]
            // 02 is flipped in first, then 01; with newest first, 01 is page 0 and 02 page 1.
            for (oid in listOf("technology-gadgets-02", "technology-gadgets-01")) Screens.post("social/shareWithComment/$it", "target" to target, "oid" to oid) }
        fun cover() = JsonParser.parseString(Screens.post("flipboard/userInfo/$uid")).asJsonObject["magazines"].asJsonArray[0].asJsonObject["image"]
        // the magazine opens from its profile tile with what was flipped into it; an item's menu makes it the cover
        tap(home.window.decorView, "Profile")
        assertTrue(shows(home.window.decorView, "Weekend Reads"))
        tap(home.window.decorView, "Weekend Reads")
        val magazine = Screens.start(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
        // magazines open in the flip layout, newest flip first: the item is on the second page, its menu under its
        // action bar's "more" button
        val flip = find(magazine.window.decorView, flipboard.flip.FlipView::class.java)!!
        // Waits until the flip view has at least two pages.
        assertTrue(Screens.settleUntil { (flip.adapter?.count ?: 0) > 1 })
        flip.currentPageIndex = 1
        Screens.settle(500)
        // Collects shown "more" buttons of item action bars; single() needs exactly one on the
        // current page.
        fun overflows(v: View): List<View> = if (!v.isShown) emptyList() else if (v.id == R.id.item_action_bar_more_button) listOf(v)
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { overflows(g.getChildAt(it)) } } ?: emptyList()
        assertTrue(overflows(flip).single().performClick())
        tap(window("Promote"), "Promote")
        // The cover's largeURL must end with the promoted item's image, 02's.
        assertTrue(Screens.settleUntil { cover()?.asJsonObject?.get("largeURL")?.asString?.endsWith("technology-gadgets-02.jpg") == true })
    }

    @Test
    fun listsAndInvitesContributorsOfAMagazine() {
        lateinit var remoteId: String
        // A second account, Pat Helper, who will take up the invite.
        val other = Regex("\"userid\":(\\d+)").find(Screens.post("flipboard/connect/0", "email" to "pat-${UUID.randomUUID()}@example.org", "realName" to "Pat Helper", "password" to "secret"))!!.groupValues[1]
        val home = home {
            val id = Regex("magazine%2F(\\d+)").find(Screens.post("curator/createMagazine/$it", "title" to "Weekend Reads"))!!.groupValues[1]
            // The section id with the magazine's path URL-encoded under auth/flipboard/.
            remoteId = "auth/flipboard/curator%2Fmagazine%2F$id"
            // another user took up an earlier invite of the owner's
            val token = Regex("\"inviteToken\":\"([^\"]+)").find(Screens.post("social/shortenSection/$it", "sectionid" to remoteId, "createAction" to "invite"))!!.groupValues[1]
            Screens.post("curator/acceptContributorInvite/$other", "target" to "magazine/$id", "inviteToken" to token) }
        tap(home.window.decorView, "Profile")
        tap(home.window.decorView, "Weekend Reads")
        val magazine = Screens.start(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
        // the cover's contributor line opens the list, with the owner first and the invite row
        NavigationUtil.showMagazineContributors(magazine, remoteId, "magazine_cover")
        val sheet = window("Pat Helper")
        assertTrue(find(sheet, "Contributors") != null)
        tap(sheet, "Invite contributors")
        // peek leaves the chooser recorded; the next line takes it.
        assertTrue(Screens.settleUntil { shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity()?.action == Intent.ACTION_CHOOSER })
        val chooser = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        // The chooser wraps the email intent; its text must carry the link's invite token.
        val email = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertTrue(email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString(), email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("?inviteToken=invite-"))
        // an app picked in the chooser: the system tells the manifest's InviteContributorReceiver, which counts the invite
        val invites = mutableListOf<String?>()
        // Subscribed before the chooser's result is sent, so the counted invite's magazine_id is
        // caught.
        UsageEvent.usageManager.eventBus.filter { it.event_action == UsageEvent.EventAction.invite_contributor }.subscribe { invites.add(it.event_data?.get("magazine_id") as String?) }
        // Fires the chooser's result sender as the system does after a pick, with a chosen
        // component.
        chooser.getParcelableExtra(Intent.EXTRA_CHOOSER_RESULT_INTENT_SENDER, android.content.IntentSender::class.java)!!
            .sendIntent(RuntimeEnvironment.getApplication(), 0, Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT, android.content.ComponentName("mail.app", "mail.app.Compose")), null, null)
        // Exactly one invite is counted, for this magazine.
        assertTrue(Screens.settleUntil { invites == listOf(remoteId) })
    }


    @Test
    fun acceptsAnInviteFromItsLinkThenStopsContributing() {
        // another user's group magazine and the link of their invite to contribute
        val owner = Regex("\"userid\":(\\d+)").find(Screens.post("flipboard/connect/0", "email" to "sam-${UUID.randomUUID()}@example.org", "realName" to "Sam Owner", "password" to "secret"))!!.groupValues[1]
        // The owner's private magazine, as the group magazine the invite is for.
        val id = Regex("magazine%2F(\\d+)").find(Screens.post("curator/createMagazine/$owner", "title" to "Startup Notes", "magazineVisibility" to "private"))!!.groupValues[1]
        val remoteId = "auth/flipboard/curator%2Fmagazine%2F$id"
        // The invite's short link is the answer's result field.
        val link = Regex("\"result\":\"([^\"]+)").find(Screens.post("social/shortenSection/$owner", "sectionid" to remoteId, "createAction" to "invite"))!!.groupValues[1]
        val home = home()
        fun contributes() = Screens.post("curator/contributorMagazines/${user.uid}").contains("Startup Notes")
        // the link, on the site's host, opens the magazine with the invite's prompt; "Not now" goes back home
        fun open(): Activity {
            // Keeps the link's path after the server's base URL and puts it on flipboard.com, the
            // site's host the app handles.
            FlipboardUrlHandler.handleUrl(home, Uri.parse("https://flipboard.com/" + link.substringAfter(TestReaderApplication.server.baseUrl)), "link", null)
            return Screens.start(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
        }
        open()
        tap(window("Not now"), "Not now")
        // Not now starts home again.
        assertTrue(Screens.start(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity) is HomeCarouselActivity)
        assertFalse(contributes())
        val magazine = open()
        tap(window("Accept"), "Accept")
        assertTrue(Screens.settleUntil { contributes() })
        // The user's own copy must list the magazine as well as the server.
        assertTrue(Screens.settleUntil { user.contributorMagazines.orEmpty().any { it.title == "Startup Notes" } })
        // the contributor list, headed by the owner, lets a contributor stop contributing
        NavigationUtil.showMagazineContributors(magazine, remoteId, "magazine_cover")
        // The owner's row shows by its picture's description.
        assertTrue(find(window("Stop contributing"), "Profile picture of Sam Owner") != null)
        tap(window("Stop contributing"), "Stop contributing")
        // The confirmation repeats the button's text, so its window is found by the question.
        tap(window("Stop contributing?"), "Stop contributing")
        assertTrue(Screens.settleUntil { !contributes() })
    }

    @Test
    fun joinsAndLeavesACommunityGroupAndListsItsMembers() {
        // a member already, who curates a magazine: the group's expert
        val ada = Regex("\"userid\":(\\d+)").find(Screens.post("flipboard/connect/0", "email" to "ada-${UUID.randomUUID()}@example.org", "realName" to "Ada Curator", "password" to "secret"))!!.groupValues[1]
        Screens.post("curator/createMagazine/$ada", "title" to "Work Notes")
        Screens.post("community/join/$ada", "target" to "group/work")
        val home = home()
        fun groups() = Screens.post("community/member/${user.uid}")
        FlipboardUrlHandler.handleUrl(home, Uri.parse("flipboard://showsection/community/work"), "link", null)
        val group = Screens.start(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity) as FlipboardActivity
        // the toolbar's community label opens the join form: a bio and an uploaded avatar let the reader join
        tap(window("Join"), "Join")
        val form = window("Join Work")
        val join = form.findViewById<View>(R.id.community_group_join_button)
        // Join stays disabled until name, bio and avatar are given.
        assertFalse(join.isEnabled)
        form.findViewById<FLEditText>(R.id.community_group_join_full_name).setText("Lee Reader")
        form.findViewById<FLEditText>(R.id.community_group_join_bio).setText("Works remotely")
        assertTrue(form.findViewById<View>(R.id.community_group_join_avatar).performClick())
        // Picks the avatar dialog's row at index 1, which starts an activity for a result.
        shadowOf((ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).listView).performItemClick(1)
        // An 8×8 PNG in the cache dir serves as the picked image.
        val image = java.io.File(group.cacheDir, "avatar.png").apply { outputStream().use { android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) } }
        // Answers that started activity with RESULT_OK and the file's URI, as a picker would.
        shadowOf(group).receiveResult(shadowOf(group).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
        // The avatar is taken up off the main thread; each poll runs the clock 250 ms until Join
        // enables.
        assertTrue(Screens.settleUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250)); join.isEnabled })
        assertTrue(join.performClick())
        assertTrue(Screens.settleUntil { groups().contains("group/work") })
        assertTrue(shows(group.window.decorView, "Joined"))
        // the header's member count opens the members, and the experts among them
        tap(group.window.decorView, "Members")
        val sheet = window("Ada Curator")
        val pager = find(sheet, ViewPager::class.java)!!
        // Pager pages by child index: page 0 holds all members, page 1 the experts.
        fun page(i: Int) = texts(pager.getChildAt(i))
        assertTrue(Screens.settleUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // Both are members, but only Ada, who curates, is an expert.
            page(0).containsAll(listOf("Ada Curator", "Lee Reader")) && "Ada Curator" in page(1) && "Lee Reader" !in page(1) })
        // a group without a description: the sheet's line holds its contributor count alone
        val description = sheet.findViewById<TextView>(R.id.group_contributors_description).text.toString()
        // A group with no description must not show the word null in the line.
        assertFalse(description, description.contains("null"))
        // the label of a member leaves the group
        tap(group.window.decorView, "Joined")
        // Leaving asks first; Yes confirms.
        tap(window("Leave group"), "Yes")
        assertTrue(Screens.settleUntil { !groups().contains("group/work") })
        assertTrue(shows(group.window.decorView, "Join"))
    }
}
