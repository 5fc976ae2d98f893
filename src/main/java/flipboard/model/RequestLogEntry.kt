package flipboard.model

import app.store.JsonModel
import flipboard.service.FlapBaseUrlOverride

/**
 * One API request as kept for debugging: what was asked, when, and what came back.
 */
class RequestLogEntry : JsonModel() {
    var url: String = ""
    var startTimeUTC: Long = 0
    var httpMethod: String? = null
    var flJobId: String? = null
    var statusCode: Int = 0
    var responseSizeBytes: Long = 0
    var response: Map<*, *>? = null
    var finished: Boolean = false

    /**
     * True for requests to the app's API server.
     */
    val isFlipboardApiRequest: Boolean
        get() = url.startsWith(FlapBaseUrlOverride.currentBaseUrl())
}
