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

    /** Opens the profile of the user [uid], where their accounts and what they follow are listed. */
    @JvmStatic
    fun openUserAccounts(context: Context, uid: String, navFrom: String) {
        flipboard.gui.section.SectionLauncher.fromSectionId(UserLinkBuilder.buildUserPath(uid)).openSection(context, navFrom)
    }
}
