/*
 * Gives each grid item left and right insets that split spacing between neighbouring columns, so
 * the inner gaps add up to spacing and the outer edges get none. Insets are mirrored for
 * right-to-left layouts, and items below the first row also get topSpacing.
 */
package flipboard.gui

import android.content.Context
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.util.DisplayUtil

/** A spacing item decoration for GridLayoutManagers.  */
class GridSpacingItemDecoration(
        context: Context,
        private val spanCount: Int,
        private val spacing: Int = DisplayUtil.dpToPx(2f, context),
        private val topSpacing: Int = DisplayUtil.dpToPx(2f, context)
) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // A view being removed has no adapter position; its layout position is the one it had.
        val position = parent.getChildAdapterPosition(view).takeIf { it != RecyclerView.NO_POSITION }
            ?: parent.getChildLayoutPosition(view)
        val layoutManager = parent.layoutManager as? GridLayoutManager ?: return
        val firstSpanIndex = layoutManager.spanSizeLookup.getSpanIndex(position, spanCount)
        val itemSpanCount = layoutManager.spanSizeLookup.getSpanSize(position)
        val lastSpanIndex = firstSpanIndex + itemSpanCount - 1

        val startColumn = firstSpanIndex % spanCount
        val endColumn = lastSpanIndex % spanCount

        // Worked case with spacing 12 and spanCount 3: column 0 gets 0 and 8, column 1 gets 4 and
        // 4, and column 2 gets 8 and 0. Each gap is then 8+4=12, and every item gives up 8 px in
        // total.
        val startSpacing = (spacing * startColumn) / spanCount
        val endSpacing = spacing - (spacing * (endColumn + 1)) / spanCount

        if (parent.layoutDirection == View.LAYOUT_DIRECTION_RTL) {
            outRect.left = endSpacing
            outRect.right = startSpacing
        } else {
            outRect.left = startSpacing
            outRect.right = endSpacing
        }
        // With single-span items, a first-row item's position equals its span index, so only later
        // rows get topSpacing. For example, with 3 spans, position 3 has span index 0 and gets it.
        if (position > firstSpanIndex) outRect.top = topSpacing
    }
}
