/*
 * JSON model for a video's click-through URL and its click-tracking URLs.
 */
package flipboard.model

import app.store.JsonModel

class VideoClicks(val ClickThrough: String?, val ClickTracking: List<String>?) : JsonModel()
