/*
 * The setters only store values. onCreateDialog reads them all when the dialog is built, so they
 * must be set before the fragment creates its dialog. Each button and item tap is forwarded to the
 * listener held by BaseDialogFragment. With no listener, taps only do what AlertDialog does by
 * itself.
 */
package flipboard.gui.dialog

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog

/**
 * An alert dialog with a title, a message or a list of items or a custom view, and up to two
 * buttons; buttons and items are reported to the listener.
 */
open class AlertDialogFragment : BaseDialogFragment() {
    /**
     * A resource id of 0 means unset. When both a resource and a text are given, onCreateDialog
     * uses the resource.
     */
    private var titleRes = 0
    private var titleText: CharSequence? = null
    private var messageRes = 0
    private var messageText: CharSequence? = null
    private var positiveButtonRes = 0
    private var negativeButtonRes = 0
    private var positiveButtonText: CharSequence? = null
    private var negativeButtonText: CharSequence? = null
    private var neutralButtonText: CharSequence? = null
    private var items: Array<CharSequence>? = null
    private var singleChoiceItems: Array<String>? = null
    /**
     * -1 starts the single-choice list with no item checked.
     */
    private var checkedItem = -1
    private var dismissOnButtonClick = true
    /**
     * Set before the dialog is built; it is placed under any message or list.
     */
    var customView: View? = null

    fun setTitle(res: Int) {
        titleRes = res
    }

    fun setTitle(text: CharSequence?) {
        titleText = text
    }

    fun setMessage(res: Int) {
        messageRes = res
    }

    fun setMessage(text: CharSequence?) {
        messageText = text
    }

    fun setPositiveButton(res: Int) {
        positiveButtonRes = res
    }

    fun setNegativeButton(res: Int) {
        negativeButtonRes = res
    }

    fun setPositiveButton(text: CharSequence) {
        positiveButtonText = text
    }

    fun setNegativeButton(text: CharSequence) {
        negativeButtonText = text
    }

    fun setNeutralButton(text: CharSequence) {
        neutralButtonText = text
    }

    /**
     * With false, the buttons only report to the listener, which then decides when to dismiss.
     */
    fun setDismissOnButtonClick(dismiss: Boolean) {
        dismissOnButtonClick = dismiss
    }

    fun setItems(items: Array<CharSequence>) {
        this.items = items
    }

    /**
     * A list with one choice marked, starting at checkedItem; taps are reported as item clicks.
     */
    fun setSingleChoiceItems(items: Array<String>, checkedItem: Int) {
        singleChoiceItems = items
        this.checkedItem = checkedItem
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(requireContext())
        if (titleRes != 0) builder.setTitle(titleRes) else titleText?.let { builder.setTitle(it) }
        if (messageRes != 0) builder.setMessage(messageRes) else messageText?.let { builder.setMessage(it) }
        // A plain item list closes the dialog on a tap, but a single-choice list stays open. Both
        // report the tapped index.
        items?.let { builder.setItems(it) { _, index -> listener?.onItemClick(this, index) } }
        singleChoiceItems?.let { builder.setSingleChoiceItems(it, checkedItem) { _, index -> listener?.onItemClick(this, index) } }
        customView?.let { builder.setView(it) }
        // A button is added only when its resource or text is set; with neither set, that button
        // is absent.
        if (positiveButtonRes != 0) {
            builder.setPositiveButton(positiveButtonRes) { _, _ -> listener?.onPositive(this) }
        } else positiveButtonText?.let {
            builder.setPositiveButton(it) { _, _ -> listener?.onPositive(this) }
        }
        if (negativeButtonRes != 0) {
            builder.setNegativeButton(negativeButtonRes) { _, _ -> listener?.onNegative(this) }
        } else negativeButtonText?.let {
            builder.setNegativeButton(it) { _, _ -> listener?.onNegative(this) }
        }
        neutralButtonText?.let { builder.setNeutralButton(it) { _, _ -> listener?.onNeutral(this) } }
        val dialog = builder.create()
        // The buttons exist only once the dialog is shown, so their listeners are replaced in the
        // show listener. The replacements only notify the listener and never dismiss. getButton
        // gives null for buttons that were never set, hence the safe calls.
        if (!dismissOnButtonClick) {
            dialog.setOnShowListener {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE)?.setOnClickListener { listener?.onPositive(this) }
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE)?.setOnClickListener { listener?.onNegative(this) }
                dialog.getButton(DialogInterface.BUTTON_NEUTRAL)?.setOnClickListener { listener?.onNeutral(this) }
            }
        }
        return dialog
    }
}
