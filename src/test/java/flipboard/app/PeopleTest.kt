/*
 * Drives the app's people features end to end against the test server, with each test starting
 * from fresh accounts. `account` creates a user through `Screens.post` with a random email so runs
 * never share an account. `login` writes three followed sections into that user's server state,
 * signs in and marks the first run done, so `Screens.launch` lands on home. The tests then find
 * shown views by walking the view tree, tap them, and check both the app's
 * `FlipboardManager.instance.user` and the server's raw JSON, searched as text. Waits go through
 * `Screens.settleUntil`, whose boolean result most checks assert.
 */
package flipboard.app

import android.app.Activity
import android.content.DialogInterface
import android.widget.CheckBox
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import flipboard.activities.CommentsActivity
import flipboard.activities.FlipboardActivity
import flipboard.activities.ManageBlockedUsersActivity
import flipboard.activities.MuteActivity
import flipboard.gui.board.ProfileView
import flipboard.gui.notifications.notificationsSection
import flipboard.home.TabletTocActivity
import flipboard.model.UserState
import flipboard.util.SocialActions
import flipboard.util.isBlocked
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.text.Spanned
import android.text.style.ClickableSpan
import flipboard.gui.FollowButton
import flipboard.gui.actionbar.FLToolbar
import flipboard.gui.section.SectionLauncher
import flipboard.service.FlipboardManager
import flipboard.service.UserSession
import flipboard.util.AccountSignInHelper
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.UUID

/** People: following, profiles, followers, notifications, blocked and muted users, against the API server stand-in. */
@RunWith(RobolectricTestRunner::class)
class PeopleTest {

    /** A new account named [name] on the server; returns its uid. */
    private fun account(name: String): String {
        // The UUID makes every call a distinct account, even when two tests use the same display
        // name. For example, "Some Name" becomes "some-name-<uuid>@example.org".
        val email = "${name.lowercase().replace(' ', '-')}-${UUID.randomUUID()}@example.org"
        // The uid is read from the raw JSON `"userid":<digits>` match. A response without it fails
        // the test at `!!`. It stays a string because callers only splice it into endpoint paths
        // and remote ids.
        return Regex("\"userid\":(\\d+)").find(Screens.post("flipboard/connect/0", "email" to email, "password" to "people-password", "realName" to name))!!.groupValues[1]
    }

    /** Signs the app in to the account [uid], past the first run: it follows three sections, as the first run leaves it. */
    private fun login(uid: String) {
        // The state is written at revision 0 before the app signs in, so the sign-in picks up
        // these three sections as already followed. `joinToString` uses its default ", "
        // separator, which gives `[{"remoteid": "topic/technology"}, ...]`.
        Screens.post("social/putState/$uid", "revision" to "0", body = """{"state": {"data": {"tocSections": [${
            listOf("topic/technology", "topic/science", "feed/gadgets").joinToString { "{\"remoteid\": \"$it\"}" }}]}}}""")
        // The email is read back from the server because `account` returns only the uid. The
        // password must match the fixed one `account` sets, so this only signs in accounts made
        // there.
        val email = Regex("\"email\":\"([^\"]+)\"").find(Screens.post("flipboard/userInfo/$uid"))!!.groupValues[1]
        Screens.login(email, "people-password")
        // Marked after sign-in so that a following `Screens.launch` opens home instead of the
        // first-run cover.
        FlipboardManager.instance.markFirstLaunchDone()
    }

    /**
     * Waits for [user]'s state and for the upload the app makes of it after signing in (revision 2): a change made while
     * that upload is on its way is lost, as the app then takes the state it sent as the user's.
     */
    private fun uploadedAfterSignIn(user: UserSession) = assertTrue(Screens.settleUntil { user.revision > 1 })

    /**
     * Collects the views of `type` depth-first in tree order into the one shared `out` list. It
     * descends into every group, but `View.isShown` is false under any hidden ancestor, so those
     * children are skipped.
     */
    private fun <T : View> all(view: View, type: Class<T>, out: MutableList<T> = mutableListOf()): List<T> {
        if (type.isInstance(view) && view.isShown) out += type.cast(view)!!
        if (view is ViewGroup) for (i in 0 until view.childCount) all(view.getChildAt(i), type, out)
        return out
    }

    /** Taps the shown view that reads [text] on [screen] (or the clickable view that holds it). */
    private fun tap(screen: Activity, text: String) {
        // `first` throws if no shown text matches exactly, which fails the test. The loop then
        // climbs to the nearest clickable ancestor. If there is none, the climb ends in an
        // exception once it passes the root.
        var view: View = all(screen.window.decorView, TextView::class.java).first { it.text.toString() == text }
        while (!view.isClickable) view = view.parent as View
        assertTrue(view.performClick())
        // Lets the work that the click starts run before the caller looks at the screen.
        Screens.settle(500)
    }

