package flipboard.gui

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * A [LinearLayoutManager] that survives an adapter whose size changed before the list was told:
 * the layout pass is dropped instead of crashing, and the next notify lays the list out again.
 */
class FixedLinearLayoutManager(context: Context, orientation: Int, reverseLayout: Boolean) :
    LinearLayoutManager(context, orientation, reverseLayout) {

    override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State?) {
        try {
            super.onLayoutChildren(recycler, state)
        } catch (e: IndexOutOfBoundsException) {
            // The adapter changed under the list; it is laid out again on the pending notify.
        }
    }

    // Predictive animations read positions that may be stale here, so they are turned off.
    override fun supportsPredictiveItemAnimations(): Boolean = false
}
