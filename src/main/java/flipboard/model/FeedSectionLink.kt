package flipboard.model

import app.store.JsonModel

/**
 * A link from an item or a list to a section (topic, profile, magazine, ...), as the server sends it.
 */
class FeedSectionLink : JsonModel() {
    var remoteid: String? = null
    var type: String? = null
    var feedType: String? = null
    var linkType: String? = null
    var title: String? = null
    var description: String? = null
    var shortSummary: String? = null
    var subhead: String? = null
    var image: Image? = null
    var imageURL: String? = null
    var service: String? = null
    var username: String? = null
    var userID: String? = null
    var sourceURL: String? = null
    var verifiedType: String? = null
    var topicTag: String = ""
    var referringText: String? = null
    var referringTextLoc: IntArray? = null
    var subscribersCount: Int = 0
    var authorFollowerCount: Int = 0
    var _private: Boolean = false

    fun isType(type: String): Boolean = this.type == type
}
