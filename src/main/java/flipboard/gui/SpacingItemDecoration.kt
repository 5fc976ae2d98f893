package flipboard.gui

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * An item decorator that adds spacing above the items of the top row.
 *
 * @param topRowCount the number of items in the top row.
 * @param topOffset the amount of space above the top row
 */
class SpacingItemDecoration(private val topRowCount: Int,
                            private val topOffset: Int) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // A view being removed has no adapter position; its layout position is the one it had.
        val childAdapterPosition = parent.getChildAdapterPosition(view).takeIf { it != RecyclerView.NO_POSITION }
            ?: parent.getChildLayoutPosition(view)
        // Only the first topRowCount adapter positions get the offset.
        val topOffset = if (childAdapterPosition < topRowCount) topOffset else 0
        // set overwrites all four sides, so no other offset is kept.
        outRect.set(0, topOffset, 0, 0)
    }
}
