/*
 * Confirmation dialog whose positive answer passes the feed section link to the user's muteAuthor.
 */
package flipboard.util

import androidx.fragment.app.DialogFragment
import flipboard.activities.FlipboardActivity
import flipboard.gui.dialog.ActionDialogFragment
import flipboard.model.FeedSectionLink
import flipboard.service.FlipboardManager

class UnfollowSectionDialogAction internal constructor(
        activity: FlipboardActivity, private val link: FeedSectionLink) : ActionDialogFragment() {

    override fun onPositive(dialog: DialogFragment) {
        FlipboardManager.instance.user.muteAuthor(link)
    }
}
