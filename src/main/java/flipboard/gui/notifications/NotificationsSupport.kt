package flipboard.gui.notifications

import flipboard.model.FeedItem
import flipboard.model.Image
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.UserSession

// What the notification list needs of the session, its section and the notification items.

/** The user's notifications, as the section the server keeps them in; none before the user signs in. */
val UserSession.notificationsSection: Section?
    get() = if (isNotLoggedIn) null else getOrCreateFlipboardSection(Section.NOTIFICATIONS_REMOTE_ID)

/** The user's own profile section; none before the user signs in. */
val UserSession.profileSection: Section?
    get() = if (isNotLoggedIn) null else getOrCreateFlipboardSection(flipboard.util.UserLinkBuilder.buildUserPath(uid))

/** A refresh that is under way; the emission that ends it is no longer "refreshing". */
val Section.Emission.Refreshing.isCompleted: Boolean
    get() = !isLoadMore

/** Marks [items] of [section] read on the device and clears the section's unread count. */
fun FlipboardManager.markItemsAsRead(section: Section, items: List<FeedItem>) {
    items.forEach { it.isRead = true }
    section.unreadCount = 0
}

/** The image of what the notification is about: the item it refers to, else its own. */
val FeedItem.contentImage: Image?
    get() = referredByItems?.firstOrNull()?.availableImage ?: availableImage

/** The title of what the notification is about: the item it refers to, else its own. */
val FeedItem.contentTitle: String?
    get() = referredByItems?.firstOrNull()?.title ?: title
