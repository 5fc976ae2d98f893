package flipboard.util

import android.view.View
import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem

/**
 * The flip of a briefing companion user: the item's link goes to the share screen, where the user
 * picks the magazine; an item without a link opens the briefing with the trigger that led there.
 */
object BriefingFlipHelper {
    @JvmStatic
    @Suppress("UNUSED_PARAMETER")
    fun startFlip(activity: FlipboardActivity, item: FeedItem, itemView: View?, backgroundView: View?, navFrom: String, referringTrigger: String) {
        val url = item.primaryItem.sourceURL
        if (url != null) {
            SocialActions.openShareActivity(activity, url, null, navFrom)
        } else {
            BriefingLauncher.launch(activity, navFrom, referringTrigger)
        }
    }
}
