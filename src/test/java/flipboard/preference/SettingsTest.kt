/*
 * Runs the user settings end to end under Robolectric. It signs up an account on the test server,
 * logs it in to home and opens the settings through the system's data-usage or notification entry,
 * checking that each entry resolves to the URL handler. Helpers find rows by their string resource
 * title, pick dialog rows by position and read shown texts and loaded pages. Most tests change
 * settings and rerun the application's onCreate as a new start. They then check that the values
 * were kept, or wait until the server's stored state shows the change.
 */
package flipboard.preference

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.fragment.app.FragmentActivity
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceGroup
import flipboard.activities.AboutActivity
import flipboard.activities.DetailActivity
import flipboard.app.AppState
import flipboard.app.PrivacyConsent
import flipboard.app.R
import flipboard.app.Screens
import flipboard.app.TestReaderApplication
import flipboard.io.autoplayMode
import flipboard.service.AppPreferences
import flipboard.service.ConfigLoader
import flipboard.service.FlipboardManager
import flipboard.service.FlipboardUrlHandler
import flipboard.util.ThemeManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import flipboard.widget.AppWidgetUpdater
import flipboard.widget.FlipboardWidgetManager
import flipboard.widget.FlipboardWidgetSmall
import java.net.URL
import java.util.UUID

