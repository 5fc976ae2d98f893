package flipboard.util

import android.content.DialogInterface
import androidx.fragment.app.DialogFragment
import flipboard.gui.dialog.ActionDialogFragment

/**
 * Dispatches an item click to the [DialogInterface.OnClickListener] at the same index in the list.
 */
class ListDialogClickDispatcher(private val list: ArrayList<*>) : ActionDialogFragment() {
    override fun onItemClick(dialog: DialogFragment, index: Int) {
        // The element at the clicked index must be an OnClickListener, or this cast throws; an
        // out-of-range index throws too.
        val clickListener = list[index] as DialogInterface.OnClickListener
        clickListener.onClick(dialog.requireDialog(), index)
    }
}
