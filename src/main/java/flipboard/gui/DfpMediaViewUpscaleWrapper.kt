/*
 * Draws its one child enlarged by 1.44 from the top-left corner while keeping the wrapper at the
 * size its parent offers. The child is measured at that size divided by the factor, so once scaled
 * it fills the wrapper.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

/**
 * Scales its only child up by a fixed factor.
 */
class DfpMediaViewUpscaleWrapper(context: Context, attrs: AttributeSet?) : FrameLayout(
    context, attrs) {
    lateinit var child: View

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthSize = MeasureSpec.getSize(widthMeasureSpec)
        val heightSize = MeasureSpec.getSize(heightMeasureSpec)

        // Example: 720 px offered gives the child about 500 px, since 720 / 1.44 is truncated
        // toward zero, and 500 px scales back to about 720.
        val childWidth = unscale(widthSize)
        val childHeight = unscale(heightSize)

        val childWidthMeasureSpec = MeasureSpec
                .makeMeasureSpec(childWidth, MeasureSpec.getMode(widthMeasureSpec))
        val childHeightMeasureSpec = MeasureSpec
                .makeMeasureSpec(childHeight, MeasureSpec.getMode(heightMeasureSpec))
        child.measure(childWidthMeasureSpec, childHeightMeasureSpec)

        // Takes the spec size in every mode, including AT_MOST and UNSPECIFIED.
        setMeasuredDimension(widthSize, heightSize)
    }

    override fun onViewAdded(child: View) {
        // onViewAdded runs after the child is counted, so adding a second child sees 2 and throws.
        // Measuring before any child is added hits the unset lateinit child.
        if (childCount > 1) {
            throw IllegalStateException("This view can only have one child")
        } else {
            this.child = child
            // A pivot at 0,0 makes the scaling grow right and down from the layout origin.
            child.pivotX = 0f
            child.pivotY = 0f
            child.scaleX = DFP_FACTOR
            child.scaleY = DFP_FACTOR
        }

    }

    companion object {

        private fun unscale(size: Int): Int {
            return (size.toFloat() / DFP_FACTOR).toInt()
        }

        private const val DFP_FACTOR = 1.44f
    }
}
