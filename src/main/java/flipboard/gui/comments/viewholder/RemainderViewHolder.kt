/*
 * Binds a remainder row that shows a count. When the row is tapped, the whole holder goes to an
 * optional listener, which can then read the bound result item and reach the progress bar.
 */
package flipboard.gui.comments.viewholder

import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.R
import flipboard.gui.bindView
import flipboard.model.CommentaryResult

class RemainderViewHolder(private var listener: RemainderClickListener?, itemView: View) : RecyclerView.ViewHolder(itemView) {
    private val remainderDisplay: TextView by bindView(R.id.comment_overflow_count)
    val progressBar: ProgressBar by bindView(R.id.comment_overflow_progress)

    /**
     * Stays null until the first bind, and only bind sets it.
     */
    var resultItem: CommentaryResult.Item? = null
        private set

    fun bind(resultItem: CommentaryResult.Item, count: Int) {
        this.resultItem = resultItem
        // The count is shown exactly as the caller passes it; it is not derived from the result
        // item.
        remainderDisplay.text = count.toString()
        itemView.setOnClickListener {
            // Passing the holder rather than the item lets the listener work on this row's own
            // views.
            listener?.onRemainderClick(this)
        }
    }

    interface RemainderClickListener {
        fun onRemainderClick(holder: RemainderViewHolder)
    }
}
