package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup

/**
 * A view group that measures and places its children itself; its companion holds the helpers for
 * doing so, counting each child's margins.
 */
abstract class BaseLayoutView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) :
    ViewGroup(context, attrs, defStyle) {

    companion object {
        /** The child's measured width plus its horizontal margins; 0 when it is absent or gone. */
        @JvmStatic
        fun measureWidth(view: View?): Int {
            if (view == null || view.visibility == View.GONE) return 0
            val params = view.layoutParams as? MarginLayoutParams
            return view.measuredWidth + (params?.leftMargin ?: 0) + (params?.rightMargin ?: 0)
        }

        /** The child's measured height plus its vertical margins; 0 when it is absent or gone. */
        @JvmStatic
        fun measureHeight(view: View?): Int {
            if (view == null || view.visibility == View.GONE) return 0
            val params = view.layoutParams as? MarginLayoutParams
            return view.measuredHeight + (params?.topMargin ?: 0) + (params?.bottomMargin ?: 0)
        }

        /**
         * Places the child with its top margin below [top], between [left] and [right] as [gravity]
         * says (start, center or end); returns the height it takes with its margins.
         */
        @JvmStatic
        fun layoutChild(view: View?, top: Int, left: Int, right: Int, gravity: Int): Int {
            if (view == null || view.visibility == View.GONE) return 0
            val params = view.layoutParams as? MarginLayoutParams
            val childLeft = when (Gravity.getAbsoluteGravity(gravity, view.layoutDirection) and Gravity.HORIZONTAL_GRAVITY_MASK) {
                Gravity.CENTER_HORIZONTAL -> left + (right - left - measureWidth(view)) / 2 + (params?.leftMargin ?: 0)
                Gravity.RIGHT -> right - (params?.rightMargin ?: 0) - view.measuredWidth
                else -> left + (params?.leftMargin ?: 0)
            }
            val childTop = top + (params?.topMargin ?: 0)
            view.layout(childLeft, childTop, childLeft + view.measuredWidth, childTop + view.measuredHeight)
            return measureHeight(view)
        }
    }
}
