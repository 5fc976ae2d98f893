package flipboard.activities

/**
 * The row that stands in for an empty video list.
 */
class NoMoreVideosItem : ListItem(VideoRowType.NO_MORE_VIDEOS)
