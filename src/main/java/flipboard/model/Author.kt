package flipboard.model

import app.store.JsonModel

/**
 * The person or brand a section or magazine is by.
 */
class Author : JsonModel() {
    @JvmField
    var userid: String? = null
    @JvmField
    var authorDisplayName: String? = null
    @JvmField
    var authorUsername: String? = null
    @JvmField
    var authorImage: Image? = null
}
