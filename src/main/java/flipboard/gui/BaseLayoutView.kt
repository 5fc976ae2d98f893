package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup

/**
 * A view group that measures and places its children itself; its companion holds the helpers for
 * doing so, counting each child's margins. Subclasses reach the helpers unqualified, through
 * `layoutHelper`, or through `BaseLayoutView`/`LayoutHelper`, under the several names they use.
 */
abstract class BaseLayoutView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) :
    ViewGroup(context, attrs, defStyle) {

    // Children carry margins, which the helpers and measureChildWithMargins read.
    override fun generateLayoutParams(attrs: AttributeSet?): LayoutParams = MarginLayoutParams(context, attrs)

    override fun generateLayoutParams(p: LayoutParams?): LayoutParams = MarginLayoutParams(p)

    override fun generateDefaultLayoutParams(): LayoutParams = MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)

    override fun checkLayoutParams(p: LayoutParams?): Boolean = p is MarginLayoutParams

    companion object LayoutHelper {
        /** The helpers themselves, under the name the subclasses use. */
        val layoutHelper: LayoutHelper
            get() = this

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
            val childTop = top + (params?.topMargin ?: 0)
            val childLeft = horizontalLeft(view, left, right, gravity)
            view.layout(childLeft, childTop, childLeft + view.measuredWidth, childTop + view.measuredHeight)
            return measureHeight(view)
        }

        /** As [layoutChild], but with the child's bottom margin above [bottom]; returns its height with margins. */
        @JvmStatic
        fun layoutBottom(view: View?, bottom: Int, left: Int, right: Int, gravity: Int): Int {
            if (view == null || view.visibility == View.GONE) return 0
            val params = view.layoutParams as? MarginLayoutParams
            val childBottom = bottom - (params?.bottomMargin ?: 0)
            val childLeft = horizontalLeft(view, left, right, gravity)
            view.layout(childLeft, childBottom - view.measuredHeight, childLeft + view.measuredWidth, childBottom)
            return measureHeight(view)
        }

        /**
         * Places the child with its left margin right of [left], between [top] and [bottom] as the
         * vertical part of [gravity] says; returns the width it takes with its margins.
         */
        fun layoutLeft(view: View?, left: Int, top: Int, bottom: Int, gravity: Int): Int {
            if (view == null || view.visibility == View.GONE) return 0
            val params = view.layoutParams as? MarginLayoutParams
            val childLeft = left + (params?.leftMargin ?: 0)
            val childTop = verticalTop(view, top, bottom, gravity)
            view.layout(childLeft, childTop, childLeft + view.measuredWidth, childTop + view.measuredHeight)
            return measureWidth(view)
        }

        /** As [layoutLeft], but with the child's right margin left of [right]; returns its width with margins. */
        fun layoutRight(view: View?, right: Int, top: Int, bottom: Int, gravity: Int): Int {
            if (view == null || view.visibility == View.GONE) return 0
            val params = view.layoutParams as? MarginLayoutParams
            val childRight = right - (params?.rightMargin ?: 0)
            val childTop = verticalTop(view, top, bottom, gravity)
            view.layout(childRight - view.measuredWidth, childTop, childRight, childTop + view.measuredHeight)
            return measureWidth(view)
        }

        /** Centers the child, margins counted, in the box from ([left], [top]) to ([right], [bottom]). */
        fun layoutCentered(view: View?, left: Int, top: Int, right: Int, bottom: Int) {
            if (view == null || view.visibility == View.GONE) return
            layoutChild(view, top + (bottom - top - measureHeight(view)) / 2, left, right, Gravity.CENTER_HORIZONTAL)
        }

        /** Stretches the child over the box from ([left], [top]) to ([right], [bottom]), less its margins. */
        fun layoutFill(view: View?, left: Int, top: Int, right: Int, bottom: Int) {
            if (view == null || view.visibility == View.GONE) return
            val params = view.layoutParams as? MarginLayoutParams
            view.layout(left + (params?.leftMargin ?: 0), top + (params?.topMargin ?: 0),
                right - (params?.rightMargin ?: 0), bottom - (params?.bottomMargin ?: 0))
        }

        /**
         * Places the child at the start edge [x]: its left edge there, or in right-to-left its right
         * edge. Returns how far x moves past it: its width with margins, negative in right-to-left.
         */
        fun placeFromStart(view: View?, x: Int, top: Int, bottom: Int, gravity: Int, rtl: Boolean = false): Int =
            if (rtl) -layoutRight(view, x, top, bottom, gravity) else layoutLeft(view, x, top, bottom, gravity)

        /** Mirror of [placeFromStart]: the child ends at [x]; the result is negative left-to-right. */
        fun placeFromEnd(view: View?, x: Int, top: Int, bottom: Int, gravity: Int, rtl: Boolean = false): Int =
            placeFromStart(view, x, top, bottom, gravity, !rtl)

        /**
         * Measures the child as ViewGroup.measureChildWithMargins does: within the parent's specs,
         * less the parent's padding, the child's margins and the space already used. Gone children
         * are skipped.
         */
        fun measureRemaining(view: View?, widthSpec: Int, widthUsed: Int, heightSpec: Int, heightUsed: Int) {
            if (view == null || view.visibility == View.GONE) return
            val parent = view.parent as? View
            val params = view.layoutParams
            val margins = params as? MarginLayoutParams
            view.measure(
                ViewGroup.getChildMeasureSpec(widthSpec, (parent?.paddingLeft ?: 0) + (parent?.paddingRight ?: 0) +
                    (margins?.leftMargin ?: 0) + (margins?.rightMargin ?: 0) + widthUsed, params.width),
                ViewGroup.getChildMeasureSpec(heightSpec, (parent?.paddingTop ?: 0) + (parent?.paddingBottom ?: 0) +
                    (margins?.topMargin ?: 0) + (margins?.bottomMargin ?: 0) + heightUsed, params.height)
            )
        }

        /** [measureRemaining] with nothing used yet. */
        @JvmStatic
        fun measureView(view: View?, widthSpec: Int, heightSpec: Int) = measureRemaining(view, widthSpec, 0, heightSpec, 0)

        private fun horizontalLeft(view: View, left: Int, right: Int, gravity: Int): Int {
            val params = view.layoutParams as? MarginLayoutParams
            return when (Gravity.getAbsoluteGravity(gravity, view.layoutDirection) and Gravity.HORIZONTAL_GRAVITY_MASK) {
                Gravity.CENTER_HORIZONTAL -> left + (right - left - measureWidth(view)) / 2 + (params?.leftMargin ?: 0)
                Gravity.RIGHT -> right - (params?.rightMargin ?: 0) - view.measuredWidth
                else -> left + (params?.leftMargin ?: 0)
            }
        }

        private fun verticalTop(view: View, top: Int, bottom: Int, gravity: Int): Int {
            val params = view.layoutParams as? MarginLayoutParams
            return when (gravity and Gravity.VERTICAL_GRAVITY_MASK) {
                Gravity.CENTER_VERTICAL -> top + (bottom - top - measureHeight(view)) / 2 + (params?.topMargin ?: 0)
                Gravity.BOTTOM -> bottom - (params?.bottomMargin ?: 0) - view.measuredHeight
                else -> top + (params?.topMargin ?: 0)
            }
        }

        // The same helpers under the other names the subclasses call them by.
        fun getWidthWithMargins(view: View?) = measureWidth(view)
        fun getMeasuredWidthWithMargins(view: View?) = measureWidth(view)
        fun marginWidth(view: View?) = measureWidth(view)
        fun widthOf(view: View?) = measureWidth(view)
        fun widthWithMargins(view: View?) = measureWidth(view)
        fun widthUsed(view: View?) = measureWidth(view)
        fun horizontalUsed(view: View?) = measureWidth(view)
        @JvmName("viewWidthWithMargins")
        fun View.widthWithMargins() = measureWidth(this)

        fun getHeightWithMargins(view: View?) = measureHeight(view)
        fun getMeasuredHeightWithMargins(view: View?) = measureHeight(view)
        fun marginHeight(view: View?) = measureHeight(view)
        fun childHeight(view: View?) = measureHeight(view)
        fun heightWithMargins(view: View?) = measureHeight(view)
        @JvmStatic fun heightOf(view: View?) = measureHeight(view)
        @JvmStatic fun measuredHeightOf(view: View?) = measureHeight(view)
        @JvmName("viewHeightWithMargins")
        fun View.heightWithMargins() = measureHeight(this)

        @JvmStatic fun layoutTop(view: View?, top: Int, left: Int, right: Int, gravity: Int) = layoutChild(view, top, left, right, gravity)
        @JvmStatic fun layoutView(view: View?, top: Int, left: Int, right: Int, gravity: Int) = layoutChild(view, top, left, right, gravity)
        fun layoutFromTop(view: View?, top: Int, left: Int, right: Int, gravity: Int) = layoutChild(view, top, left, right, gravity)
        fun layoutChildFromTop(view: View?, top: Int, left: Int, right: Int, gravity: Int) = layoutChild(view, top, left, right, gravity)
        fun placeTop(view: View?, top: Int, left: Int, right: Int, gravity: Int) = layoutChild(view, top, left, right, gravity)
        fun placeVertically(view: View?, top: Int, left: Int, right: Int, gravity: Int) = layoutChild(view, top, left, right, gravity)
        fun layoutInGravity(view: View?, top: Int, left: Int, right: Int, gravity: Int) = layoutChild(view, top, left, right, gravity)

        /** As [layoutChild], but returns the top for the next child below it. */
        fun layoutStacked(view: View?, top: Int, left: Int, right: Int, gravity: Int) = top + layoutChild(view, top, left, right, gravity)

        @JvmStatic fun layoutViewAt(view: View?, bottom: Int, left: Int, right: Int, gravity: Int) = layoutBottom(view, bottom, left, right, gravity)
        fun layoutFromBottom(view: View?, bottom: Int, left: Int, right: Int, gravity: Int) = layoutBottom(view, bottom, left, right, gravity)
        fun layoutChildFromBottom(view: View?, bottom: Int, left: Int, right: Int, gravity: Int) = layoutBottom(view, bottom, left, right, gravity)
        fun placeFromBottom(view: View?, bottom: Int, left: Int, right: Int, gravity: Int) = layoutBottom(view, bottom, left, right, gravity)

        fun layoutChildFromRight(view: View?, right: Int, top: Int, bottom: Int, gravity: Int) = layoutRight(view, right, top, bottom, gravity)

        fun layoutCenter(view: View?, left: Int, top: Int, right: Int, bottom: Int) = layoutCentered(view, left, top, right, bottom)
        fun layoutChildInBounds(view: View?, left: Int, top: Int, right: Int, bottom: Int) = layoutCentered(view, left, top, right, bottom)
        fun layoutFull(view: View?, left: Int, top: Int, right: Int, bottom: Int) = layoutFill(view, left, top, right, bottom)

        fun placeView(view: View?, x: Int, top: Int, bottom: Int, gravity: Int, rtl: Boolean = false) = placeFromStart(view, x, top, bottom, gravity, rtl)
        fun placeStart(view: View?, x: Int, top: Int, bottom: Int, gravity: Int, rtl: Boolean = false) = placeFromStart(view, x, top, bottom, gravity, rtl)
        fun placeChild(view: View?, x: Int, top: Int, bottom: Int, gravity: Int, rtl: Boolean = false) = placeFromStart(view, x, top, bottom, gravity, rtl)
        fun placeHorizontal(view: View?, x: Int, top: Int, bottom: Int, gravity: Int, rtl: Boolean = false) = placeFromStart(view, x, top, bottom, gravity, rtl)
        fun layoutChildFromStart(view: View?, x: Int, top: Int, bottom: Int, gravity: Int, rtl: Boolean = false) = placeFromStart(view, x, top, bottom, gravity, rtl)
        fun placeViewFromEnd(view: View?, x: Int, top: Int, bottom: Int, gravity: Int, rtl: Boolean = false) = placeFromEnd(view, x, top, bottom, gravity, rtl)
        fun placeEnd(view: View?, x: Int, top: Int, bottom: Int, gravity: Int, rtl: Boolean = false) = placeFromEnd(view, x, top, bottom, gravity, rtl)
        fun placeInline(view: View?, x: Int, top: Int, bottom: Int, gravity: Int, rtl: Boolean = false) = placeFromEnd(view, x, top, bottom, gravity, rtl)
        fun layoutChildFromEnd(view: View?, x: Int, top: Int, bottom: Int, gravity: Int, rtl: Boolean = false) = placeFromEnd(view, x, top, bottom, gravity, rtl)

        @JvmStatic fun measureChildView(view: View?, widthSpec: Int, heightSpec: Int) = measureView(view, widthSpec, heightSpec)
        fun measureChildFor(view: View?, widthSpec: Int, heightSpec: Int) = measureView(view, widthSpec, heightSpec)
        fun measureChildWithHelper(view: View?, widthSpec: Int, heightSpec: Int) = measureView(view, widthSpec, heightSpec)
        fun measureChildFill(view: View?, widthSpec: Int, heightSpec: Int) = measureView(view, widthSpec, heightSpec)
        fun View.measureWithinParent(widthSpec: Int, heightSpec: Int) = measureView(this, widthSpec, heightSpec)
    }
}
