package flipboard.gui.section

import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * A view that shows who an item comes from; inverted, it is drawn for a dark background such as a
 * full-bleed image.
 */
interface AttributionView {
    fun bind(section: Section?, item: FeedItem)
    fun setInverted(inverted: Boolean)
}
