package flipboard.activities

/**
 * One row of the video list; its row type picks the view holder that shows it.
 */
abstract class ListItem(val itemType: VideoRowType)
