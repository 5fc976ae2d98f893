/*
 * Confirmation dialog for reporting a comment. A positive answer reports the commentary through
 * SocialActions, then calls the listener's onCommentFlagged.
 */
package flipboard.util

import android.view.View
import androidx.fragment.app.DialogFragment
import flipboard.gui.dialog.ActionDialogFragment
import flipboard.model.Commentary
import flipboard.model.FeedItem
import flipboard.service.Section

class CommentDeleteDialogAction constructor(
        private val commentary: Commentary,
        private val section: Section,
        private val item: FeedItem,
        private val view: View,
        private val listener: SocialActions.FlagCommentListener) : ActionDialogFragment() {

    override fun onPositive(dialog: DialogFragment) {
        SocialActions.reportComment(commentary, section, item, view)
        listener.onCommentFlagged()
    }
}
