/*
 * Binds a CurrentVideoItem into the inflated info layout. The title is always set, while the
 * description and publisher name go through setTextAndVisibility. The click listener is set again
 * on every bind, so a recycled holder acts on the item it now shows.
 */
package flipboard.activities

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import app.R
import app.util.setTextAndVisibility

/**
 * Shows the video now playing: its title, description and publisher; tapping the publisher opens
 * its section.
 */
class VideoInfoViewHolder(parent: ViewGroup, private val actionHandler: SectionVideoList.VideoItemListener) : ItemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.video_player_item_info, parent, false)) {
    private val titleView: TextView = itemView.findViewById(R.id.video_player_item_info_title)
    private val descriptionView: TextView = itemView.findViewById(R.id.video_player_item_info_description)
    private val publisherNameView: TextView = itemView.findViewById(R.id.video_player_item_info_publisher_name)

    override fun bind(item: ListItem) {
        // Only a CurrentVideoItem may be bound here; any other list item fails the cast.
        val videoItem = (item as CurrentVideoItem).videoItem
        titleView.text = videoItem.title
        descriptionView.setTextAndVisibility(videoItem.description)
        val authorSectionLink = videoItem.authorSectionLink
        publisherNameView.setTextAndVisibility(authorSectionLink?.title)
        // The listener uses the link captured at bind time, so a tap does nothing when the video
        // has no author section link.
        publisherNameView.setOnClickListener { authorSectionLink?.let { actionHandler.onSectionLinkClicked(it) } }
    }
}
