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
import flipboard.activities.LaunchActivity
import flipboard.app.R
import flipboard.app.Screens
import flipboard.app.TestReaderApplication
import flipboard.service.AppPreferences
import flipboard.service.FlapBaseUrlOverride
import flipboard.service.FlipboardManager
import flipboard.service.FlipboardUrlHandler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.UUID

/** The internal build's tools (BuildConfig.DEBUG on: pom.xml runs this class with flipboard.internalBuild=true), reached from Settings. */
@RunWith(RobolectricTestRunner::class)
class DeveloperToolsTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /** A user past the first run, at home, then the settings opened as the system's data-usage entry opens them. */
    private fun openSettings(): FragmentActivity {
        val email = "dev-${UUID.randomUUID()}@example.org"
        Screens.post("flipboard/connect/0", "email" to email, "password" to "dev-password", "realName" to "Dev")
        Screens.firstRunLogin(email, "dev-password")
        val entry = Intent("android.intent.action.MANAGE_NETWORK_USAGE").setClass(app, FlipboardUrlHandler::class.java)
        return (Screens.start(entry) as FragmentActivity).also { ShadowDialog.getLatestDialog()?.dismiss() }
    }

    private fun screen(settings: FragmentActivity) = settings.supportFragmentManager.findFragmentById(R.id.fragment_container) as PreferenceFragmentCompat

    /** Taps the row titled [title] of the screen shown. */
    private fun tap(settings: FragmentActivity, title: String) {
        fun find(group: PreferenceGroup): Preference? = (0 until group.preferenceCount).map { group.getPreference(it) }
            .firstNotNullOfOrNull { if (it.title == title) it else (it as? PreferenceGroup)?.let(::find) }
        find(screen(settings).preferenceScreen)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /** The texts the latest dialog shows. */
    private fun dialogTexts(): List<String> {
        fun texts(v: View): List<String> = if (!v.isShown) emptyList() else if (v is TextView) listOf(v.text.toString())
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { texts(g.getChildAt(it)) } }.orEmpty()
        return texts(dialog().window!!.decorView)
    }

    private fun pick(item: String) {
        val list = dialog().listView
        val index = (0 until list.count).first { list.adapter.getItem(it).toString() == item }
        list.performItemClick(list.getChildAt(index), index, index.toLong())
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun press(button: Int) {
        dialog().getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun baseUrlPickerTakesACustomUrlAndOffersTheRestart() {
        val settings = openSettings()
        tap(settings, "Tools")
        assertTrue(screen(settings) is DeveloperSettingsFragment)
        tap(settings, "Flap base URL")
        pick("(Add custom URL…)")
        // the same stand-in under the loopback's name
        val custom = TestReaderApplication.server.baseUrl.replace("127.0.0.1", "localhost")
        dialog().findViewById<EditText>(R.id.dialog_edit_text)!!.setText(custom)
        press(DialogInterface.BUTTON_POSITIVE)
        pick(custom)
        press(DialogInterface.BUTTON_POSITIVE)
        assertEquals(custom, FlapBaseUrlOverride.currentBaseUrl())
        assertEquals(custom, AppPreferences.settingsPreferences.getString("pref_key_flap_base_url_override", null))
        assertTrue(dialogTexts().toString(), "Flap base URL changed" in dialogTexts())
        press(DialogInterface.BUTTON_POSITIVE)
        val restart = shadowOf(app.getSystemService(AlarmManager::class.java)).nextScheduledAlarm!!
        assertEquals(LaunchActivity::class.java.name, shadowOf(restart.operation).savedIntent.component!!.className)
    }
}