/** The settings and tools jobs, from the app's start and the system's entry to its settings. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * A getter, so each use reads the running test's application.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Lists the root and then its whole subtree, depth first, hidden views included.
     */
    private fun views(root: View): List<View> =
        listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()

    /**
     * Only shown text views count, and the latest dialog must exist and have a window.
     */
    private fun dialogTexts(): List<String> =
        views(ShadowDialog.getLatestDialog().window!!.decorView).filter { it is TextView && it.isShown }.map { (it as TextView).text.toString() }

    /** The screen the app started last, created and shown. */
    private fun next() = Screens.next()

    /** An account that follows a section (its state on the server), its first run through its login, ending at home, as AccountTest's sign-in does. */
    private fun signIn() {
        val email = "set-${UUID.randomUUID()}@example.org"
        // The connect response carries the new user's id as "userid", read by the regex; !! fails
        // if it is missing.
        val uid = Regex("\"userid\":(\\d+)").find(Screens.post("flipboard/connect/0", "email" to email, "password" to "first-password", "realName" to "Set"))!!.groupValues[1]
        // The followed section is stored in the user's server state before the login happens.
        Screens.post("social/putState/$uid", body = """{"state":{"data":{"tocSections":[{"remoteid":"feed/gadgets","title":"Gadgets"}]}}}""")
        assertTrue(Screens.firstRunLogin(email, "first-password") is flipboard.gui.board.HomeCarouselActivity)
    }

    /** The settings, opened from home as the system's data-usage entry opens them, its dialog closed when [dismiss]. */
    private fun openSettings(dismiss: Boolean = true): FragmentActivity {
        // Signs in only on the first launch, so a second call in the same test reuses the
        // logged-in account.
        if (FlipboardManager.instance.isFirstLaunch) signIn()
        // Waits until the config's terms URL points at the test server, so the About pages below
        // load from it.
        assertTrue(Screens.settleUntil { ConfigLoader.getConfig().termsOfUseURLString?.startsWith(TestReaderApplication.server.baseUrl) == true })
        val entry = Intent("android.intent.action.MANAGE_NETWORK_USAGE").setPackage(app.packageName)
        // The entry resolves to an activity alias, whose targetActivity names the URL handler.
        assertEquals(FlipboardUrlHandler::class.java.name, app.packageManager.resolveActivity(entry, 0)!!.activityInfo.targetActivity)
        val settings = Screens.start(entry.setClass(app, FlipboardUrlHandler::class.java)) as FragmentActivity
        // With dismiss false, the dialog the entry shows stays open for the caller to pick from.
        if (dismiss) ShadowDialog.getLatestDialog()?.dismiss()
        return settings
    }

    private fun row(settings: FragmentActivity, title: Int): Preference {
        val fragment = settings.supportFragmentManager.findFragmentById(R.id.fragment_container) as PreferenceFragmentCompat
        // Titles are compared with the resolved string, searching nested groups depth first; no
        // match makes the !! below fail.
        fun find(group: PreferenceGroup): Preference? = (0 until group.preferenceCount).map { group.getPreference(it) }
            .firstNotNullOfOrNull { if (it.title == settings.getString(title)) it else (it as? PreferenceGroup)?.let(::find) }
        return find(fragment.preferenceScreen)!!
    }

    /** The page [activity]'s web view loaded, read from the stand-in. */
    private fun page(activity: Activity): String = URL(shadowOf(views(activity.window.decorView).filterIsInstance<WebView>().single()).lastLoadedUrl).readText()

    /** Picks row [index] of the shown single-choice dialog; returns the row that was checked before. */
    private fun pick(index: Int): Int {
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // The position checked before the click, or -1 when none was.
        val checked = list.checkedItemPosition
        list.performItemClick(list.getChildAt(index), index, index.toLong())
        shadowOf(Looper.getMainLooper()).idle()
        return checked
    }

    @Test
    fun settingsRowsAndAChangedSettingHoldsAfterANewStart() {
        // The data-usage entry's own dialog is left open; picking its fourth row finishes the
        // settings and turns autoplay to disabled.
        var settings = openSettings(dismiss = false)
        pick(3)
        assertTrue(settings.isFinishing)
        assertEquals("disabled", FlipboardManager.instance.ioClient.autoplayMode)
        settings = openSettings()
        row(settings, R.string.settings_blocked_users).performClick()
        assertTrue(next() is flipboard.activities.ManageBlockedUsersActivity)
        row(settings, R.string.settings_muted_authors).performClick()
        assertTrue(next() is flipboard.activities.MuteActivity)
        // the theme's change recreates the screens, in the new theme
        row(settings, R.string.settings_theme).performClick()
        // Dialog rows follow the ThemeMode enum's order, so the ordinal is the row of the dark
        // theme.
        pick(ThemeManager.ThemeMode.DARK.ordinal)
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())

        // a new start of the app, as a new process is
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_UNSPECIFIED)
        // Night mode was cleared just before, so this onCreate must restore it from the saved
        // theme.
        app.onCreate()
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        assertEquals("disabled", FlipboardManager.instance.ioClient.autoplayMode)
        assertEquals(ThemeManager.ThemeMode.DARK, ThemeManager.getSavedMode())
    }

    @Test
    fun aboutLicencesAndHelpPagesShow() {
        val settings = openSettings()
        row(settings, R.string.settings_about).performClick()
        val about = next() as AboutActivity
        val texts = Screens.texts(about)
        // The version row is the label, a space and the version name.
        assertTrue(texts.toString(), texts.contains(about.getString(R.string.about_version_label) + " " + FlipboardManager.instance.versionName))
        assertTrue(texts.toString(), texts.contains(FlipboardManager.instance.udid))
        // Five taps on the header show a dialog with the device's UDID.
        repeat(5) { about.findViewById<View>(R.id.about_header).performClick() }
        assertTrue(dialogTexts().toString(), dialogTexts().any { it.contains("UDID: ${FlipboardManager.instance.udid}") })
        // Each link opens a detail screen whose web view loaded the page checked.
        about.findViewById<View>(R.id.about_terms).performClick()
        assertTrue(page(next() as DetailActivity).contains("<h1>Terms of use</h1>"))
        about.findViewById<View>(R.id.about_privacy).performClick()
        assertTrue(page(next()).contains("<h1>Privacy policy</h1>"))
        about.findViewById<View>(R.id.about_support).performClick()
        val help = next()
        assertTrue(page(help).contains("<h1>Account help</h1>"))
        assertTrue(Screens.texts(help).toString(), Screens.texts(help).contains(help.getString(R.string.help)))

        // The licences show in a web view inside the settings window, loaded from the bundled
        // asset.
        row(settings, R.string.settings_license_info).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val licences = views(settings.window.decorView).filterIsInstance<WebView>().single()
        assertEquals("file:///android_asset/licenses.html", shadowOf(licences).lastLoadedUrl)
        // The asset itself lists the libraries, checked through one of them.
        assertTrue(app.assets.open("licenses.html").reader().readText().contains("com.google.code.gson:gson"))
    }

    @Test
    fun notificationSettingsShowTheConfigGroupsAndAChangedSwitchReachesTheServer() {
        signIn()
        // The notification preferences entry, with its category, also resolves to the URL handler
        // through an alias.
        val entry = Intent(Intent.ACTION_MAIN).addCategory("android.intent.category.NOTIFICATION_PREFERENCES").setPackage(app.packageName)
        assertEquals(FlipboardUrlHandler::class.java.name, app.packageManager.resolveActivity(entry, 0)!!.activityInfo.targetActivity)
        // The handler runs and starts the preference screen; the intent it started is replayed
        // into a second controller.
        Robolectric.buildActivity(FlipboardUrlHandler::class.java, entry.setClass(app, FlipboardUrlHandler::class.java)).setup()
        val screen = Robolectric.buildActivity(FLPreferenceActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        val settings = screen.get().also { Screens.settle() }
        // The listed groups and switches come from the loaded config.
        assertTrue(Screens.texts(settings).toString(), Screens.texts(settings).containsAll(listOf("Content", "Breaking News", "Stories in followed magazines", "Social", "New followers", "Comments")))
        // Switches new followers on; the change is checked only after the screen has ended.
        row(settings, R.string.push_new_followers).performClick()
        // back, and the screen ends as the system ends it
        settings.onBackPressed()
        screen.pause().stop().destroy()
        val uid = FlipboardManager.instance.user.uid
        // Polls the server's stored state until the switch shows there under
        // pushNotificationSettings.
        assertTrue(Screens.settleUntil { Screens.post("social/getState/$uid").contains("\"pushNotificationSettings\":{\"push_new_followers\":true}") })
    }

    @Test
    fun displayCacheWidgetAndPrivacyRowsHoldAfterANewStart() {
        // GDPR applies, as the consent tool stores it: home asks for consent, unanswered here
        AppPreferences.settingsPreferences.edit().putInt("IABTCF_gdprApplies", 1).commit()
        val settings = openSettings()
        // Any dialog shown so far, not only the latest, may carry the consent title.
        assertTrue(ShadowDialog.getShownDialogs().any { d -> views(d.window!!.decorView).any { (it as? TextView)?.text == app.getString(R.string.gdpr_consent_title) } })
        row(settings, R.string.settings_do_not_sell).performClick()
        // Row 1 was checked before, and picking row 0 leaves the restriction inactive.
        assertEquals(1, pick(0))
        assertEquals(false, AppState.isRestrictionActive())
        // Unchecks status updates, which are read back as unchecked after the new start.
        row(settings, R.string.settings_show_status_updates).performClick()
        // The fullscreen row sets the window's fullscreen flag at once.
        row(settings, R.string.settings_fullscreen).performClick()
        assertTrue(settings.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0)
        // Picking row 1 of the data collection dialog sets the US privacy string checked below.
        row(settings, R.string.settings_pause_data_collection).performClick()
        pick(1)
        assertEquals("1YYN", PrivacyConsent.getUSPrivacyString())
        // The content cache screen opens in the same container; its size row's dialog lists the
        // sizes in CacheSize order.
        row(settings, R.string.settings_content_cache).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        row(settings, R.string.cache_size).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        pick(CacheSettingsFragment.CacheSize.MB_256.ordinal)
        // Back returns to the main settings, whose cache row now ends with the chosen size.
        settings.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(row(settings, R.string.settings_content_cache).summary!!.endsWith(", 256MB"))
        // a widget's paging before any interval is chosen opens the interval dialog (123)
        FlipboardWidgetSmall().onReceive(app, Intent(AppWidgetUpdater.WidgetAction.ACTION_NEXT_ITEM.keyValue))
        val picker = next()
        assertTrue(picker is FLPreferenceActivity)
        // Picking an interval finishes the picker screen.
        pick(FlipboardWidgetManager.UpdateInterval.Hour.ordinal)
        assertTrue(picker.isFinishing)

        // A new start, after which each change checked below is read back from storage.
        app.onCreate()
        val again = openSettings()
        assertTrue(again.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0)
        assertEquals(false, (row(again, R.string.settings_show_status_updates) as FLCheckBoxPreference).isChecked)
        assertTrue(row(again, R.string.settings_content_cache).summary!!.endsWith(", 256MB"))
        assertEquals(app.getString(FlipboardWidgetManager.UpdateInterval.Hour.displayNameResId), row(again, R.string.settings_widget_update_interval).summary)
        assertEquals("1YYN", PrivacyConsent.getUSPrivacyString())
        assertEquals(false, AppState.isRestrictionActive())
        // With an interval now set, paging starts no activity.
        FlipboardWidgetSmall().onReceive(app, Intent(AppWidgetUpdater.WidgetAction.ACTION_NEXT_ITEM.keyValue))
        assertEquals(null, shadowOf(app).nextStartedActivity)
    }
}
