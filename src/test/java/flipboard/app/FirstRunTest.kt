package flipboard.app

import android.app.Activity
import android.os.Looper
import android.text.Layout
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import flipboard.activities.AccountLoginActivity
import flipboard.activities.FirstLaunchCoverActivity
import flipboard.activities.LaunchActivity
import flipboard.activities.TopicPickerActivity
import flipboard.gui.TopicTagView
import flipboard.gui.board.HomeCarouselActivity
import flipboard.home.TabletTocActivity
import flipboard.model.TopicInfo
import flipboard.service.FlipboardManager
import onboarding.TermsManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.UUID

/** The first run as a user goes through it: cover, topic picker, account screen, then home. */
@RunWith(RobolectricTestRunner::class)
class FirstRunTest {
    private fun <T : View> Activity.view(id: Int): T = findViewById(id)

    /** Lets the app's threads and the server answer until [done] holds. */
    private fun waitFor(done: () -> Boolean) = Screens.settleUntil(done = done)

    private fun click(activity: Activity, id: Int) {
        val button = activity.view<View>(id)
        assertTrue("button $id enabled", button.isEnabled && button.performClick())
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The screen that the app started last, created and shown as the device does; waits for [ready]. */
    private fun next(ready: (Activity) -> Boolean = { true }): Activity {
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<out Activity>, intent).setup().get()
        waitFor { ready(activity) }
        return activity
    }

