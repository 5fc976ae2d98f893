package flipboard.model

import app.store.JsonModel

/**
 * Overrides for how an item or a group is titled and laid out.
 */
class Customizations : JsonModel() {
    var title: String? = null
    var text: String? = null
    var itemRenderHints: CustomizationsRenderHints? = null
    var franchise: FeedItemRenderHints? = null
    var storyboardArrowHintDisabled: Boolean = false
}