    /**
     * The bare activity exists only as a context to launch from. The section screen that
     * `openSection` starts is taken from the application's queue of started intents and built by
     * `Screens.start`.
     */
    private fun open(remoteId: String): Activity {
        val from = Robolectric.buildActivity(Activity::class.java).setup().get()
        SectionLauncher.fromSectionId(remoteId).openSection(from, "test")
        return Screens.start(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
    }

    /** The view of [fragment]'s dialog (a list over home, as the tablet's buttons open them). */
    private fun dialogView(screen: Activity, tag: String): View {
        // The wait's result is not asserted. A fragment that never gets a view fails on the `!!`
        // below instead.
        Screens.settleUntil { (screen as FlipboardActivity).supportFragmentManager.findFragmentByTag(tag)?.view != null }
        return (screen as FlipboardActivity).supportFragmentManager.findFragmentByTag(tag)!!.view!!
    }

    /** Taps the positive button of the dialog [tag] that [screen] shows. */
    private fun confirm(screen: Activity, tag: String) {
        val manager = (screen as FlipboardActivity).supportFragmentManager
        // The positive button is reached through the androidx `AlertDialog` cast below. A dialog
        // fragment whose dialog is of another type fails there.
        assertTrue(Screens.settleUntil { (manager.findFragmentByTag(tag) as? DialogFragment)?.dialog != null })
        ((manager.findFragmentByTag(tag) as DialogFragment).dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Gives the confirmed action time to send its request before the caller checks the server.
        Screens.settle(500)
    }

    /**
     * Shown texts in tree order, used for dialog and list contents where `Screens.texts` of the
     * whole screen would be too broad.
     */
    private fun texts(view: View) = all(view, TextView::class.java).map { it.text.toString() }

    /**
     * The followers of `uid` as raw JSON. Tests look for the `"userID":"<uid>"` text of one
     * follower in it.
     */
    private fun followers(uid: String) = Screens.post("social/followers/$uid", "serviceUserid" to uid, "service" to "flipboard")

    /** The tablet's home of [me], who signs in, its tiles page shown. */
    private fun tabletHome(me: String): TabletTocActivity {
        login(me)
        // Under the `TABLET` qualifiers home is `TabletTocActivity`, and the cast fails on any
        // other home. `showToc` switches it to the tiles page, where the notifications button and
        // badge are.
        return (Screens.launch() as TabletTocActivity).also { it.presenter.showToc(); Screens.settle(500) }
    }

    /**
     * The other account follows the user first, so the user's notifications hold a "started
     * following you" row with a follow button to follow back.
     */
    @Test
    @Config(qualifiers = TABLET)
    fun followsAPersonBackFromTheirNotificationAndUnfollows() {
        val me = account("Nora Reader")
        val other = account("Fay Follower")
        Screens.post("social/follow/$other", "serviceUserid" to me, "service" to "flipboard")
        val home = tabletHome(me)
        home.findViewById<View>(R.id.toc_page_notifications_button).performClick()
        val list = dialogView(home, "notifications")
        assertTrue(Screens.settleUntil { all(list, FollowButton::class.java).isNotEmpty() })
        val button = all(list, FollowButton::class.java).first()
        button.findViewById<View>(R.id.follow_button).performClick()
        // A person's profile section id is "flipboard/user%2F" plus the uid, with the slash
        // percent-encoded.
        val profile = "flipboard/user%2F$other"
        // the server has the follow; the followed profile is in the user's state, which a new start fetches
        assertTrue(Screens.settleUntil { followers(other).contains("\"userID\":\"$me\"") })
        // `!!` requires the profile section to exist in the user's sections as soon as the server
        // has the follow.
        assertTrue(FlipboardManager.instance.user.findSectionByRemoteId(profile)!!.isFollowing)
        // The state upload is checked with a longer wait than the other checks, because it comes
        // after the follow itself.
        assertTrue(Screens.settleUntil(12000) { Screens.post("social/getState/$me").contains(profile) })
        button.findViewById<View>(R.id.following_button).performClick()
        // Unfollowing asks first: the "unfollow_confirmation" dialog must be confirmed before
        // anything reaches the server.
        confirm(home, "unfollow_confirmation")
        assertTrue(Screens.settleUntil { !followers(other).contains("\"userID\":\"$me\"") })
        // The same button view flips back to its follow state once the unfollow lands.
        assertTrue(Screens.settleUntil { button.findViewById<View>(R.id.follow_button).isShown })
    }

    /** A topic's header (the flip layout's first page) follows it; the user's state on the server, which a new start fetches, has it until unfollowed. */
    @Test
    fun followsATopicFromItsHeaderAndUnfollows() {
        val me = account("Tia Topics")
        login(me)
        val topic = Screens.openSection("topic/travel", "Travel")
        // the header's button, found anew as the page is rebuilt when the user's sections change
        fun button(id: Int) = all(topic.window.decorView, FollowButton::class.java).single().findViewById<View>(id)
        // `single` in `button` also asserts that the header holds exactly one follow button.
        button(R.id.follow_button).performClick()
        assertTrue(Screens.settleUntil { FlipboardManager.instance.user.findSectionByRemoteId("topic/travel")?.isFollowing == true })
        // The section reaches the server in the user's state, which is searched as text for the
        // remote id.
        assertTrue(Screens.settleUntil(12000) { Screens.post("social/getState/$me").contains("topic/travel") })
        assertTrue(Screens.settleUntil { button(R.id.following_button).isShown })
        button(R.id.following_button).performClick()
        confirm(topic, "unfollow_confirmation")
        // Asserts the reverse: after the confirmed unfollow, the remote id leaves the server
        // state.
        assertTrue(Screens.settleUntil(12000) { !Screens.post("social/getState/$me").contains("topic/travel") })
        assertTrue(Screens.settleUntil { button(R.id.follow_button).isShown })
    }

    /** A feed's follow card, after its second page, suggests its topic and sections not followed yet; one is followed from it. */
    @Test
    fun aFeedsFollowCardSuggestsSectionsNotFollowedAndFollowsOne() {
        val me = account("Finn Finder")
        login(me)
        val screen = Screens.openSection("feed/football", "Football")
        val flip = Screens.find(screen.window.decorView, flipboard.flip.FlipView::class.java)!!
        // More than two pages must exist before paging, since the card is looked for on the third
        // page.
        assertTrue(Screens.settleUntil { (flip.adapter?.count ?: 0) > 2 })
        flip.currentPageIndex = 1
        // Moving to page 1 comes first. The test then waits until the adapter's third group starts
        // with a "follow_discovery" item before showing page 2.
        assertTrue(Screens.settleUntil { (flip.adapter as flipboard.gui.section.SectionViewAdapter).groups[2].items.first().type == "follow_discovery" })
        flip.currentPageIndex = 2
        Screens.settle(500)
        val cards = all(screen.window.decorView, flipboard.gui.community.FollowCardView::class.java)
        // The expected titles and their order come from the server's suggestions for this feed. A
        // change there or in the card layout changes this list.
        assertEquals(listOf("#SPORTS", "#RUNNING", "#CYCLING"), cards.map { it.findViewById<TextView>(R.id.follow_card_title).text.toString() })
        // `single` picks the one card whose item is the cycling feed and asserts that it is there
        // exactly once.
        cards.single { it.item?.remoteid == "feed/cycling" }.findViewById<View>(R.id.follow_button).performClick()
        assertTrue(Screens.settleUntil { FlipboardManager.instance.user.findSectionByRemoteId("feed/cycling")?.isFollowing == true })
        assertTrue(Screens.settleUntil(12000) { Screens.post("social/getState/$me").contains("feed/cycling") })
    }

    /** Someone who blocked the user can't be followed: the server refuses and the button goes back. */
    @Test
    @Config(qualifiers = TABLET)
    fun aFollowTheServerRefusesRevertsTheButton() {
        val me = account("Rex Reader")
        val other = account("Bea Blocker")
        // A follow of the user by the other account gives the notification with a follow button.
        // The block that follows is what makes the server refuse the follow back.
        Screens.post("social/follow/$other", "serviceUserid" to me, "service" to "flipboard")
        Screens.post("social/block/$other", "serviceUserid" to me, "service" to "flipboard")
        val home = tabletHome(me)
        home.findViewById<View>(R.id.toc_page_notifications_button).performClick()
        val list = dialogView(home, "notifications")
        assertTrue(Screens.settleUntil { all(list, FollowButton::class.java).isNotEmpty() })
        val button = all(list, FollowButton::class.java).first()
        button.findViewById<View>(R.id.follow_button).performClick()
        // A fixed settle rather than a condition, because the expected end state equals the start:
        // the button shows "follow" again.
        Screens.settle(3000)
        assertTrue(button.findViewById<View>(R.id.follow_button).isShown)
        // `== true` also counts a missing section as not followed.
        assertFalse(FlipboardManager.instance.user.findSectionByRemoteId("flipboard/user%2F$other")?.isFollowing == true)
        assertFalse(followers(other).contains("\"userID\":\"$me\""))
    }

    /**
     * Three actions on the user's flipped story, plus the follow, should give four notification
     * rows and an unread badge.
     */
    @Test
    @Config(qualifiers = TABLET)
    fun notificationsListAndTheUnreadBadgeThatClearsOnceRead() {
        val me = account("Una Reader")
        val other = account("Fred Follower")
        Screens.post("social/follow/$other", "serviceUserid" to me, "service" to "flipboard")
        // Fred likes, comments on and flips Una's story (her flip into her magazine): the server tells her of each.
        fun magazine(uid: String, title: String) = Regex("\"magazineTarget\":\"([^\"]+)").find(Screens.post("curator/createMagazine/$uid", "title" to title))!!.groupValues[1]
        // The story is the user's share into their own magazine. Its id is the first
        // "flip-<digits>" text in the response, and the other account's like, reply and share then
        // point at it.
        val story = Regex("flip-\\d+").find(Screens.post("social/shareWithComment/$me", "oid" to "travel-trains-01", "target" to magazine(me, "Una's Rails")))!!.value
        Screens.post("social/like/$other", "oid" to story)
        Screens.post("social/reply/$other", "oid" to story, "text" to "Great trip")
        Screens.post("social/shareWithComment/$other", "oid" to story, "target" to magazine(other, "Fred's Rails"))
        val home = tabletHome(me)
        val badge = home.findViewById<View>(R.id.toc_page_notifications_badge)
        assertTrue(Screens.settleUntil { badge.isShown })
        home.findViewById<View>(R.id.toc_page_notifications_button).performClick()
        val list = dialogView(home, "notifications")
        // The expected rows, each prefixed with the actor's name. The check below matches rows by
        // prefix, since a row can carry more text after these words.
        val rows = listOf("started following you", "liked your story", "commented on your story", "flipped your story into Fred's Rails").map { "Fred Follower $it" }
        // The list must also show the story's title, which comes from the shared item on the
        // server.
        assertTrue(texts(list).toString(), Screens.settleUntil { texts(list).let { t -> rows.all { row -> t.any { it.startsWith(row) } } && "Night train returns after ten years" in t } })
        assertTrue(Screens.settleUntil { !badge.isShown })
        // Once the list is seen, the server's unread count is zero, checked as the text ":0" in
        // its reply.
        assertTrue(Screens.post("social/unreadCount/$me").contains(":0"))
    }

    /** Notifications seen in the tablet's dialog lose their unread dot once it closes: opened again, it shows none. */
    @Test
    @Config(qualifiers = TABLET)
    fun notificationsSeenInTheDialogShowNoUnreadDotOnceItCloses() {
        val me = account("Rhea Reopen")
        // The followed account is made inline, because the test only needs its follow to create
        // one notification.
        Screens.post("social/follow/${account("Sid Seen")}", "serviceUserid" to me, "service" to "flipboard")
        val home = tabletHome(me)
        // Opens the notifications dialog anew on each call and returns the unread indicator of its
        // one row, so the two calls compare a first opening with a second.
        fun dot(): View {
            home.findViewById<View>(R.id.toc_page_notifications_button).performClick()
            val list = dialogView(home, "notifications")
            assertTrue(Screens.settleUntil { texts(list).any { it.startsWith("Sid Seen started following you") } })
            return list.findViewById(R.id.row_notification_indicator_view)
        }
        assertEquals(View.VISIBLE, dot().visibility)
        (home.supportFragmentManager.findFragmentByTag("notifications") as DialogFragment).dismiss()
        Screens.settle(500)
        assertEquals(View.INVISIBLE, dot().visibility)
    }

    /** The phone home's notifications tab: its unread count, the list, the count gone once read. */
    @Test
    fun notificationsTabListsThemAndItsUnreadCountClearsOnceRead() {
        val me = account("Pam Phone")
        Screens.post("social/follow/${account("Ned Newfan")}", "serviceUserid" to me, "service" to "flipboard")
        login(me)
        val home = Screens.launch()
        // The phone's tab label includes the unread count, so "Notifications 1" means one unread
        // notification.
        assertTrue(Screens.texts(home).toString(), Screens.settleUntil { "Notifications 1" in Screens.texts(home) })
        tap(home, "Notifications 1")
        assertTrue(Screens.settleUntil { Screens.texts(home).any { it.startsWith("Ned Newfan started following you") } })
        // After the list is shown, the label drops its count and reads just "Notifications".
        assertTrue(Screens.settleUntil { "Notifications" in Screens.texts(home) })
    }

    /** The pixels that [view] draws. */
    private fun pixels(view: View) = android.graphics.Bitmap.createBitmap(view.width, view.height, android.graphics.Bitmap.Config.ARGB_8888)
        .also { view.draw(android.graphics.Canvas(it)) }.let { IntArray(it.width * it.height).apply { it.getPixels(this, 0, it.width, 0, 0, it.width, it.height) } }

    /**
     * Native graphics mode makes `view.draw` produce real pixels, which the button checks below
     * compare.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun profileTabShowsTheUserAndAnItemAuthorsProfileShowsThem() {
        val me = account("Pia Profile")
        val other = account("Olaf Other")
        Screens.post("social/follow/$other", "serviceUserid" to me, "service" to "flipboard")
        login(me)
        val home = Screens.launch()
        tap(home, "Profile")
        // The profile shows the server's screen name with "@", so it is read from userInfo rather
        // than derived from the display name.
        val username = Regex("\"screenname\":\"([^\"]+)\"").find(Screens.post("flipboard/userInfo/$me"))!!.groupValues[1]
        assertTrue(Screens.texts(home).toString(), Screens.settleUntil { Screens.texts(home).containsAll(listOf("Pia Profile", "@$username")) })
        // the header's buttons draw on its white, and a pressed one draws otherwise
        for (id in listOf(R.id.profile_header_settings, R.id.profile_header_find_friends, R.id.profile_header_share_profile)) {
            val button = home.findViewById<View>(id)
            val drawn = pixels(button)
            // Each header button must be shown and draw at least one fully opaque pixel that isn't
            // white, so it stands out from the white header.
            assertTrue(home.resources.getResourceEntryName(id), button.isShown && drawn.any { android.graphics.Color.alpha(it) == 255 && it != android.graphics.Color.WHITE })
            button.isPressed = true
            // Pressed, the button must draw differently. It is then unpressed so the next loop
            // pass starts clean.
            assertFalse(home.resources.getResourceEntryName(id), pixels(button).contentEquals(drawn))
            button.isPressed = false
        }
    }

    /** One's own magazine moved to the top from its tile's menu on the profile: the server's order, which a new fetch of the magazines brings. */
    @Test
    fun movesOwnMagazineToTheTopOfTheProfile() {
        val me = account("Max Mover")
        // Two magazines are created in order, and the profile is expected to list the later one
        // first.
        for (title in listOf("Alpha Reads", "Beta Reads")) Screens.post("curator/createMagazine/$me", "title" to title)
        login(me)
        val home = Screens.launch()
        tap(home, "Profile")
        fun order() = Screens.texts(home).filter { it.endsWith(" Reads") }
        assertTrue(Screens.texts(home).toString(), Screens.settleUntil { order() == listOf("Beta Reads", "Alpha Reads") })
        fun moveToTop(title: String) {
            all(home.window.decorView, flipboard.gui.MagazineGridItemView::class.java).single { title in texts(it) }
                .findViewById<View>(R.id.optionsIconView).performClick()
            // The tile's options menu opens as a popup window, whose list is found through the
            // application's latest popup.
            val menu = all(shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView, ListView::class.java).single()
            // The item is found by its label, not its position, so a change in the menu's order
            // doesn't break the test.
            menu.performItemClick(null, (0 until menu.adapter.count).first { menu.adapter.getItem(it).toString() == "Move to top" }, 0)
        }
        moveToTop("Alpha Reads")
        assertTrue(Screens.settleUntil { order() == listOf("Alpha Reads", "Beta Reads") })
        // `indexOf("Alpha Reads") in 0 until indexOf("Beta Reads")` holds only if Alpha is found
        // before Beta. If Beta is missing, its index is -1, the range is empty and the check is
        // false.
        assertTrue(Screens.settleUntil { Screens.post("curator/magazines/$me").let { it.indexOf("Alpha Reads") in 0 until it.indexOf("Beta Reads") } })
        val user = FlipboardManager.instance.user
        // Fetches the magazines from the server again, so the order checked next is the server's
        // and not only the screen's.
        user.fetchMagazines()
        assertTrue(Screens.settleUntil { user.magazines.map { it.title } == listOf("Alpha Reads", "Beta Reads") })
        // the other tile's menu acts on the place it has now: it moves back to the top
        moveToTop("Beta Reads")
        assertTrue(Screens.settleUntil { Screens.post("curator/magazines/$me").let { it.indexOf("Beta Reads") in 0 until it.indexOf("Alpha Reads") } })
    }

    /** The profile's stories count (the user's storyboards on the server) opens their list, whose tile opens that storyboard. */
    @Test
    fun profileListsTheUsersStoryboards() {
        val me = account("Sue Stories")
        // The storyboard is added directly on the test server's own object, which has no endpoint
        // used here.
        TestReaderApplication.server.addStoryboard(me.toLong(), "Harbour Week")
        login(me)
        val home = Screens.launch()
        tap(home, "Profile")
        assertTrue(Screens.texts(home).toString(), Screens.settleUntil { "story" in Screens.texts(home) })
        tap(home, "story")
        assertTrue(Screens.settleUntil { "Harbour Week" in Screens.texts(home) })
        tap(home, "Harbour Week")
        // Opening the tile starts a section whose id begins with the storyboard prefix
        // "flipboard/package%2F".
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.getStringExtra("extra_section_id")!!.startsWith("flipboard/package%2F"))
    }

    /** The profile link opens the tablet home with its profile over it. */
    @Test
    @Config(qualifiers = TABLET)
    fun profileLinkOpensTheTabletHomesProfile() {
        login(account("Lia Linked"))
        // The profile deep link goes through the app's URL handler, as a link tapped outside the
        // app would.
        val home = Screens.start(android.content.Intent(RuntimeEnvironment.getApplication(), flipboard.service.FlipboardUrlHandler::class.java)
            .setData(android.net.Uri.parse("flipboard://showprofile")))
        assertTrue(home.javaClass.name, home is TabletTocActivity)
        // On a tablet the profile opens as a dialog fragment tagged "profile" over home, not as
        // its own screen.
        val profile = dialogView(home, "profile")
        assertTrue(Screens.settleUntil { "Lia Linked" in texts(profile) })
    }

    /** A row opens that person's profile: their name, counts and magazine, although they have flipped nothing yet. */
    @Test
    fun followersListOpensFromTheProfileAndEachRowOpensThatProfile() {
        val me = account("Fran Famous")
        val other = account("Gus Groupie")
        Screens.post("social/follow/$other", "serviceUserid" to me, "service" to "flipboard")
        Screens.post("curator/createMagazine/$other", "title" to "Gus Picks")
        login(me)
        val home = Screens.launch()
        tap(home, "Profile")
        // The followers count in the profile header opens the followers list as a dialog.
        all(home.window.decorView, ProfileView::class.java).first().profileHeaderView.findViewById<View>(R.id.followersCountTextView).performClick()
        Screens.settle(500)
        val sheet = ShadowDialog.getLatestDialog().window!!.decorView
        assertTrue(Screens.settleUntil { texts(sheet).contains("Gus Groupie") })
        // Walks from the name's text up to the clickable row, as `tap` does, but inside the dialog
        // rather than on a screen.
        var row: View = all(sheet, TextView::class.java).first { it.text.toString() == "Gus Groupie" }
        while (!row.isClickable) row = row.parent as View
        row.performClick()
        val next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        // The row opens the person's profile section, whose id is carried in the started intent.
        assertEquals("flipboard/user%2F$other", next.getStringExtra("extra_section_id"))
        val profile = Screens.start(next)
        assertTrue(Screens.texts(profile).toString(), Screens.settleUntil {
            // Counts of a user who has flipped nothing must still show: no followers, one
            // followed, and the Magazines heading.
            Screens.texts(profile).containsAll(listOf("Gus Groupie", "0 follower", "1", "Following", "Magazines")) })
        // the next page shows their magazine
        val flip = Screens.find(profile.window.decorView, flipboard.flip.FlipView::class.java)!!
        // The profile's second page is where the magazine shows, so at least two pages must exist
        // before paging.
        assertTrue(Screens.settleUntil { (flip.adapter?.count ?: 0) > 1 })
        flip.currentPageIndex = 1
        assertTrue(Screens.texts(profile).toString(), Screens.settleUntil { "Gus Picks" in Screens.texts(profile) })
    }

    @Test
    fun blockedUserIsListedInSettingsUntilUnblocked() {
        val me = account("Bo Blocker")
        val other = account("Tom Troll")
        login(me)
        // The user's profile is opened so that it can host the block confirmation dialog.
        val profile = open("flipboard/user%2F$other") as FlipboardActivity
        // The section is the same profile remote id. Blocking needs its `userId`, which it gets
        // once loaded.
        val section = FlipboardManager.instance.user.getOrCreateSection("flipboard/user%2F$other", "profile", "Tom Troll", "flipboard", null, false)
        // Not asserted: a section that never gets its `userId` shows up in the block checks that
        // follow instead.
        Screens.settleUntil { section.userId != null }
        SocialActions.toggleBlock(section, profile)
        confirm(profile, "block")
        assertTrue(Screens.settleUntil { Screens.post("social/blocks/$me").contains("Tom Troll") })
        assertTrue(Screens.settleUntil { section.isBlocked })
        val blocked = Robolectric.buildActivity(ManageBlockedUsersActivity::class.java).setup().get()
        val list = blocked.findViewById<ListView>(R.id.blocked_users_list)
        assertTrue(Screens.settleUntil { texts(list).contains("Tom Troll") })
        // The first row is selected first. Unblock then acts on that selection from the toolbar
        // menu.
        list.performItemClick(list.getChildAt(0), 0, 0)
        val menu = blocked.findViewById<FLToolbar>(R.id.toolbar).menu
        assertTrue(menu.findItem(R.id.action_unblock).isVisible)
        menu.performIdentifierAction(R.id.action_unblock, 0)
        assertTrue(Screens.settleUntil { !Screens.post("social/blocks/$me").contains("Tom Troll") })
        // The blocked-users screen closes once its list is unblocked.
        assertTrue(Screens.settleUntil { blocked.isFinishing })
    }

    /** The comment menu's block hides the commenter's comments (the server marks them hidden); unblocked in Settings, they show again. */
    @Test
    fun blockingACommenterHidesTheirCommentsUntilUnblocked() {
        val me = account("Cora Reader")
        val other = account("Carl Commenter")
        login(me)
        Screens.openSection("feed/recipes", "Recipes") // a section whose items no other test comments on
        val section = FlipboardManager.instance.user.findSectionByRemoteId("feed/recipes")!!
        val item = section.items.first()
        Screens.post("social/reply/$other", "oid" to item.id!!, "text" to "Carl was here")
        // Each call builds a new comments screen from the section and item, so the second call
        // shows what the server holds after the unblock.
        fun comments() = Screens.start(CommentsActivity.createIntent(RuntimeEnvironment.getApplication(), section, item, "test", false))
        var screen = comments()
        assertTrue(Screens.texts(screen).toString(), Screens.settleUntil(12000) { "Carl was here" in Screens.texts(screen) })
        val actions = all(screen.window.decorView, TextView::class.java).first { it.id == R.id.comment_actions_textview }
        (actions.text as Spanned).let { it.getSpans(0, it.length, ClickableSpan::class.java).maxBy { span -> it.getSpanStart(span) } }.onClick(actions)
        Screens.settle(300)
        val options = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // The test relies on the first option of the comment menu being the block action.
        options.performItemClick(options.getChildAt(0), 0, 0)
        assertTrue(Screens.settleUntil { Screens.post("social/blocks/$me").contains("Carl Commenter") })
        // The comment leaves the already open screen once the server marks it hidden, with no
        // reopening.
        assertTrue(Screens.settleUntil(12000) { "Carl was here" !in Screens.texts(screen) })
        val blocked = Robolectric.buildActivity(ManageBlockedUsersActivity::class.java).setup().get()
        val list = blocked.findViewById<ListView>(R.id.blocked_users_list)
        assertTrue(Screens.settleUntil { texts(list).contains("Carl Commenter") })
        list.performItemClick(list.getChildAt(0), 0, 0)
        blocked.findViewById<FLToolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_unblock, 0)
        assertTrue(Screens.settleUntil { blocked.isFinishing })
        screen = comments()
        // The comment is back on the newly opened screen after the unblock.
        assertTrue(Screens.settleUntil { "Carl was here" in Screens.texts(screen) })
    }

