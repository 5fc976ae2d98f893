package flipboard.gui.recyclerview

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Touch callback that lets the user drag the rows or tiles of a list into a new order. The adapter
 * implements [ReorderListener]: it decides which holders may move, moves its items live while the
 * drag passes over other holders, and hears once per drop where the dragged item started and
 * where it ended. The layout manager decides the drag directions (vertical or horizontal lists,
 * every direction for grids). With [longPressDragEnabled] false, drags only start through
 * ItemTouchHelper.startDrag (e.g. from a drag handle).
 */
class ReorderItemTouchCallback(
    private val adapter: RecyclerView.Adapter<*>,
    private val layoutManager: RecyclerView.LayoutManager,
    private val longPressDragEnabled: Boolean
) : ItemTouchHelper.Callback() {

    interface ReorderListener {
        /** Whether this holder may be dragged, or have a dragged item dropped over it. */
        fun isDraggable(viewHolder: RecyclerView.ViewHolder): Boolean

        /** The dragged holder passes over [hoverOverViewHolder]: move the item there now. */
        fun onMoveItem(draggedViewHolder: RecyclerView.ViewHolder, hoverOverViewHolder: RecyclerView.ViewHolder)

        /** The dragged item was released; the positions are where it started and where it ended. */
        fun onItemDropped(fromPosition: Int, draggedViewHolder: RecyclerView.ViewHolder, toPosition: Int, hoveredViewHolder: RecyclerView.ViewHolder)

        /** ItemTouchHelper's action state: ACTION_STATE_DRAG while dragging, ACTION_STATE_IDLE after. */
        fun onDragStateChanged(state: Int) {}
    }

    private val listener = adapter as ReorderListener
    private var dragFromPosition = RecyclerView.NO_POSITION
    private var lastHovered: RecyclerView.ViewHolder? = null

    override fun isLongPressDragEnabled() = longPressDragEnabled

    override fun isItemViewSwipeEnabled() = false

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        if (!listener.isDraggable(viewHolder)) return 0
        val dragFlags = when {
            layoutManager is LinearLayoutManager && layoutManager !is GridLayoutManager ->
                if (layoutManager.orientation == RecyclerView.HORIZONTAL) ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT
                else ItemTouchHelper.UP or ItemTouchHelper.DOWN
            else -> ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT
        }
        return makeMovementFlags(dragFlags, 0)
    }

    override fun canDropOver(recyclerView: RecyclerView, current: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        return target.adapterPosition in 0 until adapter.itemCount && listener.isDraggable(target)
    }

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        if (viewHolder.adapterPosition == RecyclerView.NO_POSITION || target.adapterPosition == RecyclerView.NO_POSITION) return false
        lastHovered = target
        listener.onMoveItem(viewHolder, target)
        return true
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}

    override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
        super.onSelectedChanged(viewHolder, actionState)
        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG && viewHolder != null) {
            dragFromPosition = viewHolder.adapterPosition
            lastHovered = null
        }
        listener.onDragStateChanged(actionState)
    }

    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        super.clearView(recyclerView, viewHolder)
        val from = dragFromPosition
        val to = viewHolder.adapterPosition
        dragFromPosition = RecyclerView.NO_POSITION
        val hovered = lastHovered ?: viewHolder
        lastHovered = null
        if (from != RecyclerView.NO_POSITION && to != RecyclerView.NO_POSITION) {
            listener.onItemDropped(from, viewHolder, to, hovered)
        }
    }
}
