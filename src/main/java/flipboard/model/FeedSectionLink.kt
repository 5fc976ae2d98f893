package flipboard.model

import app.store.JsonModel

/**
 * A link from an item or a list to a section (topic, profile, magazine, ...), as the server sends it.
 */
class FeedSectionLink : JsonModel() {
    @JvmField
    var remoteid: String? = null
    @JvmField
    var type: String? = null
    @JvmField
    var feedType: String? = null
    @JvmField
    var linkType: String? = null
    @JvmField
    var title: String? = null
    @JvmField
    var description: String? = null
    @JvmField
    var shortSummary: String? = null
    @JvmField
    var subhead: String? = null
    @JvmField
    var image: Image? = null
    @JvmField
    var imageURL: String? = null
    @JvmField
    var service: String? = null
    @JvmField
    var username: String? = null
    @JvmField
    var userID: String? = null
    @JvmField
    var sourceURL: String? = null
    @JvmField
    var verifiedType: String? = null
    @JvmField
    var topicTag: String = ""
    @JvmField
    var referringText: String? = null
    @JvmField
    var referringTextLoc: IntArray? = null
    @JvmField
    var subscribersCount: Int = 0
    @JvmField
    var authorFollowerCount: Int = 0
    @JvmField
    var _private: Boolean = false
    var isFollowingAuthor: Boolean = false
    var canAddToFlipboard: Boolean = true

    // An author link names its author by its title, username and image.
    val authorDisplayName: String?
        get() = title
    val authorUsername: String?
        get() = username
    val authorImage: Image?
        get() = image

    val isMagazine: Boolean
        get() = isType("magazine")

    fun isType(type: String): Boolean = this.type == type
}
