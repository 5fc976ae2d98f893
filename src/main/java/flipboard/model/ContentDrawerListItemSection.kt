package flipboard.model

import app.store.JsonModel

/**
 * A section listed in the content guide, which opens as a section of its own.
 */
open class ContentDrawerListItemSection : JsonModel() {
    @JvmField
    var remoteid: Any? = null
    @JvmField
    var title: String? = null
    var sectionTitle: String? = null
    var imageURL: String? = null
    var _private = false
    var enumerated = false
    @JvmField
    var service: String? = null
}
