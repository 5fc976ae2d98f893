/*
 * Shows a two-button alert saying favorites are full, with sectionTitle formatted into the
 * message; the secondary button only cancels.
 */
package flipboard.gui.board

import app.res.R
import app.util.StringFormatter
import flipboard.activities.FlipboardActivity
import flipboard.gui.DialogBuilder
import flipboard.toolbox.usage.UsageEvent

/**
 * [sectionTitle] is inserted into the full-favorites message string.
 */
fun showFullAlert(activity: FlipboardActivity, sectionTitle: String) {
    val title = activity.getString(R.string.favorites_full_alert_title)
    val message = StringFormatter.format(activity.getString(R.string.favorites_full_message), sectionTitle)
    val dialog = DialogBuilder.createWithText(activity, title, message)
    // The primary button opens the reorder sheet and tags its usage event with the favorites_full
    // navigation method, so the user can make room.
    dialog.setPrimaryAction(R.string.favorites_full_manage_home) {
        FavoritesReorderDialog(activity, UsageEvent.MethodEventData.favorites_full).show()
    }
    dialog.setSecondaryAction(R.string.cancel)
    dialog.show()
}
