package flipboard.activities

/**
 * The header row (row type 1) of the video list.
 */
class TextItem(val text: String) : ListItem(VideoRowType.HEADER)
