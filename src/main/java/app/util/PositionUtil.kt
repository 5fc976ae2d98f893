package app.util

import android.content.Context
import android.util.TypedValue

/** Sizes that depend on where an ad sits in a feed. */
object PositionUtil {
    /**
     * The tallest an ad at [position] in a feed may be, in pixels: the window's height less the
     * action bar, so the ad fits one screen; the feed's first item (position 0) also leaves room
     * for the feed's header, which takes the action bar's height again.
     */
    @JvmStatic
    fun maxAdHeightForPosition(position: Int, context: Context): Int {
        val screenHeight = context.resources.displayMetrics.heightPixels
        val typedValue = TypedValue()
        val actionBarHeight = if (context.theme.resolveAttribute(android.R.attr.actionBarSize, typedValue, true)) {
            TypedValue.complexToDimensionPixelSize(typedValue.data, context.resources.displayMetrics)
        } else {
            0
        }
        val headerHeight = if (position <= 0) actionBarHeight else 0
        return (screenHeight - actionBarHeight - headerHeight).coerceAtLeast(0)
    }
}
