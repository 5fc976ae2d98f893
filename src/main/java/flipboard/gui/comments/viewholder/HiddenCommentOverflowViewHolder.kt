/*
 * Binds a hidden-comment overflow row. The row shows how many comments are hidden, and a tap
 * anywhere on it is reported to an optional listener along with the bound item.
 */
package flipboard.gui.comments.viewholder

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.R
import flipboard.gui.bindView
import flipboard.gui.comments.HiddenCommentOverflowItem

class HiddenCommentOverflowViewHolder(private val listener: HiddenCommentOverflowListener?, itemView: View) : RecyclerView.ViewHolder(itemView) {

    private val displayMessageTextView: TextView by bindView(R.id.comment_remainder_display_message)

    private val overflowCountTextView: TextView by bindView(R.id.comment_overflow_count)

    init {
        // The label is the same for every item, so it is set once when the holder is created
        // rather than in bind.
        displayMessageTextView.text = itemView.context.resources.getString(R.string.comments_overflow_lbl)
    }

    fun bind(hiddenCommentOverflow: HiddenCommentOverflowItem) {
        // The count is the hidden list's size, so three hidden comments show "3" and an empty list
        // shows "0".
        overflowCountTextView.text = hiddenCommentOverflow.hiddenCommentsList.size.toString()
        // Each bind replaces the previous click listener, so a recycled row reports the item it
        // now shows; with a null listener, taps do nothing.
        itemView.setOnClickListener {
            listener?.onHiddenCommentOverflowClick(hiddenCommentOverflow)
        }
    }

    interface HiddenCommentOverflowListener {
        fun onHiddenCommentOverflowClick(hiddenCommentOverflow: HiddenCommentOverflowItem)
    }

    companion object {
        val layout = R.layout.comment_overflow_content
    }
}
