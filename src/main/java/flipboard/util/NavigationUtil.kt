package flipboard.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import flipboard.activities.FirstLaunchCoverActivity
import flipboard.model.toValidItem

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

    /**
     * Opens [item] of [section] on its own page, as opened from [navFrom]; nothing opens without
     * an item or a section, or from a screen that is not the app's.
     */
    @JvmStatic
    @Suppress("UNUSED_PARAMETER")
    fun openItemPage(
        context: Context,
        section: flipboard.service.Section?,
        item: flipboard.model.FeedItem?,
        navFrom: String,
        launchedByFlipboard: Boolean,
        isNotification: Boolean,
        referrerName: String?
    ) {
        val activity = context as? flipboard.activities.FlipboardActivity ?: return
        val validItem = item?.toValidItem() ?: return
        section ?: return
        flipboard.gui.section.SectionItemNavigator.dispatchItem(validItem, section, 0, null, activity, launchedByFlipboard, null, navFrom, false)
    }

    /** Opens the profile section [profileSection]; nothing opens without one. */
    @JvmStatic
    fun openProfile(context: Context, profileSection: flipboard.service.Section?, navFrom: String) {
        profileSection ?: return
        flipboard.gui.section.SectionLauncher.fromSection(profileSection).openSection(context, navFrom)
    }
}
