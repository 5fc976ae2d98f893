package flipboard.model

import app.store.JsonModel

/**
 * A section given to new users of a locale by default.
 */
class DefaultSectionInfo : JsonModel() {
    @JvmField
    var remoteid: String = ""
    @JvmField
    var title: String? = null
    @JvmField
    var imageURL: String? = null
}
