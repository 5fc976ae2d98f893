/*
 * Shows the about screen: version label, build number, device udid, and links to terms, privacy
 * policy and support, each opened in-app with "about" as the source. dispatchTouchEvent sees every
 * touch before the views do and keeps counting finger-downs in tapCount across separate gestures.
 * A one-finger downward swipe, then a rightward swipe, then one more rightward swipe reaches the
 * detail-page branch. Whenever more than one touch is counted, events are held back from the
 * views.
 */
package flipboard.activities

import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import app.AppResources.IdRes
import app.AppResources.LayoutRes
import app.AppResources.StringRes
import app.experiments.RemoteFlags
import app.util.StringFormatter
import flipboard.fcm.FcmManager
import flipboard.service.ConfigLoader
import flipboard.service.FlipboardManager
import flipboard.util.ActivityHelper
import flipboard.util.FlipUtil
import flipboard.util.NavigationUtil

/**
 * Gesture state lives across events; tapCount counts the fingers put down since the last reset,
 * so a second finger raises it.
 */
class AboutActivity : FlipboardActivity() {
    /**
     * Position of the first finger at the last ACTION_DOWN; every swipe check on ACTION_UP
     * measures against it.
     */
    private var touchDownX: Float = 0f
    private var touchDownY: Float = 0f
    private var tapCount = 0

    override fun dispatchTouchEvent(me: MotionEvent): Boolean {
        when (me.action and MotionEvent.ACTION_MASK) {
            MotionEvent.ACTION_DOWN -> {
                tapCount++
                touchDownX = me.x
                touchDownY = me.y
            }
            MotionEvent.ACTION_POINTER_DOWN -> tapCount++
            MotionEvent.ACTION_UP -> {
                // One finger moving down more than 400 px with under 50 px of sideways drift
                // returns before the reset, so tapCount stays 1 and the next ACTION_DOWN makes it
                // 2. For example, down at (100, 200) and up at (120, 700) qualifies.
                if (tapCount == 1 && Math.abs(me.x - touchDownX) < 50 && me.y > touchDownY + 400) {
                    return super.dispatchTouchEvent(me)
                }
                // Returning here also skips the reset, so tapCount stays 2 and the next
                // ACTION_DOWN makes it 3, which lets that gesture reach the check below. The event
                // is consumed.
                if (tapCount == 2 && Math.abs(me.y - touchDownY) < 50 && me.x > touchDownX + 100) {
                    return true
                }
                // three taps followed by a horizontal swipe open the about page
                if (tapCount == 3 && Math.abs(me.y - touchDownY) < 50 && me.x > touchDownX + 100) {
                    FlipUtil.openDetailUrl(this, "https://links.example/about-android", null)
                }
                // Any other multi-touch ending is consumed and starts the count over. A plain
                // single tap is reset and falls through to normal dispatch.
                if (tapCount > 1) {
                    tapCount = 0
                    return true
                }
                tapCount = 0
            }
        }
        // While more than one touch is counted, downs and moves are consumed here instead of
        // reaching the views.
        return tapCount > 1 || super.dispatchTouchEvent(me)
    }

    override val screenName: String
        get() = "about"

    override fun onCreate(savedState: Bundle?) {
        super.onCreate(savedState)
        // If the base onCreate already finished the activity, no layout is set and no view lookups
        // run.
        if (isFinishing) {
            return
        }
        setContentView(LayoutRes.about)

        val flipboardVersion: TextView = findViewById(IdRes.about_version)
        val flipboardCopyright: TextView = findViewById(IdRes.about_copyright)
        val buildDate: TextView = findViewById(IdRes.about_build_date)
        val udid: TextView = findViewById(IdRes.about_udid)
        val fcmTokenTextView: TextView = findViewById(IdRes.about_fcm_token)
        val userId: TextView = findViewById(IdRes.about_user_id)

        val versionView: View = findViewById(IdRes.about_header)
        versionView.setOnClickListener { ActivityHelper.handleAboutClick(this) }
        // The long-press to partner-ads settings is wired only while the remote flag is on; the
        // plain click is always handled by ActivityHelper.
        if (RemoteFlags.isAdsPartnerSettingsEnabled()) {
            versionView.setOnLongClickListener(PartnerAdsLongClickListener(versionView))
        }

        flipboardVersion.text = StringFormatter.format("%s %s", getString(StringRes.about_version_label), FlipboardManager.instance.versionName)
        flipboardCopyright.text = StringFormatter.format("%s", getString(StringRes.about_copyright_text))

        // The build number followed by ", store", so 4521 gives "4521, store".
        val versionInfo = FlipboardManager.instance.buildNumber.toString() + ", " + "store"

        buildDate.text = versionInfo
        udid.text = flipboardManager.udid

        FcmManager.fetchFcmToken {
            fcmTokenTextView.visibility = View.GONE
        }

        val userInstanceId = flipboardManager.user.uid
        userId.visibility = View.GONE

        findViewById<View>(IdRes.about_terms).setOnClickListener {
            NavigationUtil.openInAppBrowser(this,
                    getString(StringRes.terms_of_use),
                    ConfigLoader.getConfig().termsOfUseURLString,
                    "about")
        }

        findViewById<View>(IdRes.about_privacy).setOnClickListener {
            NavigationUtil.openInAppBrowser(this,
                    getString(StringRes.privacy_policy),
                    ConfigLoader.getConfig().privacyPolicyURLString,
                    "about")
        }

        findViewById<View>(IdRes.about_support).setOnClickListener {
            NavigationUtil.openSupport(this, "about")
        }
    }

}
