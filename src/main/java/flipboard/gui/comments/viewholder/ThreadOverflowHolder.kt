package flipboard.gui.comments.viewholder

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.R
import flipboard.gui.bindView

/**
 * Row standing for the threads not shown yet; a click asks the listener for the full thread list.
 */
class ThreadOverflowHolder(private val listener: ThreadOverflowListener, itemView: View) : RecyclerView.ViewHolder(itemView) {
    private val countView: TextView by bindView(R.id.comment_thread_overflow_text)

    /** [hiddenThreadCount] is the number of threads behind this row. */
    fun bind(hiddenThreadCount: Int) {
        countView.text = itemView.resources.getQuantityString(R.plurals.comment_thread_overflow_format, hiddenThreadCount, hiddenThreadCount)
        itemView.setOnClickListener { listener.showFullThread() }
    }

    interface ThreadOverflowListener {
        fun showFullThread()
    }
}
