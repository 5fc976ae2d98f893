package flipboard.model

import app.store.JsonModel

/**
 * The ad server's answer: the ads for the places asked about.
 */
class FlintObject : JsonModel() {
    @JvmField
    var ads: List<Ad> = emptyList()
}
