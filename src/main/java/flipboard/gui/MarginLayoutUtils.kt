package flipboard.gui

import android.view.ViewGroup

/** Sets the margins of the view relative to its RTL properties. */
fun ViewGroup.MarginLayoutParams.setMarginsRelative(start: Int, top: Int, end: Int, bottom: Int) {
    marginStart = start
    topMargin = top
    marginEnd = end
    bottomMargin = bottom
    // Resolves start and end against the current direction so the margins take effect now, not
    // only on the next layout pass.
    resolveLayoutDirection(layoutDirection)
}

/** Margin helpers for callers that pass the layout params. */
object MarginLayoutUtils {
    /** Sets all four margins of [params], in px. */
    @JvmStatic
    fun setMargins(params: ViewGroup.MarginLayoutParams, left: Int, top: Int, right: Int, bottom: Int) {
        params.setMargins(left, top, right, bottom)
    }
}
