/*
 * Drives the internal tools under Robolectric as a user would. It signs up and logs in a fresh
 * account and opens the settings through the data-usage intent. It then taps preference rows found
 * by title, picks dialog list entries by text and presses dialog buttons, idling the main looper
 * after each step so posted work runs. Each test checks the effect where the code reads the
 * setting: the filed bug report, experiment and ad overrides, locale and consent flags, logger
 * switches, the base URL override and the restart it schedules.
 */
package flipboard.preference

import android.app.AlarmManager
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceGroup
import flipboard.activities.DebugLayoutActivity
import flipboard.activities.LaunchActivity
import flipboard.app.R
import flipboard.app.Screens
import flipboard.app.TestReaderApplication
import flipboard.service.AppPreferences
import flipboard.service.FlapBaseUrlOverride
import flipboard.service.FlintOverrides
import flipboard.app.AppState
import flipboard.app.LocaleOverride
import flipboard.app.PrivacyConsent
import flipboard.util.FlipLog
import flipboard.service.FlipboardManager
import flipboard.service.FlipboardUrlHandler
import app.experiments.ScrollToTopFlags
import flipboard.activities.GenericFragmentActivity
import flipboard.gui.FLStaticTextView
import flipboard.gui.board.AdTracker
import flipboard.gui.section.SectionPageTemplates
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
import org.robolectric.shadows.ShadowToast
import flipboard.gui.actionbar.FLToolbar
import java.util.UUID

/** The internal build's tools (BuildConfig.DEBUG on: pom.xml runs this class with flipboard.internalBuild=true), reached from Settings. */
@RunWith(RobolectricTestRunner::class)
class DeveloperToolsTest {
    /**
     * A getter, so each use reads the application Robolectric holds for the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /** A user past the first run, at home, then the settings opened as the system's data-usage entry opens them. */
    private fun openSettings(): FragmentActivity {
        // A random address gives each test a new account on the test server, so no test depends on
        // another's sign-up.
        val email = "dev-${UUID.randomUUID()}@example.org"
        Screens.post("flipboard/connect/0", "email" to email, "password" to "dev-password", "realName" to "Dev")
        Screens.firstRunLogin(email, "dev-password")
        val entry = Intent("android.intent.action.MANAGE_NETWORK_USAGE").setClass(app, FlipboardUrlHandler::class.java)
        // Closes a dialog if one was shown on opening, so dialog() later finds only dialogs the
        // test opened.
        return (Screens.start(entry) as FragmentActivity).also { ShadowDialog.getLatestDialog()?.dismiss() }
    }

    /**
     * Casts the fragment in the container, so this fails if the screen shown is not a preference
     * screen.
     */
    private fun screen(settings: FragmentActivity) = settings.supportFragmentManager.findFragmentById(R.id.fragment_container) as PreferenceFragmentCompat

    /** Taps the row titled [title] of the screen shown. */
    private fun tap(settings: FragmentActivity, title: String) {
        // Searches depth first through nested groups and returns the first row whose title
        // matches; a title found nowhere makes the !! below fail.
        fun find(group: PreferenceGroup): Preference? = (0 until group.preferenceCount).map { group.getPreference(it) }
            .firstNotNullOfOrNull { if (it.title == title) it else (it as? PreferenceGroup)?.let(::find) }
        find(screen(settings).preferenceScreen)!!.performClick()
        // Runs the work the click posted, such as a fragment change or a dialog, before the next
        // step looks for it.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /** The texts the latest dialog shows. */
    private fun dialogTexts(): List<String> {
        // A hidden view hides its whole subtree; buttons and edit fields are TextViews, so their
        // texts are included.
        fun texts(v: View): List<String> = if (!v.isShown) emptyList() else if (v is TextView) listOf(v.text.toString())
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { texts(g.getChildAt(it)) } }.orEmpty()
        return texts(dialog().window!!.decorView)
    }

