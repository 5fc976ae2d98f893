package flipboard.app.flipping

import android.graphics.Canvas

/**
 * A page shown by a flipping container. It may hold pages of its own (a single page reports none), is told when it
 * becomes or stops being the page the user sees, and can draw any of its pages for the flip.
 */
interface DetailView {
    fun getPageCount(): Int

    fun getCurrentPage(): Int

    fun setCurrentPage(index: Int)

    /** The inner page that a flip now under way will land on. */
    fun setNextViewIndex(index: Int)

    /** Draws the inner page [pageNumber] on [canvas]. */
    fun drawPage(canvas: Canvas, pageNumber: Int)

    /**
     * Called with true when this page becomes the one shown and with false when it stops being shown; returns the
     * state taken.
     */
    fun onActiveChanged(nowActive: Boolean): Boolean
}
