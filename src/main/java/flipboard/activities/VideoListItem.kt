/*
 * A list row of type VIDEO_ITEM that holds one video URL item.
 */
package flipboard.activities

import flipboard.model.FeedItem
import flipboard.model.VideoUrlItem

class VideoListItem(val videoItem: VideoUrlItem<FeedItem>) : ListItem(VideoRowType.VIDEO_ITEM)
