package flipboard.model

import app.store.JsonModel

/**
 * A section of the user's table of contents, as stored with the user's state.
 */
class TocSection(
    var remoteid: String,
    var feedType: String? = null
) : JsonModel() {
    @JvmField
    var title: String? = null
    var sectionTitle: String? = null
    var description: String? = null
    var service: String? = null
    var userid: String? = null
    var boardId: String? = null
    var sourceURL: String? = null
    var imageUrl: String? = null
    var image: Image? = null
    var prominenceOverrideType: String? = null
    var _private: Boolean = false
    var isBlockingAuthor: Boolean = false
    var isFollowingAuthor: Boolean = false
    var todayFeed: Boolean = false
    var subsections: List<TopicInfo> = emptyList()
    // Boards only: the magazines the board holds, the topic it was built around and the board's
    // version, which each board update sends back.
    var magazines: List<Magazine> = emptyList()
    var rootTopic: TopicInfo? = null
    var version: Int = 0

    val isTodayFeed: Boolean
        get() = todayFeed
}
