package flipboard.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import flipboard.util.AccountSignInHelper
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/** Runs the app's screens as the device would: each screen that one starts is created and shown in turn. */
object Screens {
    /** Lets the main thread run what is posted to it, giving the app's network threads [millis] to answer. */
    fun settle(millis: Long = 1500) {
        val end = System.currentTimeMillis() + millis
        do {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        } while (System.currentTimeMillis() < end)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Settles until [done] holds, at most [millis]: the app's network threads may answer late on a busy machine. */
    fun settleUntil(millis: Long = 8000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + millis
        while (!done() && System.currentTimeMillis() < end) settle(50)
        return done()
    }

    /** Starts [intent]'s screen, then each screen it starts in turn; returns the last one. */
    fun start(intent: Intent): Activity {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<out Activity>
        var activity: Activity = shown(Robolectric.buildActivity(type, intent).setup(), 1500)
        while (true) {
            val next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity ?: return activity
            if (next.component == null) return activity
            activity = start(next)
        }
    }

    /** The screen the app started last, created and shown. */
    fun next(): Activity {
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        return shown(Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<out Activity>, intent).setup(), 300)
    }

    /**
     * The screen that [controller] shows, settled for [millis]: a section's screen shows its section once it has the
     * section's feed, and in the package layout it then recreates itself in the dark theme (SectionActivity.showSection),
     * as on a device; the screen is the one it ends as.
     */
    private fun shown(controller: ActivityController<out Activity>, millis: Long): Activity {
        settleUntil { controller.get().findViewById<View>(R.id.section_loading) == null }
        settle(millis)
        return controller.get()
    }

    /** Logs in to the server's account [email] through the first run's cover, topic picker and login screen; the screen it ends on. */
    fun firstRunLogin(email: String, password: String): Activity {
        launch().findViewById<View>(R.id.continue_button).performClick()
        val picker = next()
        picker.findViewById<View>(R.id.topic_picker_login_button).performClick()
        val login = next()
        login.findViewById<View>(R.id.sign_up_email_button).performClick()
        login.findViewById<EditText>(R.id.sign_up_username_edit_text).setText(email)
        login.findViewById<View>(R.id.sign_up_email_next_button).performClick()
        assertTrue(settleUntil { login.findViewById<View>(R.id.sign_up_password_input_layout).isShown })
        login.findViewById<EditText>(R.id.sign_up_password_edit_text).setText(password)
        login.findViewById<View>(R.id.sign_up_email_next_button).performClick()
        assertTrue(settleUntil { login.isFinishing })
        shadowOf(picker).receiveResult(login.intent, shadowOf(login).resultCode, shadowOf(login).resultIntent)
        next()
        return next()
    }

    /** Logs the app in to the server's account [email], as the login screen does, once the server has answered. */
    fun login(email: String, password: String) {
        var signedIn = false
        AccountSignInHelper.login(email, password, null, false, object : AccountSignInHelper.SignInListener {
            override fun onSignInSuccess(signInMethod: AccountSignInHelper.SignInMethod, isExistingUser: Boolean, userCredential: AccountSignInHelper.Credentials?) { signedIn = true }
            override fun onSignInError(errorMessage: String?, userCredential: AccountSignInHelper.Credentials?) {}
        })
        assertTrue(settleUntil { signedIn })
    }

    /** The app's start, as the launcher opens it. */
    fun launch(): Activity = start(Intent(RuntimeEnvironment.getApplication(), flipboard.activities.LaunchActivity::class.java)
        .setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER))

    /** The texts that [activity] shows, in the order of its views. */
    fun texts(activity: Activity): List<String> {
        val out = mutableListOf<String>()
        fun walk(view: View) {
            if (!view.isShown) return
            if (view is TextView && view.text.isNotBlank()) out.add(view.text.toString())
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        walk(activity.window.decorView)
        return out
    }

    /** Draws [activity]'s screen into [file] as a PNG. */
    fun savePng(activity: Activity, file: File) {
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /**
     * Sections open in the package (scroll) layout from here on: the user turns the new layout on, as Settings' toggle
     * "Try the new layout" does (the stand-in's config lists its sections for it). Without it a phone shows the flip layout.
     */
    fun usePackageLayout() = app.experiments2.NglExperiment.setNglToggle(true)

    /**
     * The view a tap on the item titled [title] in the section's [list] goes to: the list is scrolled until a row
     * (a package of one or more items) shows the title, then the nearest clickable view that holds the title.
     */
    fun itemView(list: androidx.recyclerview.widget.RecyclerView, title: String): View {
        var view: View = (0 until list.adapter!!.itemCount).firstNotNullOf { position ->
            list.scrollToPosition(position)
            settle(100)
            textView(list, title)
        }
        while (!view.hasOnClickListeners()) view = view.parent as View
        return view
    }

    /** The first text view under [view] that reads [text]. */
    fun textView(view: View, text: String): TextView? = if (view is TextView && view.text.toString() == text) view
        else (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { textView(g.getChildAt(it), text) } }

    /** Opens the section [remoteId] from a screen of a user past the first run; returns the section's screen. */
    fun openSection(remoteId: String, title: String): Activity {
        flipboard.service.FlipboardManager.instance.markFirstLaunchDone()
        val from = Robolectric.buildActivity(Activity::class.java).setup().get()
        flipboard.gui.section.SectionLauncher.fromSectionId(remoteId, title).openSection(from, "home")
        return start(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
    }

    /** The first view of [type] under [view]. */
    fun <T : View> find(view: View, type: Class<T>): T? {
        if (type.isInstance(view)) return type.cast(view)
        if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), type)?.let { return it }
        return null
    }

    /** POSTs [params] and [body] to the API stand-in's [path] (under v1/), as another client of the server does; its answer. */
    fun post(path: String, vararg params: Pair<String, String>, body: String = ""): String {
        val query = params.joinToString("&") { (k, v) -> k + "=" + URLEncoder.encode(v, "UTF-8") }
        val connection = URL(TestReaderApplication.server.baseUrl + "v1/" + path + "?" + query).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.outputStream.use { it.write(body.toByteArray()) }
        return connection.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
    }
}