    private fun pick(item: String) {
        val list = dialog().listView
        // The first row whose adapter item text equals item; first throws if none does, and
        // getChildAt needs that row to be laid out.
        val index = (0 until list.count).first { list.adapter.getItem(it).toString() == item }
        list.performItemClick(list.getChildAt(index), index, index.toLong())
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun press(button: Int) {
        dialog().getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Files a bug report from [screen]'s toolbar menu, in [category], with [summary], by the tracker user found as [reporter]; the message shown. */
    private fun reportBug(screen: android.app.Activity, category: String, summary: String, reporter: String): String? {
        // Clears earlier toasts so the toast read at the end belongs to this report.
        ShadowToast.reset()
        // Collects every shown toolbar in the view tree, in tree order; the report action is taken
        // from the first one.
        fun toolbars(v: View): List<FLToolbar> = (if (v is FLToolbar && v.isShown) listOf(v) else emptyList()) +
            ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { toolbars(g.getChildAt(it)) } }.orEmpty())
        assertTrue(toolbars(screen.window.decorView).first().menu.performIdentifierAction(R.id.debugCaptureScreenAction, 0))
        pick(category)
        // The summary goes into the dialog that follows the category pick, and the reporter search
        // text into the one after it.
        dialog().findViewById<EditText>(R.id.dialog_edit_text)!!.setText(summary)
        press(DialogInterface.BUTTON_POSITIVE)
        dialog().findViewById<EditText>(R.id.dialog_edit_text)!!.setText(reporter)
        press(DialogInterface.BUTTON_POSITIVE)
        // Waits until the dialog listing the matching users is shown, then picks the first user
        // listed.
        assertTrue(Screens.settleUntil { dialogTexts().contains("Reporter") })
        pick(dialog().listView.adapter.getItem(0).toString())
        // The wait's result is not checked; if no toast appears, the method returns null.
        Screens.settleUntil { ShadowToast.getLatestToast() != null }
        return ShadowToast.getLatestToast()?.view?.findViewById<TextView>(R.id.toastText)?.text?.toString()
    }

    @Test
    fun bugReportFromTheToolbarIsFiledWithItsAttachments() {
        openSettings()
        // The report is filed from a section screen, after openSettings has made and logged in the
        // user.
        val settings = Screens.openSection("feed/gadgets", "Gadgets")
        val tracker = TestReaderApplication.server.tracker
        // the section's toolbar menu offers the report; the tracker refuses an issue without a summary: its words show
        assertEquals("Bug report failed: You must specify a summary of the issue.", reportBug(settings, "Bad Ad", "", "dana"))
        // The expected key is built before reportBug runs, from the issue count at that moment, so
        // it names the issue this report adds.
        assertEquals("Bug report filed: APP-${tracker.issues.size + 1}", reportBug(settings, "Bad Ad", "Ad covers the title", "dana"))
        val issue = tracker.issues.last()
        assertEquals("Ad covers the title", issue.fields["summary"].asString)
        // The picked category and the reporter are sent as ids, not as the texts chosen.
        assertEquals("15202", issue.fields["components"].asJsonArray[0].asJsonObject["id"].asString)
        assertEquals("5b10a2844c20165700ede21f", issue.fields["reporter"].asJsonObject["id"].asString)
        assertTrue(issue.fields["description"].asString.contains("User: ${FlipboardManager.instance.user.uid}"))
        // The screenshot, the preferences dump and the request log are three of the 14
        // attachments.
        assertEquals(14, issue.attachments.size)
        // The preferences dump holds key names, checked here with one of the override keys.
        assertTrue(issue.attachments["appSharedPrefs.json"]!!.toString(Charsets.UTF_8).contains("pref_key_jira_base_url_override"))
        assertTrue(issue.attachments["apiRequests.json"]!!.toString(Charsets.UTF_8).contains("users/updateFeed"))
        // a JPEG's first bytes
        assertEquals(listOf(0xFF, 0xD8), issue.attachments["screenshot.jpg"]!!.take(2).map { it.toInt() and 0xFF })
    }

