package flipboard.gui.section.item

import android.view.View

/**
 * Passes a tap on the child view to the card, so both share one click handler.
 */
internal class ItemClickForwarder(private val target: SectionItemCardView) : View.OnClickListener {
    override fun onClick(view: View) {
        target.performClick()
    }
}
