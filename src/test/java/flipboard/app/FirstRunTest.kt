package flipboard.app

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import flipboard.activities.AccountLoginActivity
import flipboard.activities.FirstLaunchCoverActivity
import flipboard.activities.TopicPickerActivity
import flipboard.gui.TopicTagView
import flipboard.gui.board.HomeCarouselActivity
import flipboard.model.TopicInfo
import flipboard.service.FlipboardManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.UUID

/** The first run as a user goes through it: cover, topic picker, account screen, then home. */
@RunWith(RobolectricTestRunner::class)
class FirstRunTest {
    private fun <T : View> Activity.view(id: Int): T = findViewById(id)

    private fun click(activity: Activity, id: Int) {
        println("TIME click ${activity.resources.getResourceEntryName(id)} ${System.currentTimeMillis()}")
        val button = activity.view<View>(id)
        assertTrue("button $id enabled", button.isEnabled && button.performClick())
        Screens.settle(600)
    }

    /** The screen that [from] started last, started in turn. */
    private fun next(): Activity {
        val t = System.currentTimeMillis()
        return Screens.start(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity).also { println("TIME next ${it.javaClass.simpleName} ${System.currentTimeMillis() - t}") }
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

    /** Cover, then the topic picker with [count] topics picked. */
    private fun pickTopics(count: Int): TopicPickerActivity {
        val cover = Screens.launch()
        assertTrue(cover.javaClass.name, cover is FirstLaunchCoverActivity)
        click(cover, R.id.continue_button)
        val picker = next() as TopicPickerActivity
        topicViews(picker).take(count).forEach { it.performClick() }
        return picker
    }

    /** The account screen's email page with [email] typed and checked by the server. */
    private fun enterEmail(login: Activity, email: String) {
        click(login, R.id.sign_up_email_button)
        login.view<EditText>(R.id.sign_up_username_edit_text).setText(email)
        click(login, R.id.sign_up_email_next_button)
        Screens.settle(600)
    }

    /** Hands the account screen's result back to [picker], as the device does when it closes; returns the screen that follows. */
    private fun returnResult(picker: Activity, login: Activity): Activity {
        Screens.settle(600)
        assertTrue("account screen closed", login.isFinishing)
        val shadow = shadowOf(login)
        shadowOf(picker).receiveResult(login.intent, shadow.resultCode, shadow.resultIntent)
        Screens.settle(600)
        return next()
    }

    private fun post(path: String, vararg params: Pair<String, String>): String {
        val query = params.joinToString("&") { (k, v) -> k + "=" + URLEncoder.encode(v, "UTF-8") }
        val connection = URL(TestReaderApplication.server.baseUrl + "v1/" + path + "?" + query).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        return connection.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
    }

    @Test
    fun newUserRunsTheFirstRunToHome() {
        val picker = pickTopics(3)
        click(picker, R.id.topic_picker_continue_button)
        val login = next() as AccountLoginActivity
        enterEmail(login, "new-${UUID.randomUUID()}@example.org")
        login.view<EditText>(R.id.sign_up_password_edit_text).setText("secret-password")
        click(login, R.id.sign_up_email_next_button)
        Screens.settle(600)
        login.view<EditText>(R.id.sign_up_full_name_edit_text).setText("New Reader")
        click(login, R.id.sign_up_details_next_button)
        val home = returnResult(picker, login)
        assertTrue(home.javaClass.name, home is HomeCarouselActivity)
        val user = FlipboardManager.instance.user
        assertFalse(user.isNotLoggedIn)
        assertFalse(FlipboardManager.instance.isFirstLaunch)
        val picked = topicViews(picker).filter { it.isSelected }.map { (it.tag as TopicInfo).remoteid }
        assertEquals(3, picked.size)
        assertTrue(user.sections.map { it.remoteId }.containsAll(picked))
        println(Screens.texts(home))
    }

    @Test
    fun existingUserLogsInAndGetsHomeWithFavourites() {
        val email = "old-${UUID.randomUUID()}@example.org"
        val uid = Regex("\"userid\":(\\d+)").find(post("flipboard/connect/0", "email" to email, "password" to "old-password"))!!.groupValues[1]
        post("userstate/addCarouselFavorites/$uid", "version" to "0", "sections" to "feed/gadgets")
        val picker = pickTopics(0)
        click(picker, R.id.topic_picker_login_button)
        val login = next() as AccountLoginActivity
        enterEmail(login, email)
        login.view<EditText>(R.id.sign_up_password_edit_text).setText("old-password")
        click(login, R.id.sign_up_email_next_button)
        val home = returnResult(picker, login)
        assertTrue(home.javaClass.name, home is HomeCarouselActivity)
        Screens.settle(1000)
        assertTrue(Screens.texts(home).toString(), Screens.texts(home).any { it.equals("Gadgets", true) })
    }

    @Test
    fun wrongPasswordShowsTheServersErrorAndStays() {
        val email = "other-${UUID.randomUUID()}@example.org"
        post("flipboard/connect/0", "email" to email, "password" to "right-password")
        val picker = pickTopics(0)
        click(picker, R.id.topic_picker_login_button)
        val login = next() as AccountLoginActivity
        enterEmail(login, email)
        login.view<EditText>(R.id.sign_up_password_edit_text).setText("wrong-password")
        click(login, R.id.sign_up_email_next_button)
        Screens.settle(600)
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
}