    @Test
    fun requestLogsTemplatesExperimentEducationAndAdsToolsChangeWhatTheCodeReads() {
        // The flag is committed before opening, so the Edu reset below has a stored value to
        // remove.
        AppPreferences.settingsPreferences.edit().putBoolean("reader_view_visited", true).commit()
        val settings = openSettings()
        tap(settings, "Tools")
        tap(settings, "Request Logs")
        // Each tool opens its own screen; Screens.next gives the activity just started.
        val logs = Screens.next()
        assertTrue(logs is GenericFragmentActivity && logs.screenName == "request_logs")
        // Each log line starts with method, status and URL, here a request to the test server's v1
        // API.
        assertTrue(Screens.texts(logs).toString(), Screens.texts(logs).any { it.startsWith("GET 200 ${TestReaderApplication.server.baseUrl}v1/") })
        tap(settings, "Layout templates")
        val layouts = Screens.next()
        val list = Screens.find(layouts.window.decorView, android.widget.ListView::class.java)!!
        val names = (0 until list.childCount).mapNotNull { Screens.find(list.getChildAt(it), FLStaticTextView::class.java)?.text?.toString() }
        // Every template row shows its name after "Name: "; the first template must be among the
        // rows laid out.
        assertTrue(names.toString(), "Name: " + SectionPageTemplates.templates[0].name in names)
        // Pops the fragment stack once, so the rows tapped next are looked up on the screen below.
        settings.supportFragmentManager.popBackStackImmediate()

        tap(settings, "Experiments")
        tap(settings, "Override Undo Scroll to Top Experiment (673)")
        pick("In Experiment (use text as action)")
        // The chosen override sets only the A flag of the three.
        assertTrue(ScrollToTopFlags.isScrollToTopFlagA() && !ScrollToTopFlags.isScrollToTopFlagB() && !ScrollToTopFlags.isScrollToTopFlagC())
        settings.supportFragmentManager.popBackStackImmediate()
        tap(settings, "Edu & Hints")
        tap(settings, "Reset Reader View Edu state")
        assertFalse(AppPreferences.settingsPreferences.contains("reader_view_visited"))
        settings.supportFragmentManager.popBackStackImmediate()
        tap(settings, "Ads")
        tap(settings, "Ad Prep Override (NGL)")
        pick("3")
        // Picking 3 stores 3 as the ad prep value the ad tracker reads.
        assertEquals(3, AdTracker.getNGLAdPrep())
    }

    /** A layout template's details, opened from the list, are shown again when the screen is made again (as on a turn). */
    @Test
    fun aLayoutTemplatesDetailsAreShownAgainWhenTheScreenIsMadeAgain() {
        val controller = Robolectric.buildActivity(DebugLayoutActivity::class.java).setup()
        Screens.settle(300)
        val list = Screens.find(controller.get().window.decorView, android.widget.ListView::class.java)!!
        list.performItemClick(list.getChildAt(0), 0, 0)
        Screens.settle(300)
        // recreate destroys the activity and rebuilds it with its saved state, as a configuration
        // change does.
        controller.recreate()
        Screens.settle(300)
        // The last fragment is the restored details, whose view is a single text view.
        val detail = controller.get().supportFragmentManager.fragments.last().view as FLStaticTextView
        assertTrue(detail.text.toString(), detail.text.toString().contains(SectionPageTemplates.templates[0].name))
    }

