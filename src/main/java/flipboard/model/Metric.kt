package flipboard.model

import app.store.JsonModel

/**
 * One count of a profile or section (followers, articles, ...); displayName is the server's label.
 */
class Metric : JsonModel() {
    var type: String? = null
    var displayName: String? = null
    var raw: Int = 0
    var value: String? = null
}
