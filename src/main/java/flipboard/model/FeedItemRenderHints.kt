package flipboard.model

import app.store.JsonModel

/**
 * Layout hints of a group of items.
 */
class FeedItemRenderHints : JsonModel() {
    var preferredLayoutStyle: String? = null
    var subtitle: String? = null
    var headerImage: Image? = null
}
