package flipboard.service

import flipboard.model.FeedItem

/**
 * Which item types the app shows social activity for, and what makes an item a section's cover.
 */
object ActivityTypes {
    /** Item types whose likes, comments and shares the server can be asked for. */
    @JvmField
    val supportedTypes = setOf("post", "image", "video", "album", "audio", "status")

    /** The page boxes the section pages can show. */
    @JvmField
    val SUPPORTED_PAGEBOX_TYPES = setOf("pageboxList", "pageboxGrid", "pageboxCarousel", "pageboxFindFriends",
        "pageboxCreateAccount", "pageboxAddService", "pageboxCompleteProfile")

    /** The item an activity (a like, a share) is about. */
    @JvmStatic
    fun itemFromActivity(item: FeedItem): FeedItem? = item.refersTo

    /** A cover needs an image that can be shown. */
    @JvmStatic
    fun isValidCover(item: FeedItem) = item.coverImage?.isValid == true

    /** Item types the section pages have a view for. */
    @JvmField
    val PAGE_ITEM_TYPES = setOf("post", "image", "video", "album", "audio", "status", "section", "sectionCover", "list",
        "group", "activity", "pagebox", "promotedAction", "promotedVideo", "follow_discovery", "synthetic-rate-me",
        "native-ad", "native-adx", "mraid", "mraid-adx")

    /** Whether the section pages can show this item: a type they have a view for, or a storyboard or an ad. */
    @JvmStatic
    fun isSupported(item: FeedItem): Boolean =
        item.type in PAGE_ITEM_TYPES || item.isStoryBoard() || item.isVideoAd() || item.getFlintAd() != null
    /** The item to show for [item]: the item its activity is about, or the item itself. */
    @JvmStatic
    fun resolveItem(item: FeedItem?): FeedItem? = item?.let { itemFromActivity(it) ?: it }

    /** An item of a type the app shows social activity for. */
    @JvmStatic
    fun isSupportedItem(item: FeedItem) = item.type in supportedTypes

    /** Requests and bytes that item pages loaded from the cache: images, flipmag pages and the rest. */
    @JvmField
    val imageRequests = java.util.concurrent.atomic.AtomicInteger()
    @JvmField
    val imageBytes = java.util.concurrent.atomic.AtomicLong()
    @JvmField
    val flipmagRequests = java.util.concurrent.atomic.AtomicInteger()
    @JvmField
    val flipmagBytes = java.util.concurrent.atomic.AtomicLong()
    @JvmField
    val otherRequests = java.util.concurrent.atomic.AtomicInteger()
    @JvmField
    val otherBytes = java.util.concurrent.atomic.AtomicLong()
}
