/*
 * Wraps the playing video as the list row of type CURRENT_VIDEO_INFO.
 */
package flipboard.activities

import flipboard.model.FeedItem
import flipboard.model.VideoItem

class CurrentVideoItem(val videoItem: VideoItem<FeedItem>) : ListItem(VideoRowType.CURRENT_VIDEO_INFO)