    /** Another user's profile (the flip layout) reports them from its menu: the server takes the report and the app mutes them. */
    @Test
    fun reportsAUserFromTheirProfile() {
        login(account("Ria Reporter"))
        val other = account("Sid Spammer")
        val profile = open("flipboard/user%2F$other")
        // Several toolbars can be in the tree. The one used is the one whose report item is
        // visible.
        val toolbar = all(profile.window.decorView, FLToolbar::class.java).first { it.menu.findItem(R.id.menu_report_user)?.isVisible == true }
        toolbar.menu.performIdentifierAction(R.id.menu_report_user, 0)
        confirm(profile, "report_user_confirmation_dialog")
        // Success is read from the app's custom toast view, by the text of its `toastText` view.
        assertTrue(Screens.settleUntil { org.robolectric.shadows.ShadowToast.getLatestToast()?.view?.findViewById<TextView>(R.id.toastText)?.text == profile.getString(R.string.report_success) })
        assertTrue(FlipboardManager.instance.user.isAuthorMuted(other))
    }

    @Test
    fun mutedAuthorsAndDomainsAreListedAndUnmuted() {
        login(account("Mo Muter"))
        val user = FlipboardManager.instance.user
        // Waits for the post-sign-in upload first. A mute made while it is still being sent would
        // be lost, as the doc comment of `uploadedAfterSignIn` explains.
        uploadedAfterSignIn(user)
        user.muteSourceDomain("noisy.example.com")
        user.muteAuthors(listOf(UserState.MutedAuthor().apply { authorID = "77"; authorDisplayName = "Loud Author"; serviceName = "flipboard" }))
        val controller = Robolectric.buildActivity(MuteActivity::class.java).setup()
        val list = controller.get().findViewById<ListView>(R.id.mute_list)
        assertTrue(texts(list).toString(), texts(list).containsAll(listOf("noisy.example.com", "Loud Author")))
        // Clicking every shown checkbox unmutes each listed domain and author.
        all(list, CheckBox::class.java).forEach { it.performClick() }
        // Pausing the screen is the step after which the unmutes must show in the user's state.
        controller.pause()
        // Reads the state as the app would send it, which shows the unmutes reached the user.
        assertTrue(user.createUserState().state.data.mutedSourceDomains.isEmpty())
        assertTrue(user.createUserState().state.data.mutedAuthors.isEmpty())
    }

