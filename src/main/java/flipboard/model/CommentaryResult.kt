package flipboard.model

import app.store.JsonModel

/**
 * Social activity (counts and commentary) for the items asked for, one Item per item id.
 */
class CommentaryResult : JsonModel() {
    var items: List<Item> = emptyList()

    /**
     * The profile metrics of the first item asked for.
     */
    val profileMetrics: List<Metric>?
        get() = items.firstOrNull()?.profileMetrics

    class Item : JsonModel() {
        var id: String = ""

        /**
         * Seconds this activity stays valid.
         */
        var ttl: Int = 0
        @JvmField
        var item: FeedItem? = null
        var commentary: MutableList<Commentary> = ArrayList()
        @JvmField
        var likeCount: Int = 0
        @JvmField
        var shareCount: Int = 0
        @JvmField
        var commentCount: Int = 0
        @JvmField
        var genericCount: Int = 0
        var sharesPageKey: String? = null
        var likesPageKey: String? = null
        var commentsPageKey: String? = null
        var profileMetrics: List<Metric>? = null

        /**
         * Activity of the item across all services, when asked for.
         */
        var global: Item? = null

        /** For a profile's posts: how many follow the profile, and of them how many follow its author. */
        var subscribersCount: Int = 0
        var authorFollowerCount: Int = 0

        fun getCountForType(type: String): Int = when (type) {
            "likes" -> likeCount
            "shares" -> shareCount
            "comments" -> commentCount
            else -> genericCount
        }

        fun anyActivity(): Boolean = likeCount + shareCount + commentCount + genericCount > 0

        /**
         * True when the counts or metrics of the given activity differ from these.
         */
        fun hasChanged(activity: Item): Boolean =
            likeCount != activity.likeCount || shareCount != activity.shareCount ||
                commentCount != activity.commentCount || genericCount != activity.genericCount ||
                profileMetrics != activity.profileMetrics

        /**
         * The given activity's counts and metrics with this item's commentary and page keys.
         */
        fun withActivity(activity: Item): Item = make().also {
            it.id = activity.id
            it.ttl = activity.ttl
            it.item = item
            it.commentary = commentary
            it.likeCount = activity.likeCount
            it.shareCount = activity.shareCount
            it.commentCount = activity.commentCount
            it.genericCount = activity.genericCount
            it.sharesPageKey = sharesPageKey
            it.likesPageKey = likesPageKey
            it.commentsPageKey = commentsPageKey
            it.profileMetrics = activity.profileMetrics
            it.global = activity.global
            it.subscribersCount = activity.subscribersCount
            it.authorFollowerCount = activity.authorFollowerCount
        }

        fun removeComment(comment: Commentary) {
            if (commentary.remove(comment) && comment.isComment) {
                commentCount--
            }
        }

        companion object {
            @JvmStatic
            fun make(): Item = Item()
        }
    }
}
