package flipboard.model

import app.store.JsonModel

/**
 * Tracking URLs of one playback event; an entry carries the URLs of the event it stands for.
 */
class Tracking(
    val start: List<String>?,
    val firstQuartile: List<String>?,
    val midpoint: List<String>?,
    val thirdQuartile: List<String>?,
    val complete: List<String>?,
    val pause: List<String>?,
    val fullscreen: List<String>?
) : JsonModel()
