/*
 * Holds the ad units read from JSON, empty by default.
 */
package flipboard.model

import app.store.JsonModel

class AdHints : JsonModel() {
    var units: List<AdUnit> = emptyList()
}
