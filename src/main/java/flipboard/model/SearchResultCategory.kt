package flipboard.model

import app.store.JsonModel

/**
 * The search hits of one category.
 */
class SearchResultCategory : JsonModel() {
    var searchResultItems: List<SearchResultItem>? = null
}