    /**
     * A site muted: a topic whose stories all come from it (the app leaves a topic's muted sources out itself) ends on the
     * page whose button opens the muted list, where unmuting brings them back.
     */
    @Test
    fun aSectionOfOnlyMutedStoriesEndsOnThePageThatOpensTheMutedList() {
        val me = account("Meg Muted")
        login(me)
        val user = FlipboardManager.instance.user
        uploadedAfterSignIn(user)
        // a topic's stories from a muted site are hidden by the app itself
        user.muteSourceDomain("example.org")
        val topic = Screens.openSection("topic/health", "Health")
        // A longer wait: the topic must load all its stories before the app can tell that every
        // one is hidden.
        assertTrue(Screens.texts(topic).toString(), Screens.settleUntil(30000) { "You have hidden every story here" in Screens.texts(topic) })
        // The page's OK button starts the muted list. Its intent is taken from the
        // started-activity queue below.
        tap(topic, "OK")
        val next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        val mute = Robolectric.buildActivity(MuteActivity::class.java, next).setup()
        all(mute.get().findViewById<ListView>(R.id.mute_list), CheckBox::class.java).single().performClick()
        mute.pause()
        // Hands `RESULT_OK` back to the topic screen, as the device does when the muted list
        // closes. The topic then loads its stories again.
        shadowOf(topic).receiveResult(next, Activity.RESULT_OK, null)
        assertTrue(Screens.texts(topic).toString(), Screens.settleUntil { "Daily walk helps sleep" in Screens.texts(topic) })
        assertTrue(user.createUserState().state.data.mutedSourceDomains.isEmpty())
    }

