package flipboard.gui

/**
 * A view holder that stands for an ad; [adPosition] is the ad's position in the feed.
 */
interface AdPositioned {
    val adPosition: Int
}
