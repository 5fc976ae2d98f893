package flipboard.model

import app.store.JsonModel

/**
 * Layout hints of a group of items.
 */
class FeedItemRenderHints : JsonModel() {
    @JvmField
    var preferredLayoutStyle: String? = null
    @JvmField
    var subtitle: String? = null
    @JvmField
    var headerImage: Image? = null
}
