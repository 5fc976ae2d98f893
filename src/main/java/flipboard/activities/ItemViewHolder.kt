package flipboard.activities

import android.view.View
import androidx.recyclerview.widget.RecyclerView

sealed class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    /**
     * Binds the given `item` to this view holder.
     *
     * @param item the item to bind.
     */
    abstract fun bind(item: ListItem)
}
