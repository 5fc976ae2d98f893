/*
 * Binds one video row of the list: thumbnail, title, duration, publisher name and avatar, and the
 * item's age. The holder keeps the last bound video, so a tap on the row passes that item and the
 * row view to the listener's onPlayVideo.
 */
package flipboard.activities

import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.R
import app.util.setTextAndVisibility
import flipboard.gui.FLMediaView
import flipboard.model.FeedItem
import flipboard.model.VideoUrlItem
import flipboard.util.ImageManager
import flipboard.util.formatAge

class VideoItemViewHolder(parent: ViewGroup, actionHandler: SectionVideoList.VideoItemListener) : ItemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.video_player_item_video, parent, false)) {
    private val imageView: FLMediaView = itemView.findViewById<View>(R.id.video_player_item_video_media) as FLMediaView
    private val titleView: TextView = itemView.findViewById<View>(R.id.video_player_item_video_title) as TextView
    private val durationView: TextView = itemView.findViewById<View>(R.id.video_player_item_playback_duration) as TextView
    private val publisherNameView: TextView = itemView.findViewById<View>(R.id.video_player_item_video_publisher_name) as TextView
    private val publisherAvatarView: FLMediaView = itemView.findViewById<View>(R.id.video_player_item_video_publisher_avatar) as FLMediaView
    private val timestampView: TextView = itemView.findViewById<View>(R.id.video_player_item_video_timestamp) as TextView
    private lateinit var videoItem: VideoUrlItem<FeedItem>

    init {
        // The lambda reads videoItem when clicked, not when set up, so a recycled holder plays its
        // current item; since the field is lateinit, bind must run before any click.
        itemView.setOnClickListener { actionHandler.onPlayVideo(videoItem, itemView) }
    }

    override fun bind(item: ListItem) {
        // Only VideoListItem rows may be bound here; any other ListItem fails the cast.
        videoItem = (item as VideoListItem).videoItem

        ImageManager.createBuilder(itemView.context).load(videoItem.image).into(imageView)
        titleView.text = videoItem.title

        val authorSectionLink = videoItem.authorSectionLink
        publisherNameView.text = authorSectionLink?.title
        // Duration is taken as seconds, e.g. 125 formats as 02:05; a null duration passes null.
        durationView.setTextAndVisibility(videoItem.duration?.let { DateUtils.formatElapsedTime(it.toLong()) })

        if (authorSectionLink?.image != null) {
            publisherAvatarView.visibility = View.VISIBLE

            ImageManager.createBuilder(itemView.context).circleCrop().load(authorSectionLink.image)
                    .into(publisherAvatarView)
        } else {
            // Cleared explicitly because a recycled holder may still show the previous item's
            // avatar.
            publisherAvatarView.visibility = View.GONE
        }

        val dateCreated = videoItem.dateCreated
        timestampView.setTextAndVisibility(dateCreated?.let { formatAge(it, itemView.context, false) })
    }
}
