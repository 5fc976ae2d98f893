/*
 * The fields of one search hit, all mutable Java fields through @JvmField, plus the feedType
 * values that callers match against.
 */
package flipboard.model

import app.store.JsonModel

/**
 * One hit of a search: a section (topic, profile, magazine, ...) to open.
 */
class SearchResultItem : JsonModel() {
    /**
     * Typed Any?, so it holds whatever JSON value is sent; callers must convert it before use as
     * an id.
     */
    @JvmField
    var remoteid: Any? = null
    @JvmField
    var feedType: String? = null
    @JvmField
    var title: String? = null
    @JvmField
    var description: String? = null
    @JvmField
    var service: String? = null
    @JvmField
    var userid: String? = null
    @JvmField
    var imageURL: String? = null
    @JvmField
    var isFavicon: Boolean = false
    @JvmField
    var verifiedType: String? = null
    @JvmField
    var magazineAuthor: String? = null
    @JvmField
    var metricsDisplay: String? = null
    @JvmField
    var _private: Boolean = false
    @JvmField
    var customizationType: String? = null

    /**
     * Compile-time constants for feedType, usable from Java and in when branches, compared with
     * equals against the field.
     */
    companion object {
        const val FEED_TYPE_TOPIC = "topic"
        const val FEED_TYPE_PROFILE = "profile"
        const val FEED_TYPE_MAGAZINE = "magazine"
        const val FEED_TYPE_LOADING = "loading"
    }
}
