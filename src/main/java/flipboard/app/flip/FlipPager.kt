package flipboard.app.flip

import android.graphics.Typeface
import android.graphics.drawable.Drawable

/**
 * The flip pager's settings for the card it shows over the page being flipped into a magazine.
 */
object FlipPager {
    /**
     * What the card shows: its [color], [title] and [subtitle], the [drawable] of its main action and
     * the [secondDrawable] of the second one with its [actionText], the [cancelText], the card's icon
     * [dimension] in pixels and [typeface]. [flag] turns on the card's alternate form; [portrait]
     * lays it out for an upright phone.
     */
    class Config {
        var color: Int = 0
        var title: String? = null
        var subtitle: String? = null
        var drawable: Drawable? = null
        var secondDrawable: Drawable? = null
        var actionText: String? = null
        var cancelText: String? = null
        var dimension: Int = 0
        var typeface: Typeface? = null
        var flag: Boolean = false
        var portrait: Boolean = false
    }
}
