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

    /** Opens [url] over the app, titled [title] when one is given; nothing opens without a URL. */
    @JvmStatic
    fun openUrl(context: Context, title: String?, url: String?, navFrom: String) =
        openInAppBrowser(context, title.orEmpty(), url, navFrom)

    /** Opens the help and support page over the app. */
    @JvmStatic
    fun openSupport(context: Context, navFrom: String) =
        openInAppBrowser(context, context.getString(flipboard.app.R.string.help), flipboard.service.ConfigLoader.getConfig().accountHelpURLString, navFrom)
}