    @Test
    fun appModeLocaleDialogsConsentLogsAndPartnerAdsToolsChangeWhatTheCodeReads() {
        val settings = openSettings()
        tap(settings, "Tools")
        tap(settings, "Application Mode Override")
        // A mode change shows a dialog; the new mode itself is checked at the end, after a new
        // start.
        pick("Tablet")
        assertTrue(dialogTexts().toString(), "Application Mode Changed" in dialogTexts())
        tap(settings, "Locale Override")
        pick("de_DE")
        // The locale override applies at once and shows a confirmation dialog.
        assertEquals("de_DE", LocaleOverride.currentLocaleTag)
        assertTrue(dialogTexts().toString(), "Locale changed" in dialogTexts())
        // Forcing CCPA off makes the privacy consent unavailable; forcing GDPR on makes the app
        // state restricted.
        tap(settings, "Override enable CCPA consent")
        pick("Force disabled")
        assertFalse(PrivacyConsent.isAvailable())
        tap(settings, "Override enable GDPR consent")
        pick("Force enabled")
        assertTrue(AppState.isRestricted())
        tap(settings, "Dialog Viewer")
        tap(settings, "Dialog with three buttons")
        assertTrue(dialogTexts().toString(), dialogTexts().containsAll(listOf("This title is short", "Positive", "Negative", "Neutral")))
        dialog().dismiss()
        // Goes back out of the last two screens opened, Dialog Viewer and Tools.
        settings.supportFragmentManager.popBackStackImmediate()
        settings.supportFragmentManager.popBackStackImmediate()

        tap(settings, "Debug Logs")
        // The first row of the Debug Logs screen is titled with a logger's name; tapping it flips
        // that logger's enabled state.
        val logger = screen(settings).preferenceScreen.getPreference(0).title.toString()
        val enabled = FlipLog.getLogger(logger).isEnabled
        tap(settings, logger)
        assertEquals(!enabled, FlipLog.getLogger(logger).isEnabled)
        settings.supportFragmentManager.popBackStackImmediate()
        tap(settings, "About")
        // the About header's long press, while the remote flag allows it, opens the partner ads settings
        assertTrue(Screens.next().findViewById<View>(R.id.about_header).performLongClick())
        val partnerAds = Screens.next() as PartnerAdsPreferenceActivity
        tap(partnerAds, "Ad override")
        dialog().findViewById<EditText>(R.id.dialog_edittext)!!.setText("ad-7")
        press(DialogInterface.BUTTON_POSITIVE)
        // The confirmed text is stored as the ad override.
        assertEquals("ad-7", FlintOverrides.adOverride)
        // a new start of the app, as a new process is, takes the mode chosen
        app.onCreate()
        // The new start reads the stored Tablet mode and treats the device as a tablet.
        assertTrue(FlipboardManager.instance.isTabletDevice)
    }

    @Test
    fun baseUrlPickerTakesACustomUrlAndOffersTheRestart() {
        val settings = openSettings()
        tap(settings, "Tools")
        assertTrue(screen(settings) is DeveloperSettingsFragment)
        tap(settings, "Flap base URL")
        // The add row opens a text dialog; its confirmed text becomes a new row, which is then
        // picked and confirmed.
        pick("(Add custom URL…)")
        // the same stand-in under the loopback's name
        val custom = TestReaderApplication.server.baseUrl.replace("127.0.0.1", "localhost")
        dialog().findViewById<EditText>(R.id.dialog_edit_text)!!.setText(custom)
        press(DialogInterface.BUTTON_POSITIVE)
        pick(custom)
        press(DialogInterface.BUTTON_POSITIVE)
        // The picked URL is both the current override and the stored preference.
        assertEquals(custom, FlapBaseUrlOverride.currentBaseUrl())
        assertEquals(custom, AppPreferences.settingsPreferences.getString("pref_key_flap_base_url_override", null))
        assertTrue(dialogTexts().toString(), "Flap base URL changed" in dialogTexts())
        // Confirming the change dialog schedules a restart: an alarm whose pending intent starts
        // the launch activity; !! fails if no alarm was set.
        press(DialogInterface.BUTTON_POSITIVE)
        val restart = shadowOf(app.getSystemService(AlarmManager::class.java)).nextScheduledAlarm!!
        assertEquals(LaunchActivity::class.java.name, shadowOf(restart.operation).savedIntent.component!!.className)
    }
}
