/*
 * Holds every field any kind of feed item can carry, from identity, text, author and links to
 * nested items, section context, end-of-stream control, ad data, size and permissions. All fields
 * are mutable and start from defaults: references are null, flags are false and other numbers are
 * zero. The exceptions are width, height and noItemStatus, which start at -1, and canSaveImage,
 * which starts at true. Each field stays at its default unless the server sends it.
 */
package flipboard.model

import app.store.JsonModel
import flipboard.model.ads.AdSize

/**
 * The fields of a feed item as the server sends them; FeedItem adds the client's logic on top.
 */
open class ItemFromServer : JsonModel() {
    /**
     * Nullable, so an item without an id can still be built; code must check it before use.
     */
    var id: String? = null
    var type: String? = null
    var subtype: String? = null
    var service: String? = null
    /**
     * A plain Int property whose getter Kotlin names getHashCode, so it does not clash with the
     * hashCode() method every object has.
     */
    var hashCode: Int = 0
    var groupType: String? = null
    var remoteid: String? = null
    var feedType: String? = null
    var sectionID: String? = null
    var magazineTarget: String? = null
    var userid: String? = null
    var language: String? = null

    var title: String? = null
    var text: String? = null
    var description: String? = null
    var excerptText: String? = null
    var subtitle: String? = null
    var caption: String? = null
    var imageAttribution: String? = null

    var authorDisplayName: String? = null
    var authorUsername: String? = null
    var authorImage: Image? = null
    var verifiedType: String? = null
    var postedBy: String? = null
    var artist: String? = null

    var sourceURL: String? = null
    var sourceAMPURL: String? = null
    var sourceMagazineURL: String? = null
    var sourceDomain: String? = null
    var videoSiteURL: String? = null
    var h264URL: String? = null
    var videoClipURL: String? = null
    var videoService: String? = null
    var audioURL: String? = null
    var actionURL: String? = null
    var urls: List<String>? = null

    var contentService: String? = null
    var contentQuality: String? = null
    var partnerID: String? = null
    var flipboardSocialId: String? = null
    var flipboardSocialActivityId: String? = null

    /**
     * Separate image slots, each null unless sent; one item may carry several of them.
     */
    var image: Image? = null
    var inlineImage: Image? = null
    var albumArtImage: Image? = null
    var posterImage: Image? = null

    /**
     * Each of these lists holds full FeedItems, which can hold lists of their own, so items can
     * nest to any depth.
     */
    var items: List<FeedItem>? = null
    var inlineItems: List<FeedItem>? = null
    var referredByItems: List<FeedItem>? = null
    var similarItems: List<FeedItem>? = null
    var crossPosts: List<FeedItem>? = null
    /**
     * Single linked items, each a full FeedItem as well.
     */
    var refersTo: FeedItem? = null
    var original: FeedItem? = null
    var originalFlip: FeedItem? = null

    var section: FeedSection? = null
    var sectionLinks: List<FeedSectionLink>? = null
    var reason: Note? = null
    var article: Article? = null
    var customizer: FeedItemCustomizer? = null
    var groupRenderHints: FeedItemRenderHints? = null
    var additionalUsage: Map<String, Any>? = null
    var sidebarType: String? = null
    var groups: List<SidebarGroup>? = null
    var profileSectionLink: FeedSectionLink? = null
    var user: UserInfo? = null
    var invite: Invite? = null
    var coverImage: Image? = null
    /**
     * The key to ask for the following page; null when none is given.
     */
    var nextPageKey: String? = null
    /**
     * The story a section cover presents.
     */
    var mainItem: FeedItem? = null
    var reasonSimple: Note? = null
    var notificationType: String? = null
    var grouped: Boolean = false
    /**
     * Null rather than zero when no count is sent.
     */
    var followers: Int? = null
    var pinnedNotification: Boolean = false
    var preselected: Boolean = false

    // Set on the end-of-stream item (EOS) of a feed: what the client is to do next and why.
    var EOS: Boolean = false
    var action: String? = null
    var message: String? = null
    var noItemsText: String? = null
    var neverLoadMore: Boolean = false
    /**
     * -1 when no status is given.
     */
    var noItemStatus: Int = -1
    /**
     * Key-values to add to the section's ad unit targeting.
     */
    var kvs: Map<String, Any>? = null
    var groupId: String? = null

    /**
     * The ad fields follow: the VAST video, hints, metrics, ad unit and sizes, click and
     * impression tracking, call to action and colours.
     */
    var VAST: Vast? = null
    var vastCDNKey: String? = null
    var adhints: AdHints? = null
    var metricValues: AdMetricValues? = null
    var videoInfo: Ad.VideoInfo? = null
    var dfp_unit_id: String? = null
    var dfp_ad_sizes: List<DfpAdSize>? = null
    var size: AdSize? = null
    var clickValue: String? = null
    var clickTrackingUrls: List<String>? = null
    var impressionValue: String? = null
    var cta_text: String? = null
    var callToActionText: String? = null
    var itemPrice: String? = null
    /**
     * The MRAID ad's markup.
     */
    var script: String? = null
    var adChoicesImage: String? = null
    var adChoicesClickUrl: String? = null
    var adPreRollOk: Boolean = false
    var sponsored: Boolean = false
    var backgroundColor: String? = null
    var textColor: String? = null

    /**
     * Zero when the server sends no date or duration.
     */
    var dateCreated: Long = 0
    var duration: Long = 0
    var nsfw: Int = 0
    /**
     * -1 marks a size that was not sent, since 0 could be a real size; treat a negative value as
     * unknown.
     */
    var width: Int = -1
    var height: Int = -1
    /**
     * How much room the item asks for on a page, from 0 to 1.
     */
    var prominence: Float = 0f
    var wantsFullPage: Boolean = false

    /**
     * Every permission flag starts at false, so an action stays off unless the server allows it.
     */
    var canLike: Boolean = false
    var canUnlike: Boolean = false
    var canShare: Boolean = false
    var canShareLink: Boolean = false
    var canReply: Boolean = false
    var canFetchCommentary: Boolean = false
    var canRead: Boolean = false
    var canUnread: Boolean = false
    var isRead: Boolean = false
    var hideTimelineDate: Boolean = false
    var isRetweetText: Boolean = false
    var _private: Boolean = false

    /**
     * The article an item links to, as the server resolved it.
     */
    class Article : JsonModel() {
        /**
         * Both stay null unless the server resolved them.
         */
        var url: String? = null
        var partnerID: String? = null
    }

    /** The publisher lets readers save the item's images. */
    var canSaveImage: Boolean = true
}
