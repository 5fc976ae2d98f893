/*
 * Four row kinds, from current-video info down to a no-more-videos row.
 */
package flipboard.activities

enum class VideoRowType {
    CURRENT_VIDEO_INFO,
    HEADER,
    VIDEO_ITEM,
    NO_MORE_VIDEOS
}
