package flipboard.model

import app.store.JsonModel

/**
 * The video part of a VAST creative: its media files, click targets and tracking events. Element
 * names keep the VAST capitalisation.
 */
class Linear(
    val MediaFiles: List<MediaFile>?,
    val VideoClicks: VideoClicks?,
    val TrackingEvents: TrackingEvents?
) : JsonModel()
