package flipboard.model.utils

import app.store.JsonHelper
import flipboard.model.Commentary
import flipboard.model.Magazine
import flipboard.service.Account
import flipboard.service.TableTransaction

/**
 * Builds model objects from what the app holds locally: an account, a database row.
 */
object ConversionHelper {
    /** The commentary of type [type] (a like, a share, ...) that [account]'s user adds now. */
    @JvmStatic
    fun accountToCommentary(type: String, text: String?, account: Account): Commentary = Commentary().apply {
        this.type = type
        this.text = text
        service = account.service
        userid = account.userService.userid
        authorDisplayName = account.userService.name
        authorUsername = account.username
        authorImage = account.userService.profileImage
        dateCreated = System.currentTimeMillis() / 1000
    }

    /** The magazine stored in the current row of a magazines query. */
    @JvmStatic
    fun databaseHandlerToMagazine(row: TableTransaction): Magazine =
        JsonHelper.fromBytes(row.getBlob("descriptor"), Magazine::class.java)

    /** A link to [section], of the feed type [feedType], with the section's title, image and author. */
    @JvmStatic
    fun sectionToFeedSectionLink(section: flipboard.service.Section, feedType: String?): flipboard.model.FeedSectionLink =
        flipboard.model.FeedSectionLink().apply {
            remoteid = section.remoteId
            this.feedType = feedType
            title = section.title
            imageURL = section.imageUrl
            service = section.serviceName
            userID = section.userId
            sourceURL = section.meta.sourceURL
        }
}
