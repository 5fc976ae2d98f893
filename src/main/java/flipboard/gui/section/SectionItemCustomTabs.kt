package flipboard.gui.section

import android.view.View
import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.model.PostItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.NavigationUtil

/**
 * Opening posts in a browser tab instead of the item screen, per the "Use Chrome Custom Tabs" setting.
 */
object SectionItemCustomTabs {
    val isUseChromeCustomTabs: Boolean
        get() = FlipboardManager.instance.appPreferences.getBoolean("pref_key_use_chrome_custom_tabs", false)

    /** Opens the post's source page in a browser tab over the app. */
    fun openInCustomTabs(item: PostItem<FeedItem>, section: Section, pagesSinceLastAd: Int, activity: FlipboardActivity,
                         launchedByFlipboard: Boolean, anchorView: View?, navFrom: String) {
        NavigationUtil.openInAppBrowser(activity, item.title, item.sourceUrl, navFrom)
    }
}
