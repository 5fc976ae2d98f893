/*
 * Binds a TextItem's text into a plain TextView built from the parent's context; any other item
 * type fails the cast.
 */
package flipboard.activities

import android.view.ViewGroup
import android.widget.TextView

/**
 * Shows a header row's text.
 */
class HeaderViewHolder(parent: ViewGroup) : ItemViewHolder(TextView(parent.context)) {
    override fun bind(item: ListItem) {
        (itemView as TextView).text = (item as TextItem).text
    }
}
