package flipboard.gui.dialog

import android.content.DialogInterface
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity

/**
 * A dialog fragment that reports cancel and dismissal to its [ActionDialogFragment] listener and
 * can be shown from an activity.
 */
open class BaseDialogFragment : DialogFragment() {
    @JvmField
    protected var listener: ActionDialogFragment? = null

    fun setListener(listener: ActionDialogFragment?) {
        this.listener = listener
    }

    fun show(activity: FragmentActivity, tag: String?) {
        show(activity.supportFragmentManager, tag)
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        listener?.onCancel(this)
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        listener?.onDismiss(this)
    }
}
