/*
 * Recycler holder base; the adapter passes each row's item to bind.
 */
package flipboard.tv

import android.view.View
import androidx.recyclerview.widget.RecyclerView

abstract class ContentViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    abstract fun bind(item: ContentItem)
}
