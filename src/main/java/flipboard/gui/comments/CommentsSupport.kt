package flipboard.gui.comments

import flipboard.service.Account
import flipboard.service.UserSession

/** Whether the user has muted (blocked) the author [userId]. */
fun UserSession.isUserBlocked(userId: String?): Boolean = isAuthorMuted(userId)

/** Users who are not signed in can't reply to comments. */
val UserSession.isReplyRestricted: Boolean
    get() = isNotLoggedIn

/** The account's name as comments show it. */
val Account.displayName: String?
    get() = name
