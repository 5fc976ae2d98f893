package flipboard.gui.section

import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * A view showing who an item comes from, bound to the item and the section it is shown in.
 */
interface AttributionView {
    fun bind(section: Section, item: FeedItem)

    /** Switches to the colours for a dark (full-bleed) background. */
    fun setInverted(inverted: Boolean)
}
