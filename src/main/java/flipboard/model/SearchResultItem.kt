package flipboard.model

import app.store.JsonModel

/**
 * One hit of a search: a section (topic, profile, magazine, ...) to open.
 */
class SearchResultItem : JsonModel() {
    var remoteid: Any? = null
    var feedType: String? = null
    var title: String? = null
    var description: String? = null
    var service: String? = null
    var userid: String? = null
    var imageURL: String? = null
    var isFavicon: Boolean = false
    var verifiedType: String? = null
    var magazineAuthor: String? = null
    var metricsDisplay: String? = null
    var _private: Boolean = false

    companion object {
        const val FEED_TYPE_TOPIC = "topic"
        const val FEED_TYPE_PROFILE = "profile"
        const val FEED_TYPE_MAGAZINE = "magazine"
        const val FEED_TYPE_LOADING = "loading"
    }
}
