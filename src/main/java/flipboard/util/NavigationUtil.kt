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

    /** Opens the notifications over [context]'s screen. */
    @JvmStatic
    fun openNotifications(context: Context, navFrom: String) {
        val activity = context as? androidx.fragment.app.FragmentActivity ?: return
        flipboard.home.NotificationsFragment().show(activity, "notifications")
    }

    /** Opens the items the user [uid] liked: the signed-in user's own likes, or another user's. */
    @JvmStatic
    fun openLikes(context: Context, uid: String, navFrom: String) {
        val sectionId = if (uid == flipboard.service.FlipboardManager.instance.user.uid) "auth/flipboard/curator%2Flikes" else "flipboard/curator%2Flikes%2F$uid"
        flipboard.gui.section.SectionLauncher.fromSectionId(sectionId).openSection(context, navFrom)
    }

    /** Opens [magazine] as a section. */
    @JvmStatic
    fun openMagazine(context: Context, magazine: flipboard.model.Magazine, navFrom: String) {
        flipboard.gui.section.SectionLauncher.fromSectionId(magazine.remoteid, magazine.title, magazine.description, "flipboard", magazine.image?.largestAvailableUrl)
            .openSection(context, navFrom)
    }

    /** Opens explore, where the user [uid] can look for people to follow. */
    @JvmStatic
    fun openFindFriends(context: Context, uid: String, navFrom: String) {
        if (uid != flipboard.service.FlipboardManager.instance.user.uid) return
        context.startActivity(flipboard.gui.board.HomeCarouselActivity.createIntent(context, navFrom, flipboard.gui.board.HomeCarouselActivity.Action.ExploreTarget()))
    }
}
