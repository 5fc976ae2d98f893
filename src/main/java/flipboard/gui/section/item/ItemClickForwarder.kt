package flipboard.gui.section.item

import android.view.View

/**
 * Passes a tap on a child view to the item view (a card or a section item), so both share one
 * click handler.
 */
internal class ItemClickForwarder(private val target: View) : View.OnClickListener {
    override fun onClick(view: View) {
        target.performClick()
    }
}
