package flipboard.gui.section.item

import android.view.View

/**
 * A simple long click listener that just forwards to the card view's performLongClick().
 */
internal class LongClickForwarder(private val target: SectionItemCardView) : View.OnLongClickListener {
    /**
     * Returning the card's result means the long click counts as handled only when the card itself
     * handled it.
     */
    override fun onLongClick(view: View): Boolean {
        return target.performLongClick()
    }
}
