/*
 * Holds a section's id and feed type, its texts, its owner, its images, and the magazine, author,
 * masthead and ad details the client reads. Every field is mutable and filled from the server's
 * JSON. Unsent references stay null and unsent flags stay false, except the three that default to
 * true.
 */
package flipboard.model

import app.store.JsonModel

/**
 * A section as the server describes it in feeds, favorites and profiles.
 */
class FeedSection : JsonModel() {
    @JvmField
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
    /**
     * Defaults to false when the server leaves it out.
     */
    var _private: Boolean = false
    var isBlockingAuthor: Boolean = false

    var contentService: String? = null
    var partnerId: String? = null
    var magazineTarget: String? = null
    var magazineVisibility: String? = null
    var magazineContributorsCanInviteOthers: Boolean = false
    var joinTarget: String? = null
    var campaignTarget: String? = null
    var ecommerceCheckoutURL: String? = null
    var authorDisplayName: String? = null
    var authorUsername: String? = null
    var authorDescription: String? = null
    var authorImage: Image? = null
    var sponsoredAuthor: Author? = null
    var mastheadLogoLight: Image? = null
    var mastheadLogoDark: Image? = null
    var mastheadAvatarImageLight: Image? = null
    var dynamicFeed: Boolean = false
    var brick: Image? = null
    var reason: Note? = null
    var reasonSimple: Note? = null
    var adhints: AdHints? = null
    var noContentDisplayStyle: String? = null
    var enumerated: Boolean = false
    var videoIcon: Boolean = false
    /**
     * These three default to true, so they hold unless the server sends false for them.
     */
    var canAddToFlipboard: Boolean = true
    var canShare: Boolean = true
    var isMember: Boolean = true
    /** How many items the section holds, when the server tells. */
    var itemCount: Int? = null
}
