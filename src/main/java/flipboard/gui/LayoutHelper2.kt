package flipboard.gui

import android.view.View

/**
 * The [BaseLayoutView] sizing helpers for code outside a layout view: measured sizes with margins.
 */
object LayoutHelper2 {
    fun widthOf(view: View?) = BaseLayoutView.widthOf(view)

    fun heightOf(view: View?) = BaseLayoutView.heightOf(view)

    fun measuredTotalWidth(view: View?) = BaseLayoutView.measureWidth(view)
}
