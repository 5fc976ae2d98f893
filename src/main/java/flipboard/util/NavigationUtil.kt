package flipboard.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import flipboard.activities.FirstLaunchCoverActivity

/**
 * Builds the intents that open the app's screens.
 */
object NavigationUtil {
    /** The first run's first screen, its cover. */
    @JvmStatic
    fun createFirstLaunchIntent(context: Context) = Intent(context, FirstLaunchCoverActivity::class.java)

    /** Opens [url] in a browser tab over the app; nothing opens without a URL. */
    @JvmStatic
    fun openInAppBrowser(context: Context, title: String, url: String?, navFrom: String) {
        url ?: return
        CustomTabsIntent.Builder().build().launchUrl(context, Uri.parse(url))
    }

    /** Opens the app's own login screen, as opened from [navFrom]. */
    @JvmStatic
    fun openFlipboardLogin(context: Context, navFrom: String?) {
        context.startActivity(flipboard.activities.AccountLoginActivity.createIntent(context, true, false, navFrom))
    }
}
