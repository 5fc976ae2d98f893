/*
 * Ad unit read from JSON: type, unit id and a key-value map.
 */
package flipboard.model

import app.store.JsonModel

class AdUnit : JsonModel() {
    var type: String? = null
    var unit_id: String? = null
    var kvs: Map<String, Any>? = null
}
