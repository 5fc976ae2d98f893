/*
 * Inflates the more_videos layout without attaching it to the parent, and binds nothing for any
 * item.
 */
package flipboard.activities

import android.view.LayoutInflater
import android.view.ViewGroup
import app.R

class VideoViewHolder(parent: ViewGroup) : ItemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.more_videos, parent, false)) {
    override fun bind(item: ListItem) {
        // Nothing to bind
    }
}
