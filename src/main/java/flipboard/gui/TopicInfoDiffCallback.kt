/*
 * Tells DiffUtil that items match only when they are the same instance, and that contents match
 * through equals.
 */
package flipboard.gui

import androidx.recyclerview.widget.DiffUtil
import flipboard.model.TopicInfo

class TopicInfoDiffCallback: DiffUtil.ItemCallback<TopicInfo>() {
    override fun areItemsTheSame(oldItem: TopicInfo, newItem: TopicInfo): Boolean = oldItem === newItem
    override fun areContentsTheSame(oldItem: TopicInfo, newItem: TopicInfo): Boolean = oldItem == newItem
}
