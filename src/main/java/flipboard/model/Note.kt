package flipboard.model

import app.store.JsonModel

/**
 * Why an item is shown (e.g. "Because you follow X"), with the sections it refers to.
 */
class Note : JsonModel() {
    var text: String? = null
    var sectionLinks: List<FeedSectionLink>? = null
}