    /** The tablet's home header of a user who makes an account while home is open shows their name. */
    @Test
    @Config(qualifiers = TABLET)
    fun tabletHeaderShowsTheUserWhoSignsUpOnIt() {
        FlipboardManager.instance.markFirstLaunchDone()
        val home = (Screens.launch() as TabletTocActivity).also { it.presenter.showToc() }
        val name = home.findViewById<TextView>(R.id.toc_page_user_name)
        // Before sign-in the header shows the logged-out title.
        assertEquals(home.getString(R.string.toc_logged_out_title), name.text.toString())
        var done = false
        // The account is made through the app's own sign-in helper while home is open, not through
        // the server. Only success sets `done`, so an error fails the wait below.
        AccountSignInHelper.createAccount("tab-${UUID.randomUUID()}@example.org", "people-password", "Tab Reader", null, object : AccountSignInHelper.SignInListener {
            override fun onSignInSuccess(signInMethod: AccountSignInHelper.SignInMethod, isExistingUser: Boolean, userCredential: AccountSignInHelper.Credentials?) { done = true }
            override fun onSignInError(errorMessage: String?, userCredential: AccountSignInHelper.Credentials?) {}
        })
        assertTrue(Screens.settleUntil { done })
        // Not asserted here, because the check below gives a message with the header's actual
        // text.
        Screens.settleUntil { name.text.toString() == "Tab Reader" }
        assertEquals("Tab Reader", name.text.toString())
    }
}

/**
 * Android resource qualifiers for a large landscape tablet screen. The tablet tests use them so
 * home is `TabletTocActivity`.
 */
private const val TABLET = "w1280dp-h800dp-xlarge-land"
