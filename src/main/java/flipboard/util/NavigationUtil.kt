package flipboard.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import flipboard.activities.FirstLaunchCoverActivity
import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem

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

    /**
     * Opens a single item outside any section: a video plays in the player chosen for its URL, any
     * other item opens its source in a browser tab.
     */
    @JvmStatic
    fun openItem(activity: FlipboardActivity, item: FeedItem, navFrom: String) {
        if (item.isVideo()) {
            VideoLauncher.playVideoItem(activity, null, null, null, item, navFrom, false)
        } else {
            openInAppBrowser(activity, item.title ?: "", item.sourceURL, navFrom)
        }
    }
}
