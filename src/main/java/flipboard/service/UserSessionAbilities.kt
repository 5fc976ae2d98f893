package flipboard.service

/** An anonymous user (no account of the app's own) can read but not act: follow, like, comment. */
val UserSession.isReadOnly: Boolean
    get() = isNotLoggedIn()

/** The user has an account of the app's own with its details filled in. */
val UserSession.isUserAccountValid: Boolean
    get() = isActivated()

/** Likes are off for a read-only user, who has no account to like with. */
fun UserSession.isLikingDisabled(): Boolean = isReadOnly

/**
 * Whether the user may see [section]: a section of a linked service ("auth/service/...") needs an
 * account at that service; any other section is open to everyone.
 */
fun UserSession.shouldShowSection(section: Section): Boolean {
    val remoteId = section.remoteId
    return !remoteId.startsWith("auth/") || remoteId.startsWith("auth/flipboard/") || isLoggedInToService(remoteId)
}
