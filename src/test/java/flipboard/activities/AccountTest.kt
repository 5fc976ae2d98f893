/*
 * End-to-end Robolectric tests of account tasks against the server reached through Screens. Each
 * test makes a server account under a fresh random email, logs in through the first run, then
 * drives the screens by taps and clicks. Outcomes are checked on screen and in the server's raw
 * JSON replies. Helpers walk view trees to find texts and read the latest toast and dialog.
 * waitFor settles the app until a condition holds and otherwise fails with those texts.
 */
package flipboard.activities

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import flipboard.app.R
import flipboard.app.Screens
import flipboard.app.TestReaderApplication
import flipboard.gui.board.HomeCarouselActivity
import flipboard.service.FlipboardManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID

/** The account jobs, from a signed-in user's home: profile, password, email, services, devices, log out. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    /**
     * A getter, so each use fetches the application Robolectric set up for the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * A new address per test instance, so each signIn creates a new server account.
     */
    private val email = "acc-${UUID.randomUUID()}@example.org"

    /**
     * Screens.settleUntil reports whether done became true. On failure, the message shows the last
     * toast and dialog texts so the failed wait can be diagnosed.
     */
    private fun waitFor(done: () -> Boolean) = assertTrue("message ${message()}, dialog ${ShadowDialog.getLatestDialog()?.let { dialogTexts() }}", Screens.settleUntil(done = done))


    /**
     * Depth-first: the root comes first, then each child's subtree in child order.
     */
    private fun views(root: View): List<View> =
        listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()

    /** Taps the shown [text], as a finger does: the view that takes the tap is the text's or a parent's. */
    private fun tap(root: View, text: String) {
        // Takes the first shown TextView whose whole text equals text, skipping hidden duplicates.
        // When its parent is a list, the row is clicked through performItemClick instead.
        var view: View? = views(root).find { it is TextView && it.isShown && it.text.toString() == text }
        (view?.parent as? android.widget.AbsListView)?.let { list ->
            return assertTrue(list.getPositionForView(view).let { list.performItemClick(view, it, list.getItemIdAtPosition(it)) })
        }
        // Climbs to the nearest ancestor with a click listener, since the label itself may have
        // none.
        while (view != null && !view.hasOnClickListeners()) view = view.parent as? View
        // If no view takes the click, the failure lists every text found under root.
        assertTrue("no $text in ${views(root).filterIsInstance<TextView>().map { it.text }}", view?.performClick() == true)
        // Runs the work the click posted to the main looper, so the next step sees its effects.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The screen the app started last, created and shown. */
    private fun next() = Screens.next()

    /** An account made on the server, logged in through the first run's login: its home. */
    private fun signIn(password: String = "first-password"): HomeCarouselActivity {
        // Creates the account on the server; firstRunLogin then logs in through the app's first
        // run and returns the home screen.
        Screens.post("flipboard/connect/0", "email" to email, "password" to password, "realName" to "First Name")
        return Screens.firstRunLogin(email, password) as HomeCarouselActivity
    }

    /**
     * The server's userInfo reply for the signed-in uid, as raw JSON text that the tests check by
     * substring.
     */
    private fun serverUser(): String = Screens.post("flipboard/userInfo/${FlipboardManager.instance.user.uid}")

    @Test
    fun profileUpdateFromTheProfileHeaderReachesServerAndScreens() {
        val home = signIn()
        val update = openUpdateAccount(home)
        // 'u' plus the first eight characters of a UUID, for example "u1f0c9a2b". Those eight hex
        // digits hold no dash, so the replace changes nothing.
        val handle = "u" + UUID.randomUUID().toString().take(8).replace("-", "")
        update.findViewById<EditText>(R.id.update_account_name).setText("New Name")
        update.findViewById<EditText>(R.id.update_account_username).setText(handle)
        update.findViewById<EditText>(R.id.update_account_bio).setText("Reads things")
        // The save button turns enabled only after the edits, so this wait confirms the form took
        // them.
        waitFor { update.findViewById<View>(R.id.update_account_action_bar_button).isEnabled }
        // the avatar: the gallery's pick is uploaded to the server
        update.findViewById<View>(R.id.update_account_avatar).performClick()
        val picker = ShadowDialog.getLatestDialog() as AlertDialog
        // Picks the option at index 1, the one that starts an activity for a result.
        shadowOf(picker.listView).performItemClick(1)
        // An 8x8 PNG written to the cache directory serves as the picked image.
        val image = java.io.File(app.cacheDir, "avatar.png").apply { outputStream().use { android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) } }
        // Answers the started request with that file's Uri, as the picking app would.
        shadowOf(update).receiveResult(shadowOf(update).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
        // Reads the private avatarChooserComponent by reflection to see the uploaded avatar's URL.
        val avatar = UpdateAccountActivity::class.java.getDeclaredField("avatarChooserComponent").apply { isAccessible = true }.get(update) as flipboard.gui.AvatarPicker
        // Picasso hands its decoded images on after a delay on its own looper, which runs on the test's clock
        waitFor { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(250)); avatar.avatarUrl?.contains("/avatars/") == true }
        // the private profile, confirmed in the code's dialog
        update.findViewById<View>(R.id.update_account_private_toggle_container).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Confirming the dialog sets privateProfile on the local user.
        waitFor { FlipboardManager.instance.user.privateProfile }
        update.findViewById<View>(R.id.update_account_action_bar_button).performClick()
        // Saving finishes the update screen.
        waitFor { update.isFinishing }
        // the profile header behind takes the saved values
        waitFor { Screens.texts(home).containsAll(listOf("New Name", "@$handle", "Reads things")) }
        // The saved profile is also broadcast as SYNC_USER_UPDATE, carrying the new name.
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == "flipboard.app.broadcast.SYNC_USER_UPDATE" && it.getStringExtra("name") == "New Name" })
        val user = serverUser()
        // One combined substring check on the server's user, with its JSON as the failure message.
        assertTrue(user, user.contains("\"privateProfile\":true") && user.contains(avatar.avatarUrl!!) && user.contains("\"name\":\"New Name\"") && user.contains("\"screenname\":\"$handle\"") && user.contains("\"description\":\"Reads things\""))
        // the account screen, opened again, shows them
        val again = openUpdateAccount(home)
        // The reopened form shows the saved values; the username field holds the handle without
        // the @ that the header shows.
        assertEquals(listOf("New Name", handle, "Reads things"), listOf(R.id.update_account_name, R.id.update_account_username, R.id.update_account_bio)
            .map { again.findViewById<EditText>(it).text.toString() })
    }

    /** The texts of the last message the app showed (its Toaster). */
    private fun message(): List<String> =
        org.robolectric.shadows.ShadowToast.getLatestToast()?.view?.let { views(it) }.orEmpty().filterIsInstance<TextView>().map { it.text.toString() }

    private fun openUpdateAccount(home: Activity): UpdateAccountActivity {
        // The profile tab in the bottom navigation, then the name in the profile header, opens the
        // account screen.
        tap(home.window.decorView, home.getString(R.string.bottom_nav_profile))
        home.findViewById<View>(R.id.nameTextView).performClick()
        return next() as UpdateAccountActivity
    }

    @Test
    fun passwordChangeChecksTheOldOneAndTheNewOneLogsIn() {
        val update = openUpdateAccount(signIn("first-password"))
        update.findViewById<View>(R.id.update_account_change_password).performClick()
        val change = next() as GenericActivity
        val button = change.findViewById<View>(R.id.update_password_button)
        change.findViewById<EditText>(R.id.update_password_existing).setText("wrong-password")
        // The length rule is checked while typing, before any click, against the minimum of 6.
        change.findViewById<EditText>(R.id.update_password_new).setText("short")
        // a too-short new password: the code's message, and no update
        assertEquals(change.getString(R.string.passwordMinLength, 6), change.findViewById<com.google.android.material.textfield.TextInputLayout>(R.id.password_new_input_layout).error)
        // With the error shown, the button stays disabled, so no update can be sent.
        assertTrue(!button.isEnabled)
        change.findViewById<EditText>(R.id.update_password_new).setText("second-password")
        // This click still sends the wrong existing password.
        button.performClick()
        // a wrong old password: the server refuses, the screen shows its message and stays
        waitFor { message().contains("The current password is wrong") }
        // The refused change leaves the screen open so the user can correct it.
        assertTrue(!change.isFinishing)
        change.findViewById<EditText>(R.id.update_password_existing).setText("first-password")
        button.performClick()
        waitFor { change.isFinishing }
        // Logging in directly on the server proves the change: the new password succeeds and the
        // old one fails.
        assertTrue(Screens.post("flipboard/login/0", "username" to email, "password" to "second-password").contains("\"success\":true"))
        assertTrue(Screens.post("flipboard/login/0", "username" to email, "password" to "first-password").contains("\"success\":false"))
    }

    /** The texts of the dialog shown last. */
    private fun dialogTexts(): List<String> =
        views(ShadowDialog.getLatestDialog().window!!.decorView).filter { it is TextView && it.isShown }.map { (it as TextView).text.toString() }

    @Test
    fun verifyEmailLinkPromptsOnTheProfileAndSendsTheConfirmation() {
        signIn()
        // The verify-email link goes through FlipboardUrlHandler, and the screen it starts must be
        // a SectionActivity.
        val profile = Screens.start(Intent(app, flipboard.service.FlipboardUrlHandler::class.java).setData(Uri.parse("flipboard://showverifyemail")))
        assertTrue(profile.javaClass.name, profile is SectionActivity)
        waitFor { dialogTexts().contains(profile.getString(R.string.confirm_email_header_title)) }
        // it names the address that the confirmation goes to
        assertTrue(dialogTexts().toString(), dialogTexts().any { email in it })
        // Taps the send button inside the dialog's own view tree.
        tap(ShadowDialog.getLatestDialog().window!!.decorView, profile.getString(R.string.send_button))
        waitFor { dialogTexts().contains(profile.getString(R.string.confirm_email_sent_message, email)) }
        // Sending only asks for confirmation: the server keeps the address and still reports
        // confirmedEmail false.
        assertTrue(serverUser().contains("\"email\":\"$email\",") && serverUser().contains("\"confirmedEmail\":false"))
    }

    @Test
    fun authorizeLinkSendsTheTokenAndAScannedUsedCodeFails() {
        signIn()
        // the other device's code, as its QR code shows it
        val link = Regex("\"url\":\"([^\"]+)\"").find(Screens.post("flipboard/deviceToken/0"))!!.groupValues[1]
        val screen = Screens.start(Intent(app, flipboard.service.FlipboardUrlHandler::class.java).setData(Uri.parse(link)))
        waitFor { dialogTexts().contains(screen.getString(R.string.authorizeSuccess)) }
        // Querying the token on the server now returns the signed-in user's uid, so opening the
        // link authorized it.
        val token = Uri.parse(link).getQueryParameter("token")!!
        assertTrue(Screens.post("flipboard/deviceToken/0", "token" to token).contains("\"userid\":${FlipboardManager.instance.user.uid}"))
        // the scanner hands back the same, now used, code
        shadowOf(screen).callOnActivityResult(com.google.zxing.integration.android.IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK,
            Intent().putExtra("SCAN_RESULT", link))
        // Reusing the spent code shows the failure message rather than a second success.
        waitFor { dialogTexts().contains(screen.getString(R.string.authorizeFailedMessage)) }
    }

    @Test
    fun logOutFromSettingsRestartsAtTheFirstRunWithoutTheSession() {
        val home = signIn()
        tap(home.window.decorView, home.getString(R.string.bottom_nav_profile))
        home.findViewById<View>(R.id.profile_header_settings).performClick()
        val settings = next() as androidx.fragment.app.FragmentActivity
        val fragment = settings.supportFragmentManager.findFragmentById(R.id.fragment_container) as androidx.preference.PreferenceFragmentCompat
        // Searches the preference tree recursively for the log_out title, descending into groups.
        fun find(group: androidx.preference.PreferenceGroup): androidx.preference.Preference? = (0 until group.preferenceCount).map { group.getPreference(it) }
            .firstNotNullOfOrNull { if (it.title == settings.getString(R.string.log_out)) it else (it as? androidx.preference.PreferenceGroup)?.let(::find) }
        find(fragment.preferenceScreen)!!.performClick()
        // Clicking the preference first asks for confirmation in a dialog.
        assertTrue(dialogTexts().toString(), dialogTexts().contains(settings.getString(R.string.log_out_dialog_message)))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Runs the sign-out work the positive button posted.
        shadowOf(Looper.getMainLooper()).idle()
        // After sign-out the local user has uid "0" and is not logged in.
        assertEquals("0", FlipboardManager.instance.user.uid)
        assertTrue(FlipboardManager.instance.user.isNotLoggedIn)
        // the restart the app set up
        val alarm = shadowOf(app.getSystemService(android.app.AlarmManager::class.java)).nextScheduledAlarm!!
        val start = Screens.start(shadowOf(alarm.operation).savedIntent)
        assertTrue(start.javaClass.name, start is FirstLaunchCoverActivity)
    }

    /** The title of the first item that the server's feed of [section] holds for the user. */
    private fun firstTitle(section: String) = Screens.post("users/updateFeed/${FlipboardManager.instance.user.uid}", "sections" to section, "limit" to "1")
        .lines().first { it.contains("\"type\":\"post\"") }.let { Regex("\"title\":\"([^\"]+)\"").find(it)!!.groupValues[1] }

    /** The service's page, in [login]'s web view: its form sent as the page does, its end handed back as the web view does. */
    private fun webLogin(login: Activity, password: String) {
        // single fails unless the login screen holds exactly one WebView.
        val web = views(login.window.decorView).filterIsInstance<android.webkit.WebView>().single()
        // The test fetches the page the web view last loaded itself and checks it holds a form.
        val page = URL(shadowOf(web).lastLoadedUrl)
        assertTrue(page.readText().contains("<form"))
        // Redirects are not followed, so the Location header, where the login ends, can be handed
        // to the app.
        val form = (page.openConnection() as HttpURLConnection).apply { instanceFollowRedirects = false; requestMethod = "POST"; doOutput = true }
        form.outputStream.use { it.write("username=reader&password=$password".toByteArray()) }
        // Resolves a relative Location against the page and gives it to the app's WebViewClient,
        // which must report it handled.
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, URL(page, form.getHeaderField("Location")).toString()))
    }

    @Test
    fun serviceSectionOpensItsLoginPageThenTheSectionAndItsSectionList() {
        signIn()
        // A section link for the clippings service, with no account yet, must open the service
        // login.
        val login = Screens.start(Intent(app, flipboard.service.FlipboardUrlHandler::class.java).setData(Uri.parse("flipboard://showsection/clippings")))
        assertTrue(login.javaClass.name, login is ServiceLoginActivity)
        webLogin(login, "service-password")
        waitFor { login.isFinishing }
        // The finished login leaves the user with a clippings account.
        assertTrue(FlipboardManager.instance.user.hasAccount("clippings"))
        val section = next() as SectionActivity
        // The section must show the title the server reports first for that feed.
        waitFor { Screens.texts(section).contains(firstTitle("clippings")) }
        // the accounts page names the account; its sections are listed a page at a time
        val accounts = Screens.start(GenericFragmentActivity.createIntent(app, "Accounts", GenericFragmentActivity.FRAGMENT_ACCOUNTS, "settings"))
        // The accounts list names the service with the username sent in the form.
        waitFor { Screens.texts(accounts).contains("Clippings (reader)") }
        tap(accounts.window.decorView, "Clippings (reader)")
        val list = next() as ServiceListActivity
        // The service's section list shows both Technology and Music.
        waitFor { Screens.texts(list).containsAll(listOf("Technology", "Music")) }
        tap(list.window.decorView, "Music")
        val music = next() as SectionActivity
        // Music's feed is looked up on the server under auth/clippings/music.
        waitFor { Screens.texts(music).contains(firstTitle("auth/clippings/music")) }
    }

    @Test
    fun aServiceThatSignedTheUserOutAsksToLogInAgainOnRefresh() {
        signIn()
        val login = Screens.start(Intent(app, flipboard.service.FlipboardUrlHandler::class.java).setData(Uri.parse("flipboard://showsection/clippings")))
        webLogin(login, "service-password")
        waitFor { login.isFinishing }
        val section = next() as SectionActivity
        waitFor { Screens.texts(section).contains(firstTitle("clippings")) }
        // the service signs the user out of every app; the pulled section's feed asks to log in again
        val out = (URL(TestReaderApplication.server.baseUrl + "services/clippings/logout").openConnection() as HttpURLConnection).apply { requestMethod = "POST"; doOutput = true }
        out.outputStream.use { it.write("username=reader&password=service-password".toByteArray()) }
        assertEquals(200, out.responseCode)
        // Reaches SwipeRefreshLayout's private mListener by reflection and calls onRefresh, as a
        // pull-down would.
        val refresh = androidx.swiperefreshlayout.widget.SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (refresh.get(views(section.window.decorView).filterIsInstance<flipboard.gui.SectionRefreshLayout>().single()) as androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener).onRefresh()
        waitFor { ShadowDialog.getLatestDialog()?.let { dialogTexts() }.orEmpty().contains("Log in to Clippings again") }
        // The dialog's log-in button opens the service login again.
        tap(ShadowDialog.getLatestDialog().window!!.decorView, section.getString(R.string.log_in_button))
        val relogin = next() as ServiceLoginActivity
        webLogin(relogin, "service-password")
        waitFor { relogin.isFinishing }
        // After the second login the server returns posts for clippings once more.
        assertTrue(Screens.post("users/updateFeed/${FlipboardManager.instance.user.uid}", "sections" to "clippings", "limit" to "1").contains("\"type\":\"post\""))
    }

    /** A relogin asked while no screen is shown asks nothing; the next one, on a shown screen, asks to log in. */
    @Test
    fun aReloginAskedWhileNoScreenIsShownLeavesTheNextOneAsked() {
        // Marks the first launch done before building the screen directly.
        FlipboardManager.instance.markFirstLaunchDone()
        // Built and shown, then paused and stopped, so no screen is in the foreground.
        val screen = Robolectric.buildActivity(AboutActivity::class.java).setup().pause().stop()
        // This request finds no shown screen and shows nothing.
        flipboard.service.PromptManager.showReloginDialog("clippings", null, "Log in to Clippings again", true)
        screen.start().resume()
        // Asked again once the screen is resumed, the dialog appears, so the first request did not
        // leave later ones suppressed.
        flipboard.service.PromptManager.showReloginDialog("clippings", null, "Log in to Clippings again", true)
        waitFor { ShadowDialog.getLatestDialog()?.let { dialogTexts() }.orEmpty().contains("Log in to Clippings again") }
    }
}
