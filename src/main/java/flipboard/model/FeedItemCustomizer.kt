package flipboard.model

import app.store.JsonModel

/**
 * Editorial customizations of an item; url is the video to play in place of the item's own.
 */
class FeedItemCustomizer(
    var url: String?,
    var customizations: Customizations?,
    var type: String?
) : JsonModel()
