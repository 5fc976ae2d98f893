/*
 * Confirmation dialog for reporting a user. A positive answer passes the user id, section,
 * activity and nav source to SocialActions.UserFlagger.flagAuthor.
 */
package flipboard.util

import androidx.fragment.app.DialogFragment
import flipboard.activities.FlipboardActivity
import flipboard.gui.dialog.ActionDialogFragment
import flipboard.service.Section

class ReportUserDialogAction constructor(
        private val activity: FlipboardActivity,
        private val userId: String,
        private val section: Section,
        private val navSource: String) : ActionDialogFragment() {

    override fun onPositive(dialog: DialogFragment) {
        SocialActions.UserFlagger.flagAuthor(userId, section, activity, navSource)
    }
}
