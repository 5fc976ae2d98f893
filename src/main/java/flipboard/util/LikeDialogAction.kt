/*
 * Dialog asking the user to log in before a like is sent. A positive answer opens the Flipboard
 * login for the flipboard service. For any other service, it opens the service login screen with a
 * result callback. A negative answer or a cancel sets the item's liked flag to the opposite of
 * wasLiked.
 */
package flipboard.util

import android.content.Intent
import androidx.fragment.app.DialogFragment
import flipboard.activities.FlipboardActivity
import flipboard.activities.ServiceLoginActivity
import flipboard.gui.dialog.ActionDialogFragment
import flipboard.model.ConfigService
import flipboard.model.FeedItem
import flipboard.service.Section

class LikeDialogAction internal constructor(
        val activity: FlipboardActivity,
        val service: ConfigService,
        val item: FeedItem,
        val wasLiked: Boolean,
        val navSource: String,
        val originalItem: FeedItem,
        val section: Section) : ActionDialogFragment() {

    override fun onPositive(dialog: DialogFragment) {
        if (service.id == "flipboard") {
            NavigationUtil.openFlipboardLogin(activity, navSource)
        } else {
            val intent = Intent(activity, ServiceLoginActivity::class.java)
            intent.putExtra("service", service.id)
            intent.putExtra("viewSectionAfterSuccess", false)
            intent.putExtra("extra_usage_login_opened_from", "usageSocialLoginOriginSocialAction")
            // Uses request code 201. On success, LikeLoginResultListener sends the like with
            // originalItem, not item.
            activity.startActivityForResultWithCallback(intent, 201, LikeLoginResultListener(this))
        }
    }

    override fun onNegative(dialog: DialogFragment) {
        item.setLiked(!wasLiked)
    }

    override fun onCancel(dialog: DialogFragment) {
        item.setLiked(!wasLiked)
    }
}
