package flipboard.util

import flipboard.model.FeedItem

/**
 * Why an item is in the user's feed, read from the item that brought it in (its primary item): a
 * like or a post by a person the user follows, or an item from a followed social service.
 */

/** A person the user follows liked the item. */
fun isFromPersonFollowLike(item: FeedItem): Boolean {
    val primary = item.primaryItem
    return primary !== item && (primary.isLikeSubtype || primary.isAttributionLike())
}

/** A person the user follows posted or flipped the item (and did not just like it). */
fun isFromPersonFollow(item: FeedItem): Boolean = item.hasServiceItem() && !isFromPersonFollowLike(item)

/** The item came in from a social service other than the app's own, through an account followed there. */
fun isFromSocialFollow(item: FeedItem): Boolean {
    val service = item.primaryItem.service
    return service != null && service != "flipboard"
}
