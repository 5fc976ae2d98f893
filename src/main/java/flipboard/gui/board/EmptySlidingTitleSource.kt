/*
 * Title source with nothing to show: a count of zero, and each position gives an empty title, no
 * images, and false for full width and pinned.
 */
package flipboard.gui.board

import flipboard.model.Image

class EmptySlidingTitleSource internal constructor() : SlidingTitleLayout.TitleElements {
    override fun getTitleCount(): Int {
        return 0
    }

    override fun getTitle(position: Int): String {
        return ""
    }

    override fun getImage(position: Int): Image? {
        return null
    }

    override fun getSecondaryImage(position: Int): Image? {
        return null
    }

    override fun isFullWidth(position: Int): Boolean {
        return false
    }

    override fun isPinned(position: Int): Boolean {
        return false
    }
}
