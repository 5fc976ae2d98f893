/*
 * A RecyclerView holder that exposes the TopicTagView it wraps for binding.
 */
package flipboard.gui

import androidx.recyclerview.widget.RecyclerView

class TopicTagViewHolder(val tagView: TopicTagView) : RecyclerView.ViewHolder(tagView)
