/*
 * Shows topics as toggleable tags in a list diffed by TopicInfoDiffCallback. The adapter owns the
 * set of selected topics. Each tag click flips its topic in that set, updates the tag's selected
 * state and reports the whole set to the optional listener.
 */
package flipboard.gui

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.ListAdapter
import app.R
import flipboard.model.TopicInfo

class TopicTagAdapter(private val selectionListener: TopicTagAdapter.SelectionListener?) :
        ListAdapter<TopicInfo, TopicTagViewHolder>(TopicInfoDiffCallback()) {

    interface SelectionListener {
        fun onSelectionChanged(selectedTopics: Set<TopicInfo>)
    }

    /**
     * This set is public and mutable. Outside changes show on a tag only when it is bound again.
     */
    val selectedTopics = mutableSetOf<TopicInfo>()

    override fun onBindViewHolder(holder: TopicTagViewHolder, position: Int) {
        val topicInfo = getItem(position)
        holder.tagView.setTopicText(topicInfo.title)

        // Recomputed on every bind, since a recycled holder may now show another topic.
        holder.tagView.isSelected = selectedTopics.contains(topicInfo)
        holder.tagView.setOnClickListener {
            with(selectedTopics) {
                if (contains(topicInfo)) {
                    remove(topicInfo)
                    holder.tagView.isSelected = false
                } else {
                    add(topicInfo)
                    holder.tagView.isSelected = true
                }
            }

            // Passes the live set rather than a copy, so later toggles change what the listener
            // holds.
            selectionListener?.onSelectionChanged(selectedTopics)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TopicTagViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val tagView = inflater.inflate(R.layout.view_topic_tag, parent, false) as TopicTagView
        return TopicTagViewHolder(tagView)
    }
}
