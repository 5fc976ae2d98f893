package flipboard.gui.dialog

import android.content.Context
import androidx.annotation.StringRes

/** An indeterminate progress dialog that shows the message [messageRes]. */
@Suppress("DEPRECATION")
class ProgressDialog(context: Context, @StringRes messageRes: Int) : android.app.ProgressDialog(context) {
    init {
        isIndeterminate = true
        setMessage(context.getString(messageRes))
    }
}
