package flipboard.model

import app.store.JsonModel

/**
 * One social action on an item: a comment, like, share, ... by one user.
 */
class Commentary : JsonModel() {
    @JvmField
    var id: String? = null

    /**
     * For a reply, the id of the comment it answers.
     */
    @JvmField
    var parentCommentId: String? = null
    var type: String? = null
    var service: String? = null
    var userid: String? = null
    var authorDisplayName: String? = null
    var authorUsername: String? = null
    var authorDescription: String? = null
    var authorImage: Image? = null
    var text: String? = null
    var dateCreated: Long = 0
    var sectionLinks: List<FeedSectionLink>? = null
    var canDelete: Boolean = false
    var hidden: Boolean = false

    /**
     * Set on comments that quote the item they respond to.
     */
    var isResponse: Boolean = false

    /**
     * The user's own vote, as far as it is known here; null when none was recorded.
     */
    var userVoteState: CommentVote? = null

    enum class CommentVote { UP, DOWN, NONE }

    val commentVoteState: CommentVote
        get() = userVoteState ?: CommentVote.NONE

    val isComment: Boolean
        get() = "comment" == type

    val isShare: Boolean
        get() = "share" == type

    fun isFacepile(): Boolean = "facepile" == type

    fun findAuthorSectionLink(): FeedSectionLink? = sectionLinks?.firstOrNull { it.isType("author") }

    fun findMagazineSectionLink(): FeedSectionLink? = sectionLinks?.firstOrNull { it.isType("magazine") }

    /** The replies to this comment. */
    var referredByItems: List<Commentary>? = null
}
