package flipboard.gui.dialog

import androidx.fragment.app.DialogFragment

/**
 * What a dialog fragment does when its buttons, list items, cancel or dismissal are used; each
 * callback gets the dialog fragment it came from.
 */
open class ActionDialogFragment {
    open fun onPositive(dialog: DialogFragment) {}

    open fun onNegative(dialog: DialogFragment) {}

    open fun onNeutral(dialog: DialogFragment) {}

    open fun onItemClick(dialog: DialogFragment, index: Int) {}

    open fun onCancel(dialog: DialogFragment) {}

    open fun onDismiss(dialog: DialogFragment) {}
}
