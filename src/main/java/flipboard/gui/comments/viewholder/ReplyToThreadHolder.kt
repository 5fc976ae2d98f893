package flipboard.gui.comments.viewholder

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.R
import flipboard.gui.bindView
import flipboard.gui.comments.CommentaryHandler
import flipboard.model.FeedItem

/**
 * Button row under a thread: a click makes the next comment a reply to the thread's item.
 */
class ReplyToThreadHolder(private val context: Context, itemView: View) : RecyclerView.ViewHolder(itemView) {
    private val label: TextView by bindView(R.id.comment_reply_to_thread_text)

    /** [topLevel] marks the first thread, whose button reads as a plain comment rather than a thread reply. */
    fun bind(item: FeedItem, commentaryHandler: CommentaryHandler, replyCount: Int, topLevel: Boolean) {
        label.text = if (topLevel || replyCount == 0) context.getString(R.string.add_comment)
        else context.resources.getQuantityString(R.plurals.reply_to_thread_format, replyCount, replyCount)
        itemView.setOnClickListener {
            commentaryHandler.setReplyToThread(item)
            commentaryHandler.editText?.requestFocus()
        }
    }
}
