package flipboard.model

import app.store.JsonModel

/**
 * A section as the server describes it in feeds, favorites and profiles.
 */
class FeedSection : JsonModel() {
    var remoteid: String? = null
    var feedType: String? = null
    var title: String? = null
    var description: String? = null
    var service: String? = null
    var userid: String? = null
    var boardId: String? = null
    var socialId: String? = null
    var sourceURL: String? = null
    var todayFeed: String? = null
    var image: Image? = null
    var tileImage: Image? = null
    var subsections: List<TopicInfo>? = null
    var _private: Boolean = false
    var isBlockingAuthor: Boolean = false
}
