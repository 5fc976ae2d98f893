package flipboard.util

import flipboard.model.FeedItem
import flipboard.model.ValidSectionLink
import flipboard.model.toValidImage
import flipboard.model.toValidSectionLink

/**
 * Builds links to user (author) sections.
 */
object UserLinkBuilder {
    /**
     * The section id of a user's profile, from the user id.
     */
    fun buildUserPath(userId: String?): String = "flipboard/user%2F$userId"

    /**
     * The item's author link, or else one built from the item's own author fields.
     */
    fun buildAuthorLink(item: FeedItem): ValidSectionLink {
        return item.getAuthorSectionLink()?.toValidSectionLink() ?: ValidSectionLink(
            remoteId = buildUserPath(item.userid),
            type = "author",
            title = item.authorDisplayName,
            image = item.authorImage?.toValidImage(),
            service = item.service
        )
    }
}
