package flipboard.model

import app.store.JsonModel

/**
 * A section offered when the app is first launched; preselected ones are added unasked.
 */
class FirstRunSection : JsonModel() {
    @JvmField
    var remoteid: String = ""
    @JvmField
    var title: String = ""
    @JvmField
    var feedType: String? = null
    @JvmField
    var imageURL: String? = null
    @JvmField
    var preselected: Boolean = false
}