    private fun topicViews(picker: Activity): List<TopicTagView> {
        val out = mutableListOf<TopicTagView>()
        fun walk(view: View) {
            if (view is TopicTagView && view.isShown) out.add(view)
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        walk(picker.window.decorView)
        return out
    }

    /** From the picker's Continue, a new account's email and password up to the details page; the account screen. */
    private fun signUpToDetails(picker: Activity): AccountLoginActivity {
        click(picker, R.id.topic_picker_continue_button)
        val login = next() as AccountLoginActivity
        enterEmail(login, "new-${UUID.randomUUID()}@example.org", "secret-password")
        click(login, R.id.sign_up_email_next_button)
        waitFor { login.view<EditText>(R.id.sign_up_full_name_edit_text).isShown }
        return login
    }

    /** Cover, then the topic picker with [count] topics picked. */
    private fun pickTopics(count: Int): TopicPickerActivity {
        val cover = Screens.launch()
        assertTrue(cover.javaClass.name, cover is FirstLaunchCoverActivity)
        click(cover, R.id.continue_button)
        val picker = next { topicViews(it).size >= 3 && topicViews(it).all { tag -> tag.width > 0 } } as TopicPickerActivity
        // four tags to a row, each as wide as its name, on a phone too
        for (tag in topicViews(picker)) assertTrue("${tag.text} ${tag.width}px",
            Math.ceil(Layout.getDesiredWidth(tag.text, tag.paint).toDouble()) <= tag.width - tag.paddingLeft - tag.paddingRight)
        topicViews(picker).take(count).forEach { it.performClick() }
        return picker
    }

    /** The account screen's email page with [email] typed and checked by the server, then [password] typed. */
    private fun enterEmail(login: Activity, email: String, password: String) {
        // the email sign-up button says what it is, beside the other ways to sign up
        assertTrue(Screens.texts(login).toString(), "Continue with email" in Screens.texts(login))
        click(login, R.id.sign_up_email_button)
        login.view<EditText>(R.id.sign_up_username_edit_text).setText(email)
        click(login, R.id.sign_up_email_next_button)
        waitFor { login.view<View>(R.id.sign_up_password_input_layout).isShown }
        login.view<EditText>(R.id.sign_up_password_edit_text).setText(password)
    }

    /** Hands the account screen's result back to [picker], as the device does when it closes; returns the home that follows. */
    private fun returnResult(picker: Activity, login: Activity, ready: (Activity) -> Boolean = { true }): Activity {
        waitFor { login.isFinishing }
        assertTrue("account screen closed", login.isFinishing)
        val shadow = shadowOf(login)
        shadowOf(picker).receiveResult(login.intent, shadow.resultCode, shadow.resultIntent)
        assertTrue(next() is LaunchActivity)
        return next(ready)
    }


    /** On a tablet, whose home is the tiles of the followed sections. */
    @Test
    @Config(qualifiers = "w1280dp-h800dp-xlarge-land")
    fun newUserRunsTheFirstRunToHome() {
        val picker = pickTopics(3)
        val picked = topicViews(picker).filter { it.isSelected }.map { it.tag as TopicInfo }
        val login = signUpToDetails(picker)
        val details = login.view<EditText>(R.id.sign_up_full_name_edit_text)
        // the details page says what it asks for
        assertTrue(Screens.texts(login).toString(), Screens.texts(login).containsAll(listOf("Set up your profile", "Next")))
        assertEquals("Full name", details.hint.toString())
        details.setText("New Reader")
        click(login, R.id.sign_up_details_next_button)
        val home = returnResult(picker, login) as TabletTocActivity
        assertFalse(FlipboardManager.instance.user.isNotLoggedIn)
        assertFalse(FlipboardManager.instance.isFirstLaunch)
        assertTrue(TermsManager.hasAcceptedTermsOfUse)
        home.presenter.showToc()
        // the details page's name reaches the user's account; the tiles are the picked topics
        waitFor { FlipboardManager.instance.user.findAccount("flipboard")?.name == "New Reader" }
        assertEquals("New Reader", FlipboardManager.instance.user.findAccount("flipboard")?.name)
        val tiled = { texts: List<String> -> picked.all { topic -> texts.any { it.endsWith(topic.title!!) } } }
        waitFor { tiled(Screens.texts(home)) }
        assertEquals(3, picked.size)
        assertTrue(Screens.texts(home).toString(), tiled(Screens.texts(home)))
        // the first refresh sends the new follows along, so the cover stories have the picked topics' stories
        val cover = FlipboardManager.instance.user.coverStories
        waitFor { cover.items.isNotEmpty() }
        assertTrue(cover.items.isNotEmpty())
    }

    /** On a phone, home opens on the cover stories of the picked topics, which the page's own refreshes keep. */
    @Test
    fun newUserGetsCoverStoriesOnAPhone() {
        val picker = pickTopics(3)
        val login = signUpToDetails(picker)
        val details = login.view<EditText>(R.id.sign_up_full_name_edit_text)
        details.setText("New Reader")
        click(login, R.id.sign_up_details_next_button)
        val home = returnResult(picker, login) as HomeCarouselActivity
        // the follows reach the server after the first refresh, which sent them along; the page refreshes before that
        val cover = FlipboardManager.instance.user.coverStories
        waitFor { !cover.isUpdating && Screens.texts(home).let { "Nothing here yet" in it || cover.items.firstOrNull()?.title in it } }
        assertTrue(Screens.texts(home).toString(), cover.items.firstOrNull()?.title in Screens.texts(home))
    }

    @Test
    fun existingUserLogsInAndGetsHomeWithFavourites() {
        val email = "old-${UUID.randomUUID()}@example.org"
        val uid = Regex("\"userid\":(\\d+)").find(Screens.post("flipboard/connect/0", "email" to email, "password" to "old-password"))!!.groupValues[1]
        Screens.post("userstate/addCarouselFavorites/$uid", "version" to "0", "sections" to "feed/gadgets")
        val picker = pickTopics(0)
        click(picker, R.id.topic_picker_login_button)
        val login = next() as AccountLoginActivity
        enterEmail(login, email, "old-password")
        click(login, R.id.sign_up_email_next_button)
        val home = returnResult(picker, login) { home -> Screens.texts(home).any { it.equals("Gadgets", true) } }
        assertTrue(home.javaClass.name, home is HomeCarouselActivity)
        assertTrue(Screens.texts(home).toString(), Screens.texts(home).any { it.equals("Gadgets", true) })
        // the title bar's edit control says what it is
        assertTrue(Screens.texts(home).toString(), "Edit" in Screens.texts(home))
    }

    @Test
    fun wrongPasswordShowsTheServersErrorAndStays() {
        val email = "other-${UUID.randomUUID()}@example.org"
        Screens.post("flipboard/connect/0", "email" to email, "password" to "right-password")
        val picker = pickTopics(0)
        click(picker, R.id.topic_picker_login_button)
        val login = next() as AccountLoginActivity
        enterEmail(login, email, "wrong-password")
        click(login, R.id.sign_up_email_next_button)
        waitFor { ShadowDialog.getLatestDialog() != null }
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("Wrong password for $email", dialog.findViewById<TextView>(android.R.id.message).text.toString())
        assertFalse(login.isFinishing)
        assertTrue(FlipboardManager.instance.user.isNotLoggedIn)
    }

    @Test
    fun fewerThanThreeTopicsKeepContinueDisabled() {
        val picker = pickTopics(2)
        val continueButton = picker.view<View>(R.id.topic_picker_continue_button)
        assertFalse(continueButton.isEnabled)
        assertTrue(topicViews(picker).first().isSelected)
        topicViews(picker)[2].performClick()
        assertTrue(continueButton.isEnabled)
    }

    /** Home's scroll that starts while another's callback is pending runs that callback once, and the scroll it starts keeps its own. */
    @Test
    fun aHomeScrollCallbackThatScrollsOnRunsOnceAndKeepsItsOwnCallback() {
        val pager = flipboard.gui.HomeCarouselViewPager(RuntimeEnvironment.getApplication(), null)
        pager.adapter = object : androidx.viewpager.widget.PagerAdapter() {
            override fun getCount() = 3
            override fun isViewFromObject(view: View, item: Any) = view === item
        }
        val ran = mutableListOf<String>()
        pager.scrollToPage(1, 10) { ran += "first"; pager.scrollToPage(2, 10) { ran += "second" } }
        pager.scrollToPage(0, 10)
        assertEquals(listOf("first", "second"), ran)
    }
}
