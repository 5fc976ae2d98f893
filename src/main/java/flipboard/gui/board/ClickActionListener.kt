package flipboard.gui.board

import android.view.View

/**
 * Forwards clicks to a Kotlin function.
 */
internal class ClickActionListener(private val clickAction: (View)->Unit)
    : View.OnClickListener {
    /**
     * Passes the clicked view straight to the stored function.
     */
    override fun onClick(v: View) {
        clickAction(v)
    }
}
