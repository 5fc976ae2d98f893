package flipboard.model

import app.store.JsonModel

/**
 * The search hits of one category; [moreResult], when the server has more hits than it sent, is what to ask it for them.
 */
class SearchResultCategory : JsonModel() {
    var category: String? = null
    var moreResult: String? = null
    var searchResultItems: List<SearchResultItem>? = null
}
