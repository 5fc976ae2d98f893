package flipboard.model

import app.store.JsonModel

/**
 * The video part of a VAST creative: its media files, click targets and tracking events.
 */
class Linear(
    val mediaFiles: List<MediaFile>?,
    val videoClicks: VideoClicks?,
    val trackingEvents: TrackingEvents?
) : JsonModel()
