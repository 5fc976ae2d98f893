package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup

/**
 * A ViewGroup whose subclasses measure and place their children by hand. Children get margin
 * layout params; the placing helpers live on the companion, reached in subclasses as layoutHelper.
 * GONE children take no space: their sizes count as 0 and they are not placed.
 */
abstract class BaseLayoutView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) :
    ViewGroup(context, attrs, defStyle) {

    protected val layoutHelper: Companion
        get() = BaseLayoutView

    /** Measures a child with its margins against the parent's specs, nothing used yet. */
    protected fun measureChildView(child: View, widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (child.visibility != View.GONE) {
            measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0)
        }
    }

    override fun generateLayoutParams(attrs: AttributeSet?): LayoutParams = MarginLayoutParams(context, attrs)

    override fun generateDefaultLayoutParams(): LayoutParams = MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)

    override fun generateLayoutParams(p: LayoutParams): LayoutParams = MarginLayoutParams(p)

    override fun checkLayoutParams(p: LayoutParams?): Boolean = p is MarginLayoutParams

    companion object {
        private fun margins(view: View) = view.layoutParams as MarginLayoutParams

        fun heightWithMargins(view: View): Int =
            if (view.visibility == View.GONE) 0 else view.measuredHeight + margins(view).topMargin + margins(view).bottomMargin

        fun widthWithMargins(view: View): Int =
            if (view.visibility == View.GONE) 0 else view.measuredWidth + margins(view).leftMargin + margins(view).rightMargin

        /** x of the child's left edge inside left..right for a horizontal gravity (START/END follow the child's direction). */
        private fun horizontalPosition(view: View, left: Int, right: Int, gravity: Int): Int {
            val m = margins(view)
            return when (Gravity.getAbsoluteGravity(gravity, view.layoutDirection) and Gravity.HORIZONTAL_GRAVITY_MASK) {
                Gravity.RIGHT -> right - m.rightMargin - view.measuredWidth
                Gravity.CENTER_HORIZONTAL -> left + (right - left - view.measuredWidth + m.leftMargin - m.rightMargin) / 2
                else -> left + m.leftMargin
            }
        }

        /** y of the child's top edge inside top..bottom for a vertical gravity. */
        private fun verticalPosition(view: View, top: Int, bottom: Int, gravity: Int): Int {
            val m = margins(view)
            return when (gravity and Gravity.VERTICAL_GRAVITY_MASK) {
                Gravity.BOTTOM -> bottom - m.bottomMargin - view.measuredHeight
                Gravity.CENTER_VERTICAL -> top + (bottom - top - view.measuredHeight + m.topMargin - m.bottomMargin) / 2
                else -> top + m.topMargin
            }
        }

        private fun place(view: View, x: Int, y: Int) = view.layout(x, y, x + view.measuredWidth, y + view.measuredHeight)

        /** Places the child's top margin at top; returns the height it took with margins. */
        fun layoutTop(view: View, top: Int, left: Int, right: Int, gravity: Int): Int {
            if (view.visibility == View.GONE) return 0
            place(view, horizontalPosition(view, left, right, gravity), top + margins(view).topMargin)
            return heightWithMargins(view)
        }

        /** Places the child's bottom margin at bottom; returns the height it took with margins. */
        fun layoutBottom(view: View, bottom: Int, left: Int, right: Int, gravity: Int): Int {
            if (view.visibility == View.GONE) return 0
            place(view, horizontalPosition(view, left, right, gravity), bottom - margins(view).bottomMargin - view.measuredHeight)
            return heightWithMargins(view)
        }

        /** Places the child's left margin at left; returns the width it took with margins. */
        fun layoutLeft(view: View, left: Int, top: Int, bottom: Int, gravity: Int): Int {
            if (view.visibility == View.GONE) return 0
            place(view, left + margins(view).leftMargin, verticalPosition(view, top, bottom, gravity))
            return widthWithMargins(view)
        }

        /** Places the child's right margin at right; returns the width it took with margins. */
        fun layoutRight(view: View, right: Int, top: Int, bottom: Int, gravity: Int): Int {
            if (view.visibility == View.GONE) return 0
            place(view, right - margins(view).rightMargin - view.measuredWidth, verticalPosition(view, top, bottom, gravity))
            return widthWithMargins(view)
        }

        /** The child's measured width plus its horizontal margins; 0 when it is absent or gone. */
        @JvmStatic
        fun measureWidth(view: View?): Int = if (view == null) 0 else widthWithMargins(view)

        /** The child's measured height plus its vertical margins; 0 when it is absent or gone. */
        @JvmStatic
        fun measureHeight(view: View?): Int = if (view == null) 0 else heightWithMargins(view)

        /** Places the child below [top] between [left] and [right] as [gravity] says; returns the height it takes. */
        @JvmStatic
        fun layoutChild(view: View?, top: Int, left: Int, right: Int, gravity: Int): Int =
            if (view == null) 0 else layoutTop(view, top, left, right, gravity)

        /** Centres the child in the given box. */
        fun layoutCentered(view: View, left: Int, top: Int, right: Int, bottom: Int) {
            if (view.visibility == View.GONE) return
            place(view, horizontalPosition(view, left, right, Gravity.CENTER_HORIZONTAL), verticalPosition(view, top, bottom, Gravity.CENTER_VERTICAL))
        }
    }
}
