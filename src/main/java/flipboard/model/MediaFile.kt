package flipboard.model

import app.store.JsonModel

/**
 * One encoding of a VAST video: its MIME type, size in pixels and URI.
 */
class MediaFile(
    val type: String?,
    val width: Int,
    val height: Int,
    val uri: String?
) : JsonModel()
