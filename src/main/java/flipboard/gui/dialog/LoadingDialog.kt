package flipboard.gui.dialog

import android.app.Dialog
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog

/**
 * A dialog showing a spinning progress bar beside a message while work goes on.
 */
class LoadingDialog : BaseDialogFragment() {
    private var messageRes = 0

    fun setMessage(res: Int) {
        messageRes = res
    }

    /** Whether the progress bar spins without telling how far the work is; it does by default. */
    private var indeterminate = true

    fun indeterminate(indeterminate: Boolean) {
        this.indeterminate = indeterminate
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireContext()
        val padding = (24 * context.resources.displayMetrics.density).toInt()
        val content = LinearLayout(context)
        content.setPadding(padding, padding, padding, padding)
        content.addView(ProgressBar(context).apply { isIndeterminate = indeterminate })
        if (messageRes != 0) {
            content.addView(TextView(context).apply {
                setText(messageRes)
                setPadding(padding, 0, 0, 0)
            }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                gravity = android.view.Gravity.CENTER_VERTICAL
            })
        }
        return AlertDialog.Builder(context).setView(content).create()
    }
}
