/*
 * Handles the home sheet's remove entry. It asks for confirmation first, and only the positive
 * button removes the section from favorites. That removal goes through handle, which shows a
 * loading dialog and logs a remove_from_home event with the outcome.
 */
package flipboard.gui.board

import androidx.fragment.app.DialogFragment
import core.res.R
import flipboard.activities.FlipboardActivity
import flipboard.gui.dialog.ActionDialogFragment
import flipboard.gui.dialog.AlertDialogFragment
import flipboard.io.FavoritesManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ActionListItemHolder

internal class RemoveFromHomeAction(val activity: FlipboardActivity, val section: Section, val navMethod: UsageEvent.MethodEventData, val navFrom: String) : (ActionListItemHolder) -> Unit {

    private class RemoveFromHomeConfirmListener(private val outer: RemoveFromHomeAction) : ActionDialogFragment() {
        override fun onPositive(dialog: DialogFragment) {
            val removal = FavoritesManager.removeFavorite(outer.section, "toc")
            removal.handle(outer.activity, outer.section, UsageEvent.EventDataType.remove_from_home, outer.navMethod, outer.navFrom)
        }
    }

    /**
     * The tapped list item is not used, because the dialog only needs the activity and section
     * held here.
     */
    override fun invoke(it: ActionListItemHolder) {
        val dialog = AlertDialogFragment()
        dialog.setTitle(activity.getString(R.string.action_sheet_remove_from_home))
        dialog.setPositiveButton(R.string.remove)
        dialog.setNegativeButton(R.string.cancel_button)
        dialog.setListener(RemoveFromHomeConfirmListener(this))
        dialog.show(activity, "remove_from_home")
    }
}
